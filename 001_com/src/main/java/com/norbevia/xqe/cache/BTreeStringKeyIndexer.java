/*
 * Assigns each distinct string a sequential long id that persists in a BTree-backed primitive
 * cache, next to a counter entry under INDEXER_KEY that holds the last id given out. A lookup
 * first reads under the read lock. On a miss it takes the write lock, checks again, then bumps the
 * counter and stores both the key and the counter. A lock wait that is interrupted becomes
 * RequestCanceledException, and a CacheException becomes XQERuntimeException.
 */
package com.norbevia.xqe.cache;

import com.norbevia.xqe.cache.storage.primitive.BTreePrimitiveCacheStorage;
import com.norbevia.xqe.cache.storage.primitive.CacheValueNotFound;
import com.norbevia.xqe.cache.storage.primitive.PrimitiveCache;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.File;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BTreeStringKeyIndexer implements StringKeyIndexer {

    @Override
	public long getIndex(String value) {
		return getIndex(createKey(value));
	}

	@Override
	public StringKeyIndexerKey createKey(String value) {
		return new StringKeyIndexerKey(value);
	}

	@Override
	public long getIndex(StringKeyIndexerKey key) {
		try {
			// Set only after the lock is held, so the finally never unlocks a read lock this
			// thread does not hold.
			boolean readLocked = false;
			try {
				rwLock.readLock().lockInterruptibly();
				readLocked = true;
				return pcache.get(key);
			} catch (CacheValueNotFound cve) {
				//we will have to create the key
			} catch (InterruptedException e) {
				throw new RequestCanceledException();
			} finally {
				if (readLocked) {
					rwLock.readLock().unlock();
				}
			}

			boolean writeLocked = false;
			try {
				rwLock.writeLock().lockInterruptibly();
				writeLocked = true;
				// Checked again because another thread may have assigned this key's id between
				// releasing the read lock and getting the write lock; skipping the check would
				// give the key a second id.
				try{
					return pcache.get(key);
				} catch (CacheValueNotFound cve) {
					// another thread may not have created it yet; create it below
				}

				// With no counter stored yet, the first key gets id 1; if the counter is 5, the
				// key gets 6 and the counter becomes 6.
				long id = 0l;
				try{
					id = pcache.get(INDEXER_KEY);
				} catch (CacheValueNotFound ce) {
					// no index assigned yet, start from zero
				}
				id = id + 1;
				pcache.put(key, id);
				pcache.put(INDEXER_KEY, id);
				return id;
			} catch (InterruptedException e) {
				throw new RequestCanceledException();
			} finally {
				if (writeLocked) {
					rwLock.writeLock().unlock();
				}
			}
		} catch (CacheException ce) {
			// Wraps a CacheException thrown by any get or put in either phase.
			throw new XQERuntimeException(ce);
		} 
		
	}

	public BTreeStringKeyIndexer(String cacheDir, String fileName, boolean replaceExistingFiles) {
		pcache = new PrimitiveCache();
		File f = new File(cacheDir);
		// Throws with no cause when the directory is missing and cannot be created.
		if (!f.exists() && !f.mkdirs()){
			throw new XQERuntimeException();
		}
		// The storage file name gets an "_idx" suffix, so "names" becomes "names_idx".
		pcache.addStorage(new BTreePrimitiveCacheStorage(cacheDir, fileName + "_idx", replaceExistingFiles));
	} 

	@Override
	public void close() {
		try {
			pcache.close();
		} catch (CacheException ce) {
			throw new XQERuntimeException(ce);
		}
	}
	
	private PrimitiveCache pcache = null;
	private ReadWriteLock rwLock = new ReentrantReadWriteLock();

}
