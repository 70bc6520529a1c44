/*
 * Presents several child tuple lists as one concatenated tuple list, where the tuples of child 0
 * come first, then those of child 1, and so on. The static construct factory builds it: it
 * flattens nested unions one level, merges runs of width-1 children, and returns a single child
 * directly when only one is left. Queries such as sizes, find and member lookups walk the children
 * in order and shift each child's ordinals by the total size of the children before it. The inner
 * iterator maps an absolute index to a child and a child-relative index using cumulative sizes. It
 * uses long arithmetic while the totals fit and BigInteger arithmetic once they overflow.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleOrdinalCalculationCache;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.util.NumberOp;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.set.ListOrderedSet;

/**
 A tuple list implementation which holds a list of child tuple lists.
 */
final public class UnionTupleList extends TupleList {
    
    /**
     * Children in concatenation order; the array position decides the ordinal offsets used by find
     * and the iterator.
     */
    ITupleList[] childTupleLists;
    
    /**
     * Total tuple count, or a negative value once the sum no longer fits in a long; callers then
     * use noOverflowSize.
     */
    long size;
    
    /**
     * Exact total as a BigInteger, computed lazily by setBigSize; null until it is first needed.
     */
    BigInteger bigSize = null;
    
    /**
     * Sum of the children's listSize values, computed once in the constructor.
     */
    long listSize;
    
    /**
     * Taken from the execution environment when the object is created; it may be null, so each use
     * checks for null first.
     */
    private final CancelManager cancelManager;
    {
        cancelManager = 
            ExecutionEnvironmentContext.getExecutionEnvironment().
                                        getCancelManager();
    }

    /**
     * Private so that instances come from construct or copy, which pass an already flattened and
     * simplified child list.
     */
    private UnionTupleList(List<ITupleList> theChildTupleLists) {
        childTupleLists = new ITupleList[theChildTupleLists.size()];
        size = 0;
        listSize = 0;
        for (int inx = 0; inx < theChildTupleLists.size(); inx++) {
        	childTupleLists[inx] = theChildTupleLists.get(inx);
        	if(childTupleLists[inx] == null){
        		XQEDebugLog.err.println("Oops");
        	}
        	// Each child's listSize is added as the child is copied into the array, so the total
        	// matches the array contents.
        	listSize+= theChildTupleLists.get(inx).listSize();
        }
        // Distinct is cleared because tuples from different children may repeat, even when each
        // child is distinct.
        setSize();
        setDistinctFlag(false);
    }
    
    /**
     * Adds the child sizes into size and stops at the first sign of overflow. For example, child
     * sizes 3 and 5 give 8; a negative child size, or a negative running sum, means overflow. In
     * that case the exact value is computed into bigSize.
     */
    private void setSize() {
        for (int inx = 0; inx < childTupleLists.length; inx++) {
            long childSize = childTupleLists[inx].size();
            // A negative child size means that child itself overflowed, so the union is marked
            // with Long.MIN_VALUE and no further children are added.
            if (childSize < 0) {
                // Child overflowed: done
                size = Long.MIN_VALUE;
                break;
            }
            // A negative result from NumberOp.addQuantities is taken as overflow, and the loop
            // ends with size still negative.
            size = NumberOp.addQuantities(size, childSize);
            if (size < 0) {
                // This section overflowed so terminate
                break;
            }
        }
        // Any negative size at this point means the long total cannot be used, so the BigInteger
        // total is filled in eagerly.
        if (size < 0) {
            // Overflow has occurred so indicate that size
            // cannot be represented in a long
            setBigSize();
        }
    }
    
    /**
     * Returns null for an empty input and the lone element for a one-element input, without
     * wrapping or copying it. Otherwise it returns either a new union or the one list left after
     * simplification.
     */
    public static ITupleList construct(List<ITupleList> childTupleLists) {
        ITupleList unionTupleList;
        if (childTupleLists.size() == 0) {
            unionTupleList = null;
        }
        else if (childTupleLists.size() == 1) {
            unionTupleList = childTupleLists.get(0);
        } else {
            // Becomes true only if every contributing child reports that invalid tuples were
            // removed; the result is set on the new union below.
            boolean validTupleOnlyFlag = true;
            // expand the union tuple list, if one of its children
            // is also a union tuple list
            List<ITupleList> expandedTupleLists = new ArrayList<ITupleList>();
            for (int inx = 0; inx < childTupleLists.size(); inx++) {
                ITupleList tl = childTupleLists.get(inx);
                // A nested union contributes its own children rather than itself, so the result
                // holds one level of children and offsets stay a simple running sum.
                if (tl instanceof UnionTupleList) {
                    UnionTupleList utl = (UnionTupleList) tl;
                    for (int inx2 = 0; inx2 < utl.childTupleLists.length; inx2++) {
                        expandedTupleLists.add(utl.childTupleLists[inx2]);
                        // For a nested union, its own flag stands for all of its children; it is
                        // ANDed once per child, which gives the same result as ANDing it once.
                        validTupleOnlyFlag = validTupleOnlyFlag && utl.getInvalidTuplesRemoved();
                    }
                } else {
                    expandedTupleLists.add(tl);
                    validTupleOnlyFlag = validTupleOnlyFlag && tl.getInvalidTuplesRemoved();
                }
            }
            
            // Simplification may reduce the list, for example two width-1 children collapse into
            // one list.
            List<ITupleList> simplifiedChildTupleLists = simplifyTupleList(expandedTupleLists);
            // When simplification leaves one list it is returned as is, and the invalid-tuples
            // flag is not changed on it.
            if (simplifiedChildTupleLists.size() == 1) {
                unionTupleList = simplifiedChildTupleLists.get(0);
            } else {
                unionTupleList =
                    new UnionTupleList(simplifiedChildTupleLists);
                unionTupleList.setInvalidTuplesRemoved(validTupleOnlyFlag);
            }
        }
        return unionTupleList;
    }
    
    // merge consecutive tuple lists that have only one hierarchy together
    // and put it in the first hierarchy
    public static List<ITupleList> simplifyTupleList(List<ITupleList> listTupleList) {
        // Walks the children in order and buffers consecutive width-1 children in merged. For
        // example, widths [1,1,2,1] produce [merged(first two), the width-2 list, the last width-1
        // list]. A buffered run of length one is kept unchanged instead of being rebuilt.
        List<ITupleList> simplifiedChildTupleLists = new ArrayList<ITupleList>();
        List<ITupleList> merged = new ArrayList<ITupleList>();
        
        for (ITupleList aChild: listTupleList) {
            // Width-1 children are only buffered here; they are written out when a wider child or
            // the end of input closes the run.
            if (aChild.width() == 1) {
                merged.add(aChild);
                continue;
            }
            if (!merged.isEmpty()) {
                if (merged.size() == 1) {
                    simplifiedChildTupleLists.addAll(merged);
                } else {
                    // Members are concatenated in child order with duplicates kept, so the merged
                    // list has the same tuples and ordinals as the run it replaces; each child
                    // must be a TupleList for the cast.
                    List<IMember> mergedMembers = new ArrayList<IMember>();
                    
                    for (ITupleList tl: merged) {
                        IMember[][] members = ((TupleList)tl).getMembersRetainDuplicates(new int[] {0});
                        mergedMembers.addAll(Arrays.asList(members[0]));
                    }
                    simplifiedChildTupleLists.add(
                            SingleHierarchySimpleTupleList.construct(
                                    mergedMembers.toArray(new IMember[0])));
                }
                merged.clear();
            }
            // The wider child is added after the flushed run, which keeps the original order.
            simplifiedChildTupleLists.add(aChild);
        }
        
        // Flushes a width-1 run that reaches the end of the input, using the same rule as inside
        // the loop.
        if (!merged.isEmpty()) {
            if (merged.size() == 1) {
                simplifiedChildTupleLists.addAll(merged);
            } else {
                List<IMember> mergedMembers = new ArrayList<IMember>();
                
                for (ITupleList tl: merged) {
                    IMember[][] members = ((TupleList)tl).getMembersRetainDuplicates(new int[] {0});
                    mergedMembers.addAll(Arrays.asList(members[0]));
                }
                simplifiedChildTupleLists.add(
                        SingleHierarchySimpleTupleList.construct(
                                mergedMembers.toArray(new IMember[0])));
            }
            merged.clear();
        }
        return simplifiedChildTupleLists;
    }

    /**
     * Collects, for each requested hierarchy position, the members found across all children.
     * Duplicates are removed and the order of first appearance is kept through ListOrderedSet.
     */
    public IMember[][] getMembers(int[] dimHierIdx) {
        ListOrderedSet[] allMembers = new ListOrderedSet[dimHierIdx.length];
        for (int i = 0; i < dimHierIdx.length; i++) {
            allMembers[i] = 
                ListOrderedSet.decorate(new HashSet<IMember>());
        }
        for (ITupleList child: childTupleLists) {
            // Cancellation is checked once per child, so a long union can be stopped between
            // children.
            if (cancelManager != null && cancelManager.isRequestCancelled()) {
                throw new OperationCanceledException();
            }
            IMember[][] memberArrays =
                ((TupleList) child).getMembers(dimHierIdx);
            for (int i = 0; i < dimHierIdx.length; i++) {
                // A child may return null for a position; that position then gets nothing from
                // that child.
                if (memberArrays[i] != null) {
                    allMembers[i].addAll(
                        Arrays.asList(memberArrays[i]));
                }
            }
        }
        IMember[][] dimHierMembers = new IMember[dimHierIdx.length][];
        for (int i = 0; i < dimHierIdx.length; i++) {
            dimHierMembers[i] = (IMember[])allMembers[i].toArray(new IMember[allMembers[i].size()]);
        }
        return dimHierMembers;
    }

    /**
     * May be negative when the total overflowed a long; see noOverflowSize for the exact value.
     */
    public long size() {
        return size;
    }
    
    /**
     * Computes bigSize on first call and reuses it afterwards.
     */
    public BigInteger noOverflowSize() {
        if (bigSize == null) {
            setBigSize();
        }
        return bigSize;
    }
    
    /**
     * Sums each child's exact size, so the result is correct even when single children overflow a
     * long.
     */
    private void setBigSize() {
        bigSize = BigInteger.ZERO;
        for (int inx = 0; inx < childTupleLists.length; inx++) {
            if(childTupleLists[inx]!=null){
            	bigSize = bigSize.add(
            			childTupleLists[inx].noOverflowSize());
            }
        }
    }
    
    /**
     * Uses the first child's width, so all children are expected to share it.
     */
    public int width() {
        return childTupleLists[0].width();
    }
    
    /**
     * Delegates the replacement to every child. Distinct is cleared because replacing a member can
     * make two previously different tuples equal.
     */
    public void replaceMember(int memIndex, IMember m) {
        setDistinctFlag(false);
        for (int i = 0; i < childTupleLists.length; i++) {
            childTupleLists[i].replaceMember(memIndex, m);
        }
    }
    
    /**
     * Collects matching ordinals from each child and shifts them by the total size of earlier
     * children. For example, with child sizes 3 and 5, a match at child-relative 2 in the second
     * child is reported as 5.
     */
    public List<Number> find(IMember[] findMems,
                             boolean first) {
        List<Number> indices = new ArrayList<Number>();
        long indexOffset = 0;
        for (int inx = 0; inx < childTupleLists.length; inx++) {
            List<Number> subIndices = childTupleLists[inx].find(findMems, first);
            for (int inx2 = 0; inx2 < subIndices.size(); inx2++) {
                Number newIndex =
                    NumberOp.add(
                        subIndices.get(inx2), indexOffset);
                indices.add(newIndex);
                // With first set, the search returns as soon as any child yields a match, so later
                // children are not searched.
                if (first) {
                    return indices;
                }
            }
            // The offset advances by the child's long size after that child has been searched.
            indexOffset += childTupleLists[inx].size();
        }
        return indices;
    }
    
    /**
     * Returns every ordinal at which the tuple appears, shifted into the union's ordinal space
     * like the member-array find.
     */
    public List<Number> find(ITuple tuple, TupleOrdinalCalculationCache cache) {
        List<Number> result = new ArrayList<Number>(1);
        // A non-negative size means every prefix sum fits in a long, so long offsets are enough;
        // otherwise BigInteger offsets are used.
        if (size >= 0) {
            long offset = 0;
            for (int inx = 0; inx < childTupleLists.length; inx++) {
                TupleList aChildTupleList = 
                    (TupleList)childTupleLists[inx];
                List<Number> ordinals =
                    aChildTupleList.find(tuple, cache);
                for (Number ordinal: ordinals) {
                    result.add((long)ordinal+offset);
                }
                offset += aChildTupleList.size();
            }
        } else {
            // Overflow branch: offsets are accumulated from each child's exact size.
            BigInteger offset = BigInteger.ZERO;
            for (int inx = 0; inx < childTupleLists.length; inx++) {
                TupleList aChildTupleList = 
                    (TupleList)childTupleLists[inx];
                List<Number> ordinals =
                    aChildTupleList.find(tuple, cache);
                for (Number ordinal: ordinals) {
                    result.add(NumberOp.add(ordinal, offset));
                }
                offset = offset.add(
                        aChildTupleList.noOverflowSize());
            }
        }
        return result;
    }
    
    /**
     * True as soon as any child contains null members; the same any-child rule applies to the next
     * two methods.
     */
    public boolean containsNullMembers() {
        for (int i = 0; i < childTupleLists.length; i++) {
            if (childTupleLists[i].containsNullMembers()) {
                return true;
            }
        }
        return false;
    }
    
    public boolean containsCalculatedMembers() {
        for (int i = 0; i < childTupleLists.length; i++) {
            if (childTupleLists[i].containsCalculatedMembers()) {
                return true;
            }
        }
        return false;
    }
    
    public boolean containsMeasures() {
        for (int i = 0; i < childTupleLists.length; i++) {
            if (childTupleLists[i].containsMeasures()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Unions the members of dimension d across children, dropping duplicates and keeping the order
     * in which they first appear.
     */
    public IMember[] getMembers(IDimension d) {
        ListOrderedSet members = 
            ListOrderedSet.decorate(new HashSet<IMember>());
        for (long idx = 0; idx < childTupleLists.length; idx++) {
            IMember[] m = childTupleLists[(int)idx].getMembers(d);
            if (m.length > 0) {
                members.addAll(Arrays.asList(m));
            }
        }
        return (IMember[])members.toArray(
                    new IMember[members.size()]);
    }
    
    /**
     * Merges each child's calculated members into one set; the order of the result is not defined.
     */
    public HashSet<IMember> getCalculatedMembers() {
        HashSet<IMember> calculatedMembers =
            new HashSet<IMember>();
        for (long idx = 0; idx < childTupleLists.length; idx++) {
            HashSet<IMember> calcMembers =
                childTupleLists[(int)idx].getCalculatedMembers();
            if (calcMembers.size() > 0) {
                calculatedMembers.addAll(calcMembers);
            }
        }
        return calculatedMembers;
    }
    
    /**
     * Gathers, from each child, its calculated-member-to-set map and its base sets. It then
     * combines them into one base set for the union and one set per calculated member, which is
     * the union of that member's sets from the children that have it.
     */
    public void getCalculatedMemberSets(HashMap<CalculatedMember, Set> calculatedMemToSet,
                                        List<Set> baseSetList,
                                        ICube cube)
    {
        ArrayList<ITupleList> childBaseSetList = new ArrayList<ITupleList>();
        ArrayList<HashMap<CalculatedMember, Set>> calculatedMemToSetList =
            new ArrayList<HashMap<CalculatedMember, Set>>();
        java.util.Set<CalculatedMember> allCalculatedMem =
            new HashSet<CalculatedMember>();
        for (int i = 0; i < childTupleLists.length; i++) {
            // Each child writes into fresh containers, so results from different children are kept
            // apart before they are combined.
            HashMap<CalculatedMember, Set> tmpCalculatedMemToSet =
                new HashMap<CalculatedMember, Set>();
            List<Set> tmpBaseSetList = new ArrayList<Set>();
            childTupleLists[i].getCalculatedMemberSets(
                tmpCalculatedMemToSet, tmpBaseSetList, cube);
            
            if (!tmpCalculatedMemToSet.isEmpty()) {
                calculatedMemToSetList.add(tmpCalculatedMemToSet);
                allCalculatedMem.addAll(tmpCalculatedMemToSet.keySet());
            }
            
            // Only the first base set a child reports is used, and only when it has a tuple list.
            if (!tmpBaseSetList.isEmpty()) {
                ITupleList tl = tmpBaseSetList.get(0).getTupleList();
                if (tl != null) {
                    childBaseSetList.add(tl);
                }
            }
        }
        
        Set baseSet = null;
        // Two or more child base sets are joined through construct; a single one is wrapped
        // directly.
        if (childBaseSetList.size() > 1) {
            baseSet = new Set(UnionTupleList.construct(childBaseSetList));
        } else if (childBaseSetList.size() == 1) {
            baseSet = new Set(childBaseSetList.get(0));
        }
        if (baseSet != null) {
            // Duplicates are removed only when the base set is smaller than the hashing limit of
            // TupleIndex; larger sets are passed on as they are.
            if ( baseSet.size() <
                 TupleIndex.getMaxSizeForHash()) {
                baseSet = baseSet.distinct();
            }
            baseSetList.add(baseSet);
        }
        
        // Each calculated member is processed once, even if several children define a set for it.
        Iterator<CalculatedMember> allCalculatedMemIt =
            allCalculatedMem.iterator();
        while (allCalculatedMemIt.hasNext()){
            CalculatedMember calculatedMem = allCalculatedMemIt.next(); 
            List<ITupleList> allSetTLs = new ArrayList<ITupleList>();
            Iterator<HashMap<CalculatedMember, Set>> i =
                calculatedMemToSetList.iterator();
            while (i.hasNext()) {
                HashMap<CalculatedMember, Set> tmpCalculatedMemToSet =
                    i.next();
                Set set = tmpCalculatedMemToSet.get(calculatedMem);
                if (set != null) {
                    allSetTLs.add(set.getTupleList());
                }
            }
            // Children without a set for this member are skipped, so the union covers only the
            // children that define it.
            calculatedMemToSet.put(calculatedMem,
                                   new Set(UnionTupleList.construct(allSetTLs)));
        }
    }
    
    /**
     * Random-access iterator over the union. It converts an absolute index into a child index and
     * a child-relative index, then delegates to that child's iterator. It remembers the most
     * recently used (MRU) position, so that forward access resumes the scan from the last child
     * instead of from child 0.
     */
    final private class UnionTupleIterator extends TupleIterator {
        TupleIterator[] childTupleListIterators;
        /**
         * Exactly one of the two cumulative-size arrays is in use: the long one while the prefix
         * sums fit, the BigInteger one after the first overflow. Entry i holds the total size of
         * children 0 through i.
         */
        BigInteger[] bigChildTupleListCumulativeSizes;
        long[] longChildTupleListCumulativeSizes;
        BigInteger bigMRUAbsoluteIndex = BigInteger.ZERO;
        long longMRUAbsoluteIndex = 0;
        /**
         * Child chosen by the most recent scan; the fetch and getTuple methods read it right after
         * scanning to pick the child iterator.
         */
        int mruChildIndex = 0;
        
        /**
         * Builds one iterator per child and the running cumulative sizes. For example, child sizes
         * 3, 5 and 2 give cumulative sizes 3, 8 and 10.
         */
        private UnionTupleIterator(TupleList tl) {
            super(tl);
            childTupleListIterators = new TupleIterator[childTupleLists.length];
            bigChildTupleListCumulativeSizes = null;
            longChildTupleListCumulativeSizes = new long[childTupleLists.length];
            for (int inx = 0; inx < childTupleLists.length; inx++) {
                childTupleListIterators[inx] =
                    (TupleIterator)childTupleLists[inx].iterator();
                if (inx == 0) {
                    long tempSize = childTupleLists[inx].size();
                    // If the first child alone overflows a long, the iterator uses BigInteger sums
                    // from the start.
                    if (tempSize < 0) {
                        bigChildTupleListCumulativeSizes =
                            new BigInteger[childTupleLists.length];
                        bigChildTupleListCumulativeSizes[inx] =
                            childTupleLists[inx].noOverflowSize();
                    } else {
                        longChildTupleListCumulativeSizes[inx] = tempSize;
                    }
                } else {
                    if (bigChildTupleListCumulativeSizes != null) {
                        bigChildTupleListCumulativeSizes[inx] =
                            bigChildTupleListCumulativeSizes[inx-1].add(
                                childTupleLists[inx].noOverflowSize());
                    } else {
                        long tempCumulativeSize =
                            NumberOp.addQuantities(
                                longChildTupleListCumulativeSizes[inx-1],
                                childTupleLists[inx].size());
                        // The first overflowing prefix sum switches storage: earlier long sums are
                        // converted and this entry is computed exactly.
                        if (tempCumulativeSize < 0) {
                            updateCumulativeSizesToBigIntegers(inx);
                            bigChildTupleListCumulativeSizes[inx] =
                                bigChildTupleListCumulativeSizes[inx-1].add(
                                    childTupleLists[inx].noOverflowSize());
                        } else {
                            longChildTupleListCumulativeSizes[inx] =
                                tempCumulativeSize;
                        }
                    }
                }
            }
        }
        
        /**
         * Copies the long prefix sums for children before idx into a new BigInteger array and
         * drops the long array, so later code sees BigInteger mode.
         */
        private void updateCumulativeSizesToBigIntegers(int idx) {
            bigChildTupleListCumulativeSizes =
                new BigInteger[childTupleLists.length];
            for (int i = 0; i < idx; i++) {
                bigChildTupleListCumulativeSizes[i] =
                    BigInteger.valueOf(longChildTupleListCumulativeSizes[i]);
            }
            longChildTupleListCumulativeSizes = null;
        }
        
        /**
         * Locates the child in whichever mode is active, then fetches from that child's iterator;
         * in BigInteger mode the relative index is converted back to a long.
         */
        protected IMember[] fetchMembers(long index) {
            long childRelativeIndex;
            if (bigChildTupleListCumulativeSizes == null) {
                childRelativeIndex =
                    scanForChildTupleListRelativeIndexLongImpl(index);
            } else {
                childRelativeIndex = scanForChildTupleListRelativeIndexBigImpl(
                        BigInteger.valueOf(index)).longValue();
            }
            return childTupleListIterators[mruChildIndex].fetchMembers(childRelativeIndex);
        }

        /**
         * In long mode the index is narrowed to a long, since every valid ordinal fits in a long
         * in that mode.
         */
        protected IMember[] fetchMembers(BigInteger index) {
            if (bigChildTupleListCumulativeSizes == null) {
                return fetchMembers(index.longValue());
            } else {
                BigInteger childRelativeIndex =
                    scanForChildTupleListRelativeIndexBigImpl(index);
                return childTupleListIterators[mruChildIndex].
                    fetchMembers(childRelativeIndex);
            }
        }
        
        protected int fetchMembers(long index, IMember[] membersArray, int indexToStart) {
            long childRelativeIndex;
            if (bigChildTupleListCumulativeSizes == null) {
                childRelativeIndex =
                    scanForChildTupleListRelativeIndexLongImpl(index);
            } else {
                childRelativeIndex = scanForChildTupleListRelativeIndexBigImpl(
                        BigInteger.valueOf(index)).longValue();
            }
            return childTupleListIterators[mruChildIndex].
                fetchMembers(childRelativeIndex, membersArray, indexToStart);
        }
        
        protected int fetchMembers(BigInteger index, IMember[] membersArray, int indexToStart) {
            if (bigChildTupleListCumulativeSizes == null) {
                return fetchMembers(index.longValue(), membersArray, indexToStart);
            } else {
                BigInteger childRelativeIndex =
                    scanForChildTupleListRelativeIndexBigImpl(index);
                return childTupleListIterators[mruChildIndex].
                    fetchMembers(childRelativeIndex, membersArray, indexToStart);
            }
        }
        
        /**
         * The long and BigInteger getTuple variants hand off to each other when the index type
         * does not match the active mode. The mode is fixed after construction, so at most one
         * hand-off happens.
         */
        public ITuple getTuple(BigInteger index) {
            checkForCancelRequest();
            if (bigChildTupleListCumulativeSizes == null) {
                return getTuple(index.longValue());
            } else {
                BigInteger childRelativeIndex =
                    scanForChildTupleListRelativeIndexBigImpl(index);
                return childTupleListIterators[mruChildIndex].getTuple(childRelativeIndex);
            }
        }
        
        public ITuple getTuple(long index) {
            checkForCancelRequest();
            if (bigChildTupleListCumulativeSizes != null) {
                return getTuple(BigInteger.valueOf(index));
            } else {
                long childRelativeIndex =
                    scanForChildTupleListRelativeIndexLongImpl(index);
                return childTupleListIterators[mruChildIndex].getTuple(childRelativeIndex);
            }
        }

        /**
         * Finds the first child whose cumulative size is greater than the index and subtracts the
         * previous cumulative size. For example, with cumulative sizes 3, 8 and 10, index 5
         * selects child 1 at relative index 2. The index must be below the total size.
         */
        private BigInteger scanForChildTupleListRelativeIndexBigImpl(BigInteger absoluteIndex) {
            BigInteger childIndex = absoluteIndex;
            int inx = getStartingChildIndexForScan(absoluteIndex);
            // Cumulative sizes never decrease, so scanning from the MRU child is enough for an
            // index at or after the previous one.
            while (inx < childTupleLists.length &&
                   absoluteIndex.compareTo(bigChildTupleListCumulativeSizes[inx]) >= 0)
            {
                inx++;
            }
            // For child 0 the relative index is the absolute index itself.
            if (inx > 0) {
                childIndex = absoluteIndex.subtract(bigChildTupleListCumulativeSizes[inx-1]);
            }
            updateIndicesForMRUTuple(absoluteIndex, inx);
            return childIndex;
        }
        
        private long scanForChildTupleListRelativeIndexLongImpl(long absoluteIndex) {
            long childIndex = absoluteIndex;
            int inx = getStartingChildIndexForScan(absoluteIndex);
            while (inx < childTupleLists.length &&
                   absoluteIndex >= longChildTupleListCumulativeSizes[inx])
            {
                inx++;
            }
            if (inx > 0) {
                childIndex = absoluteIndex - longChildTupleListCumulativeSizes[inx-1];
            }
            updateIndicesForMRUTuple(absoluteIndex, inx);
            return childIndex;
        }
        
        /**
         * The scan restarts from child 0 whenever the index goes backwards, because the wanted
         * child may lie before the MRU child.
         */
        private int getStartingChildIndexForScan(BigInteger index) {
            if (index.compareTo(bigMRUAbsoluteIndex) >= 0) {
                return mruChildIndex;
            } else {
                return 0;
            }
        }
        
        private int getStartingChildIndexForScan(long index) {
            if (index >= longMRUAbsoluteIndex) {
                return mruChildIndex;
            } else {
                return 0;
            }
        }
        
        /**
         * Records the MRU position for BigInteger mode; the long MRU index is reset because only
         * one mode is in use.
         */
        private void updateIndicesForMRUTuple(BigInteger absoluteIndex, int childIndex) {
            bigMRUAbsoluteIndex = absoluteIndex;
            longMRUAbsoluteIndex = 0;
            mruChildIndex = childIndex;
        }

        /**
         * Records the MRU position for long mode; the BigInteger MRU index is cleared, since
         * BigInteger comparisons happen only in BigInteger mode.
         */
        private void updateIndicesForMRUTuple(long absoluteIndex, int childIndex) {
            bigMRUAbsoluteIndex = null;
            longMRUAbsoluteIndex = absoluteIndex;
            mruChildIndex = childIndex;
        }
    }

    /**
     * Each call returns a new iterator with its own MRU state and child iterators.
     */
    public ITupleIterator iterator() {
        return new UnionTupleIterator(this);
    }
    
    public long listSize() {
    	return listSize;
    }
    
    /**
     * Prefers a flattened simple copy when cloneAsSimpleTupleList returns one; otherwise
     * deep-copies each child into a new union.
     */
    public ITupleList copy() {
        ITupleList tl = SimpleTupleList.cloneAsSimpleTupleList(this);
        if (tl == null) {
            List<ITupleList> clonedChildTLs =
                new ArrayList<ITupleList>(childTupleLists.length);
            for (int inx = 0; inx < childTupleLists.length; inx++) {
                clonedChildTLs.add(childTupleLists[inx].copy());
            }
            tl = new UnionTupleList(clonedChildTLs);
            // The constructor clears distinct, so the source's distinct flag is set again on the
            // copy.
            tl.setDistinctFlag(getDistinctFlag());
        }
        return tl;
    }
    
    /**
     * Returns the internal array itself, so changes made through it affect this union.
     */
    public ITupleList[] getChildTupleLists() {
        return childTupleLists;
    }
    
    /**
     * Concatenates the symmetric sets of the children in order; if any child returns null, the
     * whole result is null.
     */
    public List<Set> getSymmetricSets(boolean splitAsymmetricSets) {
        List<Set> sets = new ArrayList<Set>();

        for (ITupleList tl: childTupleLists) {
            List<Set> childList = tl.getSymmetricSets(splitAsymmetricSets);
            if (childList == null) {
                return null;
            }
            sets.addAll(childList);
        }
        
        return sets;
    }
}
