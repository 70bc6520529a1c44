/*
 * Supplies soft references that register with the shared queue and remember their key. Once the
 * collector clears one, processRefQ uses that key to drop the matching map entry.
 */
package com.norbevia.xqe.cache.storage;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheableObject;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.List;

/**
 * A {@link ReferenceHashmapCacheStorage} using {@link SoftReference}.
 * 
 * 
 */
public class SoftReferenceHashmapCacheStorage extends ReferenceHashmapCacheStorage {

	public SoftReferenceHashmapCacheStorage(int pinSize) {
		super(pinSize);
	}

	/**
	 * refKey lets processRefQ find the map entry of a cleared reference, whose referent is already
	 * gone.
	 */
	protected class CacheReference extends SoftReference<ICacheableObject> {
		protected ICacheKey  refKey = null;
		
		protected CacheReference(ICacheKey key, ICacheableObject obj) {
			super(obj, SoftReferenceHashmapCacheStorage.this.refQ);
			this.refKey = key;
		}

	}

	protected Reference<ICacheableObject> createReference(ICacheKey key, ICacheableObject obj) {
		return new CacheReference(key, obj);
	}

	/**
	 * Takes the write lock even when the queue is empty, so every get and put briefly excludes
	 * readers.
	 */
	protected void processRefQ() {
		CacheReference ref;
		this.rwLock.writeLock().lock();
		try {
			while ((ref = (CacheReference) this.refQ.poll()) != null) {
				this.storage.remove(ref.refKey);
			}
		}
		finally {
			this.rwLock.writeLock().unlock();
		}
	}

	/**
	 * this method is not implemented for this storage.
	 */
	public int getFreeSize() {
		return 0;
	}

	/**
	 * Each pair goes through put, so each one drains the queue and takes the locks on its own.
	 * objs must be at least as long as keys.
	 */
	public void bulkPut(List<ICacheKey> keys, List<ICacheableObject> objs) throws CacheException {
		for (int i  = 0; i < keys.size(); i++) {
			this.put(keys.get(i), objs.get(i));
		}
	}
}
