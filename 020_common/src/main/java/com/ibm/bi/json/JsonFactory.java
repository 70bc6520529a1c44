package com.ibm.bi.json;

/**
 * Makes the containers a {@link JsonParser} fills: one object per JSON object, one array per JSON
 * array.
 */
public interface JsonFactory {
    /**
     * Called for every nested object, so the type returned here appears at every depth.
     */
    JsonObject createObject();

    JsonArray createArray();
}
