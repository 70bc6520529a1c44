/*
 * Wraps a Trove int-to-object hash map so callers can store objects under primitive int keys,
 * forwarding each map operation to one private map. It also estimates memory use in bytes from an
 * entry count alone. The estimate adds the wrapper's shallow size to the inner map's shallow size
 * and its backing arrays, whose length comes from the count times a multiplier chosen by whether
 * the count is at most 128.
 */
package com.norbevia.xqe.util.primitive;

import com.norbevia.xqe.util.JavaObjectMemorySize;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Collection;

public class HashMapIntObject<V> {
	
	private final TIntObjectHashMap<V> intToObjectHashMap;
	/**
	 * Entry counts up to this threshold use the small-size multiplier to turn a count into an
	 * estimated table capacity; larger counts use the large-size multiplier.
	 */
	private static final int TINT_OBJECT_HASH_MAP_SMALL_SIZE = 128;
	private static final double TINT_OBJECT_HASH_MAP_SMALL_SIZE_MULTIPLIER = 3.0;
	private static final double TINT_OBJECT_HASH_MAP_LARGE_SIZE_MULTIPLIER = 2.25;
	
	public HashMapIntObject(){
		this.intToObjectHashMap = new TIntObjectHashMap<V>();
	}
	
	public HashMapIntObject(int initialCapacity){
		this.intToObjectHashMap = new TIntObjectHashMap<V>(initialCapacity);
	}

	public V put(int key, V value) {
		return intToObjectHashMap.put(key, value);
	}
	
	public V get(int key) {
		return intToObjectHashMap.get(key);
	}

	public void remove(int key) {
		intToObjectHashMap.remove(key);
	}

	public boolean containsKey(int key) {
		return intToObjectHashMap.containsKey(key);
	}
	
	public boolean isEmpty() {
		return intToObjectHashMap.isEmpty();
	}

	public int size() {
		return intToObjectHashMap.size();
	}
	
	public void clear() {
		intToObjectHashMap.clear();
	}

	public String toString() {
		return intToObjectHashMap.toString();
	}
	
	public IteratorInt keySetIterator() {
		// Keys are walked through the project's IteratorInt, which wraps the Trove key-set
		// iterator.
		return new IteratorInt(intToObjectHashMap.keySet().iterator());
	}
	
	/**
	 * Returns the collection of values held by the underlying map.
	 */
	public Collection<V> values() {
		return intToObjectHashMap.valueCollection();
	}

  public long estimateMemoryUsage() {
    return estimateMemoryUsage(size());
  }

  /**
   * Static so a size can be estimated for a planned entry count without building a map; the
   * instance method passes the current size.
   */
  public static long estimateMemoryUsage(int hashMapIntObjectSize) {
    long estimatedSize = JavaObjectMemorySize.getEstimatedJavaObjectShallowSize(HashMapIntObject.class);
    estimatedSize += estimateMemoryUsageOfIntToObjectHashMap(hashMapIntObjectSize);
    return estimatedSize;
  }

  private static long estimateMemoryUsageOfIntToObjectHashMap(int hashMapIntObjectSize) {
    long estimatedSize = JavaObjectMemorySize.getEstimatedJavaObjectShallowSize(TIntObjectHashMap.class);
    
    double hashMapIntObjectSizeMultiplier = 0;
    
    if (hashMapIntObjectSize <= TINT_OBJECT_HASH_MAP_SMALL_SIZE) {
      hashMapIntObjectSizeMultiplier = TINT_OBJECT_HASH_MAP_SMALL_SIZE_MULTIPLIER;
    }
    else {
      hashMapIntObjectSizeMultiplier = TINT_OBJECT_HASH_MAP_LARGE_SIZE_MULTIPLIER;
    }
    
    // Worked example: 100 entries gives 100 * 3.0 = 300 slots; 129 entries gives 129 * 2.25 =
    // 290.25, which rounds up to 291.
    long tIntObjectHashMapCapacity = (long) Math.ceil(((double) hashMapIntObjectSize) * hashMapIntObjectSizeMultiplier);
    // The estimated capacity sizes three arrays: one of object references, one with 4-byte
    // elements and one with 1-byte elements.
    long tIntObjectHashMapFieldValuesSize = JavaObjectMemorySize.getEstimatedJavaObjectArraySize(tIntObjectHashMapCapacity);
    estimatedSize += tIntObjectHashMapFieldValuesSize;
    long tIntObjectHashMapFieldSetSize = JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(4, tIntObjectHashMapCapacity);
    estimatedSize += tIntObjectHashMapFieldSetSize;
    long tIntObjectHashMapFieldStatesSize = JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(1, tIntObjectHashMapCapacity);
    estimatedSize += tIntObjectHashMapFieldStatesSize;
    
    return estimatedSize;
  }
	
}
