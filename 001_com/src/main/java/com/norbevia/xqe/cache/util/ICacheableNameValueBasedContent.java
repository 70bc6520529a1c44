package com.norbevia.xqe.cache.util;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheableObject;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A cacheable object that is also a map of property name to value.
 */
public interface ICacheableNameValueBasedContent extends ICacheableObject, Map<String, Object>{

    /**
     * Get this object's cache key.
     * @return ICacheKey - cache key
     */
    public ICacheKey getCacheKey();


    /**
     * Get content from the cache object.
     *
     * @return Map<String, Object>
     */
    public abstract Map<String, Object> getContent();

    /**
     * Adds content to the cache object.
     * @param nameValueContent
     */
    public abstract void addContent(Map<String, Object> nameValueContent);

    /**
     * Number of bytes deflateObject will write.
     */
    public abstract int getSize() throws CacheException;

    /**
     * Set this object's cache key.
     * @param key - cache key
     */
    public void setKey(ICacheKey key);

    // Methods from Map
    public abstract void clear();

    public abstract Set<java.util.Map.Entry<String, Object>> entrySet();

    public abstract Object get(Object key);

    public abstract boolean isEmpty();

    public abstract Set<String> keySet();

    public abstract Object put(String key, Object value);

    public abstract Object remove(Object key);

    public abstract int size();

    public abstract Collection<Object> values();

}
