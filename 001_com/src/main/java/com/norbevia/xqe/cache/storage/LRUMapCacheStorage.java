package com.norbevia.xqe.cache.storage;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheStorage;
import com.norbevia.xqe.cache.ICacheableObject;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.map.AbstractLinkedMap;
import org.apache.commons.collections.map.LRUMap;

/**
 * Cache storage class that is backed by a {@link LRUMap}.
 *
 */
public class LRUMapCacheStorage implements ICacheStorage {

	/**
	 * Either a plain LRUMap or a BackingLRUMap; flush() only writes through when the second
	 * constructor built a BackingLRUMap.
	 */
	private LRUMap store;

	/**
	 * CTOR for a {@link LRUMapCacheStorage} object.
	 * 
	 * @param size
	 *            number of elements in the cache.
	 */
	public LRUMapCacheStorage(int size) {
		this.store = new LRUMap(size);
	}

	/**
	 * One lock guards every access to the map, reads included, because LRUMap reorders its entries
	 * even on a lookup.
	 */
	private Lock lock = new ReentrantLock();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		lock.lock();
		try {
			this.store.clear();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() {
		/* no-op for this store */
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(ICacheKey key) {
		lock.lock();
		try {
			return this.store.containsKey(key);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void flush() {
		lock.lock();
		try {
			// A store built without a backing store has nothing to persist, so flush does nothing.
			if (store instanceof LRUMapCacheStorage.BackingLRUMap) {
				ICacheStorage backingStore = ((BackingLRUMap) store).backingStore;
				// This loop runs while holding the lock, so concurrent puts or gets cannot change
				// the map while it is iterated.
				for (Object objEntry : this.store.entrySet()) {
					@SuppressWarnings("unchecked")
					Map.Entry<ICacheKey, ICacheableObject> entry = (Map.Entry<ICacheKey, ICacheableObject>) objEntry;
					// Entries already in the backing store are skipped, so flushing twice writes
					// each key at most once.
					if (!backingStore.contains(entry.getKey())) {
						backingStore.put(entry.getKey(), entry.getValue());
					}
				}
			}
		} catch (CacheException e) {
			// Storage failures are rethrown unchecked because flush() declares no checked
			// exception.
			throw new XQERuntimeException(e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ICacheableObject get(ICacheKey key) {
		// Note: |LRUMap| is doing a put() on get(). Thus, we need a write lock
		// to ensure that the bookkeeping is not corrupted
		lock.lock();
		try {
			return (ICacheableObject) this.store.get(key);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ICacheableObject get(ICacheKey key, ICacheableObject shell) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean localReferences() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void put(ICacheKey key, ICacheableObject obj) {
		lock.lock();
		try {
			this.store.put(key, obj);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getFreeSize() {
		lock.lock();
		try {
			// A negative result is not expected here, since LRUMap evicts before size exceeds
			// maxSize.
			return this.store.maxSize() - this.store.size();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void bulkPut(List<ICacheKey> keys, List<ICacheableObject> objs) throws CacheException {
		// Each element takes and releases the lock separately; keys and objs must be the same
		// length, or objs.get throws.
		for (int i = 0; i < keys.size(); i++) {
			this.put(keys.get(i), objs.get(i));
		}
	}

	/**
	 * {@link LRUMapCacheStorage} constructor.
	 * 
	 * @param size
	 *            size of the in-memory lru cache.
	 * @param backStore
	 *            backing store of the cache. It is called when an element of
	 *            the lru cache falls off, and is used to persist that object.
	 */
	public LRUMapCacheStorage(int size, ICacheStorage backStore) {
		this.store = new BackingLRUMap(size, backStore);
	}

	/**
	 * Inner, non-static class; evicted entries are handed to backingStore before LRUMap reuses the
	 * slot.
	 */
	class BackingLRUMap extends LRUMap {
		BackingLRUMap(int size, ICacheStorage store) {
			super(size);
			backingStore = store;
		}

		ICacheStorage backingStore = null;
		private static final long serialVersionUID = -8547179731571733159L;

		@Override
		protected boolean removeLRU(AbstractLinkedMap.LinkEntry key) {
			if (this.backingStore != null) {
				ICacheKey thekey = (ICacheKey) key.getKey();

				try {
					this.backingStore.put(thekey, (ICacheableObject) key.getValue());
					// Returning true lets LRUMap drop the entry, so once it has been written to
					// the backing store it leaves memory.
					return true;
				} catch (CacheException e) {
					// A failed write surfaces as an unchecked exception from inside the put() that
					// triggered eviction.
					throw new XQERuntimeException(e);
				}
			}
			return super.removeLRU(key);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove(ICacheKey key) throws CacheException {
		lock.lock();
		try {
			store.remove(key);
		} finally {
			lock.unlock();
		}
	}
}
