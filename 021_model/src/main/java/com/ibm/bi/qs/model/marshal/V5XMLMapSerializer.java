package com.ibm.bi.qs.model.marshal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Writes the JSON form of a V5 query set (maps, lists and scalars) back as its XML, the reverse of
 * {@link V5JSONNodeDeserializer}: a key starting with "attr:" becomes an attribute, the
 * "content:" key the element's text, a list one element per entry under the key's name, and
 * "v5QuerySet" the querySet element. Attributes are written before the text and child elements.
 * With a generator other than the XML one, the map is written as plain JSON fields.
 */
@SuppressWarnings("rawtypes")
public class V5XMLMapSerializer extends StdSerializer<Map> {
    private static final long serialVersionUID = 1L;

    public V5XMLMapSerializer() {
        super(Map.class);
    }

    @Override
    public void serialize(Map value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartObject();
        writeFields(value, gen, provider);
        gen.writeEndObject();
    }

    private void writeFields(Map<?, ?> map, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // Null when the generator does not write XML; the attribute and text hints below are then
        // skipped and every key comes out as a plain JSON field.
        ToXmlGenerator xml = gen instanceof ToXmlGenerator ? (ToXmlGenerator) gen : null;
        List<Map.Entry<?, ?>> elements = new ArrayList<>();
        Object content = null;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            // If several keys carry the content prefix, only the value of the last one met is
            // kept.
            if (key.startsWith(V5JSONToXMLSymbols.CONTENT_KEYWORD)) {
                content = entry.getValue();
            } else if (key.startsWith(V5JSONToXMLSymbols.ATTR_KEYWORD)) {
                if (null != xml) {
                    // Must be set before the field name and cleared after the value, or the fields
                    // that follow would also become attributes.
                    xml.setNextIsAttribute(true);
                }
                gen.writeFieldName(key.substring(V5JSONToXMLSymbols.ATTR_KEYWORD.length()));
                writeScalar(entry.getValue(), gen, provider);
                if (null != xml) {
                    xml.setNextIsAttribute(false);
                }
            } else {
                // Child elements are held back until every attribute has been written, since
                // attributes must go in the start tag ahead of any text or child.
                elements.add(entry);
            }
        }
        if (null != content) {
            if (null != xml) {
                // Unwrapped makes the "content" field the element's own text rather than a child
                // element named content.
                xml.setNextIsUnwrapped(true);
            }
            gen.writeFieldName("content");
            writeScalar(content, gen, provider);
        }
        for (Map.Entry<?, ?> entry : elements) {
            String key = String.valueOf(entry.getKey());
            String name = V5JSONToXMLSymbols.JSON_V5QUERYSET_KEY.equals(key) ? V5JSONToXMLSymbols.XML_QUERYSET_KEY : key;
            Object value = entry.getValue();
            if (value instanceof List) {
                // The name is repeated for each item, so a list of three gives three sibling
                // elements and an empty list writes nothing.
                for (Object item : (List<?>) value) {
                    gen.writeFieldName(name);
                    writeValue(item, gen, provider);
                }
            } else {
                gen.writeFieldName(name);
                writeValue(value, gen, provider);
            }
        }
    }

    private void writeValue(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        if (value instanceof Map) {
            gen.writeStartObject();
            writeFields((Map<?, ?>) value, gen, provider);
            gen.writeEndObject();
        } else {
            writeScalar(value, gen, provider);
        }
    }

    /**
     * Null and nested maps become empty text, because an attribute or an element's text can only
     * hold a string.
     */
    private static void writeScalar(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        if (null == value) {
            gen.writeString("");
        } else if (value instanceof Map) {
            gen.writeString("");
        } else {
            gen.writeString(String.valueOf(value));
        }
    }
}
