/*
 * Contract for a cache front end. Callers store, fetch, remove and test ICacheableObject values by
 * ICacheKey, singly or in lists. Backing tiers are attached with addStorage, and fault handlers
 * with addFaultHandler. Further methods cover flush, clear and close, along with entry-count,
 * byte-size and free-size queries and metrics reporting.
 */
package com.norbevia.xqe.cache;

import java.util.List;

public interface ICacheEngine
{
    public boolean contains( ICacheKey key) throws CacheException;
    public void cacheObject( ICacheableObject obj) throws CacheException;
    public void cacheAll(List<ICacheableObject> obj) throws CacheException;
    public ICacheableObject get( ICacheKey key) throws CacheException;
    public ICacheableObject get( ICacheKey key, CacheMetricsTracker tracker) throws CacheException;
    public List<ICacheableObject> getAll( List<ICacheKey> keys) throws CacheException;
    public List<ICacheableObject> getAll( List<ICacheKey> keys, CacheMetricsTracker tracker) throws CacheException;
    public void remove(ICacheKey k) throws CacheException;
    public void addStorage(ICacheStorage store);
    public void addFaultHandler(ICacheFaultHandler fh);
    public void close() throws CacheException;
    public void flush() throws CacheException;
    public void clear() throws CacheException;
    // returns the size of a primary cache
    public int getCacheSize();
    // returns the total size of the cache
    public int getCacheSizeBytes();
    public CacheMetricsTracker getMetrics();
	public int getFreeSize();
	
}
