package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SolveOrderComparator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleOrdinalCalculationCache;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQESoftLongPool;

import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.set.ListOrderedSet;

/**
 * Tuple-list abstraction class, which represents an MDX Set
 */
public abstract class TupleList implements ITupleList {
	/**
	 * Read once when the list is built; may be null, so every cancel check below tests it first.
	 */
	private final CancelManager cancelManager =
		ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
	private static final int MAX_TUPLES_TO_DISPLAY = 1000;

	public static final BigInteger LONG_MAX_VALUE = BigInteger.valueOf(Long.MAX_VALUE);
	public static final BigInteger INT_MAX_VALUE = BigInteger.valueOf(Integer.MAX_VALUE);

    private boolean isDistinct = false;
    private boolean invalidTuplesRemoved = false;

    /**
     * Soft reference so the tuple-to-ordinals map can be reclaimed under memory pressure and
     * rebuilt on the next lookup. It starts holding null, so the first lookup always builds it.
     */
    private SoftReference<HashMap<ITuple, List<Number>>> tupleToOrdinalsMapRef;

    public TupleList() {
    	tupleToOrdinalsMapRef = new SoftReference<HashMap<ITuple, List<Number>>>(null);
    }

    @Override
	public abstract long size();

    @Override
	public abstract BigInteger noOverflowSize();

    // Returns the width of the tuples in this list
    @Override
	public abstract int width();

    @Override
	public abstract ITupleList copy() throws UnsupportedOperationException;

    @Override
	public abstract ITupleIterator iterator();

    /*
     * Returns the list size.
     */
    @Override
	public abstract long listSize();

    // Distinct Flag access methods
    @Override
	public boolean getDistinctFlag() {
        return this.isDistinct;
    }

    @Override
	public void setDistinctFlag(boolean distinct) {
        this.isDistinct = distinct;
    }


    /*
     * Replace a member in the given slot, with the given member m
     * Input: memIndex has to be between 0 and (width-1), inclusive.
    */
    @Override
	public void replaceMember(int memIndex, IMember m) {
        // Replacing a member can make tuples that were different become equal, so the list can no
        // longer be assumed distinct.
        setDistinctFlag(false);

        ITupleIterator it = iterator();
        for (long idx = 0; idx < size(); idx++)
            ((Tuple)it.getTuple(idx)).replaceMember(memIndex, m);
    }

    // replaceMember (int, (array)IMember)
    // Return true if replaced successfully
    @Override
	public boolean replaceMember(int memIndex, IMember[] m) {
        // One replacement member per tuple is required; on a mismatch nothing is changed and the
        // distinct flag is kept.
        if (m.length != size())
            return false;

        setDistinctFlag(false);

        ITupleIterator it = iterator();
        for (long idx = 0; idx < size(); idx++)
            ((Tuple)it.getTuple(idx)).replaceMember(memIndex, m[(int) idx]);

        return true;
    }

    // find (IMember[], boolean) - Finds any tuple in tuplelist that have the given
    // list of members. If boolean is true, then just the first index will be returned,
    // otherwise, all indices.
    // Note that for memIndex of the member that we want to ignore,
    // that MUST be null in the corresponding slot of the input IMember[] array.
    @Override
	public List<Number> find(IMember[] findMems, boolean first) {
        // A null slot in findMems matches any member at that position. With first set, at most one
        // index is returned. When nothing matches, the list is empty rather than null.
        List<Number> indices = new ArrayList<Number>();
        ITupleIterator iter = iterator();
        while (iter.hasNext()) {
              long currIndex = iter.getIndex();
              ITuple currTuple = iter.next();
              boolean match = true;
              for (int memIndex = 0; memIndex < findMems.length; memIndex++) {
                  if ((findMems[memIndex] != null) &&
                	  !findMems[memIndex].equals(currTuple.getMember(memIndex))) {
                      match = false;
                      break;
                  }
              }

              if (match) {
                  indices.add(currIndex);
                  if (first)
                      return indices;
              }
        }

        return indices;
    }

    public ITuple getSubTuple(ITuple tuple, TupleOrdinalCalculationCache cache) {
    	return new Tuple(extractMembers(tuple, cache), false);
    }

    // findSubTuple(IMember[], boolean) - Finds any tuple in tuplelist that contains the
    // tuple formed by the members in findMems.
    // If the boolean arg is true, then return just the first index, otherwise all indices
    @Override
    public List<Number> findSubTuple(IMember[] findMems, boolean first) {
        List<Number> indices = new ArrayList<Number>();

        ITupleIterator iter = iterator();
        while (iter.hasNext()) {
            long index = iter.getIndex();
            ITuple currTuple = iter.next();
            // Matching uses containment, so a tuple matches when it holds all of findMems, in any
            // slot order that contains() accepts.
            boolean found = currTuple.contains(new Tuple(findMems, false));
            if (found) {
                indices.add(index);
                if (first)
                    return indices;
            }
        }

        return indices;
    }

    // For a given tuple in TupList, return only those corresponding
    // members from hierarchies in this tuplelist
    public IMember[] extractMembers(ITuple tuple, TupleOrdinalCalculationCache cache) {
    	// An empty list has no hierarchies to extract, so the result is an empty array.
    	if (size() == 0) {
    		return new IMember[0];
    	}

    	if (cache == null) {
    		return extractMembers(tuple);
    	}

    	// The cached map gives, for each position of this list's tuples, the matching position in
    	// the input tuple. For example, {2,0} picks input members 2 and 0, in that order. Without
    	// a map, hierarchies are matched by lookup instead.
    	int [] subTupleMap = cache.getTupleListSubTupleMap(this);

    	if (subTupleMap == null) {
    		return extractMembers(tuple);
    	}

		IMember []result = new IMember[subTupleMap.length];

		for (int i=0;i<subTupleMap.length;i++) {
   			result[i] = tuple.getMember(subTupleMap[i]);
		}

		return result;
    }

    private IMember[] extractMembers(ITuple tuple)
    {
    	// All tuples in a list share the same hierarchies, so the first tuple stands for all of
    	// them. This is only reached when the list is not empty.
    	ITuple currTuple = iterator().next();

    	IHierarchy[] tupleListHiers = currTuple.getHierarchies();
        IMember[] result = new IMember[tupleListHiers.length];

    	// Loop over the hierarchies in the tuple list and use this hierarchy
		// to find the member in the current tuple
        for(int memIndex = 0  ; memIndex < tupleListHiers.length ; memIndex ++) {
            IHierarchy hier = tupleListHiers[memIndex];
            result[memIndex] = tuple.getMember(hier);
        }

    	return result;
    }

    // Maps each tuple of this list to the list of its ordinals
    private HashMap<ITuple, List<Number>> buildTupleToOrdinalsMap() {
        // Equal tuples share one entry, so duplicates in the list collect several ordinals under
        // the same key. Ordinals are kept in iteration order.
        HashMap<ITuple, List<Number>> tupleToOrdinalMap = new HashMap<ITuple, List<Number>>();
        ITupleIterator it = iterator();
        while (it.hasNext()) {
            long currIndex = it.getIndex();
            ITuple currTuple = it.next();
            List<Number> ordinalList = tupleToOrdinalMap.get(currTuple);
            if (ordinalList == null) {
            	ordinalList = new ArrayList<Number>(1);
            	tupleToOrdinalMap.put(currTuple, ordinalList);
            }
        	ordinalList.add(XQESoftLongPool.getLong(currIndex));
        }
        return tupleToOrdinalMap;
    }

    public List<Number> find(ITuple tuple, TupleOrdinalCalculationCache cache) {
        // Look up the sub tuple in a softly cached map of tuples to their ordinals,
        // building the map on first use

        if(size() > 0) {
            // The map is built once and reused until the garbage collector clears the soft
            // reference.
            HashMap<ITuple, List<Number>> tupleToOrdinalsMap = tupleToOrdinalsMapRef.get();
            if (tupleToOrdinalsMap == null) {
            	tupleToOrdinalsMap = buildTupleToOrdinalsMap();
            	tupleToOrdinalsMapRef = new SoftReference<HashMap<ITuple, List<Number>>>(tupleToOrdinalsMap);
            }
            // Keys are full tuples of this list, so the probe is first reduced to this list's
            // hierarchies. A miss returns a new empty list, never null.
            List<Number> result = tupleToOrdinalsMap.get(getSubTuple(tuple, cache));

            if (result == null) {
            	result = new ArrayList<Number>(0);
            }

            return result;
        }

        // Otherwise fall back to a search over the members
        return this.find(extractMembers(tuple, cache), false);
    }

    /**
     * Compute a cell ordinal in the multidimensional space formed by the TupleLists.
     * The first axis varies fastest; each further axis is weighted by the product
     * of the sizes of the axes before it.
     * @param tupleOrdinals tuple representation in cell ordinal.
     * @param axesSizes array representing sizes of each tuples axis forming the
     * target multidimensional space.
     * @return cell ordinal in the multidimensional space, where each axis is
     * starting at zero.
     */
    public static long computeCellOrdinal(long[] tupleOrdinals, long[] axesSizes) {
    	// The first axis has weight 1. For example, with ordinals {2,1,3} and sizes {4,5,...}, the
    	// result is 2 + 1*4 + 3*(4*5) = 66. The size of the last axis is never read.
    	long cellOrdinal = tupleOrdinals[0];
    	long multiplier = 1;
    	for (int i = 1; i < tupleOrdinals.length; i++) {
    		multiplier = (axesSizes[i - 1] * multiplier);
    		cellOrdinal += (tupleOrdinals[i] * multiplier);
    	}
        return cellOrdinal;
    }

    // this function will take something like: {1,2,3} {1,2,3} {1,2,3}
    // and make into [1,1,1],[1,1,2],[1,1,3],....[3,3,3]
    public static void computeTupleOrdinals(List<List<Number>> tupleIndexesInSet, List<long[]> result) {
        // The result count is the product of all set sizes. Any empty set makes it 0, which clears
        // the result.
        int numberOfTupleOrdinals = 1;

		for (int i=0; i < tupleIndexesInSet.size(); i++) {
			List<Number> tupleList = tupleIndexesInSet.get(i);
			numberOfTupleOrdinals = numberOfTupleOrdinals * tupleList.size();
		}

    	if (numberOfTupleOrdinals > 0) {
    		// Existing arrays of the right width are reused to avoid allocation. Wrong-width
    		// arrays are dropped, then the list is trimmed or padded to exactly the product count.
    		for (int i = result.size() - 1; i >= 0; i--) {
    			if (tupleIndexesInSet.size() != result.get(i).length) {
    				result.remove(i);
    			}
    		}

    		if (result.size() > numberOfTupleOrdinals) {
    			for (int i = result.size() -1; i >= numberOfTupleOrdinals; i--) {
    				result.remove(i);
    			}
    		} else if (result.size() < numberOfTupleOrdinals) {
    			for (int i = result.size(); i < numberOfTupleOrdinals; i++) {
    				result.add(new long[tupleIndexesInSet.size()]);
    			}
    		}

    		// The last set varies fastest. With sets {a0,a1} and {b0,b1,b2}, the last set writes
    		// each index once and cycles (duplicates=1). The first set then writes each index 3
    		// times in a row, giving [a0,b0],[a0,b1],[a0,b2],[a1,b0],...
    		int duplicates = 1;

    		for (int setIndex = tupleIndexesInSet.size() - 1; setIndex >= 0; setIndex--) {
    			List<Number> indexes = tupleIndexesInSet.get(setIndex);

    			int indexPosition = 0;
    			int numberOfCopy = 0;

    			for (int tupleOrdinalIndex = 0; tupleOrdinalIndex < result.size(); tupleOrdinalIndex++) {
    				if (indexPosition == indexes.size()) {
    					indexPosition = 0;
    				}

    				int index = indexPosition;
    				// Elements are unboxed as Long, so this overload expects Long ordinals.
    				long aTupleIndexInSet = (Long) indexes.get(index);
    				long[] aTupleOrdinal = result.get(tupleOrdinalIndex);
    				aTupleOrdinal[setIndex] = aTupleIndexInSet;
    				numberOfCopy++;

    				if (numberOfCopy == duplicates) {
    					numberOfCopy = 0;
    					indexPosition++;
    				}

    			}

    			duplicates = duplicates * indexes.size();
    		}
        } else {
            if (result != null) {
            	result.clear();
            }
        }
    }

    /**
     * Same cross product as above, but keeps the Number objects and appends to result without
     * reusing or removing existing entries. When the product is 0, result is left unchanged.
     */
    public static void computeTupleOrdinals(List<List<Number>> tupleIndexesInSet, List<Number[]> result, boolean overload) {
        int numberOfTupleOrdinals = 1;

        for (int i=0; i < tupleIndexesInSet.size(); i++) {
            List<Number> tupleList = tupleIndexesInSet.get(i);
            numberOfTupleOrdinals = numberOfTupleOrdinals * tupleList.size();
        }

        if (numberOfTupleOrdinals > 0) {
            int firstNewIndex = result.size();
            for (int i = 0; i < numberOfTupleOrdinals; i++) {
                result.add(new Number[tupleIndexesInSet.size()]);
            }

            int duplicates = 1;

            for (int setIndex = tupleIndexesInSet.size() - 1; setIndex >= 0; setIndex--) {
                List<Number> indexes = tupleIndexesInSet.get(setIndex);

                int indexPosition = 0;
                int numberOfCopy = 0;

                for (int tupleOrdinalIndex = firstNewIndex; tupleOrdinalIndex < result.size(); tupleOrdinalIndex++) {
                    if (indexPosition == indexes.size()) {
                        indexPosition = 0;
                    }

                    int index = indexPosition;
                    Number aTupleIndexInSet = indexes.get(index);
                    Number[] aTupleOrdinal = result.get(tupleOrdinalIndex);
                    aTupleOrdinal[setIndex] = aTupleIndexInSet;
                    numberOfCopy++;

                    if (numberOfCopy == duplicates) {
                        numberOfCopy = 0;
                        indexPosition++;
                    }
                }

                duplicates = duplicates * indexes.size();
            }

        }
    }

    // Return true if the TupleList has null members in some tuples
    @Override
    public boolean containsNullMembers() {
        Iterator iterator = iterator();

        while (iterator.hasNext()) {
            ITuple tuple = (ITuple)iterator.next();

            if (((Tuple)tuple).containsNullMember())
            {
                return true;
            }
        }

        return false;
    }

    /*
     * Return an array of IMember as set of all members that belongs to dimension d
     */
    @Override
	public IMember[] getMembers(IDimension d) {
        List<IMember> result = new ArrayList<IMember>();

        // this is a bit of a cheat since all tuples must be the same
        IDimension[] setDims = iterator().next().getDimensions();

        // The members of every slot that belongs to dimension d are merged. Duplicates are removed
        // only within a slot, not across slots.
        for (int i = 0; i < setDims.length; i++) {
            if (setDims[i] == d) {
                result.addAll(Arrays.asList(getMembers(new int[] {i})[0]));
            }
        }

        if (result.isEmpty()) {
            return new IMember[0];
        } else {
            return result.toArray(new IMember[0]);
        }
    }

    /*
     * Return an array of IMember as set of all members that belongs to hierarchy h
     */
    @Override
	public IMember[] getMembers(IHierarchy h) {
        int hierIdx = -1;

        // this is a bit of a cheat since all tuples must be the same
        IHierarchy[] setHiers = iterator().next().getHierarchies();

        for (int i = 0; i < setHiers.length; i++) {
            if (setHiers[i] == h) {
                hierIdx = i;
                break;
            }
        }

        // The hierarchy is compared by identity. If it is not present, the result is an empty
        // array.
        if (hierIdx == -1) {
            return new IMember[0];
        } else {
            return getMembers(new int[] {hierIdx})[0];
        }
    }

    /*
     * Return a list of IMember lists for each dimension in the dimension array
     */
    @Override
	public IMember[][] getMembers(IDimension[] d) {
        // this is a bit of a cheat since all tuples must be the same
        IDimension[] setDims = iterator().next().getDimensions();
        int[] dimIdx = new int[d.length];

        for (int i = 0; i < dimIdx.length; i++) {
            // -1 marks a dimension not present in the tuples. Its row in the result comes back as
            // an empty array.
            dimIdx[i] = -1;
            for (int j = 0; j < setDims.length; j++)
                if (setDims[j] == d[i]) {
                    dimIdx[i] = j;
                    break;
                }
        }

        return getMembers(dimIdx);
    }

    /*
     * Return a list of IMember lists for each hierarchy in the hierarchy array h
     */
    @Override
	public IMember[][] getMembers(IHierarchy[] h) {
        // this is a bit of a cheat since all tuples must be the same
        IHierarchy[] setHiers = iterator().next().getHierarchies();
        int[] hierIdx = new int[h.length];

        for (int i = 0; i < hierIdx.length; i++) {
            hierIdx[i] = -1;
            for (int j = 0; j < setHiers.length; j++)
                if (setHiers[j] == h[i]) {
                    hierIdx[i] = j;
                    break;
                }
        }

        return getMembers(hierIdx);
    }

    
    public IMember[][] getMembers(int[] dimHierIdx) {
        // ListOrderedSet keeps the first-seen order of members and drops repeats.
        ListOrderedSet[] allMembers = new ListOrderedSet[dimHierIdx.length];
        for (int i = 0; i < dimHierIdx.length; i++) {
        	allMembers[i] = ListOrderedSet
        			.decorate(new HashSet<IMember>());
        }
        return getMembers(dimHierIdx, allMembers);
    }

	/**
	 * Call getMembers to find out all IMembers from the given dimension or
	 * hierarchy array in the existing order. It retains the duplicates in the members list.
	 * @param dimHierIdx dimension or hierarchy array
	 * @return an array of IMember list for all dimensions or hierarchies in the array
	 */
    public IMember[][] getMembersRetainDuplicates(int[] dimHierIdx) {
        ArrayList<IMember>[] allMembers = new ArrayList[dimHierIdx.length];
        for (int i = 0; i < dimHierIdx.length; i++) {
        	allMembers[i] = new ArrayList<IMember>();
        }
        return getMembers(dimHierIdx, allMembers);
    }

    private IMember[][] getMembers(int[] dimHierIdx, Collection[] allMembers) {
        ITupleIterator it = iterator();
        long tlSize = size();
        for (long idx = 0; idx < tlSize; idx++) {
            // The cancel state is checked once per tuple so long scans stop promptly. Checking
            // throws OperationCanceledException.
            if (cancelManager != null && cancelManager.isRequestCancelled()) {
                throw new OperationCanceledException();
            }

            ITuple tuple = it.getTuple(idx);
            for (int j = 0; j < dimHierIdx.length; j++) {
                // Negative indices are skipped, leaving that row empty. Null members are never
                // added.
                if (dimHierIdx[j] >= 0) {
                    IMember m = tuple.getMember(dimHierIdx[j]);
                    if (m != null) {
                        allMembers[j].add(m);
                    }
                }
            }
        }

        IMember[][] dimHierMembers = new IMember[dimHierIdx.length][];
        for (int i = 0; i < dimHierIdx.length; i++) {
            dimHierMembers[i] = (IMember[]) allMembers[i].toArray(new IMember[allMembers[i].size()]);
        }

        return dimHierMembers;
    }

    /*
     * Return the set of calculated members used in the tuples of this list
     */
    @Override
	public HashSet<IMember> getCalculatedMembers() {
        HashSet<IMember> calculatedMembers = new HashSet<IMember>();
        ITupleIterator it = iterator();
        long tlSize = size();
        for (long idx = 0; idx < tlSize; idx++) {
            // Check if user cancelled the request
            if (cancelManager != null && cancelManager.isRequestCancelled()) {
                throw new OperationCanceledException();
            }

            ITuple tuple = it.getTuple(idx);

            for (int j = 0; j < tuple.size(); j++) {
            	IMember m = tuple.getMember(j);
                if (m != null && m.isCalculatedMember()) {
                    calculatedMembers.add(m);
                }
            }
        }

        return calculatedMembers;
    }

    /*
     * Populate from this TupleList,
     * the sets of calculated members and their corresponding calculated member
     * and base set lists
     *  list baseSetList --> base sets that can be separated from calculated members sets
     *  hashmap calculatedMemToSet --> <calc member, (calculated)Set>
     * @param calculatedMemToSet
     * @param baseSetList
     * @param cube
     */
    @Override
	public void getCalculatedMemberSets(HashMap<CalculatedMember, Set> calculatedMemToSet,
    		List<Set> baseSetList, ICube cube) {
    	ITupleIterator it = iterator();

        if (it.hasNext()) {
        	// Get an arbitrary tuple to get its cube
        	if (cube == null) {
        		ITuple tuple = it.next();
        		cube = tuple.getCube();
        	}

        	SolveOrderComparator solveOrderComp = new SolveOrderComparator(cube);
            ITupleIterator tupleIter = iterator();
            ITupleListFilter filter = new TupleListFilter(this.size());

            // This one set is shared by the base and calculated branches, so each distinct tuple
            // lands in exactly one output, decided by its first occurrence.
            HashSet<Tuple> distinctBaseTuples = new HashSet<Tuple>((int) (this.size() / 2));
            HashMap<CalculatedMember, List<Tuple>> calculatedMemToTupleList =
                new HashMap<CalculatedMember, List<Tuple>>();

            for (long i = 0; i < this.size(); i++) {
            	Tuple tuple = (Tuple)tupleIter.getTuple(i);
                int tupleType = tuple.getTupleType();

                // Skip tuples containing a null or padding member.
                if (!Tuple.containsNullMember(tupleType) &&
                		!Tuple.containsPaddingMember(tupleType))
                	// This tuple does not contain calc members anywhere
                	// Add it to Base Tuple
                    if(!Tuple.containsCalculatedMember(tupleType)){
                    	// Keep track of this tuple for base set only if not yet added before
                        if (distinctBaseTuples.add(tuple)) {
                        	// The filter marks the ordinal of the first occurrence of each
                        	// distinct base tuple. The filtered view keeps the original order.
                        	filter.enable(i);
                        }
                    } else {
                    	// This tuple contains calculated  member
                    	// Find and add to the calculated member array
                        ArrayList<CalculatedMember> tupleCalculatedMems = new ArrayList<CalculatedMember>();

                        for (int k = 0; k < tuple.size(); k++) {
                        	IMember m = tuple.getMember(k);
                            if(m != null && m.isCalculatedMember()) {
                                tupleCalculatedMems.add((CalculatedMember)m);
                            }
                        }

                        // in case tuple contains more than one calc member,
                        // solve for right calculated member
                        Collections.sort(tupleCalculatedMems, solveOrderComp);

                        CalculatedMember calculatedMem = tupleCalculatedMems.get(0);
                        if (!calculatedMemToTupleList.containsKey(calculatedMem))
                            calculatedMemToTupleList.put(calculatedMem, new ArrayList<Tuple>());

                        List<Tuple> tuples = calculatedMemToTupleList.get(calculatedMem);

                        // Keep track of this tuple for the same calculated member only if not yet added before
                        if (distinctBaseTuples.add(tuple)) {
                        	tuples.add(tuple);
                        }
                    }

            }

            // if there are any, append this filtered base tuple list to baseSetList
            if (filter.cardinality() > 0) {
            	ITupleList filteredTupleList = FilteredTupleList.construct(this, filter);
            	baseSetList.add(new Set(filteredTupleList));
            }

            // populate return param
            java.util.Set<CalculatedMember> set = calculatedMemToTupleList.keySet();
            Iterator<CalculatedMember> setIt = set.iterator();
            while (setIt.hasNext()) {
            	CalculatedMember m = setIt.next();
                List<Tuple> tuples = calculatedMemToTupleList.get(m);
                calculatedMemToSet.put(m, new Set(tuples.toArray(new Tuple[tuples.size()])));
            }
        } else {
            // An empty list still yields one empty base set, so callers always get at least one
            // entry.
            baseSetList.add(new Set(new Tuple[0]));
        }
    }


    @Override
	public String toString() {
        // The size check comes first so that large lists are not rendered tuple by tuple.
        if (size() > MAX_TUPLES_TO_DISPLAY) {
            String s = "Large TL (" + size() + " tuples)";
            return s;
        }

		// A negative size() means the count overflowed a long, so the exact count is taken from
		// noOverflowSize().
		if (size() < 0) {
			String s = "Huge TL (" + noOverflowSize() + " tuples) ";
			return s;
		}

        String s = "<empty>";
        ITupleIterator tupleIter = iterator();
        if (tupleIter.hasNext()) {
            ITuple tuple = tupleIter.next();
            s = tuple.toString();
            while (tupleIter.hasNext()) {
                tuple = tupleIter.next();
                s += ("," + tuple.toString() + "\r\n");
            }
        }

        return s;
    }

    /*
     * This method is used to mark the tuplelist as having only valid tuples
     * without any invalid tuples in it.
     * Input: TRUE or FALSE
     * TRUE - the tuplelist only contains valid tuples
     * FALSE - No promise that tuplelist contains valid tuples
     */
    @Override
	public void setInvalidTuplesRemoved(boolean bool) {
        invalidTuplesRemoved = bool;
    }

    @Override
	public boolean getInvalidTuplesRemoved() {
        return invalidTuplesRemoved;
    }

    @Override
	public boolean containsCalculatedMembers() {
        Iterator iterator = iterator();

        while (iterator.hasNext()) {
            ITuple tuple = (ITuple)iterator.next();
            if (((Tuple)tuple).containsCalculation()) {
                return true;
            }
        }

        return false;
    }

    @Override
	public boolean containsMeasures() {
        Iterator iterator = iterator();

        while (iterator.hasNext()) {
            ITuple tuple = (ITuple)iterator.next();
            if (((Tuple)tuple).containsMeasure())
                return true;
        }

        return false;
    }
}
