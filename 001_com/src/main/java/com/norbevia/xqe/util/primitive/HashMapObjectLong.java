/*
 * Wraps a Trove object-to-long hash map with forwarding methods. The constructor can set the
 * sentinel long returned for missing keys, and stored values can be read out as a primitive long
 * array.
 */
package com.norbevia.xqe.util.primitive;

import gnu.trove.map.hash.TObjectLongHashMap;

import java.util.Set;

public class HashMapObjectLong<K> {

	private TObjectLongHashMap<K> objectToLongHashMap;
	
	public HashMapObjectLong() {
		objectToLongHashMap = new TObjectLongHashMap<K>();
	}
	
	public HashMapObjectLong(long noEntryVal) {
		// Capacity 10 and load factor 0.5 are fixed; only the no-entry value varies.
		objectToLongHashMap = new TObjectLongHashMap<K>(10, 0.5f, noEntryVal);
	}
	
	public long getNoEntryValue() {
		return objectToLongHashMap.getNoEntryValue();
	}
	
	public long put(K key, long value) {
		return objectToLongHashMap.put(key, value);
	}
	
	public long get(K key) {
		return objectToLongHashMap.get(key);
	}

	public boolean containsKey(K key) {
		return objectToLongHashMap.containsKey(key);
	}
	
	public Set<K> keySet(){
		return objectToLongHashMap.keySet();
	}
	
	public boolean isEmpty() {
		return objectToLongHashMap.isEmpty();
	}

	public int size() {
		return objectToLongHashMap.size();
	}

	public void clear() {
		objectToLongHashMap.clear();
	}
	
	public long[] values(){
		// Returns the stored values as a primitive long array.
		return objectToLongHashMap.values();
	}
}
