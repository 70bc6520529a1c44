package com.ibm.bi.json;

import java.util.ArrayList;

/**
 * A JSON array, holding the same kinds of values as a {@link JsonObject}; toString gives the JSON
 * text.
 */
public class JsonArray extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        // Written through Jackson. A value Jackson can't write throws IllegalStateException.
        return JsonWriter.write(this);
    }
}
