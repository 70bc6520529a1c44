/*
 * Models the Cartesian product of several child tuple lists without materialising it: tuple
 * positions are decoded arithmetically into one position per child, with the first child as the
 * most significant digit and the last child as the least. The static construct method flattens
 * nested cross joins and drops null children, so the product is always one level deep. The product
 * size is a long, and a BigInteger is used when the long is negative. The find methods split the
 * search members by child, search each child, and recombine the child hits into product positions.
 * The inner iterator asks one child iterator per factor for members and writes them side by side
 * into one member array.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetMetadata;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SolveOrderComparator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleOrdinalCalculationCache;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.util.NumberOp;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CrossJoinTupleList extends TupleList {
    
    /**
     * Factors of the product, in order; an index is decoded by dividing by the product of the
     * sizes of the children that follow, so the first child changes slowest and the last fastest.
     */
    ITupleList[] childTupleLists;
    /**
     * Product of the child sizes; a negative value means the long product could not be used, and
     * bigSize then holds the exact count. It is forced to 0 when listSize is 0.
     */
    long size;
    /**
     * Exact product as a BigInteger; filled eagerly by setSize when size goes negative, otherwise
     * lazily by noOverflowSize.
     */
    BigInteger bigSize = null;
    /**
     * Sum of the child widths, i.e. the number of members in each product tuple.
     */
    int width;
    /**
     * Sum of the child listSizes, counting member references without multiplying out the product.
     */
    long listSize;
    
    /**
     * Captured from the execution environment when the list is created; getMembers(int[]) polls it
     * once per child.
     */
    private final CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
    private final static String TUPLELIST_FIND_RESULT_TOO_LARGE = "TupleList.Find result too large: ";
    
    /**
     * Builds the list from children already flattened by construct, skipping nulls; the result is
     * distinct only if every non-null child is distinct.
     */
    private CrossJoinTupleList(List<ITupleList> theChildTupleLists) {
        childTupleLists = new ITupleList[theChildTupleLists.size()];
        size = 1;
        width = 0;
        listSize = 0;
        boolean distinct = true;
        ArrayList<ITupleList> chTLs = new ArrayList<ITupleList>();
        for (int inx = 0; inx < theChildTupleLists.size(); inx++) {
            ITupleList subTl = theChildTupleLists.get(inx);
            // Only add non-null childTupleLists
            if (subTl != null) {
                chTLs.add(subTl);
                width += subTl.width();
                listSize += subTl.listSize();
                if (!subTl.getDistinctFlag()) {
                    distinct = false;
                }
            }
        }
        setDistinctFlag(distinct);
        // Replaces the array allocated above, whose length still counted the null entries, with
        // one holding only the non-null children.
        childTupleLists = chTLs.toArray(new ITupleList[chTLs.size()]);
        setSize();
        // With no children setSize leaves size at its starting value of 1, so an empty product
        // would report one tuple; a zero listSize forces the size to 0 instead.
        if (listSize == 0) {
            size = 0;
        }
    }
    
    /**
     * Multiplies the child sizes into size, e.g. sizes 3 and 4 give 12. A child reporting a
     * negative size makes this size Long.MIN_VALUE at once, and any negative running product stops
     * the loop; both cases fall through to the exact BigInteger computation.
     */
    private void setSize() {
        for (int inx = 0; inx < childTupleLists.length; inx++) {
            long childSize = childTupleLists[inx].size();
            if (childSize < 0) {
                size = Long.MIN_VALUE;
                break;
            }
            size = NumberOp.multiplyQuantities(size, childSize);
            if (size < 0) {
                break;
            }
        }
        if (size < 0) {
            setBigSize();
        }
    }
    
    /**
     * Product of every child's noOverflowSize, or zero when there are no children, so an empty
     * cross join never reports one tuple.
     */
    private void setBigSize() {
        bigSize = BigInteger.ONE;
        if (childTupleLists.length ==0) {
            bigSize = BigInteger.ZERO;
        }
        for (int inx = 0; inx < childTupleLists.length; inx++) {
            if (childTupleLists[inx] != null)
                bigSize = bigSize.multiply(childTupleLists[inx].noOverflowSize());
        }
    }

    /**
     * Returns null for an empty input and the sole element for a one-element input, without a
     * wrapper. Nested cross joins are spliced in, so construct([A, CJ(B, C)]) yields CJ(A, B, C),
     * and null entries are dropped. If only one list survives flattening it is returned directly;
     * if none survive, an empty cross join with size 0 is created.
     */
    public static ITupleList construct(List<ITupleList> childTupleLists) {
        if (childTupleLists.size() == 0) {
            return null;
        }
        if (childTupleLists.size() == 1) {
            return childTupleLists.get(0);
        }
        List<ITupleList> expandedTupleLists = new ArrayList<ITupleList>();
        for (int inx = 0; inx < childTupleLists.size(); inx++) {
            ITupleList tl = childTupleLists.get(inx);
            if (tl instanceof CrossJoinTupleList) {
                CrossJoinTupleList cjtl = (CrossJoinTupleList)tl;
                for (int inx2 = 0; inx2 < cjtl.childTupleLists.length; inx2++) {
                    expandedTupleLists.add(cjtl.childTupleLists[inx2]);
                }
            } else if (tl != null ) {
                expandedTupleLists.add(tl);
            }
        }
        if (expandedTupleLists.size() == 1) {
            return expandedTupleLists.get(0);
        }
        return new CrossJoinTupleList(expandedTupleLists);
    }

    @Override
    public long size() {
        return size; 
    }

    /**
     * Computes bigSize on first use when setSize did not need it, so callers always get the exact
     * count.
     */
    @Override
    public BigInteger noOverflowSize() {
        if (bigSize == null) {
            setBigSize();
        }
        return bigSize;
    }

    @Override
    public int width() {
        return width;
    }

    // ListSize returns the total number of member references bypassing the xproduct expansion.
    @Override
    public long listSize() {
        return listSize;
    }

    /**
     * Maps a flat member position to the child that covers it, using cumulative widths. With
     * widths 2 and 3 and memIndex 3, child 0 covers 0..1 and child 1 covers 2..4, so child 1 gets
     * local position 1. The distinct flag is cleared first because a replaced member can make two
     * tuples equal. A memIndex past the total width changes nothing, and at least one child must
     * exist.
     */
    @Override
    public void replaceMember(int memIndex, IMember m) {
        setDistinctFlag(false);
        int firstMemIdx = 0;
        int lastMemIdx = childTupleLists[0].width()-1;
        for (int i = 0; i < childTupleLists.length; i++) {
            if (memIndex <= lastMemIdx) {
                childTupleLists[i].replaceMember(memIndex - firstMemIdx, m);
                break;
            }
            firstMemIdx = lastMemIdx + 1;
            if (i + 1 < childTupleLists.length) {
                lastMemIdx += childTupleLists[i + 1].width();
            }
        }
    }

    @Override
    public List<Number> find(IMember[] findMems, boolean first) {
        int currPos = 0;
        long runningSize = 1;
        List<List<Number>> subIndices = new ArrayList<List<Number>>(childTupleLists.length);
        for (int inx = 0; inx < childTupleLists.length; inx++) {
            ITupleList subTl = childTupleLists[inx];
            IMember[] subMems = new IMember[subTl.width()];
            System.arraycopy(findMems, currPos, subMems, 0, subTl.width());
            List<Number> subIndex = subTl.find(subMems, first);
            if (subIndex.size() == 0 ) {
                return subIndex;
            }
            subIndices.add(subIndex);
            runningSize *= subIndex.size();
            currPos += subTl.width();
        }
        // The result list is allocated with capacity runningSize, which must fit in an int.
        if (runningSize > Integer.MAX_VALUE) {
            throw new InternalError(TUPLELIST_FIND_RESULT_TOO_LARGE + runningSize);
        }
        List<Number> indices = new ArrayList<Number>((int)runningSize);
        // A negative size selects the Number-based recursion, seeded with the exact BigInteger
        // size; otherwise the long recursion is used.
        if (size() < 0) {
            findSetIndex(0, noOverflowSize(), subIndices, Long.valueOf(0), indices);
        } else {
            findSetIndex(0, size(), subIndices, 0, indices);
        }
        return indices;
    }
    
    @Override
    public List<Number> findSubTuple(IMember[] findMems, boolean first) {
        long runningSize = 1;
        List<List<Number>> subIndices = new ArrayList<List<Number>>(childTupleLists.length);
        for (int inx = 0; inx < childTupleLists.length; inx++) {
            ITupleList subTl = childTupleLists[inx];
            IHierarchy[] subHierarchies = subTl.iterator().next().getHierarchies();
            IMember[] subMems = getMembers(findMems, subHierarchies);
            List<Number> subIndex = null;
            if(subMems.length == 0){
                subIndex = new ArrayList<Number>();
                // Positions are added as boxed Long values, which the long findSetIndex casts back
                // to Long.
                for(long i=0; i<subTl.size();i++){
                    subIndex.add(i);
                }
            }else{
                subIndex = subTl.findSubTuple(subMems, first);
            }
            if (subIndex.size() == 0 ) {
                return subIndex;
            }
            subIndices.add(subIndex);
            runningSize *= subIndex.size();
        }
        if (runningSize > Integer.MAX_VALUE) {
            throw new InternalError(TUPLELIST_FIND_RESULT_TOO_LARGE + runningSize);
        }
        List<Number> indices = new ArrayList<Number>((int)runningSize);
        if (size() < 0) {
            findSetIndex(0, noOverflowSize(), subIndices, Long.valueOf(0), indices);
        } else {
            findSetIndex(0, size(), subIndices, 0, indices);
        }
        return indices;
    }
    
    /**
     * Keeps, in their original order, the tuple members whose hierarchy is among the given ones.
     * Collection stops as soon as there are as many members as hierarchies.
     */
    private IMember[] getMembers(IMember[] tupleMembers, IHierarchy[] hierarchies){
        ArrayList<IMember> out = new ArrayList<IMember>();
        HashSet<IHierarchy> hiers = new HashSet<IHierarchy>(hierarchies.length);
        for(IHierarchy hier: hierarchies){
            hiers.add(hier);
        }
        for(IMember m: tupleMembers){
            if(hiers.contains(m.getHierarchy())){
                out.add(m);
                if(out.size() == hierarchies.length){
                    break;
                }
            }
        }
        return out.toArray(new IMember[out.size()]);
    }
    
    @Override    
    public List<Number> find(ITuple tuple, TupleOrdinalCalculationCache cache){
        List<Number> result = new ArrayList<Number>(1);
        
 
        Number[] sizes = new Number[childTupleLists.length];
        List<List<Number>> axesOrdinal = new ArrayList<List<Number>>();
        for (int inx = 0; inx < childTupleLists.length; inx++) {
            TupleList aChildTupleList = (TupleList)childTupleLists[inx];
            List<Number> ordinals = aChildTupleList.find(tuple, cache);
            if(ordinals.isEmpty()){
                result.clear();
                return result;
            }
            axesOrdinal.add(0, ordinals);
            
            // A negative child size is replaced by that child's exact BigInteger size, so the
            // ordinal computation never sees a negative radix.
            long childSize = childTupleLists[inx].size();
            if (childSize < 0) {
                sizes[childTupleLists.length-1-inx] = childTupleLists[inx].noOverflowSize();
            }else{
                sizes[childTupleLists.length-1-inx] = childSize;
            }
        }
        
        List<Number[]> tupleOrdinals = new ArrayList<Number[]>();
        computeTupleOrdinals(axesOrdinal, tupleOrdinals, true);
        
        for(Number[] tupleOrdinal : tupleOrdinals){
            Number cellOrdinal = ResultSetMetadata.computeCellOrdinal(tupleOrdinal, sizes);
            result.add(cellOrdinal);
        }
        return result;
    }
    
    @Override
    public boolean containsNullMembers() {
        for (int i=0; i<childTupleLists.length; ++i)
            if (childTupleLists[i].containsNullMembers())
                return true;
        return false;
    }
    
    @Override
    public boolean containsCalculatedMembers() {
        for (int i=0; i<childTupleLists.length; ++i)
            if (childTupleLists[i].containsCalculatedMembers())
                return true;
        return false;
    }
    
    @Override
    public boolean containsMeasures() {
        for (int i=0; i<childTupleLists.length; ++i)
            if (childTupleLists[i].containsMeasures())
                return true;
        return false;
    }
    
    @Override
    public HashSet<IMember> getCalculatedMembers() {
        HashSet<IMember> calculatedMembers = new HashSet<IMember>();
        for (long idx = 0; idx < childTupleLists.length; idx++) {
            HashSet<IMember> calcMembers = childTupleLists[(int) idx].getCalculatedMembers();
            if (calcMembers.size() > 0) {
                calculatedMembers.addAll(calcMembers);
            }
        }
        return calculatedMembers;
    }
    
    @Override
    public IMember[] getMembers(IDimension d) {
        for (long idx = 0; idx < childTupleLists.length; idx++) {
            IMember[] m = childTupleLists[(int) idx].getMembers(d);
            if (m.length > 0)
                return m;
        }
        return new IMember[0];
    }
    
    @Override
    public IMember[][] getMembers(IDimension[] d) {
        if (childTupleLists.length == 0) {
            return new IMember[0][0];
        }
        IMember[][] mergedMembers = childTupleLists[0].getMembers(d);
        for (long idx = 1; idx < childTupleLists.length; idx++) {
            IMember[][] childMembers = childTupleLists[(int) idx].getMembers(d);
            for (int dimIdx = 0; dimIdx < d.length; dimIdx++) {
                if (childMembers[dimIdx].length > 0) {
                    mergedMembers[dimIdx] = childMembers[dimIdx];
                }
            }
        }
        return mergedMembers;
    }

    @Override
    public IMember[][] getMembers(IHierarchy[] h) {
        if (childTupleLists.length == 0) {
            return new IMember[0][0];
        }
        IMember[][] mergedMembers = childTupleLists[0].getMembers(h);
        for (long idx = 1; idx < childTupleLists.length; idx++) {
            IMember[][] childMembers = childTupleLists[(int) idx].getMembers(h);
            for (int dimIdx = 0; dimIdx < h.length; dimIdx++) {
                if (childMembers[dimIdx].length > 0) {
                    mergedMembers[dimIdx] = childMembers[dimIdx];
                }
            }
        }
        return mergedMembers;
    }
    
    @Override
    public IMember[][] getMembers(int[] dimHierIdx) {
        IMember[][] dimHierMembers = new IMember[dimHierIdx.length][];
        int startPosition = -1;
        int endPosition = -1;

        for (ITupleList child : childTupleLists) {
            // check for cancel request
            if(cancelManager != null && cancelManager.isRequestCancelled())
                throw new OperationCanceledException();
            // get child's width
            int currentWidth = child.width();

            // find intersection of dimHierIdx with child
            int[] currentDimHierIdx = new int[dimHierIdx.length];
            startPosition = endPosition + 1;
            endPosition = startPosition + currentWidth - 1;
            for (int i = 0; i < dimHierIdx.length; i++) {
                if (dimHierIdx[i] >= startPosition && dimHierIdx[i] <= endPosition) {    
                    currentDimHierIdx[i] = dimHierIdx[i] - startPosition;
                } else {
                    currentDimHierIdx[i] = -1;
                }
            }
            
            // get members on intersection
            IMember[][] memberArrays = ((TupleList) child).getMembers(currentDimHierIdx);
            for (int i = 0; i < dimHierIdx.length; i++) {
                if (memberArrays[i].length > 0)
                    dimHierMembers[i] = memberArrays[i];
            }
        }
        return dimHierMembers;
    }
    
    @Override
    public void getCalculatedMemberSets(HashMap<CalculatedMember, Set> calculatedMemToSet,
            List<Set> baseSetList, ICube cube) {
        ITupleIterator iter = iterator();
        if (iter.hasNext()) {
            // Without a supplied cube, the cube is taken from the first tuple; the iterator has
            // already been checked to have one.
            if (cube == null) {
                Tuple tuple = (Tuple)iter.next();
                cube = tuple.getCube();
            }
            SolveOrderComparator solveOrderComp = new SolveOrderComparator(cube);
            List<Set> childBaseSetList = new ArrayList<Set>();
            List<HashMap<CalculatedMember, Set>> calculatedMemToSetList = new ArrayList<HashMap<CalculatedMember, Set>>();
            Map<Integer, Integer> childIndexToCalculatedMemSetIndex = new HashMap<Integer, Integer>();
            Map<CalculatedMember, Integer> calculatedMemToChildIndex = new HashMap<CalculatedMember, Integer>();
            int nonEmptySetIndex = 0;
            for (int i=0; i<childTupleLists.length; ++i) {
                HashMap<CalculatedMember, Set> tmpCalculatedMemToSet = new HashMap<CalculatedMember, Set>();
                List<Set> tmpBaseSetList = new ArrayList<Set>();
                childTupleLists[i].getCalculatedMemberSets(tmpCalculatedMemToSet, tmpBaseSetList, cube);
                
                // map each calculated member to the index of its child tuple list
                java.util.Set<CalculatedMember> set = tmpCalculatedMemToSet.keySet();
                Iterator<CalculatedMember> setIt = set.iterator();
                while (setIt.hasNext()) {
                    // If the same calculated member comes from several children, the later child's
                    // index overwrites the earlier one.
                    calculatedMemToChildIndex.put(setIt.next(), i);
                }
                
                if (!tmpCalculatedMemToSet.isEmpty()) {
                    calculatedMemToSetList.add(tmpCalculatedMemToSet);
                    // Only non-empty maps are stored, so this map translates a child index into a
                    // position in calculatedMemToSetList, with -1 meaning the child has no
                    // calculated members.
                    childIndexToCalculatedMemSetIndex.put(i, nonEmptySetIndex);
                    nonEmptySetIndex++;
                } else {
                    childIndexToCalculatedMemSetIndex.put(i, -1);
                }
                
                if (!tmpBaseSetList.isEmpty()) {
                    childBaseSetList.add(tmpBaseSetList.get(0));
                } else {
                    // A child without a base set gets an empty placeholder, so childBaseSetList
                    // always has one entry per child and can be indexed by child.
                    childBaseSetList.add(new Set(new Tuple[0]));
                }
            }
            
            // base set
            if (childBaseSetList.size()>1) {
                long nonEmptySets = 0;
                Iterator<Set> it = childBaseSetList.iterator();
                while (it.hasNext()) {
                    Set childBaseSet = it.next();
                    if (childBaseSet.size() > 0) {
                        nonEmptySets++;
                    }
                }
                if (nonEmptySets != childTupleLists.length) {
                    baseSetList.add(new Set(new Tuple[0]));
                } else {
                    Set[] sets = childBaseSetList.toArray(new Set[childBaseSetList.size()]);
                    CrossJoinedSet cjs = new CrossJoinedSet(sets);
                    baseSetList.add(cjs);
                }
            } else if (childBaseSetList.size() == 1) {
                baseSetList.add(childBaseSetList.get(0));
            }
            
            // calculated members
            HashMap<CalculatedMember, Set>[] calculatedMemToSetArray = calculatedMemToSetList.toArray(new HashMap[0]);
            // for each child tuple list holding calculated members
            for (int i=0; i<calculatedMemToSetArray.length; ++i) {
                // for each calculated member in child tuple list
                java.util.Set<CalculatedMember> set = calculatedMemToSetArray[i].keySet();
                Iterator<CalculatedMember> setIt = set.iterator();
                while (setIt.hasNext()) {
                    CalculatedMember calculatedMem = setIt.next();
                    List<Set> allChildrenSetList = new ArrayList<Set>();
                    // for each child tuple list of current cross join tuple list
                    for (int j=0; j<childTupleLists.length; ++j) {
                        List<ITupleList> cousinSetList = new ArrayList<ITupleList>();
                        // not current child tuple list
                        if (j != (calculatedMemToChildIndex.get(calculatedMem)).intValue()) {
                            // add child base set
                            if (!childBaseSetList.isEmpty()) {
                                // An empty placeholder set may carry no tuple list, and that case
                                // is skipped.
                                ITupleList tl = childBaseSetList.get(j).getTupleList();
                                if (tl != null) {
                                    cousinSetList.add(tl);
                                }
                            }
                            // add cousin sets
                            if (childIndexToCalculatedMemSetIndex.get(Integer.valueOf(j)) != -1) {
                                // for each calculated member in current cousin set list
                                HashMap<CalculatedMember, Set> cousinCalculatedMemToSet = calculatedMemToSetArray[(childIndexToCalculatedMemSetIndex.get(Integer.valueOf(j))).intValue()];
                                Iterator<CalculatedMember> cousinCalculatedMemIt = cousinCalculatedMemToSet.keySet().iterator();
                                while (cousinCalculatedMemIt.hasNext()) {
                                    CalculatedMember cousinCalculatedMem = cousinCalculatedMemIt.next();
                                    if (cousinCalculatedMem == calculatedMem) {
                                        continue;
                                    }
                                    if (solveOrderComp.compare(calculatedMem,cousinCalculatedMem) < 0) {
                                        // solve order of cousin is less than calculated member's solve order
                                        // add cousin set
                                        cousinSetList.add(cousinCalculatedMemToSet.get(cousinCalculatedMem).getTupleList());
                                    }
                                }
                            }
                        } 
                        // current child tuple list
                        else {
                            // add child set
                            allChildrenSetList.add(calculatedMemToSetArray[i].get(calculatedMem));
                        }
                        
                        // create a fake set for cousinSetList if needed and add it to allChildrenSetList
                        if (cousinSetList.size() > 1) {
                            allChildrenSetList.add(new Set(UnionTupleList.construct(cousinSetList)));
                        } 
                        else if (cousinSetList.size()==1) {
                            allChildrenSetList.add(new Set(cousinSetList.get(0)));
                        }
                    }
                    
                    // A CrossJoinedSet is recorded only when every child slot received a set; if
                    // another child contributed neither base tuples nor qualifying calculated
                    // sets, the member gets no entry.
                    if (allChildrenSetList.size() == childTupleLists.length) {
                        calculatedMemToSet.put(calculatedMem, new CrossJoinedSet(allChildrenSetList.toArray(new Set[allChildrenSetList.size()])));
                    }
                }
            }
        } else {
            baseSetList.add(new Set(new Tuple[0]));
            return;
        }
    }
    
    /**
     * Collects into indices the cross-joined positions of every combination
     * of the child indices in subIndices.
     */
    private void findSetIndex(int subInx, Number subSize, List<List<Number>> subIndices, Number childIndex, List<Number> indices) {
        if (subInx < childTupleLists.length) {
            ITupleList subTl = childTupleLists[subInx];
            // Each level divides the remaining size by this child's size to get its stride. With
            // sizes 3 and 4 and total 12, the strides are 4 and then 1.
            subSize = NumberOp.divide(subSize, Long.valueOf(subTl.size()));
            List<Number> subIndex = subIndices.get(subInx);
            for (int inx = 0; inx < subIndex.size(); inx++) {
                findSetIndex(subInx+1, subSize, subIndices, NumberOp.add(childIndex, NumberOp.multiply(subIndex.get(inx), subSize)), indices);
            }
        } else {
            indices.add(childIndex);
        }
    }
    
    /**
     * Long counterpart of the recursion above, used when size fits in a long. It requires the
     * child hit lists to hold Long values because of the cast below. Each child hit adds hit *
     * stride to the running position, and the finished position is stored when all children have
     * been consumed.
     */
    private void findSetIndex(int subInx, long subSize, List<List<Number>> subIndices, long childIndex, List<Number> indices) {
        if (subInx < childTupleLists.length) {
            ITupleList subTl = childTupleLists[subInx];
            subSize /= subTl.size();
            List<Number> subIndex = subIndices.get(subInx);
            for (int inx = 0; inx < subIndex.size(); inx++) {
                findSetIndex(subInx+1, subSize, subIndices, childIndex + (((Long)subIndex.get(inx)).longValue() * subSize), indices);
            }
        } else {
            indices.add(new Long(childIndex));
        }
    }
    
    /**
     * Resolves product positions into members by decoding one position per child and asking that
     * child's iterator for its members.
     */
    private final class CrossJoinTupleIterator extends TupleIterator {
        TupleIterator[] childTupleListIterators;
        /**
         * Shared buffer reused by every fetchMembers(long) and fetchMembers(BigInteger) call, so
         * each call overwrites the array returned by the previous one.
         */
        IMember[] currMembers = null;

        private CrossJoinTupleIterator(TupleList tl) {
            super(tl);
            
            childTupleListIterators = new TupleIterator[childTupleLists.length];
            for (int inx = 0; inx < childTupleLists.length; inx++) {
                childTupleListIterators[inx] = (TupleIterator)childTupleLists[inx].iterator();
            }

            currMembers = new IMember[width];
        }
        
        @Override
        protected IMember[] fetchMembers(long index) {
            int totalNumberOfMembersAdded = fetchMembers(index, currMembers, 0);
            throwWrongWidthException(totalNumberOfMembersAdded);
            return currMembers;
        }
        
        /**
         * Each child iterator reports how many members it wrote; their total must equal the
         * product width.
         */
        protected void throwWrongWidthException(int totalNumberOfMembersAdded) {
            if (totalNumberOfMembersAdded != width) {
                throw new XQERuntimeException(new Throwable("Wrong number of members. Expected {" + width + "}, but only got {" + totalNumberOfMembersAdded + "}"));
            }
        }
        
        @Override
        protected int fetchMembers(long index, IMember[] membersArray, int indexToStart) {
            int totalNumberOfMembersAdded = 0;
            if ((index < childTupleLists[childTupleLists.length-1].size()) && (index >= 0)) {
                for (int i = 0; i < childTupleLists.length; i++) {
                    long subIndex = 0;
                    if (i == childTupleLists.length-1) {
                        subIndex = index;
                    }
                    int numOfMembersAdded = this.childTupleListIterators[i].fetchMembers(subIndex, membersArray, indexToStart);
                    indexToStart += numOfMembersAdded;
                    totalNumberOfMembersAdded += numOfMembersAdded;
                }
            } else {
                long childIndex = index;
                long n = size();
                if (n < 0) {
                    totalNumberOfMembersAdded = getMembers(BigInteger.valueOf(childIndex), membersArray, indexToStart);
                } else {
                    for (int i = 0; i < childTupleLists.length; i++) {
                        ITupleList subTl = childTupleLists[i];
                        n /= subTl.size();
                        long subIndex = childIndex / n;
                        childIndex -= (subIndex * n);
                        int numOfMembersAdded = this.childTupleListIterators[i].fetchMembers(subIndex, membersArray, indexToStart);
                        indexToStart += numOfMembersAdded;
                        totalNumberOfMembersAdded += numOfMembersAdded;
                    }
                }
            }
            return totalNumberOfMembersAdded;
        }
        
        @Override
        protected IMember[] fetchMembers(BigInteger index) {
            int totalNumberOfMembersAdded = fetchMembers(index, currMembers, 0);
            throwWrongWidthException(totalNumberOfMembersAdded);
            return currMembers;
        }
        
        @Override
        protected int fetchMembers(BigInteger index, IMember[] membersArray, int indexToStart) {
            if (size < 0) {
                return getMembers(index, membersArray, indexToStart);
            } else {
                return fetchMembers(index.longValue(), membersArray, indexToStart);
            }
        }
        
        @Override
        public ITuple getTuple(BigInteger theIndex){
            checkForCancelRequest();
            
            IMember[] sourceMembers = new IMember[width];
            fetchMembers(theIndex, sourceMembers, 0);
            
            Tuple retTuple = new Tuple(new IMember[sourceMembers.length], false);
            
            retTuple.setMembers(sourceMembers);
            
            return retTuple;
        }

        /**
         * BigInteger decoding into the shared currMembers buffer. It uses each child's
         * array-returning fetch and copies the members in side by side.
         */
        private void getMembers(BigInteger index) {
            int currPos = 0;
            
            BigInteger bSize = noOverflowSize();
            for (int i = 0; i < childTupleLists.length; i++) {
                ITupleList subTl = childTupleLists[i];
                bSize = bSize.divide(subTl.noOverflowSize());
                BigInteger[] dvdAndRdr = index.divideAndRemainder(bSize);
                index = dvdAndRdr[1];

                IMember[] mems = childTupleListIterators[i].fetchMembers(dvdAndRdr[0]);
                System.arraycopy(mems, 0, currMembers, currPos, mems.length);
                currPos += mems.length;
            }
        }
        
        /**
         * BigInteger mixed-radix decoding, used when size is negative. Each step divides the
         * remaining size by one child's exact size, takes the quotient as that child's position
         * and keeps the remainder for the children that follow. It returns the number of members
         * written.
         */
        private int getMembers(BigInteger index, IMember[] memberArray, int currPos) {
            int totalNumberOfMembersAdded = 0;
            
            BigInteger bSize = noOverflowSize();
            for (int i = 0; i < childTupleLists.length; i++) {
                ITupleList subTl = childTupleLists[i];
                bSize = bSize.divide(subTl.noOverflowSize());
                BigInteger[] dvdAndRdr = index.divideAndRemainder(bSize);
                index = dvdAndRdr[1];

                int numberOfMembersAdded = childTupleListIterators[i].fetchMembers(dvdAndRdr[0], memberArray, currPos);
                totalNumberOfMembersAdded += numberOfMembersAdded;
                currPos += numberOfMembersAdded;
            }
            
            return totalNumberOfMembersAdded;
        }
    }
    
    @Override
    public ITupleIterator iterator() {
        return new CrossJoinTupleIterator(this);
    }

    @Override
    public ITupleList copy() {
        ITupleList tl = SimpleTupleList.cloneAsSimpleTupleList(this);
        if (tl == null) {
            List<ITupleList> clonedChildTLs = new ArrayList<ITupleList>(childTupleLists.length);
            for (int inx = 0; inx < childTupleLists.length; inx++) {
                clonedChildTLs.add(childTupleLists[inx].copy());
            }
            tl = new CrossJoinTupleList(clonedChildTLs);
            tl.setDistinctFlag(getDistinctFlag());
        }
        return tl;
    }
    
    /**
     * Returns the backing array itself, so changes to its entries affect this list.
     */
    public ITupleList[] getChildTupleLists() {
        return childTupleLists;
    }

    @Override
    public List<Set> getSymmetricSets(boolean splitAsymmetricSets) {
        List<List<Set>> childLists = new ArrayList<List<Set>>();
        for (ITupleList tl : childTupleLists) {
            List<Set> childList = tl.getSymmetricSets(splitAsymmetricSets);
            if (childList == null) {
                return null;
            }
            childLists.add(childList);
        }
        
        List<Set> simpleList = new ArrayList<Set>();
        
        populateCJSList(new Set[childLists.size()], 0, childLists, simpleList);
        return simpleList;
    }
    
    /**
     * Recursively fills slot i with each of child i's sets. Once every slot is filled, the
     * combination becomes a CrossJoinedSet.
     */
    private void populateCJSList(Set[] groups, int i, List<List<Set>> subsetList, List<Set> cjsList){
        if( i >= subsetList.size()) {
            cjsList.add(new CrossJoinedSet(groups));
        }
        else {
            for( Set set: subsetList.get(i) ) {
                // Each branch works on its own clone, so a later iteration writing into slot i
                // cannot change the array already handed to an earlier CrossJoinedSet.
                Set[] setsDuplicate = groups.clone();
                setsDuplicate[i]=set;
                populateCJSList(setsDuplicate, i+1, subsetList, cjsList);
            }
        }
    }    
}
