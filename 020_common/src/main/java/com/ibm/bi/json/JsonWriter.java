/*
 * Turns a JsonObject or JsonArray into JSON text with a single shared Jackson mapper.
 */
package com.ibm.bi.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes a JSON object or array as text, by Jackson.
 */
final class JsonWriter {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonWriter() {
    }

    static String write(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException ex) {
            // Wrapped unchecked so that the toString methods calling this need no throws clause.
            throw new IllegalStateException("Value can't be written as JSON", ex);
        }
    }
}
