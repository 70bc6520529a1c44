/*
 * Keeps boolean values in a Trove object-to-byte map. Each value goes in through
 * PrimitiveUtil.getByte and comes out through PrimitiveUtil.getBoolean. The chosen no-entry
 * boolean is converted the same way, so get on a missing key returns that boolean. put returns the
 * previous value, also converted back.
 */
package com.norbevia.xqe.util.primitive;

import gnu.trove.map.hash.TObjectByteHashMap;

import java.util.Set;

public class HashMapObjectBoolean<K> {

	private TObjectByteHashMap<K> objectToBooleanHashMap;
	
	public HashMapObjectBoolean() {
		objectToBooleanHashMap = new TObjectByteHashMap<K>();
	}
	
	public HashMapObjectBoolean(boolean noEntryVal) {
		// Capacity 10 and load factor 0.5 are fixed; only the no-entry value is the caller's
		// choice.
		objectToBooleanHashMap = new TObjectByteHashMap<K>(10, 0.5f, PrimitiveUtil.getByte(noEntryVal));
	}
	
	public HashMapObjectBoolean(int initialCapacity, boolean noEntryVal) {
		objectToBooleanHashMap = new TObjectByteHashMap<K>(initialCapacity, 0.5f, PrimitiveUtil.getByte(noEntryVal));
	}
	
	public boolean getNoEntryValue() {
		return PrimitiveUtil.getBoolean(objectToBooleanHashMap.getNoEntryValue());
	}
	
	public boolean put(K key, boolean value) {
		// The byte that put returns is converted back, so a put on a new key returns the no-entry
		// boolean.
		return PrimitiveUtil.getBoolean(objectToBooleanHashMap.put(key, PrimitiveUtil.getByte(value)));
	}
	
	public boolean get(K key) {
		return PrimitiveUtil.getBoolean(objectToBooleanHashMap.get(key));
	}

	public boolean containsKey(K key) {
		return objectToBooleanHashMap.containsKey(key);
	}
	
	public boolean isEmpty() {
		return objectToBooleanHashMap.isEmpty();
	}

	public int size() {
		return objectToBooleanHashMap.size();
	}
	
	public void clear() {
		objectToBooleanHashMap.clear();
	}
	
	public Set<K> keySet(){
		return objectToBooleanHashMap.keySet();
	}
}
