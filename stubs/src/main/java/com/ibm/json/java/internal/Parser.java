// Stand-in for IBM JSON4J's parser (not served by Maven Central); hands on to Jackson's streaming
// JsonParser and builds the caller's Map/List types. Shared by the org.apache.commons.json stand-in.
package com.ibm.json.java.internal;

import java.io.IOException;
import java.io.Reader;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

public final class Parser {

    private static final JsonFactory FACTORY = new JsonFactory()
            .disable(JsonParser.Feature.AUTO_CLOSE_SOURCE)
            .enable(JsonParser.Feature.ALLOW_COMMENTS)
            .enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES)
            .enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);

    private final Supplier<? extends Map> objects;
    private final Supplier<? extends List> arrays;
    private final Object nullValue;

    /**
     * @param objects makes a JSON object
     * @param arrays makes a JSON array
     * @param nullValue what a JSON null becomes
     */
    public Parser(Supplier<? extends Map> objects, Supplier<? extends List> arrays, Object nullValue) {
        this.objects = objects;
        this.arrays = arrays;
        this.nullValue = nullValue;
    }

    /** Parses one JSON value (object, array or scalar) and fails on trailing content. */
    public Object parse(Reader reader) throws IOException {
        if (reader == null) {
            throw new NullPointerException("reader");
        }
        JsonParser p = FACTORY.createParser(reader);
        try {
            JsonToken t = p.nextToken();
            if (t == null) {
                throw new IOException("Empty JSON input");
            }
            Object v = read(p, t);
            if (p.nextToken() != null) {
                throw new IOException("Unexpected content after JSON value at " + p.currentLocation());
            }
            return v;
        } finally {
            p.close();
        }
    }

    @SuppressWarnings("unchecked")
    private Object read(JsonParser p, JsonToken t) throws IOException {
        switch (t) {
        case START_OBJECT: {
            Map m = objects.get();
            for (JsonToken n = p.nextToken(); n != JsonToken.END_OBJECT; n = p.nextToken()) {
                String name = p.currentName();
                m.put(name, read(p, p.nextToken()));
            }
            return m;
        }
        case START_ARRAY: {
            List l = arrays.get();
            for (JsonToken n = p.nextToken(); n != JsonToken.END_ARRAY; n = p.nextToken()) {
                l.add(read(p, n));
            }
            return l;
        }
        case VALUE_STRING:
            return p.getText();
        case VALUE_NUMBER_INT: {
            BigInteger b = p.getBigIntegerValue();
            return b.bitLength() < 64 ? (Object) Long.valueOf(b.longValue()) : b;
        }
        case VALUE_NUMBER_FLOAT:
            return Double.valueOf(p.getDoubleValue());
        case VALUE_TRUE:
            return Boolean.TRUE;
        case VALUE_FALSE:
            return Boolean.FALSE;
        case VALUE_NULL:
            return nullValue;
        default:
            throw new IOException("Unexpected JSON token " + t + " at " + p.currentLocation());
        }
    }
}
