package com.ibm.bi.json;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;

/**
 * A JSON object: its members in the order read or put. Values are String, Long, Double,
 * Boolean, null, {@link JsonObject} or {@link JsonArray}; toString gives the JSON text.
 */
public class JsonObject extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /**
     * Reads a JSON object from its text.
     *
     * @param text the JSON text
     * @param lenient when true, text that isn't a JSON object gives null; otherwise it throws
     * @throws IOException when the text isn't JSON
     */
    public static JsonObject parseString(String text, boolean lenient) throws IOException {
        Object value;
        try {
            // Empty text parses to null. Lenient mode then returns null, and strict mode throws
            // the IOException below.
            value = new JsonParser(DefaultJsonFactory.instance).parse(new StringReader(text));
        } catch (IOException ex) {
            if (lenient) {
                return null;
            }
            throw ex;
        }
        // Strict mode also rejects arrays and scalars, e.g. "[1]".
        if (value instanceof JsonObject || lenient) {
            return value instanceof JsonObject ? (JsonObject) value : null;
        }
        throw new IOException("The JSON text doesn't hold an object");
    }

    /**
     * @return the member's array, or null when the member is missing or isn't an array
     */
    public JsonArray getArray(String key) {
        Object value = get(key);
        return value instanceof JsonArray ? (JsonArray) value : null;
    }

    /**
     * @return the member's object, or null when the member is missing or isn't an object
     */
    public JsonObject getObject(String key) {
        Object value = get(key);
        return value instanceof JsonObject ? (JsonObject) value : null;
    }

    /**
     * @return the member as text, or null when it is missing or null
     */
    public String getString(String key) {
        Object value = get(key);
        // Non-strings become their text: a Long 5 gives "5", and a nested object gives its JSON.
        return null == value ? null : value.toString();
    }

    @Override
    public String toString() {
        return JsonWriter.write(this);
    }
}
