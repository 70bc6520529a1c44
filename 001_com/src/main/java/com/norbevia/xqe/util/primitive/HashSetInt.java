/*
 * Wraps a Trove int hash set behind ICollectionInt and adds a maximum search, an overlap test and
 * a static memory estimate. The estimate models table growth: starting from a default capacity, it
 * multiplies until the capacity reaches the element count, then sizes the backing arrays from that
 * capacity.
 */
package com.norbevia.xqe.util.primitive;

import com.norbevia.xqe.util.JavaObjectMemorySize;

import gnu.trove.set.hash.TIntHashSet;

public class HashSetInt implements ICollectionInt {
	
	/**
	 * Start capacity and growth factor are used only by the memory estimate, not by the live set.
	 */
	private static final int TINT_HASH_SET_DEFAULT_CAPACITY = 23;
	private static final double TINT_HASH_SET_CAPACITY_MULTIPLIER = 2.25;
	private TIntHashSet intHashSet;
	
	public HashSetInt() {
		intHashSet = new TIntHashSet();
	}
	
	public boolean add(int value) {		
		return intHashSet.add(value);
	}

	public boolean contains(int value) {		
		return intHashSet.contains(value);
	}

	public boolean isEmpty() {
		return intHashSet.isEmpty();
	}

	public int size() {	
		return intHashSet.size();
	}

	public void clear() {	
		intHashSet.clear();
	}

	public boolean remove(int entry) {
		return intHashSet.remove(entry);	
	}	

	public IteratorInt iterator() {	
		return new IteratorInt(intHashSet.iterator());
	}	
	
	public boolean removeAll(HashSetInt set) {
		// Passes the other wrapper's inner set straight to Trove; returns true if at least one
		// value was removed.
		return intHashSet.removeAll(set.intHashSet);
	}

	public int getMax() {
		// An empty set returns Integer.MIN_VALUE, the same result as a set whose only value is
		// Integer.MIN_VALUE.
		int max = Integer.MIN_VALUE;
		
		IteratorInt iter = iterator();		
		
		while (iter.hasNext()) {
			final int i = iter.next();
			
			if (max < i)
				max = i;
		}

		return max;
	}

	public boolean containsAny(HashSetInt set) {
		
		// Iterates the smaller set and probes the larger one; sizes 3 and 1000 cost at most 3
		// lookups. When the sizes are equal, the else branch iterates the argument.
		if (size() < set.size()) {		
			IteratorInt iter = iterator();
			
			while (iter.hasNext()) {
				final int intThis = iter.next();
				
				if (set.contains(intThis))
					return true;
			}
		}
		else {
			IteratorInt iter = set.iterator();
			
			while (iter.hasNext()) {
				final int intOther = iter.next();
				
				if (contains(intOther))
					return true;
			}
		}
		
		return false;
	}

	@Override
	public int[] toArray(int[] array) {
		return intHashSet.toArray(array);
	}
	
  public long estimateMemoryUsage() {
    return estimateMemoryUsage(size());
  }

  public static long estimateMemoryUsage(int hashSetIntSize) {
    long estimatedSize = JavaObjectMemorySize.getEstimatedJavaObjectShallowSize(HashSetInt.class);
    estimatedSize += estimateMemoryUsageOfIntHashSet(hashSetIntSize);
    return estimatedSize;
  }

  private static long estimateMemoryUsageOfIntHashSet(int hashSetIntSize) {
    long estimatedSize = JavaObjectMemorySize.getEstimatedJavaObjectShallowSize(TIntHashSet.class);
    long tIntHashSetCapacity = TINT_HASH_SET_DEFAULT_CAPACITY;
    // Worked example: a size of 100 goes 23, then ceil(51.75) = 52, then ceil(117.0) = 117, and
    // stops at 117. Any size up to 23 keeps 23.
    while (tIntHashSetCapacity < hashSetIntSize) {
      tIntHashSetCapacity = (long) Math.ceil(((double) tIntHashSetCapacity) * TINT_HASH_SET_CAPACITY_MULTIPLIER);
    }
    // The capacity sizes an array with 4-byte elements and one with 1-byte elements; there is no
    // object array, since a set holds no values.
    long tIntHashSetFieldSetSize = JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(4, tIntHashSetCapacity);
    estimatedSize += tIntHashSetFieldSetSize;
    long tIntHashSetFieldStatesSize = JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(1, tIntHashSetCapacity);
    estimatedSize += tIntHashSetFieldStatesSize;
    
    return estimatedSize;
  }
}
