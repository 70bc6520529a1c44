/*
 * Presents a child tuple list with only some of its columns, chosen and ordered by an index map in
 * which output column i is child column dimMap[i]. Row i of this list is always row i of the
 * child, so size is delegated and the iterator just picks columns from each child row. The
 * construct overloads build such lists from an index map or from a set of hierarchies to drop,
 * giving cross joins and unions their own handling so dropped columns can be removed from their
 * branches directly. Metadata queries translate the kept columns back to the child's hierarchies
 * or dimensions before delegating.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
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
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.util.SymmetricSubqueryIterator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.set.ListOrderedSet;

/**
 * This tuple list extracts dimensions from a tuple in child tuple list.
 */
public final class ExtractTupleList extends TupleList {
    /**
     * Source list; because extraction never adds or removes rows, every index used on this list is
     * passed to the child unchanged.
     */
    TupleList childTupleList;
    /**
     * Output column i is child column dimMap[i]; the array length is this list's width, and each
     * entry must be a valid child column index.
     */
    int[] dimMap;

    /**
     * Keeps no index state of its own; each fetch goes to the child iterator at the same index and
     * then projects the columns.
     */
    private final class ExtractTupleIterator extends TupleIterator {
        TupleIterator childTupleListIterator;

        private ExtractTupleIterator(TupleList tl) {
            super(tl);
            // The child iterator is created once per extract iterator and reused by every fetch.
            childTupleListIterator = (TupleIterator)childTupleList.iterator();
        }

        protected IMember[] fetchMembers(long index) {

            IMember[] childMembers = childTupleListIterator.fetchMembers(index);
            IMember[] mems = extractFromChildTlMembers(childMembers);
            return mems;
        }

        protected IMember[] fetchMembers(BigInteger index) {
            IMember[] childMembers = childTupleListIterator.fetchMembers(index);
            IMember[] mems = extractFromChildTlMembers(childMembers);
            return mems;
        }

        /**
         * Writes width() members into the caller's array starting at indexToStart and returns that
         * count, so the array must have room for them past that offset.
         */
        protected int fetchMembers(long index, IMember[] membersArray, int indexToStart) {
            IMember[] childMembers = childTupleListIterator.fetchMembers(index);
            IMember[] mems = extractFromChildTlMembers(childMembers);
            System.arraycopy(mems,0,membersArray,indexToStart,mems.length);
            return mems.length;
        }

        protected int fetchMembers(BigInteger index, IMember[] membersArray, int indexToStart) {
            IMember[] childMembers = childTupleListIterator.fetchMembers(index);
            IMember[] mems = extractFromChildTlMembers(childMembers);
            System.arraycopy(mems,0,membersArray,indexToStart,mems.length);
            return mems.length;
        }

        /**
         * Example: a child row (Time, Store, Product) with dimMap {2, 0} yields (Product, Time).
         */
        private IMember[] extractFromChildTlMembers(IMember[] childMembers) {
            // now for the actual extraction.
            int tWidth = parent().width();
            IMember[] mems = new IMember[tWidth];

            // fill in the members in the new tuple.
            for (int i = 0; i < tWidth; i++)
                mems[i] = childMembers[dimMap[i]];
            return mems;
        }

        public ITuple getTuple(BigInteger theIndex) {
            // Checks for cancellation before any child fetch.
            checkForCancelRequest();
            IMember[] sourceMembers = new IMember[parent().width()];
            fetchMembers(theIndex,sourceMembers,0);

            // The result is built from a fresh array of width() members filled by the fetch above,
            // not from a child tuple.
            Tuple retTuple = new Tuple(new IMember[sourceMembers.length],false);
            retTuple.setMembers(sourceMembers);
            return retTuple;
        }
    }

    /**
     * Only reachable through construct and copy.
     */
    private ExtractTupleList(ITupleList child, int[] theDimMap)
    {
        childTupleList = (TupleList)child;
        dimMap = theDimMap;
        // A change of width can make distinct child rows equal; for example rows (2004.1, CA) and
        // (2004.2, CA) reduced to Store both give CA, so the list can no longer be flagged
        // distinct.
        if (theDimMap.length != child.width())
            setDistinctFlag(false);
    }

    /**
     * Returns null for a null child or a null or empty map, and returns the child itself when the
     * map selects every column in order.
     */
    public static ITupleList construct(ITupleList child, int[] dimMap)
    {
        if (child == null)
            return null;

        if (dimMap == null || dimMap.length == 0) {
            return null;
        }

        // Identity test: width 3 with dimMap {0,1,2} runs inx to 3 and returns the child; {0,2,1}
        // stops at inx 1 and goes on to build an extract list.
        if (child.width() == dimMap.length) {
            // Check whether the dim map is from 0 to width()-1
            int inx;
            for (inx = 0; inx < dimMap.length; inx++) {
                if (dimMap[inx] != inx)
                    break;
            }
            if (inx == dimMap.length)
                return child;           // Extract nothing
        }

        ExtractTupleList tl = new ExtractTupleList(child, dimMap);

        // The invalid-tuples-removed state carries over because the rows are the child's rows.
        tl.setInvalidTuplesRemoved(child.getInvalidTuplesRemoved());

        return tl;
    }

    /**
     * Drops the columns whose hierarchy is in hiersToRemove. retainDuplicates decides whether a
     * removed cross join factor with several tuples still multiplies the remaining rows.
     */
    public static ITupleList construct(ITupleList child, ListOrderedSet hiersToRemove,
            boolean retainDuplicates) {
        // A cross join is first reduced factor by factor; a null result means that route cannot
        // handle it, and the general index map is used instead.
        if (child instanceof CrossJoinTupleList) {
            ITupleList tl = constructCrossJoinTupleList((CrossJoinTupleList)child,
                    hiersToRemove, retainDuplicates);
            if (tl != null)
                return tl;
        }

        // Column hierarchies are read from the first tuple, so that tuple's layout defines the
        // map.
        IHierarchy[] allHiers =
                child.iterator().getTuple(0L).getHierarchies();
        // Sized on the assumption that each hierarchy to remove occurs once among the columns.
        // Example: columns (Time, Store, Product) minus {Time} gives hierMap {1, 2}.
        int[] hierMap = new int[allHiers.length - hiersToRemove.size()];
        int j = 0;
        for (int i = 0; i < allHiers.length; i++) {
            if (!hiersToRemove.contains(allHiers[i])) {
                hierMap[j] = i;
                j++;
            }
        }

        // For a union, each branch is reduced on its own with the same hierMap, which relies on
        // every branch having the first tuple's column layout; branches that reduce to null are
        // left out of the new union.
        if (child instanceof UnionTupleList) {
            ITupleList []unionChildren = ((UnionTupleList)child).getChildTupleLists();
            List<ITupleList> unionTL = new ArrayList<ITupleList>();
            for (int i = 0; i < unionChildren.length; i++) {
                ITupleList tl = unionChildren[i];
                ITupleList xjTL = null;
                if (tl instanceof CrossJoinTupleList) {
                    xjTL = constructCrossJoinTupleList((CrossJoinTupleList)tl, hiersToRemove, retainDuplicates);
                    if (xjTL == null)
                        xjTL = ExtractTupleList.construct(tl, hierMap);
                } else {
                    xjTL = ExtractTupleList.construct(tl, hierMap);
                }

                if (xjTL != null)
                    unionTL.add(xjTL);
            }

            return UnionTupleList.construct(unionTL);

        } else
            return ExtractTupleList.construct(child, hierMap);
    }

    // To handle the case like the following:
    // Distinct(Time.children*Store)
    //   Time.children: 2004.1, 2004.2, 2004.3, 2004.4; 2004.* duplicates
    //   Store: California, Texas
    // After we remove the [Time] column from the cross join tuple list, we are going to get
    //   California, Texas, California, Texas, California, Texas, California, Texas
    private static ITupleList constructCrossJoinTupleList(CrossJoinTupleList tl,
            ListOrderedSet hiersToRemove, boolean retainDuplicates) {
        // Each cross join factor falls into one case: all of its hierarchies are removed, so it is
        // dropped and may only record a duplicate count; none are removed, so it is kept as is; or
        // only some are removed, which works only for a single-tuple factor and otherwise returns
        // null so the caller falls back.
        ArrayList<ITupleList> newChildTupleList = new ArrayList<ITupleList>();
        ITupleList childTupleLists[] = tl.getChildTupleLists();
        // Stays -1 unless a fully removed factor with more than one tuple must be replicated.
        long duplicateTimes = -1; // # of duplicate cross join
        for (int i = 0; i < childTupleLists.length; i++) {
            IHierarchy[] tlHierarchies =
                    childTupleLists[i].iterator().getTuple(0L).getHierarchies();
            boolean allContained = true;
            for (int j = 0; j < tlHierarchies.length; j++) {
                if (!hiersToRemove.contains(tlHierarchies[j])) {
                    allContained = false;
                    break;
                }
            }
            if (!allContained) {
                boolean allExcluded = true;
                for (int j = 0; j < tlHierarchies.length; j++) {
                    if (hiersToRemove.contains(tlHierarchies[j])) {
                        allExcluded = false;
                        break;
                    }
                }
                if (!allExcluded) {
                    if (childTupleLists[i].size() == 1) {
                        // The single tuple loses each removed hierarchy one at a time and is
                        // wrapped as a one-tuple list in the factor's place.
                        ITuple tuple = childTupleLists[i].iterator().getTuple(0);
                        for (int j = 0; j < tlHierarchies.length; j++) {
                            if (hiersToRemove.contains(tlHierarchies[j]))
                                tuple = tuple.remove(tlHierarchies[j]);
                        }

                        newChildTupleList.add(SimpleTupleList.construct(new ITuple[] { tuple }));
                    } else {
                        return null;
                    }
                } else {
                    newChildTupleList.add(childTupleLists[i]);
                }
            } else {
                // Only a leading factor with several tuples is supported, and its size sets the
                // number of copies of the remaining cross join; a negative size or a multi-tuple
                // factor in any later position returns null.
                if (retainDuplicates) {
                    if (childTupleLists[i].size() < 0)
                        return null;

                    if (childTupleLists[i].size() > 1) {
                        if (i != 0)
                            return null;

                        duplicateTimes = childTupleLists[i].size();
                    }
                }
            }
        }

        // With no replication the result is a cross join of the kept factors; otherwise it is a
        // union of duplicateTimes identical cross joins, so four Time members over (California,
        // Texas) give eight rows.
        if (duplicateTimes <= 0) {
            return CrossJoinTupleList.construct(newChildTupleList);
        } else {
            List<ITupleList> duplicatedTupleList = new ArrayList<ITupleList>();
            for (long l = 0; l < duplicateTimes; l++)
                duplicatedTupleList.add(CrossJoinTupleList.construct(newChildTupleList));

            return UnionTupleList.construct(duplicatedTupleList);
        }
    }

    /**
     * Splits the rows into one base set of plain tuples and one set per calculated member. Rows
     * with null or padding members go into neither, and an empty list yields a single empty base
     * set.
     */
    @Override
    public void getCalculatedMemberSets(HashMap<CalculatedMember, Set> calculatedMemToSet,
            List<Set> baseSetList, ICube cube) {
        ITupleIterator it = iterator();
        if (it.hasNext()) {
            // When no cube is given, the cube of the first tuple is used to build the solve-order
            // comparator.
            if (cube == null) {
                Tuple tuple = (Tuple)(it.next());
                cube = tuple.getCube();
            }

            // Solve order comparator for calculated members
            SolveOrderComparator solveOrderComp = new SolveOrderComparator(cube);
            ITupleIterator tupleIter = this.iterator();
            HashMap<CalculatedMember, List<Tuple>> calculatedMemToTupleList =
                    new HashMap<CalculatedMember, List<Tuple>>();

            // A negative size is handled by the else branch below; here every row is scanned once
            // by index.
            if (this.size() >= 0) {
                ITupleListFilter filter = new TupleListFilter(this.size());
                HashSet<Tuple> distinctBaseTuples =
                        new HashSet<Tuple>((int)Math.min(this.size()/2, Integer.MAX_VALUE));
                for (long i = 0; i < this.size(); i++) {
                    Tuple tuple = (Tuple)tupleIter.getTuple(i);
                    int tupleType = tuple.getTupleType();
                    if (!Tuple.containsNullMember(tupleType) &&
                        !Tuple.containsPaddingMember(tupleType)) {
                        if (!Tuple.containsCalculatedMember(tupleType)) {
                            // distinctBaseTuples holds both plain and calculated tuples, so a
                            // repeated tuple is dropped from whichever group it belongs to; a
                            // plain tuple is kept by enabling its row in the filter.
                            if (distinctBaseTuples.add(tuple))
                                filter.enable(i);
                        } else {
                            // Find the calculated member
                            ArrayList<CalculatedMember> tupleCalculatedMems =
                                    new ArrayList<CalculatedMember>();
                            for (int k = 0; k < tuple.size(); k++) {
                                IMember m = tuple.getMember(k);
                                if (m != null && m.isCalculatedMember())
                                    tupleCalculatedMems.add((CalculatedMember)m);
                            }

                            // The tuple is grouped under the calculated member that the
                            // solve-order comparator sorts first.
                            Collections.sort(tupleCalculatedMems, solveOrderComp);
                            CalculatedMember calculatedMem = tupleCalculatedMems.get(0);
                            if (!calculatedMemToTupleList.containsKey(calculatedMem))
                                calculatedMemToTupleList.put(calculatedMem, new ArrayList<Tuple>());
                            List<Tuple> tuples = calculatedMemToTupleList.get(calculatedMem);

                            if (distinctBaseTuples.add(tuple))
                                tuples.add(tuple);
                        }
                    }
                }

                // A base set is added only when at least one plain row was kept.
                if (filter.cardinality() > 0) {
                    ITupleList filteredTupleList = FilteredTupleList.construct(this, filter);
                    baseSetList.add(new Set(filteredTupleList));
                }

                // populate the calculatedMemToSet map from the calculatedMemToTupleList map
                java.util.Set<CalculatedMember> set = calculatedMemToTupleList.keySet();
                Iterator<CalculatedMember> setIt = set.iterator();
                while (setIt.hasNext()) {
                    CalculatedMember m = setIt.next();
                    List<Tuple> tuples = calculatedMemToTupleList.get(m);
                    calculatedMemToSet.put(m, new Set(tuples.toArray(new Tuple[0])));
                }
            } else {
                // A negative size is treated as too large to scan, as the error message reports;
                // the whole list becomes the base set only when it holds no calculated members.
                if (!this.containsCalculatedMembers()) {
                    baseSetList.add(new Set(this));
                } else {
                    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            "The size of the set in the ExtractTupleList is too large: " +
                            this.noOverflowSize().toString());
                }
            }
        } else {
            baseSetList.add(new Set(new Tuple[0]));
        }
    }

    /**
     * Each call returns an independent iterator over a new child iterator.
     */
    public ITupleIterator iterator()
    {
        return new ExtractTupleIterator(this);
    }

    /**
     * Size, exact size and list size all equal the child's because rows correspond one to one.
     */
    public long size()
    {
        return childTupleList.size();
    }

    public BigInteger noOverflowSize() {
        return childTupleList.noOverflowSize();
    }

    /**
     * Width is the map length, not the child's width.
     */
    public int width()
    {
        return dimMap.length;
    }

    public long listSize()
    {
        return childTupleList.listSize();
    }

    /**
     * Falls back to wrapping a copy of the child when the simple clone returns null; the copy
     * shares the same dimMap array, and the distinct flag is copied because the constructor only
     * sets it from the width check.
     */
    public ITupleList copy()
    {
        ITupleList tl = SimpleTupleList.cloneAsSimpleTupleList(this);
        if (tl == null) {
            tl = new ExtractTupleList(childTupleList.copy(), dimMap);
            tl.setDistinctFlag(getDistinctFlag());
        }
        return tl;
    }

    public boolean containsNullMembers() {
        // A cross join child that reports no null members settles the answer without a scan.
        if (childTupleList instanceof CrossJoinTupleList && !childTupleList.containsNullMembers())
            return false;

        // The child's column hierarchies come from its first tuple, and dimMap selects the ones
        // this list keeps.
        IHierarchy[] hierarchies =
                childTupleList.iterator().next().getHierarchies();
        if (hierarchies == null)
            return false;

        ArrayList<IHierarchy> tlHierarchies = new ArrayList<IHierarchy>();
        for (int i = 0; i < dimMap.length; i++)
            tlHierarchies.add(hierarchies[dimMap[i]]);

        // Members of the kept hierarchies are fetched from the child and scanned for any
        // NullMember.
        IMember mems[][] =
                childTupleList.getMembers(tlHierarchies.toArray(new IHierarchy[tlHierarchies.size()]));
        for (int i = 0; i < mems.length; i++) {
            for (int j = 0; j < mems[i].length; j++) {
                if (mems[i][j] instanceof NullMember)
                    return true;
            }
        }

        return false;
    }

    public boolean containsCalculatedMembers() {
        // Same translation of kept columns as containsNullMembers, checking for calculated members
        // instead and without the cross join shortcut.
        IHierarchy[] hierarchies =
                childTupleList.iterator().next().getHierarchies();
        if (hierarchies == null)
            return false;

        ArrayList<IHierarchy> tlHierarchies = new ArrayList<IHierarchy>();
        for (int i = 0; i < dimMap.length; i++)
            tlHierarchies.add(hierarchies[dimMap[i]]);

        IMember mems[][] =
                childTupleList.getMembers(tlHierarchies.toArray(new IHierarchy[tlHierarchies.size()]));
        for (int i = 0; i < mems.length; i++) {
            for (int j = 0; j < mems[i].length; j++) {
                if (mems[i][j].isCalculatedMember())
                    return true;
            }
        }

        return false;
    }

    public IMember[][] getMembers(IDimension[] dims) {
        // Builds a request the same length as dims, leaving null in each slot whose dimension is
        // not among the kept columns, and passes it to the child.
        IDimension[] childDimensions =
                childTupleList.iterator().next().getDimensions();
        HashSet<IDimension> tlDimensions = new HashSet<IDimension>();
        for (int i = 0; i < dimMap.length; i++)
            tlDimensions.add(childDimensions[dimMap[i]]);

        IDimension[] dimensions = new IDimension[dims.length];
        for (int i = 0; i < dims.length; i++) {
            if (tlDimensions.contains(dims[i]))
                dimensions[i] = dims[i];
        }

        return childTupleList.getMembers(dimensions);
    }
    public IMember[][] getMembers(IHierarchy[] hiers) {
        IHierarchy[] childHierarchies =
                childTupleList.iterator().next().getHierarchies();
        HashSet<IHierarchy> tlHierarchies = new HashSet<IHierarchy>();
        for (int i = 0; i < dimMap.length; i++)
            tlHierarchies.add(childHierarchies[dimMap[i]]);

        // Same translation as the dimension variant: hierarchies outside the kept columns become
        // null slots.
        IHierarchy[] hierarchies = new IHierarchy[hiers.length];
        for (int i = 0; i < hiers.length; i++) {
            if (tlHierarchies.contains(hiers[i]))
                hierarchies[i] = hiers[i];
        }

        return childTupleList.getMembers(hierarchies);
    }

    public IMember[] getMembers(IDimension dimension) {

        // The dimension is compared by identity with each kept column's dimension; a match
        // delegates to the child, otherwise an empty array is returned.
        IDimension[] childDimensions =
                childTupleList.iterator().next().getDimensions();
        for (int i = 0; i < dimMap.length; i++) {
            if (dimension == childDimensions[dimMap[i]])
                return childTupleList.getMembers(dimension);
        }

        return new IMember[0];
    }

    // get all the members of the hierarchy
    public IMember[] getMembers(IHierarchy hierarchy)
    {
        // Unlike the dimension variant this compares with equals.
        IHierarchy[] childHierarchies =
                childTupleList.iterator().next().getHierarchies();
        for (int i = 0; i < dimMap.length; i++) {
            if (hierarchy.equals(childHierarchies[dimMap[i]]))
                return childTupleList.getMembers(hierarchy);
        }

        return new IMember[0];
    }

    // find the tuple in the list
    public List<Number> find(ITuple tuple, TupleOrdinalCalculationCache cache)
    {
        // Positions found in the child are returned unchanged, which holds because rows align one
        // to one.
        return childTupleList.findSubTuple(extractMembers(tuple,cache),false);
    }

    public List<Set> getSymmetricSets(boolean splitAsymmetricSets) {
        // An asymmetric set returns null when splitting is not allowed, otherwise its symmetric
        // subsets; a symmetric set is returned alone in a one-element list.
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
