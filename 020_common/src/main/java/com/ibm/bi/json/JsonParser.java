package com.ibm.bi.json;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads JSON text into the containers of a {@link JsonFactory}: objects, arrays, String, Long
 * (every integer), Double (every other number), Boolean and null. Reading is done by Jackson.
 */
public class JsonParser {
    /**
     * One mapper for all parsers. ObjectMapper is thread-safe once configured, and this one is
     * never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonFactory factory;

    public JsonParser(JsonFactory factory) {
        this.factory = factory;
    }

    /**
     * @return the value the text holds, or null for empty text
     * @throws IOException when the text isn't JSON
     */
    public Object parse(Reader reader) throws IOException {
        JsonNode node = MAPPER.readTree(reader);
        // Empty input can come back as null or as a missing node, and both become null.
        return null == node || node.isMissingNode() ? null : convert(node);
    }

    private Object convert(JsonNode node) {
        if (node.isObject()) {
            JsonObject obj = factory.createObject();
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                obj.put(field.getKey(), convert(field.getValue()));
            }
            return obj;
        } else if (node.isArray()) {
            JsonArray array = factory.createArray();
            for (JsonNode element : node) {
                array.add(convert(element));
            }
            return array;
        } else if (node.isIntegralNumber()) {
            // Every integer becomes Long, even a small one. A value beyond long's range keeps only
            // its low 64 bits.
            return node.asLong();
        } else if (node.isNumber()) {
            // Decimals and exponents become Double, so "1.0" stays a Double rather than Long 1.
            return node.asDouble();
        } else if (node.isBoolean()) {
            return node.asBoolean();
        } else if (node.isNull()) {
            return null;
        } else {
            // All remaining kinds become their text.
            return node.asText();
        }
    }
}
