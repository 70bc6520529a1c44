/*
 * Presents a source set in sorted order without copying it. The sorted tuples come from an array
 * of tuple values, and every other source tuple keeps its source order and goes before them when
 * ascending, or after them when descending. Size, dimensions and membership are read from the
 * source set. Positional access, subsets and the cached tuple list all go through
 * OrderedSetIterator, which rebuilds the sequence on each pass by scanning the source and skipping
 * the sorted tuples. The superclass is constructed from an empty tuple array.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.ArrayList;
import java.util.HashSet;

public class OrderedSet extends Set {
	private static final long serialVersionUID = 1L;
	private ISet sourceSet = null;
	/**
	 * Tuples that have sort values, already in their final order; the iterator finds the remaining
	 * source tuples by matching against these with equals and hashCode.
	 */
	private TupleValue[] orderedTupleValues = null;
	/**
	 * When true, the remaining source tuples come first and the sorted ones last; when false, the
	 * sorted ones come first.
	 */
	private boolean sortedAscending = false;
	
	private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

	public OrderedSet(ISet sourceSet, TupleValue[] orderedTupleVals, boolean ascending) throws InterpreterException {
		super(new Tuple[0]); // pass in empty set. Check all calls to super to ensure the proper functionality on this object
		this.sourceSet = sourceSet;
		this.sortedAscending = ascending;
		this.orderedTupleValues = orderedTupleVals;
	}
	
	public boolean contains(Dimension dimension) {
		return sourceSet.contains(dimension);
	}

	@Override
	public IDimension[] getDimensions() {
		return sourceSet.getDimensions();
	}

	@Override
	public long size() {
		return sourceSet.size();
	}
	
	@Override
	public ISet removeDimension(IDimension d, boolean retainDuplicates) {
		// If the source set lacks the dimension, this ordered view is returned unchanged;
		// otherwise the result comes straight from the source set, in the source's order rather
		// than this one.
		if (!this.sourceSet.contains(d)) {
			return this;
		}
		return this.sourceSet.removeDimension(d, retainDuplicates);
	}

	/**
	 * Walks a fresh iterator index+1 times, so access is linear in the index; e.g. index 2 reads
	 * three tuples and returns the third. An empty iterator or an index outside 0..size-1 throws
	 * RuntimeException.
	 */
	@Override
	public ITuple getTuple(long index) {
		Tuple tuple = null;
		IIterator it = iterator();
		if (it.hasNext() && (index >= 0 && index < this.size())) {
			while(true) {
				if (index-- >= 0) {
			        tuple = (Tuple)it.next();
			    } else {
			        break;
			    }
		    }		    
		} else {
			throw new RuntimeException("Tuple index out of bounds.");
		}
        return tuple;
	}
	
	@Override
	public Set subset(long start, long count) throws InterpreterException {
		XQEDebugLog.out.println("OrderedSet subset, start: " + start + " count:" + count);
        // A negative start or a non-positive count gives an empty set; a count that runs past the
        // end is cut down, e.g. size 10, start 8, count 5 becomes count 2.
        if (start < 0 || count <= 0) {
            return new Set(new Tuple[0]);
        }
        if (start + count > this.size()) {
            count = this.size() - start;
        }
        return super.subset(start, count);
    }
	
	@Override
	public ITupleList getTupleList() {
		// The list is built on first use, or again while the cached one has width zero, by copying
		// each tuple the iterator yields in the ordered sequence.
		if (tupleList == null || tupleList.width() == 0) {
			// the tupleList may not have been initialized because the ordered set has
			// a mixture of null and not-null tuple. Have the ordered Set iterate through
			// and return the correct not null tupleValues and cache them in the tuplelist 
			// for future reference.
			ArrayList<ITuple> tups = new ArrayList<ITuple>();
			
			IIterator it = iterator();
			while(it.hasNext()) {
				tups.add((ITuple)((ITuple)it.next()).copy());
			}
			ITuple[] atups = tups.toArray(new Tuple[tups.size()]);
			initializeTupleList(SimpleTupleList.construct(atups));
		}
		return this.tupleList;
	}

	//TODO: This may not respect the wrapping source set.. 
	@Override
	public Set hierarchize(boolean post) {
		return super.hierarchize(post);
	}
	
	@Override
	public IIterator iterator() {
		return new OrderedSetIterator(this);
	}
	
	@Override
	public IIterator iterator(long start, long count) {
		return new OrderedSetIterator(this, start, count);
	}
	
	/**
	 * Yields positions start to start+count-1 of the ordered sequence. Sorted tuples are taken by
	 * position from the ordered array; the remaining ones are found by scanning the source with
	 * nullCounter, which only moves forward, so each source tuple is examined once per pass.
	 */
	private final class OrderedSetIterator implements IIterator {
		private Set set;
		private long index;
		private long startIndex;
		private long count;
		/**
		 * The sorted tuples, used to recognise which source tuples the scan must skip.
		 */
		private HashSet<ITuple> nonNullTuples;
		/**
		 * Next source position to examine when looking for a remaining tuple.
		 */
		private long nullCounter;
		
		private OrderedSetIterator(Set set) {
			this(set, 0, set.size());
        }
		
	    private OrderedSetIterator(Set set, long start, long count) {
	        this.set = set;
	        this.index = start;
	        this.count = count;
	        this.startIndex = index;
	        nonNullTuples = new HashSet<ITuple>();
	        nullCounter = 0;
	        
	        // Clamps the window to the source size, e.g. source 10, start 7, count 5 gives count
	        // 3.
	        if (startIndex + this.count > sourceSet.size()) {
	            this.count = sourceSet.size() - startIndex;
	        }
	        
	        for (int i = 0; i < orderedTupleValues.length; i++) {
	        	nonNullTuples.add(orderedTupleValues[i].getTuple());
	        }
	        
	        // Positions the source scan past the other tuples that precede the window start.
	        long skip = sortedAscending ? Math.min(startIndex, sourceSet.size() - orderedTupleValues.length)
	        		: startIndex - orderedTupleValues.length;
	        // Ascending, the remaining tuples fill positions 0..N-M-1, so min(start, N-M) of them
	        // precede the window; descending, they begin at position M, so start-M precede it and
	        // a negative value skips nothing. E.g. N=10, M=3, start=5: ascending skips 5 and
	        // descending skips 2, and nullCounter also steps past any sorted tuples met on the
	        // way.
	        for (long s = 0; s < skip && nullCounter < sourceSet.size(); nullCounter++) {
	        	if (!nonNullTuples.contains(sourceSet.getTuple(nullCounter))) {
	        		s++;
	        	}
	        }
	    }

		@Override
		public long getIndex() {
			return this.index;
		}

		@Override
		public boolean hasNext() {
			// Counts positions only; next can still return null when the source scan runs out.
			return this.index < startIndex + count;
		}

		@Override
		public Object next() {
			ITuple result;
			
			// Null tuples are found by walking the source set and skipping
			// every tuple that is one of the ordered tuples.
			if (sortedAscending) {				
				// Positions below N-M are the remaining source tuples; from N-M on, idx indexes
				// the sorted array, e.g. N=10, M=3, index 8 gives idx 1.
				if (index < sourceSet.size() - orderedTupleValues.length) {
					if (nullCounter >= sourceSet.size()) {
						return null;
					}
					ITuple currentNullCandidate = sourceSet.getTuple(nullCounter);
					// Steps past sorted tuples, refetching the candidate only while nullCounter is
					// in range, so the check after the loop catches a source that ends in sorted
					// tuples.
					while((nullCounter < sourceSet.size()) &&  
							(nonNullTuples.contains(currentNullCandidate))) {
						nullCounter++;
						if (nullCounter < sourceSet.size())
							currentNullCandidate = sourceSet.getTuple(nullCounter);
					}
					if (nullCounter >= sourceSet.size()) {
						return null;
					}
					result = currentNullCandidate;
					nullCounter++;
				} else {
					int idx = (int)(index - (set.size() - orderedTupleValues.length));
					if (idx >= orderedTupleValues.length) {
						return null;
					}
					result = orderedTupleValues[idx].getTuple();
				}
			} else {
				// Descending, the first M positions are the sorted tuples in array order and later
				// positions are the remaining source tuples.
				if (index < orderedTupleValues.length) {
					result = orderedTupleValues[(int)index].getTuple();
				} else {
					if (nullCounter >= sourceSet.size()) {
						return null;
					}
					
					ITuple currentNullCandidate = sourceSet.getTuple(nullCounter);
					while((nullCounter < sourceSet.size()) &&  
							(nonNullTuples.contains(currentNullCandidate))) {
						nullCounter++;
						if (nullCounter < sourceSet.size())
							currentNullCandidate = sourceSet.getTuple(nullCounter);
					}
					if (nullCounter >= sourceSet.size()) {
						return null;
					}
					result = currentNullCandidate;
					nullCounter++;
				}
			}
			// index advances only when a tuple is returned; the early null returns leave it
			// unchanged.
			index++;
	        return result;
		}

		@Override
		public void release() {
		}

		public void remove() {			 
            throw new UnsupportedOperationException();
		}
	}

}
