/*
 * Keeps the same id scheme in memory only. A HashMapObjectLong maps each key to its id, and
 * INDEXER_KEY maps to the last id assigned, so every id is lost with the instance and close has
 * nothing to release. Lookups read under the read lock, and on a miss they check again and assign
 * under the write lock.
 */
package com.norbevia.xqe.cache;

import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.util.primitive.HashMapObjectLong;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HashMapStringKeyIndexer implements StringKeyIndexer {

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
			// Locked before the try, so the finally runs only once the lock is held.
			rwLock.readLock().lockInterruptibly();
		} catch (InterruptedException e) {
			throw new RequestCanceledException();
		}
		try {
			// containsKey comes first, so a key with no entry falls through to the assigning path.
			if (pcache.containsKey(key)) {
				return pcache.get(key);
			}
		} finally {
			rwLock.readLock().unlock();
		}

		try {
			rwLock.writeLock().lockInterruptibly();
		} catch (InterruptedException e) {
			throw new RequestCanceledException();
		}
		try {
			// Checked again because another thread may have assigned this key while no lock was
			// held.
			if (pcache.containsKey(key)) {
				return pcache.get(key);
			}

			// The first assigned id is 1, and each later key gets the stored counter plus one.
			long id = 0l;
			if (pcache.containsKey(INDEXER_KEY)) {
				id = pcache.get(INDEXER_KEY);
			}
			id = id + 1;
			pcache.put(key, id);
			pcache.put(INDEXER_KEY, id);
			return id;
		} finally {
			rwLock.writeLock().unlock();
		} 
	}

	public HashMapStringKeyIndexer() {
		pcache = new HashMapObjectLong<ICacheKey>();
	} 

	@Override
	public void close() {
	}

	private HashMapObjectLong<ICacheKey> pcache = null;
	private ReadWriteLock rwLock = new ReentrantReadWriteLock();

}
