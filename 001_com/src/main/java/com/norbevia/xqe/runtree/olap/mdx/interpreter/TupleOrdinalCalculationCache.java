/*
 * Holds reusable scratch storage for ordinal calculations over a CrossJoinedSet, so repeated
 * lookups do not reallocate. There is one member array per set of the crossjoin, which is reused
 * while the requested size matches. There is one list of long arrays, handed back empty on every
 * request. For each tuple list, a map from its hierarchy positions to positions in the lookup
 * hierarchies is computed once and then memoized. Because the same objects are returned again, a
 * caller must be done with an array or list before asking for it once more.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TupleOrdinalCalculationCache
{
    /**
     * Indexed by the crossjoin's set position; each slot starts null and is filled by
     * getMemberArray.
     */
    private IMember[][] cachedMemberArrays = null;

    /**
     * Created on first request and then cleared and reused.
     */
    private List<long[]> cachedTupleIndexesInSetList = null;

    /**
     * The hierarchies of the lookup tuple, in order; they are the targets of the sub-tuple maps.
     */
    private final IHierarchy[] lookupTupleHierarchies;

    /**
     * Memoized maps, keyed by tuple list; null when no lookup hierarchies were given.
     */
    private final Map<ITupleList, int[]> tupleListSubTupleMap;

    public TupleOrdinalCalculationCache(CrossJoinedSet cjs) {
        cachedMemberArrays = new IMember[cjs.getSets().length][];
        // Without lookup hierarchies the sub-tuple map is off, and getTupleListSubTupleMap returns
        // null.
        lookupTupleHierarchies = null;
        tupleListSubTupleMap = null;
    }

    public TupleOrdinalCalculationCache(CrossJoinedSet cjs,
                                        IHierarchy[] lookupTupleHiers) {
        cachedMemberArrays = new IMember[cjs.getSets().length][];
        lookupTupleHierarchies = lookupTupleHiers;
        tupleListSubTupleMap = new HashMap<ITupleList, int[]>();
    }

    public IMember[] getMemberArray(int setIndex, int arraySize)
    {
        IMember[] array = cachedMemberArrays[setIndex];
        // A cached array is reused only when its length equals arraySize; any other size replaces
        // it, and the old contents are lost.
        if (array == null || array.length != arraySize)
        {
            array = new IMember[arraySize];
            cachedMemberArrays[setIndex] = array;
        }
        return array;
    }

    public List<long[]> getCachedTupleIndexesInSetList()
    {
        if (cachedTupleIndexesInSetList == null)
        {
            // first use, create it
            cachedTupleIndexesInSetList = new ArrayList<long[]>();
        }
        else
        {
            // clear the previously-used list contents
            cachedTupleIndexesInSetList.clear();
        }
        // Always returns the same list object, emptied, so anything held from an earlier call is
        // gone.
        return cachedTupleIndexesInSetList;
    }

    public int[] getTupleListSubTupleMap(ITupleList tupleList)
    {
        if (tupleListSubTupleMap == null)
        {
            return null;
        }

        int[] subTupleMap = tupleListSubTupleMap.get(tupleList);
        if (subTupleMap != null)
        {
            return subTupleMap;
        }

        // The map is taken from the first tuple's hierarchies, which assumes every tuple in the
        // list has the same hierarchy order.
        IHierarchy[] tlHiers =
            tupleList.iterator().next().getHierarchies();
        subTupleMap = new int[tlHiers.length];

        for (int tlHierIdx = 0; tlHierIdx < tlHiers.length; ++tlHierIdx)
        {
            for (int ltHierIdx = 0; ltHierIdx < lookupTupleHierarchies.length; ++ltHierIdx)
            {
                // Hierarchies are matched by identity; one with no match keeps the default 0.
                // Example: list hierarchies [B, A] against lookup [A, B, C] give [1, 0].
                if (tlHiers[tlHierIdx] == lookupTupleHierarchies[ltHierIdx])
                {
                    subTupleMap[tlHierIdx] = ltHierIdx;
                    break;
                }
            }
        }

        // Stored by tuple list, so later calls for the same list skip the nested search.
        tupleListSubTupleMap.put(tupleList, subTupleMap);

        return subTupleMap;
    }
}
