package com.norbevia.xqe.data.providers.olap.xmla;

import java.util.HashMap;
import java.util.Map;

/**
 * This string pool class is used to intern strings so that only the "same" String are used across the application.
 */
public final class StringPool {

    /**
     * Keys and values are the same instance, so a lookup returns the first string stored for that
     * content.
     */
    private final Map<String, String> pool = new HashMap<>();

    /**
     * Default constructor.
     */
    public StringPool() {
    }

    /**
     * Returns the number of strings cached
     * @return Number of strings cached
     */
    public int size() {
        return pool.size();
    }

    /**
     * Interns the value; always returns the same instance for equal string values.
     * @param value  Value to intern. Can be null.
     * @return  Interned string
     */
    public String intern(final String value) {
        if (null == value) {
            return null;
        }
        String answer = pool.get(value);
        if (null == answer) {
            // The first caller's instance becomes the canonical one for all later equal strings.
            pool.put(value, value);
            answer = value;
        }
        return answer;
    }

    /**
     * Clear the cache.
     */
    public void clear() {
        pool.clear();
    }


}
