/*
 * Keeps a collection of values both in list order and indexed by a string key, which is the
 * value's Named name or else its toString, uppercased when the map is case-insensitive. Writes
 * take the write lock and update the ArrayList, the TreeMap and a side map of values displaced by
 * key collisions together, while most reads take the shared read lock. fixate() turns the map
 * read-only: it copies the list into one array kept in list order and one sorted by name, drops
 * the list and maps, and from then on key lookups binary-search the sorted array. clear() on a
 * fixed map builds empty containers so it can be filled again.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.apache.Named;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This object provides an ordered map of Named objects, keyed in sorted
 * order.
 * 
 */

public class OrderedMap<V> implements IOrderedMap<V>
{
	/**
	 * Tells put() where to place values that implement INullPlacement and report
	 * isNullPlacement(): FIRST keeps them at the front in arrival order, LAST keeps them at the
	 * end, and DEFAULT appends everything; only addEntry and removeEntry consult it.
	 */
	public enum NullOrder {
		FIRST,
		LAST,
		DEFAULT
	};

	/**
	 * The lock is reentrant, so locked methods can call other locked methods (putAll calling put,
	 * set calling get), and a thread holding the write lock may also take the read lock.
	 */
	private final ReentrantReadWriteLock	rwLock	= new ReentrantReadWriteLock();
	// Read lock
	private final Lock						rLock	= rwLock.readLock();
	// Write lock
	private final Lock						wLock	= rwLock.writeLock();

	/** Whether or not the contents of the map is populated */
	private boolean containsItems = false;
	/** Whether or not the contents of the map is fixed - items can't be added, TreeMaps and arrays are GC'd if possible */
	private boolean isFixed = false;

	/**
	 * Shared message for every rejected change in the fixed state, including sort, remove, set and
	 * the fixed iterator's mutators.
	 */
	private static final String ERROR_ATTEMPT_TO_ADD_OBJECT_TO_FIXED_ORDERED_MAP = "Attempt to add object to fixed OrderedMap";

	/**
	 * Reorders only the list, so index reads and iteration follow comp while key lookups are
	 * unchanged; an empty map returns at once and a fixed map throws.
	 */
	public void sort(final Comparator<V> comp)
	{
		wLock.lock();
		try
		{
			if (!containsItems) return;

			if (list == null) throw new RuntimeException(ERROR_ATTEMPT_TO_ADD_OBJECT_TO_FIXED_ORDERED_MAP);

			Collections.sort(list, comp);
		}
		finally
		{
			wLock.unlock();
		}
	}

	/**
	 * Values in insertion order, or the order set by sort; null until the first write and again
	 * after fixate().
	 */
	private ArrayList<V>				list;
	/**
	 * Holds one value per key; which value wins on a collision depends on the write path, see add
	 * and addEntry.
	 */
	private TreeMap<String, V>			map;
	/**
	 * Per key, the other values sharing it with the mapped one, so removing the mapped value can
	 * promote one of them.
	 */
	private HashMap<String, List<V>>	mapDuplicates;
	// If fixed, we'll cast the list to an array and save the structure of the TreeMap
	private V[]							fixedObjects;
	/**
	 * fixedObjects is sorted by name for binary search; this copy keeps list order for index-based
	 * reads and iteration.
	 */
	private V[]							orderedObjects;
	/**
	 * Set only by fixate(); get and contains hand it to binary search with a String key, which
	 * compares as its own text because a String is not Named.
	 */
	private Comparator<V>				comparator;

	@Override
	public ArrayList<V> getList() {
		return list;
	}

	/**
	 * Does nothing when empty or already fixed. The clone must be taken before Arrays.sort,
	 * otherwise both arrays would be in name order and get(index) would no longer match the old
	 * list positions. Both arrays hold every list item, values with shared keys included.
	 */
	public void fixate() {
		wLock.lock();
		try {
			if (!containsItems || isFixed) return;

			comparator = new FixedObjectComparator(caseSensitive);
			fixedObjects = (V[]) list.toArray();
			orderedObjects = fixedObjects.clone();
			Arrays.sort(fixedObjects, comparator);

			// Release all the other objects for reclamation, and set this into the "fixed" state
			map = null;
			mapDuplicates = null;
			list = null;
			isFixed = true;
		}
		finally
		{
			wLock.unlock();
		}
	}

	/**
	 * Orders values by the same text getObjectKey uses, ignoring case when the map is
	 * case-insensitive; with case ignored "abc" and "ABC" compare equal, so a binary search with
	 * an uppercased key still finds a lowercase name.
	 */
	class FixedObjectComparator implements Comparator<V>
	{
		final boolean caseSensitive;

		FixedObjectComparator()
		{
			this.caseSensitive = true;
		}
		FixedObjectComparator(boolean isCaseSensitive)
		{
		
			this.caseSensitive = isCaseSensitive;
		}
		@Override
		public int compare(V o1, V o2)
		{
			String elt1 = null;
			if (o1 instanceof Named)
			{
				elt1 = ((Named) o1).getName();
			}
			else
			{
				elt1 = ((Object) o1).toString();
			}
			String elt2 = null;
			if (o2 instanceof Named)
			{
				elt2 = ((Named) o2).getName();
			}
			else
			{
				elt2 = ((Object) o2).toString();
			}
			if(caseSensitive)
			{
				return elt1.compareTo(elt2);
			}
			else
			{
				return elt1.compareToIgnoreCase(elt2);	
			}
		}
	}

	/**
	 * TreeMap ordering for keys; in a case-insensitive map the writers already uppercase the keys
	 * before they reach it.
	 */
	class OrderedMapComparator implements Comparator<String>
	{
		private OrderedMapComparator(){ }
		OrderedMapComparator(boolean caseSensitivity)
		{
			this.caseSensitive = caseSensitivity; 
		}
		boolean caseSensitive = true;
		public int compare(String elt1, String elt2)
		{
			if(caseSensitive)
			{
				return elt1.compareTo(elt2);
			}
			else
			{
				return elt1.compareToIgnoreCase(elt2);	
			}
		}
	}

	/**
	 * Read-only list iterator over a fixed-state array; every mutator throws. next() and
	 * previous() return null rather than throwing when they run off either end, so loops should
	 * test hasNext or hasPrevious.
	 */
	public class FixedArrayIterator implements ListIterator<V>
	{
		int		index;
		V[]	items;

		public FixedArrayIterator(V[] someItems)
		{
			items = someItems;
			index = 0;
		}

		public FixedArrayIterator(V[] someItems, int startIndex)
		{
			items = someItems;
			index = startIndex;
		}

		@Override
		public void add(V o) {
			throw new RuntimeException(ERROR_ATTEMPT_TO_ADD_OBJECT_TO_FIXED_ORDERED_MAP);
		}

		@Override
		public boolean hasNext() {
			return (index >= 0 && index < items.length);
		}

		@Override
		public boolean hasPrevious() {
			// At index 0 this is false; at index 3 over a 3-item array it is true and previous()
			// yields items[2].
			return ((index - 1) >= 0 && (index - 1) < items.length);
		}

		@Override
		public V next() {
			V result = null;
			if (index >= 0 && index < items.length) {
				result = items[index];
				index++;
			}
			return result;
		}

		@Override
		public int nextIndex() {
			return index + 1;
		}

		@Override
		public V previous() {
			V result = null;
			if (index > 0) {
				index--;
				if (index < items.length)
					result = items[index];
			}
			return result;
		}

		@Override
		public int previousIndex() {
			return index - 1;
		}

		@Override
		public void remove() {
			throw new RuntimeException(ERROR_ATTEMPT_TO_ADD_OBJECT_TO_FIXED_ORDERED_MAP);
		}

		@Override
		public void set(V o) {
			throw new RuntimeException(ERROR_ATTEMPT_TO_ADD_OBJECT_TO_FIXED_ORDERED_MAP);
		}
	}

	/**
	 * Takes no lock and, in the list state, returns the live ArrayList iterator; holding lock()
	 * around the walk keeps writers out.
	 */
	@Override
	public ListIterator<V> listIterator() {
		if (containsItems) {
			if (list != null)
				return list.listIterator();
			else
				return new FixedArrayIterator(orderedObjects);
		} else
			return new ArrayList<V>().listIterator();
	}

	/**
	 * An empty map hands back an empty list's iterator, so any startIndex other than 0 throws
	 * IndexOutOfBoundsException.
	 */
	@Override
	public ListIterator<V> listIterator(int startIndex) {
		if (containsItems) {
			if (list != null)
				return list.listIterator(startIndex);
			else
				return new FixedArrayIterator(orderedObjects, startIndex);
		} else
			return new ArrayList<V>().listIterator(startIndex);
	}

	/**
	 * In the fixed state this scans orderedObjects from the end and matches by reference (==); the
	 * list state uses equals.
	 */
	@Override
	public int lastIndexOf(V o) {
		rLock.lock();
		try 
		{
			if (containsItems) {
				if (list != null)
					return list.lastIndexOf(o);
				else
					for (int i = orderedObjects.length - 1; i >= 0; i--) {
						if (orderedObjects[i] == o)
							return i;
					}
					return -1;
			} else
				return -1;
		} 
		finally 
		{
			rLock.unlock();
		}
	}

	/**
	 * The list state returns a live view of the list; the fixed state returns a new copy and skips
	 * indices past the end, so subList(1, 5) over 3 items yields items 1 and 2.
	 */
	@Override
	public List<V> subList(int fromIndex, int toIndex) {
		rLock.lock();
		try 
		{
			if (containsItems) {
				if (list != null)
					return list.subList(fromIndex, toIndex);
				else {
					ArrayList<V> result = new ArrayList<V>();
					for (int i = fromIndex; i < toIndex; i++) {
						if (i < orderedObjects.length)
							result.add(orderedObjects[i]);
					}
					return result;
				}
			} else
				return new ArrayList<V>().subList(fromIndex, toIndex);
		} 
		finally 
		{
			rLock.unlock();
		}
	}

	/**
	 * After the list removal, removeEntry updates the key map so the value is no longer found by
	 * key; a null value at the index leaves the map untouched.
	 */
	@Override
	public V remove(int index) {
		wLock.lock();
		try 
		{
			V result = null;
			if (containsItems) {
				if (list == null)
					throw new RuntimeException(ERROR_ATTEMPT_TO_ADD_OBJECT_TO_FIXED_ORDERED_MAP);
				result = list.remove(index);
				if (result != null) {
					removeEntry(result);
				}
			}
			return result;
		} finally {
			wLock.unlock();
		}
	}

	@Override
	public boolean remove(V o) {
		wLock.lock();
		try {
			boolean result = false;
			if (containsItems) {
				result = list.remove((o));
				if (result) {
					removeEntry(o);
				}
			}
			return result;
		} finally {
			wLock.unlock();
		}
	}

	/**
	 * The key map is rebuilt from scratch because any number of items may have gone; a later item
	 * with the same key replaces an earlier one, which moves to the duplicate map as in add.
	 * Returns true whether or not anything was removed.
	 */
	@Override
	public boolean retainAll(Collection<V> collection) {
		wLock.lock();
		try 
		{
			if (containsItems) {
				if (list == null)
					throw new RuntimeException(ERROR_ATTEMPT_TO_ADD_OBJECT_TO_FIXED_ORDERED_MAP);
				// For the entire list, remove any that are not in "collection"
				list.retainAll(collection);
				// Clear the map and duplicate map structure and add in the retained items, building the new keys...
				map.clear();
				mapDuplicates.clear();
				// The keys are rebuilt from the retained list, so the map holds only entries
				// that are in the list.
				Iterator<V> it = list.iterator();
				while (it.hasNext()) {
					V addMe = it.next();
					String key = getObjectKey(addMe);
					if (null != key) {
						V duplicate = map.put(key, addMe);
						if (duplicate != null)
							addToDuplicateMap(key, duplicate);
					}
				}
			}
			return true;
		} 
		finally 
		{
			wLock.unlock();
		}
	}
	/**
	 * When false, keys are stored and looked up uppercased, so "Abc" and "ABC" share one key.
	 */
	private final boolean 	caseSensitive;
	private NullOrder 		nullOrder;
	/**
	 * Count of null-placement items in the list: the insertion index for FIRST and the offset from
	 * the end for LAST.
	 */
	private int       			nullCount = 0;

	public OrderedMap() {
	  	this(true, NullOrder.DEFAULT);
	}

	public OrderedMap(boolean isCaseSensitive)
	{
		this(isCaseSensitive, NullOrder.DEFAULT);
	}

	/**
	 * Containers stay null until the first write, so an unused map allocates no TreeMap, HashMap
	 * or list.
	 */
	public OrderedMap(boolean isCaseSensitive, NullOrder nOrder)
	{
		this.containsItems = false;
		this.caseSensitive = isCaseSensitive;
		this.nullOrder = nOrder;
		nullCount = 0;
		map = null;
		mapDuplicates = null;
		list = null;
	}

	public String toString()
	{
		if (containsItems)
		{
			if (map != null)
				return map.toString();
			return Arrays.toString(orderedObjects);
		}
		else
		{
			return "OrderedMap Empty";
		}
	}

	/**
	 * Inserts at the given position without regard to NullOrder. On a key collision the new value
	 * takes the map slot and the one it replaces moves to the duplicate map.
	 */
	@Override
	public void add(int index, V arg) {
		wLock.lock();
		try 
		{
			initializeContainers();
			list.add(index, arg);
			String key = getObjectKey(arg);
			if (key != null) {
				V duplicate = map.put(key, arg);
				if (duplicate != null)
					addToDuplicateMap(key, duplicate);
			}
		} 
		finally 
		{
			wLock.unlock();
		}
	}

	/**
	 * Removing the old key also drops any duplicates stored under it, and the new value is mapped
	 * without moving a value it replaces into the duplicate map.
	 */
	@Override
	public V set(int index, V arg) {
		wLock.lock();
		try 
		{
			initializeContainers();
			V currentAtIndex = get(index);
			list.set(index, arg);

			// The map is keyed by the object's key, not by the object itself
			String currentKey = (currentAtIndex == null) ? null : getObjectKey(currentAtIndex);
			if (currentKey != null) {
				map.remove(currentKey);
				mapDuplicates.remove(currentKey);
			}
			String key = getObjectKey(arg);
			if (key != null)
				map.put(key, arg);

			return currentAtIndex;
		} 
		finally 
		{
			wLock.unlock();
		}
	}

	/**
	 * Appends without regard to NullOrder; key collisions behave as in add(int, V).
	 */
	@Override
	public boolean add(V arg)
	{
		wLock.lock();
		try
		{
			initializeContainers();
			list.add(arg);
			String key = getObjectKey(arg);
			if (key != null) {
				V duplicate = map.put(key, arg);
				if (duplicate != null)
					addToDuplicateMap(key, duplicate);
			}
			return true;
		}
		finally
		{
			wLock.unlock();
		}
	}

	/**
	 * Called first by add, set and addEntry: throws in the fixed state and creates the three
	 * containers on the first write. containsItems stays true afterwards, even after clear().
	 */
	private void initializeContainers() {
		if (isFixed)
			throw new RuntimeException(ERROR_ATTEMPT_TO_ADD_OBJECT_TO_FIXED_ORDERED_MAP);

		if (!containsItems)
		{
			this.containsItems = true;
			map = new TreeMap<String, V>(new OrderedMapComparator(caseSensitive));
			mapDuplicates = new HashMap<String, List<V>>();
			list = new ArrayList<V>();
		}
	}

	/**
	 * Brings the key map in line after o has left the list. If o was a displaced duplicate it is
	 * just dropped; if o was mapped and others share its key, the last duplicate is promoted;
	 * otherwise the key goes. Example: add X1 then X2, both keyed "X", maps X2 and stores X1;
	 * removing X2 maps X1 again.
	 */
	private void removeEntry(V o) {
		String key = getObjectKey(o);
		List<V> duplicates = mapDuplicates.get(key);
		if (duplicates != null && duplicates.remove(o)) {
			// A displaced duplicate was removed; the mapped value stays
		} else if (duplicates != null && !duplicates.isEmpty()) {
			map.put(key, duplicates.remove(duplicates.size() - 1));
		} else {
			map.remove(key);
		}
		// Drops an emptied list so mapDuplicates holds only keys that still have displaced values.
		if (duplicates != null && duplicates.isEmpty())
			mapDuplicates.remove(key);
		// Keeps nullCount equal to the null-placement items left in the list, which FIRST and LAST
		// use for positions.
		if (nullOrder != NullOrder.DEFAULT && o instanceof INullPlacement
				&& ((INullPlacement) o).isNullPlacement())
			nullCount--;
	}

	/** Produce the key to use for an ordered object */
	public String getObjectKey(V arg) {
		// A null value yields a null key, and callers then skip the map. Uppercasing makes this
		// the stored form, so "abc" becomes "ABC" in a case-insensitive map.
		String key = null;
		if (arg instanceof Named)
		{
			key = ((Named) arg).getName();
		}
		else if (arg != null) 
		{
			key = ((Object) arg).toString();
		}
		if (!caseSensitive && key != null) {
			key = key.toUpperCase();
		}
		return key;
	}

	@Override
	public void clear()
	{
		wLock.lock();
		try 
		{
			if (containsItems) 
			{
				// A null map means fixate() ran: fresh containers are made and the fixed arrays
				// released so the map accepts writes again.
				if (map == null) 
				{
					// This is a reclaim operation. Put in all the fresh new
					// containers
					map = new TreeMap<String, V>(new OrderedMapComparator());
					mapDuplicates = new HashMap<String, List<V>>();
					list = new ArrayList<V>();
					comparator = null;
					fixedObjects = null;
					orderedObjects = null;
					isFixed = false;
				} 
				else 
				{
					map.clear();
					mapDuplicates.clear();
					list.clear();
				}
				nullCount = 0;
			}
		} 
		finally 
		{
			wLock.unlock();
		}
	}

	@Override
	public Iterator<V> iterator()
	{
		// Takes no lock; hold lock()/unlock() around the loop to keep writers out while walking
		// the live list.
		if (containsItems)
		{
			if (list != null)
				return list.iterator();
			else
				return new FixedArrayIterator(orderedObjects);
		}
		else
		{
			return new ArrayList<V>().iterator();
		}
	}

	/**
	 * Gets an object from the collection
	 * 
	 * O(log n) lookups.
	 * 
	 * @param key
	 *            The key (internal, not necessarily the name)
	 * @return V The value that corresponds to that key
	 */
	@Override
	public V get(String key)
	{
		rLock.lock();
		try
		{
			if (!containsItems) return null;

			// Normalized the same way getObjectKey normalizes stored keys, so lookups ignore case
			// when the map does.
			String keyToUse = key;
			if (!caseSensitive) keyToUse = key.toUpperCase();

			if (map != null)
			{
				return map.get(keyToUse);
			}
			else
			{
				// Binary search over the name-sorted array; when several values share a name, any
				// one of them may be returned.
				int idx = Arrays.binarySearch(fixedObjects, keyToUse, (Comparator) comparator);
				if (idx < 0) return null;
				return fixedObjects[idx];
			}
		}
		finally
		{
			rLock.unlock();
		}
	}

	@Override
	public V get(int index) {
		rLock.lock();
		try 
		{
			if (!containsItems)
				return null;

			// Once fixed, the index reads orderedObjects, so positions match those before
			// fixate().
			if (list != null)
				return list.get(index);
			else
				return orderedObjects[index];

		} 
		finally 
		{
			rLock.unlock();
		}
	}

	@Override
	public Set<String> keySet()
	{
		if (containsItems)
		{
			// The list state returns the TreeMap's live key view, uppercased in a case-insensitive
			// map; the fixed state builds a new set of names as written, so the two can differ in
			// case.
			if (map != null) 
			{
				return map.keySet();
			}
			else
			{
				HashSet<String> result = new HashSet<String>();
				for (int i = 0; i < fixedObjects.length; i++)
				{
					V o = fixedObjects[i];
					if (o instanceof Named)
					{
						result.add(((Named) o).getName());
					}
					else
					{
						result.add((o).toString());
					}
				}
				return result;
			}
		}
		else
		{
			return new HashSet<String>();
		}
	}

	@Override
	public int indexOf(V o) {
		rLock.lock();
		try 
		{
			if (!containsItems)
				return -1;

			if (list != null)
				return list.indexOf(o);
			else {
				// Search the insertion-ordered array so the index matches get(index)
				for (int i = 0; i < orderedObjects.length; i++) {
					if (o == null ? orderedObjects[i] == null : o.equals(orderedObjects[i]))
						return i;
				}
				return -1;
			}
		} 
		finally 
		{
			rLock.unlock();
		}
	}

	/**
	 * Checks object contains in the collection
	 * 
	 * O(log n) lookups;
	 * 
	 * @param key
	 *            The key (internal, not necessarily the name)
	 * @return true if a value with key name exists false if it does not
	 */
	@Override
	public boolean contains(String key) {
		rLock.lock();
		try {
			if (!containsItems) {
				return false;
			}

			String keyToUse = key;
			if (!caseSensitive) {
				keyToUse = key.toUpperCase();
			}

			if (map != null)
			{
				return map.containsKey(keyToUse);
			}
			else
			{
				int idx = Arrays.binarySearch(fixedObjects, keyToUse, (Comparator) comparator);
				return (idx >= 0);
			}
		} 
		finally 
		{
			rLock.unlock();
		}
	}

	/**
	 * Used by every put path. Unlike add, an existing key keeps its mapped value and the newcomer
	 * goes to the duplicate map.
	 */
	private void addEntry(String key, V value) {
		initializeContainers();

		if (map != null) {
			String keyToUse = key;
			if (!caseSensitive) {
				keyToUse = key.toUpperCase();
			}
			if (!map.containsKey(keyToUse)) {
				map.put(keyToUse, value);
			} else {
				addToDuplicateMap(keyToUse, value);
			}
			// Placement example. FIRST: putting A, then null items N1 and N2, gives [A], [N1, A],
			// then [N1, N2, A], each inserted at nullCount before it grows. LAST: putting A, N1,
			// then B gives [A], [A, N1], then B at index 2 - 1 = 1, so [A, B, N1].
			switch (nullOrder) {
			case FIRST:
				if (value instanceof INullPlacement) {
					if (((INullPlacement) value).isNullPlacement()) {
						list.add(nullCount++, value);
						break;
					}
				}   
				list.add( value);
				break ;
			case LAST:
				if (value instanceof INullPlacement) {
					if (((INullPlacement) value).isNullPlacement()) {
						list.add(value);
						nullCount++;
						break;
					}
				}
				list.add(list.size() - nullCount, value);
				break;
			default:  //"natural ordering"
				list.add(value);
				break;
			}

		} else {
		    XQEDebugLog.err.println(ERROR_ATTEMPT_TO_ADD_OBJECT_TO_FIXED_ORDERED_MAP);
		}
	}

	@Override
	public void put(Named value)
	{
		wLock.lock();
		try
		{
			addEntry(value.getName(), (V) value);
		}
		finally
		{
			wLock.unlock();
		}
	}

	@Override
	public void put(String key, V value)
	{
		wLock.lock();
		try
		{
			addEntry(key, value);
		}
		finally
		{
			wLock.unlock();
		}
	}

	/**
	 * Copies one value per key of arg, so values arg holds only as duplicates are not carried
	 * over.
	 */
	@Override
	public void putAll(IOrderedMap<V> arg)
	{
		wLock.lock();
		try
		{
			Set<String> keyset = arg.keySet();
			for (String key : keyset)
			{
				addEntry(key, arg.get(key));
			}
		}
		finally
		{
			wLock.unlock();
		}
	}

	@Override
	public void putAll(Collection<V> collection)
	{
		wLock.lock();
		try
		{

			// Each element must be Named or the cast throws ClassCastException; put takes the
			// write lock again, which this thread already holds.
			for (V elt : collection)
			{
				put((Named) elt);
			}
		}
		finally
		{
			wLock.unlock();
		}
	}

	@Override
	public int size()
	{
		rLock.lock();
		try
		{
			if (!containsItems) return 0;

			if (list != null) 
				return list.size();
			else
				return fixedObjects.length;
		}
		finally 
		{
			rLock.unlock();
		}
	}

	@Override
	public V[] toArray() 
	{
		rLock.lock();
		try 
		{
			if (containsItems) {
				// Once fixed, this returns the internal orderedObjects array itself rather than a
				// copy.
				if (list != null)
					return (V[]) list.toArray();
				else
					return orderedObjects;
			} else
				return (V[]) new String[0];
		} 
		finally 
		{
			rLock.unlock();
		}
	}

	/**
	 * This method is identical to {@link #toArray()} except that it returns an
	 * Object (not type of V). {@link #toArray()} cannot be used without casting
	 * becasuse java does not support return types having generics depending on
	 * input parameters unless the classes are of certain types. This method is
	 * preffered over the other. It acts similar to {@link ArrayList#toArray()}.
	 */
	@Override
	public Object[] toArray(Object[] array)
	{
		rLock.lock();
		try
		{
			if (containsItems)
			{
				if (list != null)
				{
					return list.toArray(array);
				}
				else
				{
					// Follows the ArrayList.toArray(T[]) contract: a too-small array is replaced
					// by a new one of the same component type, and in a larger one the slot after
					// the last item is set to null.
					if (array.length < orderedObjects.length)
					{
						array = (Object[]) java.lang.reflect.Array.newInstance(
								array.getClass().getComponentType(),
								orderedObjects.length);
					}
					System.arraycopy(orderedObjects, 0, array, 0,
							orderedObjects.length);
					if (array.length > orderedObjects.length)
					{
						array[orderedObjects.length] = null;
					}
					return array;
				}
			}
			else
			{
				return (Object[]) java.lang.reflect.Array.newInstance(array
						.getClass().getComponentType(), 0);
			}
		}
		finally
		{
			rLock.unlock();
		}
	}

	@Override
	public ArrayList<V> toArrayList()
	{
		rLock.lock();
		try 
		{
			// Always returns a new list: a shallow clone in the list state or a copy of the
			// list-ordered array once fixed.
			if (containsItems) {
				if (list != null)
					return (ArrayList<V>) list.clone();
				else {
					ArrayList<V> result = new ArrayList<V>();
					for (int i = 0; i < orderedObjects.length; i++) {
						V orderedObject = orderedObjects[i];
						result.add(orderedObject);
					}
					return result;
				}
			} else
				return new ArrayList<V>();
		} 
		finally 
		{
			rLock.unlock();
		}
	}

	@Override
	public Object copy()
	{
		// The copy is case-sensitive with DEFAULT null order and gets one value per key through
		// put, so duplicates are not copied and its order follows the key set, not this map's
		// list.
		OrderedMap<V> theClone = new OrderedMap<V>();
		rLock.lock();
		try
		{
			for (String key : this.keySet())
			{
				theClone.put(key, this.get(key));
			}
			return theClone;
		}
		finally
		{
			rLock.unlock();
		}
	}

	private void addToDuplicateMap(String key, V v) {
		// Creates the per-key list on first use; the key must already be in stored, normalized
		// form.
		List<V> duplicates = mapDuplicates.get(key);
		if (duplicates == null) {
			duplicates = new ArrayList<V>();
			mapDuplicates.put(key, duplicates);
		}
		duplicates.add(v);
	}

	public List<V> getDuplicates(String key) {
		// Looks the key up as given, so a case-insensitive map needs the uppercased key; the
		// returned view is read-only but shows later changes.
		List<V> result = mapDuplicates.get(key);
		if (result == null)
			return Collections.emptyList();
		return Collections.unmodifiableList(result);
	}

	/** Explicit interface to lock the read functions of the ordered map */
	public void lock() {
		// Holding the read lock lets a caller make several reads or iterate with no writer in
		// between; each lock() needs a matching unlock() on the same thread.
		rLock.lock();
	}
	/** Explicit interface to unlock the read functions of the ordered map */
	public void unlock() {
		rLock.unlock();
	}
}
