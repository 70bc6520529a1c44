/*
 * Wraps a Trove object-to-int hash map with forwarding methods. Constructors let the caller set
 * the sentinel int returned for missing keys and, optionally, the initial capacity, while the load
 * factor stays at 0.5.
 */
package com.norbevia.xqe.util.primitive;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Set;

public class HashMapObjectInt<K> {

	private TObjectIntHashMap<K> objectToIntHashMap;
	
	public HashMapObjectInt() {
		objectToIntHashMap = new TObjectIntHashMap<K>();
	}
	
	public HashMapObjectInt(int noEntryVal) {
		// Capacity 10 and load factor 0.5 are fixed; only the no-entry value varies.
		objectToIntHashMap = new TObjectIntHashMap<K>(10, 0.5f, noEntryVal);
	}
	
	public HashMapObjectInt(int initialCapacity, int noEntryVal) {
		objectToIntHashMap = new TObjectIntHashMap<K>(initialCapacity, 0.5f, noEntryVal);
	}
	
	public int getNoEntryValue() {
		return objectToIntHashMap.getNoEntryValue();
	}
	
	public int put(K key, int value) {
		return objectToIntHashMap.put(key, value);
	}
	
	public int get(K key) {
		// A missing key yields the no-entry value, so a stored value equal to it can only be told
		// apart through containsKey.
		return objectToIntHashMap.get(key);
	}

	public boolean containsKey(K key) {
		return objectToIntHashMap.containsKey(key);
	}
	
	public boolean isEmpty() {
		return objectToIntHashMap.isEmpty();
	}

	public int size() {
		return objectToIntHashMap.size();
	}
	
	public void clear() {
		objectToIntHashMap.clear();
	}
	
	public Set<K> keySet(){
		return objectToIntHashMap.keySet();
	}

}
