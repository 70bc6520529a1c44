package com.ibm.bi.json;

/**
 * The factory of plain {@link JsonObject}s and {@link JsonArray}s.
 */
public class DefaultJsonFactory implements JsonFactory {
    /**
     * Holds no state, so one instance serves every parser.
     */
    public static final DefaultJsonFactory instance = new DefaultJsonFactory();

    @Override
    public JsonObject createObject() {
        return new JsonObject();
    }

    @Override
    public JsonArray createArray() {
        return new JsonArray();
    }
}
