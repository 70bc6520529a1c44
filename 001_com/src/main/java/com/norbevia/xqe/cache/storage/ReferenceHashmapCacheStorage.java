/*
 * Caches objects through references held in a TreeMap keyed by ICacheKey, while a bounded list of
 * strong references keeps the most recently put or fetched objects reachable. Subclasses choose
 * the reference type in createReference and drain the reference queue in processRefQ, which get
 * and put call before they touch the map. Two separate read-write locks guard the map and the pin
 * list, and no method here holds both at once.
 */
package com.norbevia.xqe.cache.storage;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheStorage;
import com.norbevia.xqe.cache.ICacheableObject;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A {@link Reference} based {@link ICacheStorage} implementation that keeps
 * the most recently used objects pinned.
 * 
 */
public abstract class ReferenceHashmapCacheStorage implements ICacheStorage {

	int pinListSize;
	List<ICacheableObject> pinList = null;
	ReadWriteLock pinListLock = new ReentrantReadWriteLock();
	protected Map<ICacheKey, Reference<ICacheableObject>> storage;
	ReadWriteLock rwLock = new ReentrantReadWriteLock();

	ReferenceQueue<ICacheableObject> refQ = new ReferenceQueue<ICacheableObject>();

	protected abstract void processRefQ();

	public ReferenceHashmapCacheStorage(int pinSize) {
		this.storage = new TreeMap<ICacheKey, Reference<ICacheableObject>>();
		pinList = new ArrayList<ICacheableObject>(pinSize);
		this.pinListSize = pinSize;
	}

	protected abstract Reference<ICacheableObject> createReference(ICacheKey key, ICacheableObject obj);

	/**
	 * Moves obj to the tail of the pin list, so index 0 is always the least recently pinned; with
	 * pinListSize 2 and a list of [a, b], pinning c gives [a, b, c] and then drops a. List.remove
	 * matches by equals, so an equal object already in the list is the one moved.
	 */
	private void requeuePinList(ICacheableObject obj) {
		pinListLock.writeLock().lock();
		try {
			this.pinList.remove(obj);
			this.pinList.add(obj);
			if (this.pinList.size() > this.pinListSize)
				this.pinList.remove(0);
		} finally {
			pinListLock.writeLock().unlock();
		}
	}

	/**
	 * The read lock is released before the referent is read. When ref.get() returns null the
	 * object was collected, so the stale entry is removed under the write lock and null is
	 * returned.
	 */
	public ICacheableObject get(ICacheKey key) {
		this.processRefQ();
		Reference<ICacheableObject> ref;
		this.rwLock.readLock().lock();
		try {
			ref = this.storage.get(key);
		} finally {
			this.rwLock.readLock().unlock();
		}
		if (ref != null) {
			ICacheableObject obj = ref.get();
			if (obj != null) {
				this.requeuePinList(obj);
				return obj;
			} else {
				this.rwLock.writeLock().lock();
				try {
					this.storage.remove(key);
				} finally {
					this.rwLock.writeLock().unlock();
				}
			}
		}
		return null;
	}

	/**
	 * The reference is built outside the lock. A put for a key that is already present replaces
	 * its reference, but the older object stays pinned until newer pins push it out.
	 */
	public void put(ICacheKey key, ICacheableObject obj) {
		this.processRefQ();
		Reference<ICacheableObject> ref = this.createReference(key, obj);
		this.rwLock.writeLock().lock();
		try {
			this.storage.put(key, ref);
		} finally {
			this.rwLock.writeLock().unlock();
		}
		this.requeuePinList(obj);
	}

	public boolean contains(ICacheKey key) {
		this.rwLock.readLock().lock();
		try {
			return this.storage.containsKey(key);
		} finally {
			this.rwLock.readLock().unlock();
		}
	}

	public boolean localReferences() {
		return true;
	}

	public ICacheableObject get(ICacheKey key, ICacheableObject shell) {
		return null;
	}

	public void clear() {
		this.rwLock.writeLock().lock();
		try {
			this.storage.clear();
		} finally {
			this.rwLock.writeLock().unlock();
		}
		this.pinListLock.writeLock().lock();
		try {
			this.pinList.clear();
		} finally {
			this.pinListLock.writeLock().unlock();
		}
	}

	public void close() {
		// nothing to do here
	}

	public void flush() {
		// nothing to do here
	}

	/**
	 * Goes through get, which drains the queue and pins the object again, before unpinning it. If
	 * the object was already collected, get yields null and nothing is unpinned.
	 */
	public void remove(ICacheKey key) throws CacheException {
		ICacheableObject obj = get(key);
		this.pinListLock.writeLock().lock();
		try {
			this.pinList.remove(obj);
		} finally {
			this.pinListLock.writeLock().unlock();
		}
		this.rwLock.writeLock().lock();
		try {
			this.storage.remove(key);
		} finally {
			this.rwLock.writeLock().unlock();
		}
	}
}
