/*
 * Keeps long values in a caller-supplied map behind a read-write lock. Concurrent gets share the
 * read lock, while put takes the write lock alone. close does nothing because the map came from
 * the caller.
 */
package com.norbevia.xqe.cache.storage.primitive;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.exception.RequestCanceledException;

import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MapPrimitiveCacheStorage 
implements IPrimitiveCacheStorage {

	private Map<ICacheKey, Long> storage = null;
	private ReadWriteLock rwLock = new ReentrantReadWriteLock();
	
	public MapPrimitiveCacheStorage(Map<ICacheKey, Long> map){
		this.storage = map;
	}
	public long get(ICacheKey key) throws CacheValueNotFound, CacheException {
		rwLock.readLock().lock();
		try {
			Long value = storage.get(key);
			// put only stores boxed primitives, so null can only mean the key is absent.
			if (value == null)
				throw new CacheValueNotFound();
			return value;
		} finally {
			rwLock.readLock().unlock();
		}
	}

	public void put(ICacheKey key, long value) throws CacheException {
		try {
			rwLock.writeLock().lockInterruptibly();
		} catch (InterruptedException e) {
			// The wait was interrupted before the lock was acquired, so the finally that unlocks
			// is never reached.
			throw new RequestCanceledException();
		}
		try {
			storage.put(key, value);
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	public void close() {
		
	}

}
