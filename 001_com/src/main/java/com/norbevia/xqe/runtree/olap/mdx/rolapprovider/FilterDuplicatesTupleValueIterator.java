package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.util.primitive.HashSetLong;

import java.util.Iterator;

/**
 * Iterator for removing duplicate tuples.
 */
public class FilterDuplicatesTupleValueIterator implements Iterator<TupleValue> {
	
	private Iterator<TupleValue> tvIterator = null;
	private ISet ordinalSet = null;
	/**
	 * This set is shared with the caller and with other iterators, so duplicates are also filtered
	 * across iterators and not only within this one.
	 */
	private HashSetLong seenOrdinals;
	private TupleValue nextTupleValue;
	private int numDups = 0;
	
	/**
	 * Constructor.  Ordinals are calculated with the ordinal set and the ordinals
	 * seen are saved into dupOrdinals.
	 * 
	 * @param aTvIterator
	 * @param ordinalCalcSet
	 * @param dupOrdinals
	 */
	public FilterDuplicatesTupleValueIterator(
									Iterator<TupleValue> aTvIterator,
									ISet ordinalCalcSet,
									HashSetLong dupOrdinals) {
		this.tvIterator = aTvIterator;
		this.ordinalSet = ordinalCalcSet;
		this.seenOrdinals = dupOrdinals;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	public boolean hasNext() {
		// Looks ahead one element; the buffered value is consumed by next().
		if (nextTupleValue == null) {
			nextTupleValue = findNextTupleValue();
		}
		
		return nextTupleValue != null;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	public TupleValue next() {
		TupleValue returnValue = null;
		
		if (hasNext()) {
			returnValue = nextTupleValue;
			nextTupleValue = null;
		}
		
		// Returns null at the end instead of throwing NoSuchElementException.
		return returnValue;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#remove()
	 */
	public void remove() {
		// Simply pass this on to the underlying implementation
		tvIterator.remove();
	}
	
	private TupleValue findNextTupleValue() {
		TupleValue nextValue = null;
		
		while (tvIterator.hasNext() &&
				nextValue == null) {
			TupleValue nextPossibleValue = tvIterator.next();
			long ordinals[] = ordinalSet.getOrdinals(nextPossibleValue.getTuple());
			
			// Check to make sure that we have not already returned this data point
			// based on the ordinals.
			boolean isDup = false;
			for (long ordinal : ordinals) {
				// Every ordinal is added, even after a duplicate is found; a tuple whose ordinals
				// are only partly new still marks those new ones as seen.
				if (!seenOrdinals.add(ordinal)) {
					isDup = true;
				}
			}
			
			if (!isDup) {
				nextValue = nextPossibleValue;
			} else {
				++numDups;
			}
		}
		
		return nextValue;
	}

	public int getNumDups() {
		return numDups;
	}
	
}
