/*
 * Wraps a Trove long-to-object hash map so objects can be stored under primitive long keys,
 * forwarding each call to one private map. Keys are walked with the project's IteratorLong, and
 * one wrapper's entries can be merged into another.
 */
package com.norbevia.xqe.util.primitive;

import gnu.trove.map.hash.TLongObjectHashMap;

public class HashMapLongObject<V> {
	
	private TLongObjectHashMap<V> longToObjectHashMap;
	
	public HashMapLongObject(){
		longToObjectHashMap = new TLongObjectHashMap<V>();
	}
	
	public HashMapLongObject(int initialCapacity){
		longToObjectHashMap = new TLongObjectHashMap<V>(initialCapacity);
	}

	public V put(long key, V value) {
		return longToObjectHashMap.put(key, value);
	}
	
	public V get(long key) {
		return longToObjectHashMap.get(key);
	}
	
	public boolean containsKey(long key) {
		return longToObjectHashMap.containsKey(key);
	}
	
	public boolean isEmpty() {
		return longToObjectHashMap.isEmpty();
	}

	public int size() {
		return longToObjectHashMap.size();
	}
	
	public void clear() {
		longToObjectHashMap.clear();
	}
	
	public IteratorLong keySetIterator() {
		// Keys are wrapped in IteratorLong so callers never see the Trove iterator type.
		return new IteratorLong(longToObjectHashMap.keySet().iterator()); 
	}
	
	public V remove(long key) {
		return longToObjectHashMap.remove(key);
	}
	
	public void putAll(HashMapLongObject<V> hashMapLongObject){
		// Reads the other wrapper's private map directly, which is allowed within the same class;
		// keys already present here take the other map's values.
		longToObjectHashMap.putAll(hashMapLongObject.longToObjectHashMap);
	}
	
	public String toString() {
		return longToObjectHashMap.toString();
	}
}
