package com.norbevia.xqe.cache.storage;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheStorage;
import com.norbevia.xqe.cache.ICacheableObject;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Cache storage for objects keyed by a long. The upper 32 bits of the key
 * select an entry of a top-level map; the lower 32 bits are split according to
 * ARRAY_ADDRESS_SPACE into indexes into a tree of nested arrays, the last level
 * of which holds the cached objects.
 */
public class LongBucketCacheStorage implements ICacheStorage {

	// these declarations are the basis for the calculations further on in this class.
	private static final int MAPPED_BITS = 32;
	/**
	 * Keeps only the low 32 bits after the shift, so a negative key's sign extension does not leak
	 * into the top index.
	 */
	private static final long MAPPED_BITS_MASK = 0x00000000ffffffffl;
	private static final int MAPPED_BITS_SHIFT = MAPPED_BITS;
	/**
	 * Splits the low 32 bits high to low: 8, 8, 4 and 12 bits. The last level therefore holds 4096
	 * slots and the others 256, 256 and 16.
	 */
	private static final int[] ARRAY_ADDRESS_SPACE = new int[] { 8, 8, 4, 12 };
	/**
	 * Static yet filled in the constructor, so every instance rewrites the same tables with
	 * identical values.
	 */
	private static int[] addressSpaceBitmasks = new int[ARRAY_ADDRESS_SPACE.length];
	private static int[] addressSpaceShift = new int[ARRAY_ADDRESS_SPACE.length];

	Map<Integer, Object[]> topLevel;
	private Lock lock;// preventing race conditions on write.

	/**
	 * Constructor for the {@link LongBucketCacheStorage}.
	 */
	public LongBucketCacheStorage() {
		int sum = 0;
		for (int num : ARRAY_ADDRESS_SPACE) {
			sum += num;
		}
		// The widths must add up to exactly 32, or some key bits would be ignored or overlap.
		if (sum != MAPPED_BITS) {
			// the address space split must cover all mapped bits
			throw new XQERuntimeException();
		}
		for (int i = 0; i < ARRAY_ADDRESS_SPACE.length; i++) {
			addressSpaceBitmasks[i] = (1 << ARRAY_ADDRESS_SPACE[i]) - 1;
		}
		// Shifts run 24, 16, 12 and 0, so index 0 takes bits 31-24 and the last index takes bits
		// 11-0.
		int shift = 32;
		for (int i = 0; i < ARRAY_ADDRESS_SPACE.length; i++) {
			shift = shift - ARRAY_ADDRESS_SPACE[i];
			addressSpaceShift[i] = shift;
		}
		topLevel = new TreeMap<Integer, Object[]>();
		lock = new ReentrantLock();
	}

	/**
	 * this method is not implemented for this storage.
	 */
	@Override
	public void clear() {
	}

	/**
	 * this method is not implemented for this storage.
	 */
	@Override
	public void close() {
	}

	private int getTopIndex(long key) {
		// For example, key 0x0000000500001234 selects top-level entry 5.
		return (int) ((key >> MAPPED_BITS_SHIFT) & MAPPED_BITS_MASK);
	}

	private int[] getBucketIndexes(long key) {
		int[] indexes = new int[ARRAY_ADDRESS_SPACE.length];
		for (int i = 0; i < ARRAY_ADDRESS_SPACE.length; i++) {
			// Continuing that example, 0x00001234 yields indexes {0, 0, 1, 0x234}.
			indexes[i] = ((int) (key >> addressSpaceShift[i])) & addressSpaceBitmasks[i];
		}
		return indexes;
	}

	/**
	 * Walks the first three levels and returns the leaf array. When create is false, it returns
	 * null at the first missing level.
	 */
	private Object[] findBucket(int topIndex, int[] bucketIndexes, boolean create) {
		Object[] top = topLevel.get(topIndex);
		if (top == null) {
			if (create) {
				top = new Object[1 << ARRAY_ADDRESS_SPACE[0]];
				topLevel.put(topIndex, top);
			} else {
				return null;
			}
		}
		Object[] bucket = null;
		// Stops one level short, because the last index selects the object inside the returned
		// leaf, not another array.
		for (int i = 0; i < ARRAY_ADDRESS_SPACE.length - 1; i++) {
			bucket = (Object[]) top[bucketIndexes[i]];
			if (bucket == null) {
				if (create) {
					bucket = new Object[1 << ARRAY_ADDRESS_SPACE[i + 1]];
					top[bucketIndexes[i]] = bucket;
				} else {
					return null;
				}
			}
			top = bucket;
		}
		return bucket;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(ICacheKey key) {
		// Reads take no lock, while the TreeMap and arrays may be changed by a concurrent put.
		int topIndex = getTopIndex(key.getLong());
		int[] bucketIndexes = getBucketIndexes(key.getLong());
		Object[] bucket = findBucket(topIndex, bucketIndexes, false);
		if (bucket != null) {
			return bucket[bucketIndexes[bucketIndexes.length - 1]] != null;
		}
		return false;
	}

	/**
	 * this method is not implemented for this storage.
	 */
	@Override
	public void flush() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ICacheableObject get(ICacheKey key) {
		int topIndex = getTopIndex(key.getLong());
		int[] bucketIndexes = getBucketIndexes(key.getLong());
		Object[] bucket = findBucket(topIndex, bucketIndexes, false);
		if (bucket != null) {
			return (ICacheableObject) bucket[bucketIndexes[bucketIndexes.length - 1]];
		}
		return null;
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
		this.lock.lock();
		try {
			putNoLock(key, obj);
		} finally {
			this.lock.unlock();
		}
	}

	private void putNoLock(ICacheKey key, ICacheableObject obj) {
		int topIndex = getTopIndex(key.getLong());
		int[] bucketIndexes = getBucketIndexes(key.getLong());
		Object[] bucket = findBucket(topIndex, bucketIndexes, true);
		bucket[bucketIndexes[bucketIndexes.length - 1]] = obj;
	}

	/**
	 * this method is not implemented for this storage.
	 */
	@Override
	public int getFreeSize() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void bulkPut(List<ICacheKey> keys, List<ICacheableObject> objs) throws CacheException {
		this.lock.lock();
		try {
			for (int i = 0; i < keys.size(); i++) {
				this.putNoLock(keys.get(i), objs.get(i));
			}
		} finally {
			this.lock.unlock();
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove(ICacheKey key) throws CacheException {
		this.lock.lock();
		try {
			int topIndex = getTopIndex(key.getLong());
			int[] bucketIndexes = getBucketIndexes(key.getLong());
			// Passes create=true, so removing an absent key allocates the empty arrays along its
			// path.
			Object[] bucket = findBucket(topIndex, bucketIndexes, true);
			bucket[bucketIndexes[bucketIndexes.length - 1]] = null;
		} finally {
			this.lock.unlock();
		}
	}

}
