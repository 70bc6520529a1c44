/*
 * Holds a fixed array of tuples and serves them by position through an inner iterator that reads
 * straight from that array. Static factories build instances from a raw array or from another
 * tuple list, either by reusing its tuples or by deep-copying them, and they return null when
 * there is nothing to hold. Lookup by tuple goes through a map from each distinct tuple to its
 * ordinals, which is built on first use and held only softly, so the collector may drop it and the
 * next lookup rebuilds it.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleOrdinalCalculationCache;
import com.norbevia.xqe.runtree.olap.mdx.util.SymmetricSubqueryIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.util.pool.XQESoftLongPool;

import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class SimpleTupleList extends TupleList {
	/**
	 * Every construction path in this class passes at least one tuple, which width relies on when
	 * it reads the first tuple.
	 */
	private ITuple[] tuples;
	/**
	 * Starts empty; find fills it lazily, and a cleared reference only means the map is rebuilt.
	 */
	private SoftReference<HashMap<ITuple,List<Number>>> tupleToOrdinalsMapRef = new SoftReference<HashMap<ITuple,List<Number>>>(null);

	private SimpleTupleList(ITuple[] tups) {
		tuples = tups;
	}

    /**
     * A read-only view backed by the array, not a copy.
     */
    public List<ITuple> getTupleList()
	{
		return Collections.unmodifiableList(Arrays.asList(tuples));
	}
	
    /**
     * Null or empty input yields null rather than an empty list.
     */
    public static ITupleList construct(ITuple[] tups) {
        if (tups == null || tups.length == 0) {
            return null;
        } else {
            return new SimpleTupleList(tups);
        }
    }

    public static ITupleList rebuildAsSimpleTupleList(ITupleList tl) {
        if (tl.size() == 0) {
            return null;
        }
     
        // A list longer than Integer.MAX_VALUE cannot be held in an array, so the original list is
        // returned unchanged.
        if (tl.size() > Integer.MAX_VALUE) {
            // too large to fit into a SimpleTupleList
            return tl;
        }
     
        ITuple[] tups = new ITuple[(int) tl.size()];
        ITupleIterator it = tl.iterator();
        for (int idx = 0; idx < tl.size(); idx++) {
            // Random access by index keeps the source's own tuple objects; nothing is copied here.
            tups[idx] = it.getTuple(idx);
        }
     
        ITupleList newTl = new SimpleTupleList(tups);
        newTl.setDistinctFlag(tl.getDistinctFlag());
        return newTl;
    }

    public static ITupleList cloneAsSimpleTupleList(ITupleList originalTL) {
        // Empty, negative and over-int sizes all return null.
        if (originalTL.size() == 0 || originalTL.size() > Integer.MAX_VALUE || originalTL.size() < 0) {
            return null;
        }
     
        ITupleList newTl = null;
     
        // don't do anything in case of lazy tuplelists
        if (originalTL.size() <= originalTL.listSize()) {
            // Tuples are copied only when size does not exceed listSize; otherwise newTl stays
            // null and null is returned.
            ITuple[] tups = new ITuple[(int) originalTL.size()];
            int idx = 0;
            for (Iterator iterator = originalTL.iterator(); iterator.hasNext();) {
                ITuple t = (ITuple) iterator.next();
                // Each tuple is deep-copied, so the clone shares no tuple objects with the
                // original.
                tups[idx++] = (ITuple) t.copy();
            }
            newTl = new SimpleTupleList(tups);
            newTl.setDistinctFlag(originalTL.getDistinctFlag());
        }
     
        return newTl;
    }
     
	/**
	 * @return size of the TupleList
	 */
	@Override
	public long size() {
		return tuples.length;
	}

    @Override
    public BigInteger noOverflowSize() {
        return BigInteger.valueOf(tuples.length);
    }
	 
	/**
	 * @return width of the TupleList
	 */
	@Override
	public int width() {
		return tuples[0].size();
	}

    @Override
    public long listSize() {
        return size();
    }

    /**
     * Finds the indices where a tuple appears in the TupleList
     *
     * @param findMems
     * @param first
     * @return list of indices
     */
	@Override
	public List<Number> find(IMember[] findMems, boolean first) {
	    List<Number> indices = new ArrayList<Number>();
	    for (ITupleIterator iter = iterator(); iter.hasNext();) {
	        // The index is read before next, because next moves the iterator past it.
	        long index = iter.getIndex();
	        ITuple currTuple = iter.next();

	        IMember[] tupMems = currTuple.getMembers();
	        // Arrays.equals compares the members pairwise by equals. For tuples [A], [B], [A] and
	        // findMems [A], the result is [0, 2], or [0] when first is true.
	        if (Arrays.equals(findMems, tupMems)) {
	            indices.add(index);
	            if (first) {
	                return indices;
	            }
	        }
	    }
	    return indices;
	}

	/**
	 * Groups ordinals by ITuple equality in ascending order: tuples X, Y, X give {X: [0, 2], Y:
	 * [1]}.
	 */
	private HashMap<ITuple,List<Number>> buildTupleToOrdinalsMap() {
	    HashMap<ITuple,List<Number>> tupleToOrdinalMap = new HashMap<ITuple,List<Number>>();
	    for (int i=0; i<tuples.length; ++i) {
	        List<Number> ordinalList = tupleToOrdinalMap.get(tuples[i]);
	        if (ordinalList == null) {
	            ordinalList = new ArrayList<Number>(1);
	            tupleToOrdinalMap.put(tuples[i],ordinalList);
	        }
	        ordinalList.add(XQESoftLongPool.getLong(i));
	    }
	    return tupleToOrdinalMap;
	}

	@Override
    public List<Number> find(ITuple tuple,
            TupleOrdinalCalculationCache cache) {
        HashMap<ITuple,List<Number>> tupleToOrdinalsMap = tupleToOrdinalsMapRef.get();

        // Null means the map was never built or the collector reclaimed it; either way it is
        // rebuilt and wrapped again.
        if (tupleToOrdinalsMap == null)
        {
        	tupleToOrdinalsMap = buildTupleToOrdinalsMap();
            tupleToOrdinalsMapRef = new SoftReference<HashMap<ITuple,List<Number>>>(tupleToOrdinalsMap);
        }
	    
        // The key is the sub-tuple that getSubTuple derives from the argument and cache. A hit
        // returns the list held in the map itself, not a copy.
        List<Number> result = tupleToOrdinalsMap.get(getSubTuple(tuple, cache));
        // A miss yields a fresh empty list, never null.
        if (result == null) {
            result = new ArrayList<Number>(0);
        }
        return result;
	}
	 
	/**
	 * Returns an iterator used by a TupleList
	 */
	@Override
	public ITupleIterator iterator() {
		return new SimpleTupleIterator(this);
	}
	 
	@Override
	public ITupleList copy() {
        // Deep copy: every tuple is copied and the distinct flag is carried over.
        ITuple[] cloneTuples = new Tuple[(int)size()];
        int i= 0;
        for (ITupleIterator tupItr = iterator(); tupItr.hasNext(); ) {
            ITuple tup = tupItr.next();
            cloneTuples[i++] = (ITuple) tup.copy();
        }
        ITupleList tl = new SimpleTupleList(cloneTuples);
        tl.setDistinctFlag(getDistinctFlag());
        return tl;
	}
	//----------------------------------------------------------------------------------------------------------------------------
	private final class SimpleTupleIterator extends TupleIterator
	{

		private SimpleTupleIterator(TupleList tl) {
			super(tl);
		}
		@Override
		protected IMember[] fetchMembers(long index) {
			return tuples[(int)index].getMembers();
		}
		@Override
		protected IMember[] fetchMembers(BigInteger index) {
			return tuples[index.intValue()].getMembers();
		}
		/**
		 * Copies the tuple's members into membersArray from indexToStart and returns how many were
		 * written, so a caller can lay several tuples side by side.
		 */
		@Override
		protected int fetchMembers(long index, IMember[] membersArray, int indexToStart) {
			IMember[] membersToAdd = tuples[(int)index].getMembers();
			System.arraycopy(membersToAdd, 0, membersArray, indexToStart, membersToAdd.length);
			return membersToAdd.length;
		}
		@Override
		protected int fetchMembers(BigInteger index, IMember[] membersArray, int indexToStart) {
			IMember[] membersToAdd = tuples[index.intValue()].getMembers();
			System.arraycopy(membersToAdd, 0, membersArray, indexToStart, membersToAdd.length);
			return membersToAdd.length;
		}
		@Override
		public ITuple getTuple(long index) {
			checkForCancelRequest();
			// An out-of-range index is only logged; the array access below still throws.
			if (((int) index >= tuples.length) || (index < 0L))
			{
				logWrongSizeWarning(index);
			}
			// Returns the stored tuple itself, not a copy.
			return tuples[(int)index];
		}
		@Override
		public ITuple getTuple(BigInteger index) {
			checkForCancelRequest();
			return tuples[index.intValue()];
		}
		private void logWrongSizeWarning(long index) {
			XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MDXEngine", LogLevel.WARN).log("Getting tuple at index: " + (int) index + " but tuple.length is " + tuples.length);
		}
	}
	//----------------------------------------------------------------------------------------------------------------------------
	@Override
	public List<Set> getSymmetricSets(boolean splitAsymmetricSets) {
		Set set = new Set(this);
		
		// An asymmetric list returns null unless splitting is allowed, in which case
		// SymmetricSubqueryIterator breaks it into symmetric subsets. A symmetric list becomes the
		// single set.
		if (SymmetricSubqueryIterator.isAsymmetric(set))
		{
	         if (!splitAsymmetricSets) {
	                return null;
	            }
			return SymmetricSubqueryIterator.getSymmetricSubsets(set, new HashSet<>());
		}
		List<Set> sets = new ArrayList<Set>();
		sets.add(set);
		return sets;
	}

    
}
