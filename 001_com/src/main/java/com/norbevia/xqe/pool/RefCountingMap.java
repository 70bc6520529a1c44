package com.norbevia.xqe.pool;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class implements a simple Map that uses reference counting to manage the entries.
 * <p>
 * The HashMap is protected by synchronized blocks, but because we are handing out
 * references to objects inside the Map, it is important that the referenced objects be
 * thread-safe.
 * 
 */
public final class RefCountingMap<K, V>
{
	private final Map<K, Entry<K, V>> mHashMap = new HashMap<K, Entry<K, V>>();

	public int size()
	{
		return mHashMap.size();
	}

	public boolean isEmpty()
	{
		return mHashMap.isEmpty();
	}

	/**
	 * This method will either add a new entry to the Map or increment the reference count of an
	 * existing entry for the same key.
	 * 
	 * When a new entry is added, a new reference-counting entry is created around the value. This
	 * is what will be retained in the Map.
	 * 
	 * If an entry already exists for the key, its reference count is incremented and that entry
	 * is returned; the given value is ignored. As a result, the user can call the remove() method
	 * as many times for this key as they call the put() method.
	 * 
	 * @param key
	 * @param value
	 * @return Entry
	 */
	public Entry<K, V> put(K key, V value)
	{
		Entry<K, V> entry = null;

		synchronized (mHashMap)
		{
			// A repeated key keeps the first value; the value passed now is discarded and only the
			// count grows.
			entry = mHashMap.get(key);
			if (null != entry)
			{
				entry.takeReference();
			}
			else
			{
				entry = new Entry<K, V>(key, value);
				mHashMap.put(key, entry);
			}
		}
		return entry;
	}

	/**
	 * Replace an existing entry in the map.
	 * 
	 * @param key
	 * @param value
	 * @return Entry
	 * @throws XQERuntimeException - if the value is not present in the map
	 */
	public Entry<K, V> replace(K key, V value)
	{
		Entry<K, V> newEntry;

		synchronized (mHashMap)
		{
			Entry<K, V> oldEntry = mHashMap.get(key);
			if (null == oldEntry)
			{
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
						"com.norbevia.xqe.pool.RefCountingMap.replace(K, V) cannot replace an absent value");
			}
			else
			{
				newEntry = new Entry<K, V>(key, value);
				// The replacement inherits the old count, so callers holding the old entry still
				// balance their removes against the new one.
				newEntry.mReferenceCount = oldEntry.mReferenceCount;
				mHashMap.put(key, newEntry);
			}
		}
		return newEntry;
	}

	public Entry<K, V> get(Object key)
	{
		synchronized (mHashMap)
		{
			return mHashMap.get(key);
		}
	}

	/**
	 * Decrement the reference count for the object referenced to by this key and 
	 * return the entry found for the key (if present); 
	 * remove the key and its associated object from the map only if the updated 
	 * reference count is zero
	 * 
	 * @param key
	 * @return the entry that was associated with the key
	 */
	public Entry<K, V> remove(Object key)
	{
		Entry<K, V> entry;

		synchronized (mHashMap)
		{
			// An unknown key returns null without error; a known key is removed only when its
			// count reaches zero, yet the entry is returned either way.
			entry = mHashMap.get(key);
			if (null != entry)
			{
				int refCount = entry.releaseReference();
				if (0 == refCount)
				{
					mHashMap.remove(key);
				}
			}
		}
		return entry;
	}

	public void clear()
	{
		// Not synchronized, unlike put and remove, so it can race with them.
		mHashMap.clear();
	}

	/**
	 * Return a live collection of the entries in this Map
	 * <p>
	 * The returned collection is not guarded by the Map's internal lock.
	 * 
	 * @return the collection
	 */
	public Collection<Entry<K, V>> entries()
	{
		// Read without the lock and backed by the map, so iterating it while another thread puts
		// or removes can fail.
		return mHashMap.values();
	}

	/**
	 * Return the keys of this Map as a Set.
	 * <p>
	 * This Set is a live view backed by the Map.
	 * 
	 * @return the Set of keys
	 */
	public Set<K> keySet()
	{
		synchronized (mHashMap)
		{
			// The lock covers only fetching the view; the returned set is live and unguarded
			// afterwards.
			return mHashMap.keySet();
		}
	}

	/**
	 * Return the values of this Map as a Set.
	 * <p>
	 * This Set will be a snapshot of the Map at the time it is retrieved
	 * and will not be updated upon future changes to the Map.
	 * 
	 * @return the Set of values
	 */
	public Set<V> values()
	{
		synchronized (mHashMap)
		{
			HashSet<V> vals = new HashSet<V>();
			for (Entry<K, V> ent : mHashMap.values())
			{
				vals.add(ent.getReferencedObject());
			}
			return vals;
		}
	}

	@Override
	public String toString()
	{
		return mHashMap.toString();
	}

	/**
	 * The count is plain int and is changed only while the owning map's lock is held.
	 */
	public static final class Entry<K, V>
	{
		private final K mKey;

		private final V mReferencedObject;

		private int mReferenceCount;

		Entry(K key, V value)
		{
			mKey = key;
			mReferencedObject = value;
			mReferenceCount = 1;
		}

		public K getKey()
		{
			return mKey;
		}

		public int getReferenceCount()
		{
			return mReferenceCount;
		}

		int takeReference()
		{
			return ++mReferenceCount;
		}

		int releaseReference()
		{
			// Guards against more removes than puts; a count that already reached zero signals a
			// caller imbalance.
			if (mReferenceCount <= 0)
			{
				throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
						"mReferenceCount (" + mReferenceCount + ") <= 0");
			}
			return --mReferenceCount;
		}

		public V getReferencedObject()
		{
			return mReferencedObject;
		}

		@Override
		public String toString()
		{
			return "Ref count for: " + mReferencedObject + " = " + mReferenceCount;
		}
	}
}
