/*
 * Wraps a Trove long-to-long hash map behind a small set of forwarding methods. The two-argument
 * constructor lets the caller pick the sentinel key and sentinel value that the map uses to mark
 * absence. Those sentinels can be read back through the getters, and get returns the no-entry
 * value for a missing key.
 */
package com.norbevia.xqe.util.primitive;

import gnu.trove.map.hash.TLongLongHashMap;

public class HashMapLongLong {

	private TLongLongHashMap longToLongHashMap;
	
	public HashMapLongLong() {
		longToLongHashMap = new TLongLongHashMap();
	}
	
	public HashMapLongLong(long newNoEntryKey, long newNoEntryValue) {
		// Initial capacity 10 and load factor 0.5 are fixed here; only the sentinels vary.
		longToLongHashMap = new TLongLongHashMap(10, 0.5f, newNoEntryKey, newNoEntryValue);
	}
	
	public long getNoEntryKey() {
		return longToLongHashMap.getNoEntryKey();
	}
	
	public long getNoEntryValue() {
		return longToLongHashMap.getNoEntryValue();
	}
	
	public long put(long key, long value) {
		return longToLongHashMap.put(key, value);
	}
	
	public long get(long key) {
		return longToLongHashMap.get(key);
	}
	
	public boolean containsKey(long key) {
		return longToLongHashMap.containsKey(key);
	}
	
	public boolean isEmpty() {
		return longToLongHashMap.isEmpty();
	}
	
	public int size() {
		return longToLongHashMap.size();
	}
	
	public void clear() {
		longToLongHashMap.clear();
	}
}
