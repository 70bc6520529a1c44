package com.ibm.norbevia.pogo.zipi.impl.collector;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most the given number of entries: adding one more drops the entry that was
 * used least recently. Used to keep the keys of rows already in the ZIPI database.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    /** The size of a cache created without one. */
    public static final int DEFAULT_MAX_SIZE = 1000;

    private final int maxSize;

    public LRUCache() {
        this(DEFAULT_MAX_SIZE);
    }

    public LRUCache(int maxSize) {
        // true selects access order, so get also marks an entry as recently used. 16 and 0.75 are
        // the LinkedHashMap defaults.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each put. With maxSize 1000, the 1001st entry evicts the least recently
        // used. A maxSize of 0 or less keeps the map empty. Use from several threads needs outside
        // locking.
        return size() > maxSize;
    }
}
