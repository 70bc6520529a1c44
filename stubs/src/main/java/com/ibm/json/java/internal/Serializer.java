// Stand-in for IBM JSON4J's com.ibm.json.java.internal.Serializer (not served by Maven Central);
// hands on to Jackson's JsonGenerator. Writes single values or whole trees of Maps, Collections,
// arrays, Strings, Numbers and Booleans to a Writer. Shared by the org.apache.commons.json stand-in.
package com.ibm.json.java.internal;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

public class Serializer {

    private static final JsonFactory FACTORY = new JsonFactory()
            .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

    private final JsonGenerator gen;

    public Serializer(Writer writer) {
        this(writer, false);
    }

    public Serializer(Writer writer, boolean verbose) {
        try {
            gen = FACTORY.createGenerator(writer);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (verbose) {
            gen.useDefaultPrettyPrinter();
        }
    }

    public Serializer writeNull() throws IOException {
        gen.writeNull();
        return this;
    }

    public Serializer writeString(String value) throws IOException {
        if (value == null) {
            gen.writeNull();
        } else {
            gen.writeString(value);
        }
        return this;
    }

    public Serializer writeBoolean(boolean value) throws IOException {
        gen.writeBoolean(value);
        return this;
    }

    public Serializer writeNumber(Number value) throws IOException {
        if (value == null) {
            gen.writeNull();
        } else if (value instanceof BigDecimal) {
            gen.writeNumber((BigDecimal) value);
        } else if (value instanceof BigInteger) {
            gen.writeNumber((BigInteger) value);
        } else if (value instanceof Double || value instanceof Float) {
            double d = value.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                gen.writeNull();
            } else {
                gen.writeNumber(d);
            }
        } else {
            gen.writeNumber(value.longValue());
        }
        return this;
    }

    /**
     * Writes any value: null, String, Number, Boolean, Map (object), Collection or array (array);
     * other objects as their text.
     */
    public Serializer writeObject(Object value) throws IOException {
        if (value == null || JSONNull.isNull(value)) {
            gen.writeNull();
        } else if (value instanceof String) {
            gen.writeString((String) value);
        } else if (value instanceof Number) {
            writeNumber((Number) value);
        } else if (value instanceof Boolean) {
            gen.writeBoolean((Boolean) value);
        } else if (value instanceof Map) {
            gen.writeStartObject();
            for (Object o : ((Map<?, ?>) value).entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
                gen.writeFieldName(String.valueOf(e.getKey()));
                writeObject(e.getValue());
            }
            gen.writeEndObject();
        } else if (value instanceof Collection) {
            gen.writeStartArray();
            for (Object o : (Collection<?>) value) {
                writeObject(o);
            }
            gen.writeEndArray();
        } else if (value.getClass().isArray()) {
            gen.writeStartArray();
            for (int i = 0, n = Array.getLength(value); i < n; i++) {
                writeObject(Array.get(value, i));
            }
            gen.writeEndArray();
        } else {
            // any other object (a Character, an enum, a date...) is written as its text
            gen.writeString(value.toString());
        }
        return this;
    }

    public Serializer flush() throws IOException {
        gen.flush();
        return this;
    }

    public void close() throws IOException {
        gen.close();
    }

    /** Whole tree as a string. */
    public static String toJSONString(Object value, boolean verbose) throws IOException {
        java.io.StringWriter w = new java.io.StringWriter();
        Serializer s = new Serializer(w, verbose);
        s.writeObject(value);
        s.close();
        return w.toString();
    }
}
