package com.norbevia.pogo.util.pool;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A string pool that holds its strings weakly: a string nobody else uses any more leaves the pool.
 */
public class WeakHashPool implements StringPool {

    /**
     * Keys are held weakly, and each value is a WeakReference so that it does not hold its own key
     * in memory.
     */
    private final Map<String, WeakReference<String>> mPool = new WeakHashMap<String, WeakReference<String>>();

    /**
     * Synchronized because WeakHashMap is not thread-safe.
     */
    public synchronized String intern(String s) {
        if (s == null) {
            return null;
        }
        WeakReference<String> ref = mPool.get(s);
        String pooled = ref == null ? null : ref.get();
        if (pooled == null) {
            // Also replaces an entry whose reference was cleared, so the string given becomes the
            // pooled one.
            mPool.put(s, new WeakReference<String>(s));
            pooled = s;
        }
        return pooled;
    }
}
