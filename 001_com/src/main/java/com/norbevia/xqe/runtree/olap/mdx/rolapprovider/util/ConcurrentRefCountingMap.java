package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Maps each key to a shared concurrent set of values and a reference count. Each put adds one
 * reference, and the key is dropped when remove brings the count to zero.
 */
public class ConcurrentRefCountingMap<K,V>
{	
	public void put(K key, V value)
	{
		mLock.writeLock().lock();
		try
		{
			AtomicLong currCount = mCounts.get(key);
			Set<V> valueSet;
			if(currCount == null)
			{
				mCounts.put(key, new AtomicLong(1));
				// The set is concurrent so callers can add to or read the returned set without
				// holding this map's lock.
				valueSet = Collections.newSetFromMap(new ConcurrentHashMap<V,Boolean>());
				mValues.put(key,valueSet);
			}
			else
			{
				// The count grows even when the value is already in the set. Each put needs a
				// matching remove.
				currCount.incrementAndGet();
				valueSet = mValues.get(key);
			}
			valueSet.add(value);
		}
		finally
		{
			mLock.writeLock().unlock();
		}
	}
	
	/**
	 * Get the map value, this will return the same collection on every call for the same key,
	 * so it can be used in conjunction with ref counting.
	 */
	public Set<V> get(K key)
	{
		// the value set is returned as a concurrent hash so it can be modified even under a read lock.
		mLock.readLock().lock();
		try
		{
			return mValues.get(key);
		}
		finally
		{
			mLock.readLock().unlock();
		}
	}
	
	public void clear()
	{
		mLock.writeLock().lock();
		try
		{
			mCounts.clear();
			mValues.clear();
		}
		finally
		{
			mLock.writeLock().unlock();
		}
	}
	
	/**
	 * Use with caution
	 */
	public void removeAll(K key)
	{
		mLock.writeLock().lock();
		try
		{
			mCounts.remove(key);
			mValues.remove(key);
		}
		finally
		{
			mLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns true if the value was removed, otherwise it had outstanding references.
	 */
	public boolean remove(K key)
	{
		mLock.writeLock().lock();
		try
		{
			AtomicLong currCount = mCounts.get(key);
			if(currCount == null)
			{
				return true;
			}
			if(currCount.decrementAndGet() > 0)
			{
				return false;
			}
			removeAll(key);
			return true;
		}
		finally
		{
			mLock.writeLock().unlock();
		}
	}
	
	public Set<K> keySet()
	{
		mLock.readLock().lock();
		try
		{
			// Returns a snapshot copy so iteration does not race with writers.
			return new HashSet<K>(mCounts.keySet());
		}
		finally
		{
			mLock.readLock().unlock();
		}
	}
	
	public int size()
	{		
		mLock.readLock().lock();
		try
		{
			return mCounts.size();
		}
		finally
		{
			mLock.readLock().unlock();
		}
	}
	
	private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
	private HashMap<K, AtomicLong> mCounts = new HashMap<K, AtomicLong>();
	private HashMap<K, Set<V>> mValues = new HashMap<K, Set<V>>();
	
}
