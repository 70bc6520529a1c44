package com.norbevia.xqe.cache.util;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheableObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * <p> A CacheableNameValueBasedArray implementation wrapped in a Synchronized
 * block. Use this inplace of a CacheableNameValueBasedArray when you need to
 * synchronize uparalleled threads.</p>
 */
public class SynchronizedCacheableMap implements ICacheableNameValueBasedContent 
{
    private static final long serialVersionUID = -5879879762020202434L;
        
    /**
     * Every public method locks this wrapper and then delegates here, so callers share one
     * monitor. Nothing else may hold or use this instance directly, or that lock is bypassed.
     */
    private CacheableNameValueBasedArray content;

    /**
     * Creates a new SynchronizedCacheableMap object.
     */
    public SynchronizedCacheableMap()
    {
        content = new CacheableNameValueBasedArray();
    }
    
    /**
     * Creates a new SynchronizedCacheableMap object.
     * 
     * @param key The Cache KEY of this object.
     * @param nameValueContent the actuall content.
     */
    public SynchronizedCacheableMap(ICacheKey key, Map<String, Object> nameValueContent)
    {
        content = new CacheableNameValueBasedArray(key, nameValueContent);
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.cache.ICacheableNameValueBasedObjectRw#addContent(Map)
     */
    public synchronized void addContent(Map<String, Object> nameValueContent)
    {
        content.addContent(nameValueContent);
    }
    
    /**
     * (non-Javadoc)
     * 
     * @see java.util.Map#clear()
     */
    public synchronized void clear()
    {
        content.clear();
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.cache.ICacheableObject#deflateObject(ByteBuffer)
     */
    public synchronized void deflateObject(ByteBuffer bbf)
        throws CacheException
    {
        // Serializing under the lock keeps a concurrent put or remove from changing the content
        // midway through the buffer write.
        content.deflateObject(bbf);
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.util.Map#entrySet()
     */
    public synchronized Set<Entry<String, Object>> entrySet()
    {
        // The returned set is whatever the wrapped array hands back. Iterating it after this
        // method returns happens outside the lock, so concurrent writers can still interleave.
        return content.entrySet();
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.util.Map#get(Object)
     */
    public synchronized Object get(Object key)
    {
        return content.get(key);
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.cache.ICacheableObject#getCacheKey()
     */
    public synchronized ICacheKey getCacheKey()
    {
        return content.getCacheKey();
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.cache.ICacheableNameValueBasedObjectRw#getContent()
     */
    public synchronized Map<String, Object> getContent()
    {
        // The lock only covers obtaining the map. Reads or writes on the returned map later run
        // without this wrapper's monitor.
        return content.getContent();
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.cache.ICacheableObject#getSize()
     */
    public synchronized int getSize()
        throws CacheException
    {
        return content.getSize();
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.cache.ICacheableObject#inflateObject(ByteBuffer)
     */
    public synchronized void inflateObject(ByteBuffer bbf)
        throws CacheException
    {
        // Inflating under the lock prevents readers from seeing partly loaded content.
        content.inflateObject(bbf);
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.util.Map#isEmpty()
     */
    public synchronized boolean isEmpty()
    {
        return content.isEmpty();
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.util.Map#keySet()
     */
    public synchronized Set<String> keySet()
    {
        // As with entrySet, only the call itself is guarded. Traversal of the returned key set is
        // not.
        return content.keySet();
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.util.Map#put(Object, Object)
     */
    public synchronized Object put(String key, Object value)
    {
        return content.put(key, value);
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.cache.ICacheableObject#readFromStream(ObjectInputStream)
     */
    public synchronized void readFromStream(ObjectInputStream in)
        throws IOException,
               ClassNotFoundException,
               CacheException
    {
        content.readFromStream(in);
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.util.Map#remove(Object)
     */
    public synchronized Object remove(Object key)
    {
        return content.remove(key);
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.cache.ICacheableObject#setKey(ICacheKey)
     */
    public synchronized void setKey(ICacheKey key)
    {
        content.setKey(key);
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.util.Map#size()
     */
    public synchronized int size()
    {
        return content.size();
    }

    /**
     * (non-Javadoc)
     * 
     * @see java.util.Map#values()
     */
    public synchronized Collection<Object> values()
    {
        // Only fetching the collection is guarded. Iterating it afterwards runs unlocked.
        return content.values();
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.cache.ICacheableObject#writeToStream(ObjectOutputStream)
     */
    public synchronized void writeToStream(ObjectOutputStream out)
        throws IOException
    {
        // The stream write is atomic with respect to the other synchronized methods of this
        // wrapper.
        content.writeToStream(out);
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.cache.ICacheableObject#cloneObj()
     */
    public synchronized ICacheableObject cloneObj()
    {
        // The clone comes from the wrapped array, not from this class, so the copy is not wrapped
        // in a synchronized facade.
        return content.cloneObj();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    public synchronized boolean containsKey(Object key)
    {
        return content.containsKey(key);
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    public synchronized boolean containsValue(Object obj)
    {
        return content.containsValue(obj);
    }

    /*
     * (non-Javadoc)
     * @see java.util.Map#putAll(java.util.Map)
     */
    public synchronized void putAll(Map<? extends String, ? extends Object> map)
    {
        // The whole copy runs under one lock hold, so other threads see either none or all of the
        // new entries.
        content.putAll(map);
    }
}
