package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.util.SymmetricSubqueryIterator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This is a tuple list wrapper that uses a filter to map
 * indexes between the child tuple list and the enclosing
 * tuple list.  The interface for getting the members at a
 * given index does the mapping to the child tuple list
 * transparently. </p>
 *
 */
public final class FilteredTupleList extends TupleList {
	/**
	 * Underlying list; filtered index k refers to the k-th enabled child index.
	 */
	TupleList childTupleList;
	ITupleListFilter filter;
	/**
	 * Cached filter cardinality taken at construction time.
	 */
	long size;

	// If the cardinality of the filter is below REBUILD_THRESHOLD, or if the ratio
	// between the cardinality of the filter and the list size is below
	// CARD_LENGTH_REBUILD_RATIO, rebuild the filtered tuple list as a simple tuple
	// list (to avoid the overhead of the index mapping done by a FilteredTupleList)
	private static final double CARD_LENGTH_REBUILD_RATIO = 0.5;
	private static final long REBUILD_THRESHOLD = 10;

    private FilteredTupleList(ITupleList child, ITupleListFilter theFilter)
	{
        childTupleList = (TupleList)child;
		filter = theFilter;
		size = theFilter.cardinality();
        setDistinctFlag(child.getDistinctFlag());		// Filtering never affects the distinctness of a tuple list
	}

	/**
	 * Returns null for a null child or an empty filter. Returns the child itself when every tuple
	 * is enabled. The filter must not be longer than the child.
	 */
	public static ITupleList construct(ITupleList child, ITupleListFilter filter)
	{
		ITupleList tl;

		if (child == null)
			return null;

		if (filter == null || (filter.length() == 0)) {
			return null;
		}

		if (filter.length() > child.size()) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "filter.length: " + filter.length() + " >  child.size() " + child.size());
		}

		long card = filter.cardinality();
		// Comparing card with child.size() treats the filter as all-enabled whenever every one of
		// the child's tuples is enabled.
		if (card == child.size()) {
			return child;
		}

		tl = new FilteredTupleList(child, filter);

		// Given the average MDX query and typical cube dimensionality,
		// using card with a long should be ok.
		if (card < REBUILD_THRESHOLD || (((double)card)/((double)child.listSize())) < CARD_LENGTH_REBUILD_RATIO) {
			// Remove the filtered tuple list overhead by constructing a new list object
			tl = SimpleTupleList.rebuildAsSimpleTupleList(tl);
			// rebuildAsSimpleTupleList may return null. The distinct flag is set only on a rebuilt
			// list, and the invalid-tuples flag only on a non-null list.
			if (tl != null)
                tl.setDistinctFlag(child.getDistinctFlag());
		}

		if (tl != null)
			tl.setInvalidTuplesRemoved (child.getInvalidTuplesRemoved());
		
		return tl;
	}
	
	public long size()
	{
		return size;
	}

    public BigInteger noOverflowSize() {
        return BigInteger.valueOf(filter.cardinality());
    }

	public int width()
	{
		return childTupleList.width();
	}
	
	public long listSize()
	{
		return childTupleList.listSize();
	}


    					// Map from the filtered index to child tuple list index
	private class FilterIteratorState
    {
		long prevFilteredIndex = -1;    					// Previous filtered index being accessed
        long prevChildIndex = -1;          					// Index in the child tuple list
        
        long mapFilteredIndexToChildIndex (long filteredIndex) {
            if (filteredIndex == prevFilteredIndex)
                return prevChildIndex;
			
            // Jumping back to below half of the last position: starting over from -1 and walking
            // forward is taken to be cheaper than walking backward.
            if (filteredIndex < (prevFilteredIndex/2)) {
                // Restart from the beginning of the list for better performance
                prevFilteredIndex = -1;
                prevChildIndex = -1;
            }
            
            // Backward
            while (filteredIndex < prevFilteredIndex) {
				// We know the filteredIndex has been constructed previously
                prevChildIndex--;
                
                // The two following loops are probably the main bottleneck as the tuple number increases
                while (!filter.isEnabled(prevChildIndex))
                    prevChildIndex--;
                prevFilteredIndex--;
            }
            
            // Forward
            while (filteredIndex > prevFilteredIndex) {
                prevChildIndex = filter.nextEnabledTuple(prevChildIndex+1);
                prevFilteredIndex++;
            }
            
            return prevChildIndex;
        }
        
        /**
         * Counts the enabled bits strictly between the previous and the new child index, plus one
         * for childIndex itself, and shifts the filtered index by that count. childIndex must be
         * enabled. Indices are narrowed to int for the scan.
         */
        long mapChildIndexToFilteredIndex(long childIndex) {
            int first, last;
            
            if (childIndex > prevChildIndex) {
                first = (int)prevChildIndex+1;
                last = (int)childIndex;
            } else {
                first = (int)childIndex+1;
                last = (int)prevChildIndex;
            }
            
            if (!filter.isEnabled(childIndex))
                throw new InternalError("FilterTL: [childIndex] is false");
            
            long bitCount = 1;
            for (int inx = first; inx < last; inx++) {
                if (filter.isEnabled(inx))
                    bitCount++;
            }
            
            if (childIndex > prevChildIndex)
                prevFilteredIndex += bitCount;
            else
                prevFilteredIndex -= bitCount;
            
            prevChildIndex = childIndex;			// Index in the child tuple list
            
            return prevFilteredIndex;
        }
    }

    /**
     * The child may return indices in any order; each index is mapped incrementally from the
     * previous one through the shared state.
     */
    public List<Number> find (IMember []findMems, boolean first) {
        List<Number> subIndices = childTupleList.find(findMems, false);

        List<Number> indices = new ArrayList<Number>();
        FilterIteratorState iterState = new FilterIteratorState();
        for (int inx = 0; inx < subIndices.size(); inx++) {
            long childIndex = (Long)subIndices.get(inx);
            
            if (filter.isEnabled(childIndex)) {
                // Map from childIndex to filteredIndex
                indices.add(iterState.mapChildIndexToFilteredIndex(childIndex));
            }
        }

        return indices;
    }
	
	// The FilteredTupleIterator allows to access array elements in the mapped tuple list in a flexible way.
	// This iterator supports fetching of arbitrary elements in the mapped list, no matter how the order of access.
	// This is achieved by caching the last access index and search forward or backward
	// from the last access index.  In this case, when the user does loop scans to access
	// tuple elements from 0 to n, the performance is in linear order.  When the user accesses
	// tuple elements randomly, the performance will suffer.

    private final class FilteredTupleIterator extends TupleIterator {
        TupleIterator childTupleListIterator;
        FilterIteratorState iterState = new FilterIteratorState();

        private FilteredTupleIterator(TupleList tl) {
            super(tl);
            childTupleListIterator = (TupleIterator)childTupleList.iterator();
        }

        protected IMember[] fetchMembers(long index) {
            long childIndex = iterState.mapFilteredIndexToChildIndex(index);
            return childTupleListIterator.fetchMembers(childIndex);
        }

        protected IMember[] fetchMembers(BigInteger index) {
            // A BigInteger index of more than 63 bits cannot fit in a signed long, so it is
            // rejected before longValue() truncates it.
            if (index.bitLength() > 63) {           // 63 because Long.MAX_VALUE is signed
                throwExceedsMaxLongException(index);
            }

            return fetchMembers(index.longValue());
        }

        protected void throwExceedsMaxLongException(BigInteger index) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                 "The index for the filter tuple list exceeds the Long.MAX_VALUE: " +
                                index.toString());
        }

        protected int fetchMembers(long index, IMember[] membersArray, int indexToStart) {
            long childIndex = iterState.mapFilteredIndexToChildIndex(index);
            return childTupleListIterator.fetchMembers(childIndex, membersArray, indexToStart);
        }

        protected int fetchMembers(BigInteger index, IMember[] membersArray, int indexToStart) {
            if (index.bitLength() > 63) {           // 63 because Long.MAX_VALUE is signed
                throwExceedsMaxLongException(index);
            }
            return fetchMembers(index.longValue(), membersArray, indexToStart);
        }

        public ITuple getTuple(long index) {
            checkForCancelRequest();

            long childIndex = iterState.mapFilteredIndexToChildIndex(index);
            return childTupleListIterator.getTuple(childIndex);
        }

        public ITuple getTuple(BigInteger index) {
            checkForCancelRequest();

            if (index.bitLength() > 63) {           // 63 because Long.MAX_VALUE is signed
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        "The index for the filter tuple list exceeds the Long.MAX_VALUE : " +
                        index.toString());
            }
            return getTuple(index.longValue());
        }
    }

	public ITupleIterator iterator() {
		return new FilteredTupleIterator(this);
	}

	public ITupleList copy() {
		ITupleList tl = SimpleTupleList.cloneAsSimpleTupleList(this);
		if (tl == null) {
			tl = new FilteredTupleList(childTupleList.copy(), filter);
            tl.setDistinctFlag(getDistinctFlag());
		}
		
		return tl;
	}
	
	// This method is an utility to return the next enabled tuple.
	public long nextEnabledTuple(long tupleOrd) {
		return filter.nextEnabledTuple(tupleOrd);
	}

    public List<Set> getSymmetricSets(boolean splitAsymmetricSets) {
        Set set = new Set(this);
        if (SymmetricSubqueryIterator.isAsymmetric(set)) {
            if (!splitAsymmetricSets)
                return null;

            return SymmetricSubqueryIterator.getSymmetricSubsets(set, new HashSet<>());
        } else {
            List<Set> sets = new ArrayList<Set>();
            sets.add(set);
            return sets;
        }
    }
}
