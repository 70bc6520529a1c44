package com.norbevia.xqe.cache.storage.primitive;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;

/**
 * Storage mapping a cache key to a long value.
 */
public interface IPrimitiveCacheStorage {

	/**
	 * Stores the value for the key.
	 */
	public abstract void put(ICacheKey key, long value) throws CacheException ;

	/**
	 * returns the value associated with the key
	 * 
	 * @param key
	 * @return the stored value
	 * @throws CacheException 
	 * @throws CacheValueNotFound if no value is stored for the key
	 */
	public abstract long get(ICacheKey key) throws  CacheValueNotFound, CacheException;

	/**
	 * Releases the storage; afterwards put and get are not expected to work.
	 */
	public abstract void close() throws CacheException;

}
