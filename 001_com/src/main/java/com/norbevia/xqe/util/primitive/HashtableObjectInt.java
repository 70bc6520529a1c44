/*
 * Wraps a Trove object-to-int map in TCollections.synchronizedMap so that each single call runs
 * under the view's lock. put, get and containsKey reject null keys with NullPointerException
 * before reaching the map. The no-entry value can be set at construction and is what get returns
 * for missing keys. iterator exposes keys and values through the project's IteratorObjectInt.
 */
package com.norbevia.xqe.util.primitive;

import gnu.trove.TCollections;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;

public class HashtableObjectInt<K> {

	private TObjectIntMap<K> sychronizedObjectToIntHashMap;
	
	public HashtableObjectInt() {
		sychronizedObjectToIntHashMap = TCollections.synchronizedMap(new TObjectIntHashMap<K>());
	}
	
	public HashtableObjectInt(int noEntryVal) {
		// Capacity 10 and load factor 0.5 are fixed; only the no-entry value varies.
		sychronizedObjectToIntHashMap = TCollections.synchronizedMap(new TObjectIntHashMap<K>(10, 0.5f, noEntryVal));
	}
	
	public int getNoEntryValue() {
		return sychronizedObjectToIntHashMap.getNoEntryValue();
	}
	
	public int put(K key, int value) {
		
		// Null keys are refused here with a plain NullPointerException, before the map is touched.
		if (null == key) {
			throw new NullPointerException();
		}
		
		return sychronizedObjectToIntHashMap.put(key, value);
	}
	
	public int get(K key) {
		
		if (null == key) {
			throw new NullPointerException();
		}		
		
		return sychronizedObjectToIntHashMap.get(key);
	}

	public boolean containsKey(K key) {
		
		if (null == key) {
			throw new NullPointerException();
		}		
		
		return sychronizedObjectToIntHashMap.containsKey(key);
	}
	
	public boolean isEmpty() {
		return sychronizedObjectToIntHashMap.isEmpty();
	}
	
	public int size() {
		return sychronizedObjectToIntHashMap.size();
	}
	
	public void clear() {
		sychronizedObjectToIntHashMap.clear();
	}

	/**
	 * Returns an iterator with access to this map's keys and values.
	 */
	public IteratorObjectInt<K> iterator() {
		return new IteratorObjectInt<K>(sychronizedObjectToIntHashMap.iterator());
	}
}
