/*
 * One storage tier that can be attached to a cache engine. It offers keyed put, get, remove and
 * contains, a bulk put that takes parallel key and object lists, and flush, clear and close.
 */
package com.norbevia.xqe.cache;

import java.util.List;

public interface ICacheStorage
{
    public boolean localReferences();
    public void put (ICacheKey key, ICacheableObject obj) throws CacheException;
    public void bulkPut (List<ICacheKey> keys, List<ICacheableObject> objects) throws CacheException;
    public ICacheableObject get (ICacheKey key) throws CacheException;
    public ICacheableObject get (ICacheKey key, ICacheableObject reusable) throws CacheException;
    public void remove (ICacheKey key) throws CacheException;
    public boolean contains (ICacheKey key) throws CacheException;
    public void close() throws CacheException;
    public void flush() throws CacheException;
    public void clear() throws CacheException;
    public int getFreeSize();
}
