/*
 * Stores one member per tuple in a plain array, so every tuple has width one and position 0 is the
 * only member position. An inner iterator wraps array slots into tuples on demand. Lookup by tuple
 * goes through a lazily built, softly held map from member to ordinals. The replaceMember methods
 * rewrite the array in place, then clear the distinct flag and that map so the next find rebuilds
 * it from the new contents.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleOrdinalCalculationCache;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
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
import java.util.List;

import org.apache.commons.collections.set.ListOrderedSet;

/**
 * This TupleList holds tuples of a single member each, all from a single Hierarchy.
 *
 */
public final class SingleHierarchySimpleTupleList extends TupleList {
    /**
     * The getMembers path with the distinct flag set, and getMembersRetainDuplicates, hand out
     * this same array, not a copy.
     */
    private final IMember[] members;
    private SoftReference<HashMap<IMember,List<Number>>> tupleToOrdinalsMapRef = new SoftReference<HashMap<IMember,List<Number>>>(null);

    /**
     * Null or empty input yields null, so every instance holds at least one member.
     */
    public static ITupleList construct(IMember[] memberArray) {
        if (memberArray == null || memberArray.length == 0) {
            return null;
        } else {
            return new SingleHierarchySimpleTupleList(memberArray);
        }
    }

    private SingleHierarchySimpleTupleList(IMember[] memberArray) {
        members = memberArray;
    }
    
    public List<IMember> getMemberList()
    {
    	return Collections.unmodifiableList(Arrays.asList(members));
    }

    /**
     * Position 0 receives the members and every other requested position gets an empty array.
     * Without the distinct flag, duplicates are dropped in first-appearance order: members [A, B,
     * A] with dimHierIdx {0, 1} give [[A, B], []].
     */
    @Override
    public IMember[][] getMembers(int[] dimHierIdx) {
        IMember[][] dimHierMembers = new IMember[dimHierIdx.length][];
        for (int i = 0; i < dimHierIdx.length; ++i) {
            if (dimHierIdx[i] == 0)
            {
                if (getDistinctFlag()) {
                    dimHierMembers[i] = members;
                } else {
                    ListOrderedSet distinctMembers = ListOrderedSet.decorate(new HashSet<IMember>(members.length));
                    distinctMembers.addAll(Arrays.asList(members));
                    dimHierMembers[i] = (IMember[]) distinctMembers.toArray(new IMember[distinctMembers.size()]);
                }
            } else {
                dimHierMembers[i] = new IMember[] {};
            }
        }
        return dimHierMembers;
    }

    /**
     * Same shape as getMembers, but duplicates are kept: [A, B, A] with {0, 1} give [[A, B, A],
     * []].
     */
    @Override
    public IMember[][] getMembersRetainDuplicates(int[] dimHierIdx) {
        IMember[][] dimHierMembers = new IMember[dimHierIdx.length][];
        for (int i = 0; i < dimHierIdx.length; ++i) {
            if (dimHierIdx[i] == 0)
            {
                dimHierMembers[i] = members;
            } else {
                dimHierMembers[i] = new IMember[] {};
            }
        }
        return dimHierMembers;
    }

    /**
     * @return size of the TupleList
     */
    @Override
    public long size() {
        return members.length;
    }

    @Override
    public BigInteger noOverflowSize() {
        return BigInteger.valueOf(members.length);
    }

    /**
     * @return width of the TupleList
     */
    @Override
    public int width() {
        return 1;
    }

    /**
     * Copies the array but shares the member objects, and does not set the distinct flag on the
     * new list.
     */
    @Override
    public ITupleList copy() throws UnsupportedOperationException {
        IMember[] copyMembers = new IMember[members.length];
        System.arraycopy(members, 0, copyMembers, 0, members.length);
        return new SingleHierarchySimpleTupleList(copyMembers);
    }

    /**
     * Returns an iterator used by a TupleList
     */
    @Override
    public ITupleIterator iterator() {
        return new SingleHierarchySimpleTupleIterator(this);
    }

    @Override
    public long listSize() {
        return size();
    }

    private final class SingleHierarchySimpleTupleIterator extends TupleIterator {

        private SingleHierarchySimpleTupleIterator(TupleList theParent) {
            super(theParent);
        }

        /**
         * Each fetch narrows the index to int and reads one slot; the array-filling variants write
         * only at indexToStart and report one member written.
         */
        @Override
        protected IMember[] fetchMembers(long theIndex) {
            return new IMember[] { members[(int) theIndex] };
        }

        @Override
        protected IMember[] fetchMembers(BigInteger theIndex) {
            return new IMember[] { members[theIndex.intValue()] };
        }

        @Override
        protected int fetchMembers(long theIndex, IMember[] membersArray, int indexToStart) {
            membersArray[indexToStart] = members[(int) theIndex];
            return 1;
        }

        @Override
        protected int fetchMembers(BigInteger theIndex, IMember[] membersArray, int indexToStart) {
            membersArray[indexToStart] = members[theIndex.intValue()];
            return 1;
        }

        @Override
        public ITuple getTuple(long index) {
            checkForCancelRequest();
            // An out-of-range index is only logged; the array access below still throws.
            if (((int) index >= members.length) || (index < 0L)) {
                logWrongSizeWarning(index);
            }
            // A new Tuple is built on every call, so repeated calls give distinct objects.
            return new Tuple(members[(int) index]);
        }

        @Override
        public ITuple getTuple(BigInteger index) {
            checkForCancelRequest();
            return new Tuple(members[index.intValue()]);
        }

        private void logWrongSizeWarning(long index) {
            XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MDXEngine", LogLevel.WARN).log(
                "Getting tuple at index: " + (int) index + " but tuple.length is " + members.length);
        }
    }

    @Override
    public void replaceMember(int memIndex, IMember m) {
        // Any position other than 0 does not exist here and is ignored.
        if (memIndex != 0) {
            return;
        }

        // Filling every slot with one member makes the tuples equal, so the list can no longer be
        // flagged distinct: [A, B, C] becomes [X, X, X].
        setDistinctFlag(false);
        Arrays.fill(members, m);
        // Clearing the soft reference makes the next find rebuild the map, so find(X) then gives
        // [0, 1, 2] instead of ordinals from the old members.
        tupleToOrdinalsMapRef.clear();
    }

    @Override
    public boolean replaceMember(int memIndex, IMember[] m) {
        // The replacement array must match the list length and the position must be 0; otherwise
        // nothing changes and false is returned.
        if (m.length != size() || memIndex != 0) {
            return false;
        }
        setDistinctFlag(false);
        for (int idx = 0; idx < size(); idx++) {
            // Elements are copied one by one, so the caller's array is not kept.
            members[idx] = m[idx];
        }
        tupleToOrdinalsMapRef.clear();
        return true;
    }

    @Override
    public boolean containsNullMembers() {
        for (int i = 0; i < members.length; ++i) {
            if (members[i] instanceof NullMember) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each distinct member to its ordinals in ascending order: [A, B, A] gives {A: [0, 2], B:
     * [1]}.
     */
    private HashMap<IMember,List<Number>> buildTupleToOrdinalsMap() {
        HashMap<IMember,List<Number>> tupleToOrdinalMap = new HashMap<IMember,List<Number>>();
        for (int i = 0; i < members.length; ++i) {
            List<Number> ordinalList = tupleToOrdinalMap.get(members[i]);
            if (ordinalList == null) {
                ordinalList = new ArrayList<Number>(1);
                tupleToOrdinalMap.put(members[i], ordinalList);
            }
            ordinalList.add(XQESoftLongPool.getLong(i));
        }
        return tupleToOrdinalMap;
    }

    @Override
    public List<Number> find(ITuple tuple,
            TupleOrdinalCalculationCache cache) {
        HashMap<IMember,List<Number>> tupleToOrdinalsMap = tupleToOrdinalsMapRef.get();
        if (tupleToOrdinalsMap == null) {
            tupleToOrdinalsMap = buildTupleToOrdinalsMap();
            tupleToOrdinalsMapRef = new SoftReference<HashMap<IMember,List<Number>>>(tupleToOrdinalsMap);
        }
        IMember member = null;
        // When the cache supplies a position map for this list, the member is read from the tuple
        // at the position mapped to slot 0.
        if (cache != null) {
            int subTupleMap[] = cache.getTupleListSubTupleMap(this);
            if (subTupleMap != null) {
                member = tuple.getMember(subTupleMap[0]);
            }
        }
        // Falls back to getSubTuple when there is no cache, no map, or a null member at that
        // position.
        if (member == null) {
            member = getSubTuple(tuple, cache).getMember(0);
        }
        // A hit returns the map's own list; a miss returns a fresh empty list, never null.
        List<Number> result = tupleToOrdinalsMap.get(member);
        if (result == null) {
            result = new ArrayList<Number>(0);
        }
        return result;
    }

    /**
     * Returns one set covering the whole list; splitAsymmetricSets is not consulted and null is
     * never returned.
     */
    @Override
    public List<Set> getSymmetricSets(boolean splitAsymmetricSets) {
        List<Set> sets = new ArrayList<Set>();
        sets.add(new Set(this));
        return sets;
    }

}
