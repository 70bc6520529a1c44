package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.MembersIterator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.primitive.HashMapLongObject;
import com.norbevia.xqe.util.primitive.HashMapObjectInt;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to maintain sets of tuples for filter evaluation. The set of tuples is a Map<unique bits created for the
 * tuple, number of occurances|indexes> representing the set of tuples in the query.
 *
 */
public class SetTupleMap {

    private final HashMapLongObject<long[]> tupleToIndexes;
    private final IHierarchy[] hierarchies;
    private final List<HashMapObjectInt<IMember>> memberMapsByHier;//Map<Hierarchy, Map<IMember, Unique bits>>
    private static final int NUMBER_64 = 64;
    private final int[][] hierarchiesToIndexesBySet;// -1 for not exist
    //Number of hierarchies in the Set is the number of Map for a tuple in the set.
    private final int[] hierarchyBitIndex;//[0]=starting bit for hierarchy 0 [1]= the coded tuple length
    private final int[] bitsRequired; //[0] = unique bits required for Hier0.
    private static final int MEMBER_MAP_NULL_VALUE = -0x7fffffff - 1;

    /**
     * Constructor. Builds the member IDs and populates the tuple map.
     * @param set The SetExpression/CrossJoinedSet we are drawing the values from.
     */
    public SetTupleMap(CrossJoinedSet set) {
        Set[] sets = set.getSets();
        hierarchies = set.getHierarchies();

        memberMapsByHier = new ArrayList<HashMapObjectInt<IMember>>();

        //Create Unique Bits for each Members of each Hiearchies in the result set
        int[] hierCard = new int[hierarchies.length];
        int[] hierCardWithDuplicates = new int[hierarchies.length];
        IMember[][] allMembers = set.getMembersRetainDuplicates(hierarchies);
        //Get all members for each hierarchy
        for (int i = 0; i < hierarchies.length; i++) {
            IMember[] members = allMembers[i];
            HashMapObjectInt<IMember> memberMapByHier = new HashMapObjectInt<IMember>(members.length, MEMBER_MAP_NULL_VALUE);
            memberMapsByHier.add(memberMapByHier);
            // IDs start at 1 so that an all-zero field means the hierarchy is absent from the
            // tuple, not a real member.
            int memberID = 1;//Starting unique bits 0=>FFFFFFF is reserved for null
            for (int j = 0; j < members.length; j++) {
                //assign unique ID for member
                int origValue = memberMapByHier.put(members[j], memberID);
                // A fresh insert returns the map's null value, so only new members take up an ID;
                // a repeat keeps its first ID, which the else branch restores.
                if (origValue == MEMBER_MAP_NULL_VALUE) {
                    memberID++;
                } else {//if CrossJoin case [1].children and [1].children return same member => [1].children x [1].children
                    memberMapByHier.put(members[j], origValue);
                }
            }
            hierCard[i] = memberMapByHier.size();//Number of members in a hierarchy
            hierCardWithDuplicates[i] = members.length;
        }

        // The map's initial capacity is capped at Integer.MAX_VALUE because the estimate is a
        // long.
        tupleToIndexes = new HashMapLongObject<long[]>((int) Math.min(Integer.MAX_VALUE, set.calculateTupleToIndexSize()));
        // number of bits used per hier
        hierarchyBitIndex = new int[hierCard.length + 1];
        bitsRequired = new int[hierCard.length];
        int index = 0;
        for (int i = 0; i < hierCard.length; i++) {
            // A hierarchy with exactly one member in the source gets zero bits, so it adds nothing
            // to the tuple key and costs no space.
            if (hierCardWithDuplicates[i] == 1) {// Ex [Product].members x [Time].children
                bitsRequired[i] = 0;
            } else {
                // Bits to hold member IDs 1..n with 0 kept free for an absent member: ceil(log2(n
                // + 1)). Example: 3 distinct members need ceil(log2(4)) = 2 bits, 4 members need 3
                // bits.
                bitsRequired[i] = (int) Math.ceil(Math.log(hierCard[i] + 1) / Math.log(2.0));
            }
            hierarchyBitIndex[i] = index;
            index += bitsRequired[i];//starting bit of the next hier
        }
        // The last slot holds the total encoded width, one past the final hierarchy's bits.
        hierarchyBitIndex[hierCard.length] = index;//the coded tuple length

        // All hierarchy fields must fit in one long key; past 64 bits the shifted IDs would
        // overlap, so construction fails instead.
        if (index > NUMBER_64) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "SetTupleMap,init: dimensionBitIndex overflow");
        }
        // One row per sub-set maps each context hierarchy to its column in that set's tuples, or
        // -1 when the set lacks it.
        hierarchiesToIndexesBySet = new int[sets.length][];//see hierarchiesToIndexesBySet(Set set)
        for (int i = 0; i < sets.length; i++) {
            hierarchiesToIndexesBySet[i] = hierarchiesToIndexesBySet(sets[i]);
        }

        // This must run last, because encoding needs the member IDs, bit offsets and per-set
        // mappings built above.
        populateTupleToIndex(set);
    }

    /**
     * CrossJoin ( [Product], [time].children, {[geography].[city].children} )
     * ids : Product 1 Tim 1 2 3 Geo 5 678 -> Set1 -> CrossJoin [Time] x [Geo] 1, 2, 3 for [time] ; 5, 6, 7, 8 for [Geo]
     * Set2 -> Product.members or [Product].all.children 1
     * Member 0 = 0000000 = NULL = -
     * @param s Crossjoined or Single set
     */
    private void populateTupleToIndex(CrossJoinedSet s) {
        int tupleIndex;
        long tupleBitMap;
        long[] indexes;
        CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();
        Set[] sets = s.getSets();//the crossjoin sets
        // Tuples are keyed by their bit code across all sub-sets, so one tuple found in several
        // sets gathers all of its positions under one key.
        for (int i = 0; i < sets.length; i++) {//The same tuple might be in sets[i] and sets[j] => Group them
            ISet set = sets[i];
            // Positions are counted per sub-set from 0, so the stored indexes are positions within
            // that set.
            tupleIndex = 0;
            MembersIterator itr = new MembersIterator(((Set) set).getTupleList().iterator());
            while (itr.hasNext()) {
                // Cancellation is checked once per tuple so that long lists stop promptly.
                if (cancelManager != null && cancelManager.isRequestCancelled()) {
                    throw new OperationCanceledException();
                }

                IMember[] mems = itr.next();

                tupleBitMap = getTupleBitMapBySetIndex(mems, i);
                indexes = tupleToIndexes.get(tupleBitMap);//Key : Tuple Value : indexes - positions in the result col

                if (indexes == null) {
                    indexes = new long[]{tupleIndex};
                } else if (indexes[0] == 0 && tupleIndex == 0) {
                    // position 0 is already recorded; keep the existing positions
                    indexes = tupleToIndexes.get(tupleBitMap);
                } else {
                    long[] newIndexes = new long[indexes.length + 1];
                    System.arraycopy(indexes, 0, newIndexes, 0, indexes.length);
                    newIndexes[indexes.length] = tupleIndex;
                    indexes = newIndexes;
                }

                tupleToIndexes.put(tupleBitMap, indexes);
                tupleIndex++;
            }
        }
    }

    /**
     * The result is a BITMap representing the Tuple based on the coded member IDs by index
     * @param mems members that Set[setindex].member[0]member[1],etc
     * @param setIndex Index of the Set
     * @return the BITMap representing the Tuple
     */
    public long getTupleBitMapBySetIndex(IMember[] mems, int setIndex) {
        long tupleBitMap = 0;
        int[] hierarchiesToIndex = hierarchiesToIndexesBySet[setIndex];//the mapping index between tuple.members[idx] and hier
        int idx;
        IMember member;
        HashMapObjectInt<IMember> memberMapByHier;

        for (int i = 0; i < hierarchies.length; i++) {
            idx = hierarchiesToIndex[i];
            memberMapByHier = memberMapsByHier.get(i);
            // A hierarchy missing from this set, or a null member, leaves its field at 0.
            if (idx != -1) {
                member = mems[idx];
                if (member != null) {//another hierarchy ex Product
                    int memberID = memberMapByHier.get(member);
                    if (memberID == MEMBER_MAP_NULL_VALUE) {
                        // A member with no ID gives -1, which all such tuples share as their key.
                        return -1; // this tuple will not be in the output anyway
                    }
                    //If the hierarchy has one member used in a Tuple the unique bits required for the hier is 0
                    //eg Product { 0101 << time{0011<< geo { 1111 } } }
                    // the last bit will be used as the unique bits for the hier geo
                    if (bitsRequired[i] > 0) {//number of unique bits for the hier.

                        // Places the member ID in the hierarchy's bit field. Example: offsets
                        // [0,2] with IDs 3 and 1 give 3 | (1 << 2) = 7.
                        tupleBitMap = tupleBitMap | ((long) memberID << hierarchyBitIndex[i]);
                    }
                }
            }
        }
        return tupleBitMap;
    }

    /**
     * The mapping index between tuple.members[idx] and hier
     * ex [Product] x [Time, Geo] <=> tuple.members[idx][0]=product,tuple.members[idx][1]=time,tuple.members[idx][2]=geo
     * hierarchiesToIndex =[0,1,2]
     * ex {{Time x Geo} x [Product]} x [y]
     * hierarchiesToIndex = [2,0,1,3]
     * ex [Product] x {[Time] x [Product]}
     * hierarchiesToIndex = [0,-1,1]
     * @param set Single or CrossJoiend Set
     * @return hierarchiesToIndex
     */
    private int[] hierarchiesToIndexesBySet(Set set) {
        IHierarchy[] setHierarchies = set.getHierarchies();
        // A set with no hierarchies gets an empty mapping; encoding with it would index past its
        // end if the context has hierarchies.
        if (setHierarchies.length == 0) {// See calculated member under [level 1].[test] with [Product].members
            return new int[0];
        }
        IHierarchy hierarchy;
        int[] hierarchiesToIndex = new int[hierarchies.length];
        boolean found;
        int i;
        for (int hierIndex = 0; hierIndex < hierarchies.length; hierIndex++) {
            hierarchy = hierarchies[hierIndex];//in the context
            found = false;
            i = 0;
            while (i < setHierarchies.length && !found) {// in the CrossJoinedSet
                // Takes the first matching position; a hierarchy repeated within one set maps only
                // to its first column.
                if (setHierarchies[i].equals(hierarchy)) {
                    found = true;
                } else {
                    i++;
                }
            }
            if (found) {
                hierarchiesToIndex[hierIndex] = i;
            } else {//If I can not find a hierarchy in the context
                hierarchiesToIndex[hierIndex] = -1;
            }
        }
        return hierarchiesToIndex;
    }

    /**
     * The returned map is the live internal map, not a copy.
     */
    public HashMapLongObject<long[]> getTupleToIndexes() {
        return tupleToIndexes;
    }
}
