/*
 * Holds object references in a TreeMap behind a read/write lock: lookups share the read lock, and
 * changes take the write lock. Because the map is a TreeMap without a comparator, keys must be
 * Comparable, and two keys whose compareTo returns 0 count as the same entry.
 */
package com.norbevia.xqe.cache.storage;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheStorage;
import com.norbevia.xqe.cache.ICacheableObject;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HashmapCacheStorage implements ICacheStorage
{
	ReadWriteLock rwLock = new ReentrantReadWriteLock();
	Map<ICacheKey, ICacheableObject> objectCache = new TreeMap<ICacheKey, ICacheableObject>();
	
	@Override
	public ICacheableObject get(ICacheKey key) {
		rwLock.readLock().lock();
		try {
			return objectCache.get(key);
		} finally {
			rwLock.readLock().unlock();
		}
	}

	@Override
	public void put(ICacheKey key, ICacheableObject obj) throws CacheException {
		rwLock.writeLock().lock();
		try {
			objectCache.put(key, obj);
		} finally {
			rwLock.writeLock().unlock();
		}
	}
	
	@Override
	public boolean contains(ICacheKey key) {
		rwLock.readLock().lock();
		try {
			return objectCache.containsKey(key);
		} finally {
			rwLock.readLock().unlock();
		}
	}
	
	@Override
	public boolean localReferences() {
		// True makes the engine call get(key) and receive the stored object itself, not a filled
		// copy.
		return true;
	}

	@Override
	public void close() {
		// no-op
	}

	@Override
	public void flush() {
		// no-op
	}
	
	@Override
	public void clear() {
		rwLock.writeLock().lock();
		try {
			objectCache.clear();
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public int getFreeSize() {
		return 0;
	}
	
	/**
	 * The engine never calls this for this class, because localReferences returns true.
	 */
	@Override
	public ICacheableObject get(ICacheKey key, ICacheableObject shell)
			throws CacheException {
		return null;
	}

	/**
	 * Entries are paired by index and each put takes the lock separately, so other threads can see
	 * part of a batch; objs must be at least as long as keys.
	 */
	@Override
	public void bulkPut(List<ICacheKey> keys, List<ICacheableObject> objs)
			throws CacheException {
		for (int i = 0; i < keys.size(); i++) {
			put(keys.get(i), objs.get(i));
		}
	}

	@Override
	public void remove(ICacheKey key)
	throws CacheException 
	{
		rwLock.writeLock().lock();
		try {
			objectCache.remove(key);
		} finally {
			rwLock.writeLock().unlock();
		}
	}
}
