package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.CrossJoinTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.UnionTupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Indexes tuples of the leaf tuple lists under a cross-joined set so a tuple can be mapped back to
 * its ordinals in the composed set.
 */
public class LeafSetTupleMap {
    
    // Maps a Tuple to one or more pairs of values.
    // One pair for each occurrence of the Tuple in the LeafSets.
    // The first value in each pair identifies the LeafSet to which the pair refers.
    // The second value in each pair is the index within the LeafSet corresponding to the Tuple.
    private Map<Object, long[]> tupleToIndexes;    
    /**
     * Shared zero-length result for "no match"; callers must not write into it.
     */
    private final static long[] EMPTY_LONG_ARRAY = new long[0];
    
    public LeafSetTupleMap(CrossJoinedSet cjs)
    {
        Set[] sets = cjs.getSets();
        long tlSize = cjs.tupleList.listSize();
        // Sized so the expected entries fit under the 0.75 load factor without rehashing, e.g. 300
        // tuples gives capacity 400.
        int tupleToIndexesSize = (int)Math.ceil(tlSize/0.75f);
        this.tupleToIndexes = new HashMap<Object, long[]>(tupleToIndexesSize, 0.75f);
        
        for(int i=0; i<sets.length; i++){
            Set set = sets[i];
            // Each top-level set restarts leaf numbering at zero, so leaf markers are only unique
            // within one set.
            int leafSetIndex = 0;
            populateLeafSetTupleToIndex(set, leafSetIndex);
        }
    }
    
    /**
     * Walks cross-join and union nodes depth-first, numbering leaves 1, 2, 3... in visit order,
     * and returns the last leaf number used.
     */
    private int populateLeafSetTupleToIndex(Set set, int leafSetIndex){
        ITupleList tl = set.tupleList;
        // Positions are counted per leaf tuple list, starting at zero.
        int count = 0;
        if(tl instanceof CrossJoinTupleList){
            ITupleList[] childTupleLists = ((CrossJoinTupleList) tl).getChildTupleLists();
            
            // Handle each child tuple list recursively.
            for(int i=0; i<childTupleLists.length; i++){
                leafSetIndex = populateLeafSetTupleToIndex(new Set(childTupleLists[i]), leafSetIndex);
            }
            
        }
        else if(tl instanceof UnionTupleList){
            ITupleList[] childTupleLists = ((UnionTupleList) tl).getChildTupleLists();
            //Handle each child tuple list recursively.
            for(int i=0; i<childTupleLists.length; i++){
                leafSetIndex = populateLeafSetTupleToIndex(new Set(childTupleLists[i]), leafSetIndex);
            }
        }
        else{
            //This should be a leaf, no more children
            leafSetIndex++;
            // Leaf markers are stored negated so they cannot be confused with the non-negative
            // positions; leaf 2 is stored as -2.
            int leafInd = leafSetIndex*-1; // -1 so that we know this is a leaf marker;
            
            ITupleIterator ti = tl.iterator();
            for(long index = 0; index < tl.size(); index++){
                ITuple tuple = ti.getTuple(index);
                long[] indexes = tupleToIndexes.get(tuple);
                if(indexes==null){
                    indexes = new long[]{leafInd, count++};
                }
                else{
                    // A tuple seen again, in another leaf, gets another (marker, position) pair
                    // appended, keeping pairs in visit order.
                    long[] newIndexes = new long[indexes.length+2];
                    System.arraycopy(indexes, 0, newIndexes, 0, indexes.length);
                    newIndexes[newIndexes.length-2] = leafInd;
                    newIndexes[newIndexes.length-1] = count++;//counter for each leaf set
                    indexes = newIndexes;
                }
                tupleToIndexes.put((Tuple) tuple, indexes);
            }
        }
        return leafSetIndex;
    }
    
    /**
     * Returns the ordinals of the given tuple within the set, composing cross-join and union
     * children from their leaf positions.
     */
    public long[] getOrdinals(Set set, int setIndex, ITuple tuple, int[] ordinalsToIndex){
        boolean[] nullFlag = new boolean[1];
        long[] indexes = extractIndexes(set, tuple, ordinalsToIndex, setIndex, nullFlag);
        int[] leafSetIndex = new int[]{0};
        Object tmpIndexes = getOrdinalsBottomUp(set, tuple, ordinalsToIndex, setIndex, leafSetIndex, indexes, nullFlag[0]);
        
        if(tmpIndexes instanceof Integer){
            // The set itself is a leaf, so its positions come straight from the pairs found for
            // the tuple.
            indexes = nullFlag[0] ? indexes : getOrdinalsForLeafSet(indexes, ((Integer) tmpIndexes), new int[]{0}, new int[]{0});
        }
        else if(tmpIndexes instanceof long[]){
            indexes = (long[]) tmpIndexes;
        }
        return indexes;
    }
    
    /**
     * Mirrors the populate walk, so leaf numbers here match the markers stored earlier. A leaf
     * returns its number as an Integer; inner nodes return long[] ordinals.
     */
    private Object getOrdinalsBottomUp(Set set, ITuple tuple, int[] ordinalsToIndex, int rootSetIndex, int[] leafSetIndex, long[] indexes, boolean nullFlag){
        ITupleList tl = set.getTupleList();
        if(tl instanceof CrossJoinTupleList){
            ITupleList[] childTupleLists = ((CrossJoinTupleList) tl).getChildTupleLists();
            List<Object> childOrdinalsList = new ArrayList<Object>();
            
            // Handle each child tuple list recursively.
            for(int i=0; i<childTupleLists.length; i++){
                boolean[] flags = new boolean[1];
                // Each cross-join child looks up the tuple again restricted to its own dimensions
                // or hierarchies.
                indexes = extractIndexes(new Set(childTupleLists[i]), tuple, ordinalsToIndex, rootSetIndex, flags);
                nullFlag = flags[0];
                Object childOrd = getOrdinalsBottomUp(new Set(childTupleLists[i]), tuple, ordinalsToIndex, rootSetIndex, leafSetIndex, indexes, nullFlag);
                if(childOrd instanceof Integer){
                    childOrdinalsList.add(nullFlag ? indexes : getOrdinalsForLeafSet(indexes, ((Integer) childOrd),  new int[]{0}, new int[]{0}));
                }
                else{
                    childOrdinalsList.add(childOrd);
                }
            }
            
            int columns = childTupleLists.length;
            int rows = 1;
            int[] sizes = new int[columns];
            int[] counts = new int[columns];
            for(int i=0; i<columns; i++){
                sizes[i] = (int)childTupleLists[i].size();
                counts[i] = ((long[]) childOrdinalsList.get(i)).length;
                // Rows is the product of each child's match count; any child with no match makes
                // rows zero and the result empty.
                rows *= ((long[]) childOrdinalsList.get(i)).length;
            }
            long[] result = new long[rows];
            long[] cjsIndexes = new long[columns];
            // Enumerates every combination of child matches like an odometer, last child varying
            // fastest.
            for(int r=0; r<rows; r++){
                long[] childOrdinals = new long[columns];
                
                for(int i=0; i<cjsIndexes.length; i++){
                    // Convert all indexes to ordinals (positions) within their associated child set.
                    childOrdinals[i] = ((long[]) childOrdinalsList.get(i))[(int) cjsIndexes[i]]; 
                }
                // Use all ordinals to find the single ordinal within the CJS this result corresponds to.
                result[r] = getOrdinalInParentSet(sizes, childOrdinals);
                // Find the next combination of Child Set indexes
                cjsIndexes = getNextIndexes(cjsIndexes, counts);
            }
            return result;
        }
        else if(tl instanceof UnionTupleList){
            ITupleList[] childTupleLists = ((UnionTupleList) tl).getChildTupleLists();
            List<Object> childOrdinalsList = new ArrayList<Object>();
            
            //Handle each child tuple list recursively.
            for(int i=0; i<childTupleLists.length; i++){
                childOrdinalsList.add(getOrdinalsBottomUp(new Set(childTupleLists[i]), tuple, ordinalsToIndex, rootSetIndex, leafSetIndex, indexes, nullFlag));
            }
            // Without a member for the union's dimensions every position matches.
            if(nullFlag){
                return indexes;
            }
            
            // Union children share the tuple indexes looked up for the union, so leaf numbers are
            // resolved in one forward pass.
            getOrdinalsForLeafSets(childOrdinalsList, indexes);
            // concatenate the ordinal arrays into one master array.
            // size total memory required based on combined array lengths.
            int size = 0;
            for(int i=0; i<childOrdinalsList.size(); i++){
                size += ((long[]) childOrdinalsList.get(i)).length;
            }
            if(size == 0){
                return EMPTY_LONG_ARRAY;
            }
            long[] result = new long[size];
            
            // Append each child's ordinals, shifted by the sizes of the preceding child lists
            int indexOffset = 0;
            long ordinalOffset = 0;
            for(int i=0; i<childOrdinalsList.size(); i++){
                long[] childOrdinals = (long[]) childOrdinalsList.get(i);
                for(int j=0; j<childOrdinals.length; j++){
                    result[j+indexOffset] = childOrdinals[j] + ordinalOffset; 
                }
                // Offsets advance by the child list size, not by match count, since union ordinals
                // follow whole children laid end to end.
                ordinalOffset += childTupleLists[i].size();
                indexOffset += childOrdinals.length;
            }
            return result;
        }
        else{
            leafSetIndex[0]++;
            
            return Integer.valueOf(leafSetIndex[0]);
        }
    }
    
    /**
     * Collects the positions that follow the marker for setIndex. startInd and currSetTupleIndex
     * are shared across calls so a later leaf search resumes where the previous one stopped.
     */
    private long[] getOrdinalsForLeafSet(long[] setTupleIndexes, int setIndex, int[] currSetTupleIndex, int[] startInd)
    {
        // Negated to compare against the stored negative markers.
        setIndex = setIndex * -1;
        long[] setOrdinals = new long[setTupleIndexes.length];
        int k = 0;
        for(; startInd[0]<setTupleIndexes.length; startInd[0]++)
        {
            if(setTupleIndexes[startInd[0]] < 0)
            {
                // Current leaf set/tuple list index
                currSetTupleIndex[0] = (int)setTupleIndexes[startInd[0]];
            }
            else
            {
                // Markers decrease as leaf numbers rise, so a marker below the wanted one means
                // the wanted block has already passed.
                if(currSetTupleIndex[0] < setIndex){
                    //overshot leaf set block, done.
                    break;
                }
                
                if(currSetTupleIndex[0] == setIndex)
                {
                    // This is the correct leaf set. store the ordinal
                    setOrdinals[k] = setTupleIndexes[startInd[0]];
                    k++;
                }
            }
        }
        if(k==0){
            return EMPTY_LONG_ARRAY;
        }
        
        long[] resultOrdinals = new long[k];
        System.arraycopy(setOrdinals, 0, resultOrdinals, 0, k);
        return resultOrdinals;
    }
    
    private void getOrdinalsForLeafSets(List<Object> childOrdinalsList, long[] setTupleIndexes)
    {
        int[] curSetIndex = new int[]{0};//Index of current leaf set
        int[] startInd = new int[]{0};//index within setTupleIndex array to start search. Continue from last postion checked.
        for(int i=0; i<childOrdinalsList.size(); i++)
        {
            Object result = childOrdinalsList.get(i);
            if(result instanceof Integer)
            {
                int setIndex = ((Integer)result);
                //clear previous array from master array
                childOrdinalsList.set(i, EMPTY_LONG_ARRAY);
                //assign new array to master array in place of old array
                childOrdinalsList.set(i, getOrdinalsForLeafSet(setTupleIndexes, setIndex, curSetIndex, startInd));
            }
        }
    }
    
    /**
     * When any dimension or hierarchy of the set is absent from the tuple, every position of the
     * set is returned rather than a lookup.
     */
    private long[] extractIndexes(Set set, ITuple tuple, int[] ordinalsToIndex, int rootSetIndex, boolean[] flags){
        boolean nullFlag = flags[0];
        IMember[] mems;
        if (set.multipleHierarchySupport()){
            IHierarchy[] hierachies = set.getHierarchies();
            mems = new IMember[hierachies.length];
            nullFlag = populateMembersByHierarchies(tuple, ordinalsToIndex, hierachies, mems, nullFlag);
        }
        else{
            Dimension[] dimensions = (Dimension[]) set.getDimensions();
            mems = new IMember[dimensions.length];
            nullFlag = populateMembersByDimensions(tuple, ordinalsToIndex, dimensions, mems, nullFlag);
        }
        long[] indexes;
        if(!nullFlag){
            indexes = extractIndexesFromMembers(mems, rootSetIndex);
        }
        else{
            indexes = extractIndexesFromSet(set);
        }
        flags[0] = nullFlag;
        return indexes;
    }
    
    private boolean populateMembersByDimensions(ITuple tuple, int[] ordinalsToIndex, Dimension[] dimensions, IMember[] mems, boolean nullFlag){
        for(int j=0; j<mems.length; j++){
            int idx = -1;
            int dimensionIndex = dimensions[j].getIndex();
            // Out-of-range indexes are treated like -1, that is, as a missing member.
            if(dimensionIndex >= 0 && dimensionIndex < ordinalsToIndex.length){
                idx = ordinalsToIndex[dimensionIndex];
            }
            if(idx != -1){
                mems[j] = tuple.getMember(idx);
            }
            else{
                nullFlag = true;
                mems[j] = null;
            }
        }
        return nullFlag;
    }
    
    private boolean populateMembersByHierarchies(ITuple tuple, int[] ordinalsToIndex, IHierarchy[] hierarchies, IMember[] mems, boolean nullFlag){
        for(int j=0; j<mems.length; j++){
            int idx = -1;
            int hierarchyIndex = ((Hierarchy) hierarchies[j]).getOrdinal();
            if(hierarchyIndex >= 0 && hierarchyIndex < ordinalsToIndex.length){
                idx = ordinalsToIndex[hierarchyIndex];
            }
            if(idx != -1){
                mems[j] = tuple.getMember(idx);
            }
            else{
                nullFlag = true;
                mems[j] = null;
            }
        }
        return nullFlag;
    }
    
    private long[] extractIndexesFromMembers(IMember[] mems, int setIndex){
        //Find the TuplePairs that correspond to the sub-tuple.
        Tuple subTuple = new Tuple(mems, false);
        long[] indexes = tupleToIndexes.get(subTuple);
        
        if(indexes == null)
        {
            return EMPTY_LONG_ARRAY;
        }
        return indexes;
    }
    
    private long[] extractIndexesFromSet(Set set)
    {
        // Used when a member is missing, giving positions 0 to size-1.
        long[] indexes = new long[(int)set.size()];
        for(int j=0; j<indexes.length; j++){
            indexes[j] = (long)j;
        }
        return indexes;
    }
    
    /**
     * Row-major index with the last child varying fastest; sizes {3,4} and ordinals {2,1} give
     * 2*4+1 = 9.
     */
    public long getOrdinalInParentSet(int[] sizes, long[] ordinals)
    {
        long ordinal = 0;
        //find size of parent set that the child sets expand to
        long n = 1;
        for(int i=0; i< sizes.length; i++)
        {
            n *= sizes[i];
        }
        
        for(int i=0; i<sizes.length; i++)
        {
            long size = sizes[i];
            
            //To find the ordinal of the element in the CJS, We need to find how many of the possible combinations in the
            //CJS fit into this part of the combination arrived by the associated index of the child set.
            //The first time we divide by the first set, all combinations containing other combinations fit into this one.
            //Each of those combinations occur (size 2 - 1) times. Divide and mulitply to get the number of combinations that fit.
            //The next time, the same is true for the next child set used to create a combination. Etc, etc.
            n = n / size;
            
            //Next we simply add the index to the oridinal
            //Multiplying by n for each child set lets us know how deep we need to go to reach the next element in the current set.
            //This involves passing over the number if real elements in a tuple list, not the number of combinations.
            ordinal += ordinals[i] * n;
        }
        
        return ordinal;
    }
    
    /**
     * Advances the indexes in place like an odometer; after the last combination every column
     * wraps back to zero.
     */
    public long[] getNextIndexes(long[] indexes, int[] sizes)
    {
        int columns = indexes.length;
        
        for (int c = columns-1; c >= 0; c--)
        {
            if (indexes[c]+1 < sizes[c])
            {
                indexes[c]++;
                break;
            }
            
            // Wrap this column and carry over to the previous one
            indexes[c] = 0;
        }
        return indexes;
    }
}
