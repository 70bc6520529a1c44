/*
 * Wraps a Trove long hash set behind ICollectionLong, forwarding single-value operations to it.
 * Walking uses the project's IteratorLong. addAll accepts any ICollectionLong by iterating it
 * rather than relying on its type.
 */
package com.norbevia.xqe.util.primitive;

import gnu.trove.set.hash.TLongHashSet;

public class HashSetLong implements ICollectionLong {
	
	private TLongHashSet longHashSet;
	
	public HashSetLong() {
		longHashSet = new TLongHashSet();
	}
	
	public boolean add(long value) {		
		return longHashSet.add(value);
	}

	public boolean addAll(ICollectionLong longCollection) {
		// Works with any ICollectionLong by iterating it; values already present leave the flag
		// unchanged, so the result is true only if at least one value was new.
		IteratorLong iter = longCollection.iterator();
		boolean collectionModified = false;
		
		while (iter.hasNext())
			if (longHashSet.add(iter.next()))
				collectionModified = true;
		
		return collectionModified;
	}
	
	public boolean contains(long value) {		
		return longHashSet.contains(value);
	}

	public boolean isEmpty() {
		return longHashSet.isEmpty();
	}

	public int size() {	
		return longHashSet.size();
	}

	public void clear() {	
		longHashSet.clear();
	}

	public boolean remove(long entry) {
			return longHashSet.remove(entry);	
	}	

	public IteratorLong iterator() {	
		return new IteratorLong(longHashSet.iterator());
	}
}
