/*
 * Adapts an object cache storage to long values. put stores each long inside a
 * PrimitiveObjectWrapper under its key, and get unwraps it.
 */
package com.norbevia.xqe.cache.storage.primitive;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheStorage;

public class PrimitiveObjectCacheStorageWrapper implements IPrimitiveCacheStorage {

	ICacheStorage store = null;
	
	public PrimitiveObjectCacheStorageWrapper(ICacheStorage storage){
		store = storage;
	}
	
	public long get(ICacheKey key) throws CacheValueNotFound, CacheException {
		PrimitiveObjectWrapper obj = new PrimitiveObjectWrapper();
		obj = (PrimitiveObjectWrapper) store.get(key, obj);
		// A null result from the object store is treated as a miss rather than returned as a
		// value.
		if (obj == null){
			throw new CacheValueNotFound();
		}
		return obj.value;
	}

	public void put(ICacheKey key, long value) throws CacheException {
		store.put(key, new PrimitiveObjectWrapper(key, value));
	}

	public void close() throws CacheException {
		store.close();
	}

}
