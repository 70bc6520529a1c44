package com.norbevia.xqe.cache.storage.primitive;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a pass through cache which allows the developer to plug
 * in take advantage of primitive cache storages
 * 
 *
 */
public class PrimitiveCache  {

	
	//This allows any number of storages to be defined in case
	//a user wants caches to interact in a certain way.
	private List<IPrimitiveCacheStorage> storage = null;

	public PrimitiveCache() {
		
		storage = new ArrayList<IPrimitiveCacheStorage>();
	}
	
	/**
	 * Writes to every storage in order; if one throws, the later storages are not written.
	 */
	public void put(ICacheKey key, long value) throws  CacheException{
		for(IPrimitiveCacheStorage store : storage)
		{
			store.put(key, value);
		}
		
	}

	/**
	 * Returns the first value found in lookup order; only CacheValueNotFound moves on to the next
	 * storage, any other exception stops the search. With no storages added, this always throws
	 * CacheValueNotFound.
	 */
	public long get(ICacheKey key) throws  CacheValueNotFound, CacheException{
		for(IPrimitiveCacheStorage store : storage)
		{
			try {
				return store.get(key);
			} catch (CacheValueNotFound nfe) {
				// try the next store
			}
		}
		throw new CacheValueNotFound();
	}
	
	/**
	 * add in a store that will back the cache that is being built order
	 * determines order of lookup
	 * 
	 * @param cacheStorage
	 */
	public void addStorage(IPrimitiveCacheStorage cacheStorage) {
		this.storage.add(cacheStorage);
	}
	
	/**
	 * Closes every storage in order; an exception stops the remaining closes.
	 */
	public void close() throws CacheException{
		for(IPrimitiveCacheStorage store : storage)
		{
			store.close();
		}
	}
}
