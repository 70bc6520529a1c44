/*
 * Represents an MDX set as an ordered list of tuples held in an ITupleList, with one cached
 * iterator that serves random access by ordinal. Most set operations (intersect, except, distinct,
 * extract, subset, union, the remove methods) leave the receiver's tuples alone and return a new
 * Set over a derived list such as FilteredTupleList, ExtractTupleList, SubsetTupleList,
 * SortedTupleList, UnionTupleList or CrossJoinTupleList, while the drill operations build fresh
 * tuple arrays. Dimensions, hierarchies, per-position cardinality and single-member flags are
 * computed lazily from the tuples, mostly from tuple 0, and resetDimensionCardinality clears them
 * after a change. removeInvalidTuples drops tuples whose members on several hierarchies of one
 * dimension share no key at a convergence level. All constructors except the no-argument one
 * record the set's size in the request metrics.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestMetrics;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.resultset.interfaces.IDataItemInfo;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ILevelInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.data.IXmlSerializable;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.CrossJoinTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ExtractTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.FilteredTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleListFilter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SortedTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SubsetTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.TupleIndex;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.TupleListFilter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.TupleListQSort;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.TupleListSparseFilter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.UnionTupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.IROLAPSecurityManager;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.util.NumberOp;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.JavaObjectMemorySize;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.monitor.ResourceMonitor;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.collections.set.ListOrderedSet;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Set implements ISet, IXmlSerializable
{ 
    /**
     * Number of references counted for the Set object itself when sizeOf estimates its memory
     * footprint.
     */
    private static final int NUM_PTRS_IN_SET = 10;

    private static final String DRILLDOWNMEMBER_STR = "DRILLDOWNMEMBER";

    private static final String DEBUG_HIER_FAILED_PREFIX_STR = "Hierarchize failed ";

    private static final String LA4018_STR = "la4018";

    private static final long serialVersionUID = 1L;

    //Properties of Sets
    private static final int MAX_TUPLES_TO_DISPLAY = 100;

    //Contained data
    protected ITupleList tupleList;

    /**
     * Created from tupleList by initializeTupleList and used by both getTuple overloads for random
     * access by ordinal, so it must be replaced whenever tupleList is replaced.
     */
    protected ITupleIterator tupleListIterator;

    //Meta values
    protected int[] dimensionCardinality; // index is dimension

    /**
     * Lazily filled by getSingleMemberHierarchyFlags: entry i is true when tuple position i holds
     * one distinct member across the whole set. Cleared by resetDimensionCardinality together with
     * the other cached metadata.
     */
    protected boolean[] singleMemberHierarchyFlags;

    /**
     * Dimensions traversed to reach the members of this set's tuples. Null until the first add;
     * the getters turn null into an empty array. Being a HashSet, it keeps no insertion order.
     */
    private HashSet<IDimension> currentMemberDimensions;

    private HashSet<IHierarchy> currentMemberHierarchies;

    /**
     * Cached from tuple 0 by getDimensions and read directly by contains(IDimension); null means
     * not yet computed.
     */
    private IDimension currentDimensions[];        // index is dimension

    private IHierarchy currentHierarchies[];        // index is hierarchy

    /**
     * Three-state cache for multipleHierarchySupport: null means not yet decided.
     * resetDimensionCardinality leaves it untouched, so the first answer stays for the object's
     * life.
     */
    private Boolean multHierSupport = null;

    /**
     * This field and the two below are only stored and returned through their setters and getters
     * here; removeNullMembers copies all three onto the set it returns.
     */
    private IMember ptdLastChild;

    private IMember mEmptyChildrenSetParentMember;

    private IMetadata mRelativeTimeAncestorObject;

    // Error loggers for this class
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    /**
     * Taken from the execution environment when the Set is built; the iterators and the cross-join
     * ordinal walk in removeInvalidTuples poll it and throw OperationCanceledException once the
     * request is cancelled.
     */
    protected final CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();

    /**
     * Defaults to false and is changed only through setIsMultiLevel.
     */
    boolean isMultiLevel = false;

    /**
     * Leaves tupleList and its iterator null, so size() reports 0 and the getMembers overloads
     * return empty arrays; unlike the other constructors it records no size metric.
     */
    public Set()
        throws InterpreterRuntimeException
    {
    }

    /**
     * Wraps a single tuple; the one-element array goes through the deprecated array constructor
     * without the dimensionality check.
     */
    public Set(ITuple t)
        throws InterpreterRuntimeException
    {
        this(new ITuple[] { t });
    }

    public Set(ITuple t, boolean check)
        throws InterpreterRuntimeException
    {
        this(new ITuple[] { t }, check);
    }

    public Set(ITuple[] tups)
        throws InterpreterRuntimeException
    {
        this(tups, false);
    }

    /**
     * Current-member dimensions come only from the first tuple. When check is set, every tuple's
     * getDimensionality array must equal the first one's by Arrays.equals; for example [0,1]
     * against [0,2] throws an InterpreterRuntimeException keyed by LA4018_STR at the first
     * mismatch. All tuples must be concrete Tuple instances because of the casts.
     */
    @Deprecated
    public Set(ITuple[] tups, boolean check)
        throws InterpreterRuntimeException
    {
        if (tups.length > 0) {
            addCurrentMemberDimensions(((Tuple)tups[0]).getCurrentMemberDimensions());
        }

        if (check && tups.length > 0) {
            // make sure all the tuples have the same dimensionality
            int tupleDimensionality[] = ((Tuple)tups[0]).getDimensionality();

            for (int i=1; i<tups.length; ++i) {
                if (!Arrays.equals(((Tuple)tups[i]).getDimensionality(), tupleDimensionality))
                    throw new InterpreterRuntimeException(LA4018_STR);
            }
        }
        // The tuples are handed to SimpleTupleList, and the resulting list also drives the
        // iterator used by getTuple.
        initializeTupleList(SimpleTupleList.construct(tups));
                

        recordSetSizeRequestMetric();
    }

    /**
     * Method for initializing tupleList.
     */
    protected void initializeTupleList(ITupleList tupList)
    {
        // The iterator is cleared first so a null list never leaves a stale iterator from an
        // earlier list; a non-null list gets a fresh iterator for getTuple.
        tupleListIterator = null;
        tupleList = tupList;
        if (tupleList != null) {
            tupleListIterator = tupleList.iterator();
        }
    }

    public Set(ITupleList tl)
        throws InterpreterRuntimeException
    {
        this(tl, false);
    }

    public Set(ITupleList tl, boolean check)
        throws InterpreterRuntimeException
    {            
        // The check walks the whole list with its own iterator, comparing each tuple's
        // dimensionality array to the first; it costs a full pass, so callers pass false when the
        // list is known to be uniform.
        if (check) {
            if (tl != null && tl.size() > 0) {
                // make sure all the tuples have the same dimensionality
                ITupleIterator iter = tl.iterator();
                Tuple tuple = (Tuple) iter.next();
                int tupleDimensionality[] = tuple.getDimensionality();

                while (iter.hasNext()) {
                    tuple = (Tuple) iter.next();

                    if (!Arrays.equals(tuple.getDimensionality(), tupleDimensionality)) {
                        throw new InterpreterRuntimeException(LA4018_STR);
                    }
                }
            }
        }

        initializeTupleList(tl);
        // A separate iterator reads the first tuple so tupleListIterator keeps its own position; a
        // null or empty list leaves no current-member dimensions.
        if (tupleList != null && tupleList.size() != 0) {
            ITupleIterator iter = tupleList.iterator();
            Tuple tuple = (Tuple) iter.next();
            addCurrentMemberDimensions(tuple.getCurrentMemberDimensions());
        }

        recordSetSizeRequestMetric();
    }

    /** Shallow copy ctor
     */
    public Set(Set srcSet)
        throws InterpreterRuntimeException
    {
        // Reuses the source's tuple list instance with a new iterator; only current-member
        // dimensions and hierarchies are carried over, while cached cardinality, the multilevel
        // flag and the three metadata members start fresh.
        initializeTupleList(srcSet.getTupleList());
        addCurrentMemberDimensions(srcSet.getCurrentMemberDimensions());
        addCurrentMemberHierarchies(srcSet.getCurrentMemberHierarchies());
        recordSetSizeRequestMetric();
    }

    public ITupleList getTupleList()
    {
        return tupleList;
    }


    /**
     * {@inheritDoc}
     */
    public ILevelInfo[] getLevelInfo(final int index)
    {
        // Returns null for every index; this class keeps no level info.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public IDataItemInfo[] getDataItemInfo(IDimension d)
    {
        // Returns null for every dimension; this class keeps no data item info.
        return null;
    }


    /**
     * Sets whether or not the set is a multilevel set
     * 
     * @param value the multilevel property of the set default is false
     */
    public void setIsMultiLevel(boolean value)
    {
        isMultiLevel = value;
    }

    /**
     * Gets whether or not the set is a multilevel set
     * 
     * @return the multilevel property of the set
     */
    public boolean getIsMultiLevel()
    {
        return isMultiLevel;
    }

    /**
     * used when the underlying data has changed and dimensionality calculations
     * must be performed again
     */
    public void resetDimensionCardinality()
    {
        // Clearing the dimension and hierarchy caches makes the next getDimensions or
        // getHierarchies call read tuple 0 again. multHierSupport is not cleared.
        dimensionCardinality = null;
        singleMemberHierarchyFlags = null;
        // make sure to reset the current dimensions, too
        currentDimensions = null;
        currentHierarchies = null;
    }

    /**
     * Copies the tuple list through its own copy(), carries current-member dimensions and
     * hierarchies, and clones the cardinality array when it was already computed; single-member
     * flags are recomputed lazily on the clone. A set with no tuple list yields a new empty Set.
     */
    public Object copy()
    {
        Set clone = null;
        if (getTupleList() != null) {
            clone = new Set(getTupleList().copy());
            clone.addCurrentMemberDimensions(getCurrentMemberDimensions());
            clone.addCurrentMemberHierarchies(getCurrentMemberHierarchies());
            if (dimensionCardinality != null) {
                clone.dimensionCardinality = dimensionCardinality.clone();
            }
            return clone;
        }
        else {
            return new Set(new Tuple[0]);
        }
    }

    /**
     * Uses a fresh convergence-key cache for this call only. Returns this when filtering handed
     * back the same list, meaning nothing was removed, and otherwise a new Set over the filtered
     * list.
     */
    public Set removeInvalidTuples(
            ICube cube,
            ITuple contextTuple)
    {        
        Map<ILevel, Map<IMember, int[]>> memToConvLevelMap = new HashMap<ILevel, Map<IMember, int[]>>();
        ITupleList filteredTupleList = removeInvalidTuples(
                cube, tupleList, memToConvLevelMap, contextTuple);
        if (filteredTupleList != null && filteredTupleList == getTupleList()) {
            return this;
        }
        return new Set(filteredTupleList);
    }

    /**
     * Same as the overload above, but the caller supplies the cache from convergence level to
     * member key arrays, so several sets can reuse keys already computed by isValidTuple.
     */
    public Set removeInvalidTuples(
            ICube cube,
            Map<ILevel, Map<IMember, int[]>> convLevelMap,
            ITuple contextTuple)
    {        
        ITupleList filteredTupleList = removeInvalidTuples(
                cube, tupleList, convLevelMap, contextTuple);
        if (filteredTupleList != null && filteredTupleList == getTupleList()) {
            return this;
        }
        return new Set(filteredTupleList);
    }

    /**
     * Returns the given list unchanged when there is nothing to check, or a FilteredTupleList
     * flagged as processed. Cross-join lists are split into groups of child lists that share
     * dimensions so the full product is never iterated during validation; any other list is
     * validated as a single group.
     */
    private ITupleList removeInvalidTuples(
            ICube cube,
            ITupleList tl,
            Map<ILevel, Map<IMember, int[]>> convLevelMap,
            ITuple contextTuple)
    {
        if (tl == null || tl.size() == 0) {
            return tl;
        }

        // Ordinal 0 serves as the sample for all metadata decisions; every tuple is assumed to
        // share its hierarchies and dimensions.
        ITuple sampleTuple = tl.iterator().getTuple(0);
        if (sampleTuple == null || sampleTuple.size() == 0 ) {
            return tl;
        }

        // With no cube given, the cube comes from the first member's dimension; a given cube is
        // set on the sample so later steps can read it back from the tuple.
        if (cube != null) {
            // Set the cube on the tuple so I do not have to create a new tuple
            sampleTuple.setCube(cube);
        }
        else {
            cube = sampleTuple.getMember(0).getDimension().getCube();
        }

        // Filtering applies only to a Cube that has removal of non-existent tuples enabled;
        // otherwise the list is returned untouched.
        if (cube == null || !((Cube)cube).isRemoveNonExistentTuplesEnabled()) {
            return tl;
        }

        // The flag set on the lists returned below lets repeated calls skip lists that were
        // already processed.
        if (tl.getInvalidTuplesRemoved()) {
            return tl;
        }

        if (tl instanceof CrossJoinTupleList) {

            ArrayList<Map<IHierarchy, ILevel>> hierToConvLevelMaps =
                new ArrayList<Map<IHierarchy, ILevel>>();
            // Only the convergence maps filled into hierToConvLevelMaps matter here; the returned
            // position groups are not used on this path.
            buildHierarchyGroups(sampleTuple, hierToConvLevelMaps);
          
             if (hierToConvLevelMaps.size() == 0) {
                 // No hierarchies for processing
                 tl.setInvalidTuplesRemoved(true);
                 return tl;
             }

            // figure out how we are going to filter the combined childtuplelists of the cjtl
            Map<ITupleList, List<IDimension>> tlDims = new HashMap<ITupleList, List<IDimension>>();
            Map<ITupleList, Integer> tlToChildTLPos =    new HashMap<ITupleList, Integer>();
            List<ITupleList> tlList = new ArrayList<ITupleList>(); // child TLs having a convergence level

            // order the tuplelists into groups
            List<ITupleList> tlWithNoConvLevel = new ArrayList<ITupleList>();
            ITupleList[] childTupleLists = ((CrossJoinTupleList)tl).getChildTupleLists();
            // A child list counts as having a convergence level when any hierarchy among its first
            // tuple's members is a key in any convergence map.
            for (int tlIdx = 0; tlIdx < childTupleLists.length; tlIdx++) {
                IMember[] tlFirstMems = (childTupleLists[tlIdx]).iterator().getTuple(0).getMembers();
                boolean tlHasConvLevel = false;
                for (int membIdx = 0; membIdx < tlFirstMems.length; membIdx++) {
                    IHierarchy tlHierarchy = tlFirstMems[membIdx].getHierarchy();
                    
                    for (int convLevelIdx = 0; convLevelIdx < hierToConvLevelMaps.size(); convLevelIdx++) {
                        if (hierToConvLevelMaps.get(convLevelIdx).containsKey(tlHierarchy)) {
                            tlHasConvLevel = true;
                            break;
                        }
                    }
                    
                    if (tlHasConvLevel) {
                        break;
                    }
                    
                }
                
                if (tlHasConvLevel) {
                    List<IDimension> dimList = new ArrayList<IDimension>();
                    dimList.addAll(Arrays.asList(((childTupleLists[tlIdx]).iterator().getTuple(0)).getDimensions()));
                    tlDims.put(childTupleLists[tlIdx], dimList);
                    tlList.add(childTupleLists[tlIdx]);
                }
                else {
                    tlWithNoConvLevel.add(childTupleLists[tlIdx]);
                }
                
                tlToChildTLPos.put(childTupleLists[tlIdx], tlIdx);
            }

            // Groups form by transitive closure over shared dimensions. Example: A on D1, B on D1
            // and D2, C on D2, E on D3. A seeds a group; scanning A pulls in B; scanning B, which
            // was appended to the group, pulls in C; E forms its own group. The groups are {A,B,C}
            // and {E}.
            List<List<ITupleList>> tlGroups = new ArrayList<List<ITupleList>>();
            List<ITupleList> tlGroup;
            while (!tlList.isEmpty()) {
                tlGroup = new ArrayList<ITupleList>();
                tlGroup.add(tlList.remove(0));

                // tlGroup grows inside this loop, so lists added during the scan are themselves
                // scanned for further matches.
                for (int tlGroupIdx = 0; tlGroupIdx < tlGroup.size(); tlGroupIdx++) {
                  ITupleList groupCurrentTL = tlGroup.get(tlGroupIdx);
                  int tlListIdx = 0;

                    while (tlListIdx < tlList.size()) {
                      ITupleList tlCurrentTL = tlList.get(tlListIdx);
                    boolean tlMoved = false;
                      if (haveCommonDimensions(groupCurrentTL, tlCurrentTL, tlDims)) {
                        tlGroup.add(tlCurrentTL);
                          tlList.remove(tlListIdx);
                          // don't change the while conditional by incrementing tlListIdx
                          // tlList's TL at tlListIDx is removed, so the next tl has the same indx
                          tlMoved = true;
                      }
                      if (!tlMoved) {
                                tlListIdx++;
                      }
                    }
                }
                tlGroups.add(tlGroup);
            }
            
            // Child lists with no convergence level become one-list groups so every cross-join
            // position is still covered when ordinals are combined below.
            for (int tlIdx = 0; tlIdx < tlWithNoConvLevel.size(); tlIdx++) {
                tlGroup = new ArrayList<ITupleList>();
                tlGroup.add(tlWithNoConvLevel.get(tlIdx));
    
                tlGroups.add(tlGroup);
            }

            // now I have groups with common dimensions
            boolean filterApplied = false;
            // One filter slot per group; a null slot means every combination in that group is
            // valid.
            TupleListFilter[] tlFilter = new TupleListFilter[tlGroups.size()];
            TupleListFilter filter;
            for (int tlGroupIdx =0; tlGroupIdx < tlGroups.size(); tlGroupIdx++) {
                tlGroup = tlGroups.get(tlGroupIdx);
                filter = removeInvalidTuples(cube, tlGroup, convLevelMap, contextTuple);
                if (filter != null) {
                    tlFilter[tlGroupIdx] = filter;
                    if (!filterApplied) {
                        filterApplied = true;
                    }
                }
            }

            // No group removed anything, so the original list is kept and only flagged.
            if (!filterApplied) {
                // no need to filter
                tl.setInvalidTuplesRemoved(true);
                return tl;
            }

            // time to build the output tplst
            filter = new TupleListFilter(tl.size());
            // nextOrds holds the current ordinal of each child list by its cross-join position;
            // groupOrds holds the current ordinal inside each group. Starting at -1 makes the
            // first calcNextOrds call begin at 0.
            long[] nextOrds = new long[childTupleLists.length];
            Arrays.fill(nextOrds, -1L);
            long[] groupOrds = new long[tlGroups.size()];
            Arrays.fill(groupOrds, -1L);

            // Enumerates valid combinations like an odometer. The group at groupIdx moves to its
            // next valid ordinal; on success the walk goes to the next group, and once all groups
            // are placed the combined ordinal is enabled. An exhausted group comes back as -1, so
            // it restarts at 0 next time, and the walk steps back to advance the previous group.
            int groupIdx = 0;
            while (true) {
                if (groupIdx < tlGroups.size()) {
                    // Checked once per step because the enumeration can visit the full product of
                    // the groups' valid tuples.
                    if (cancelManager != null && cancelManager.isRequestCancelled()) {
                        throw new OperationCanceledException();
                    }

                    tlGroup = tlGroups.get(groupIdx);

                    groupOrds[groupIdx] = calcNextOrds(tlGroup, tlFilter[groupIdx], tlToChildTLPos,
                            groupOrds[groupIdx] + 1, nextOrds);

                    if (groupOrds[groupIdx] != -1) {
                        groupIdx++;
                        continue;
                    }

                    // Group 0 exhausted means every combination has been visited, so the filter is
                    // complete.
                    if (groupIdx == 0) {
                        ITupleList filteredTupleList = 
                            FilteredTupleList.construct(tl, filter);
                        if (filteredTupleList != null) {
                            filteredTupleList.setInvalidTuplesRemoved(true);
                        }
                        return filteredTupleList;                            
                    }

                    groupIdx--;
                    continue;
                }

                // every group is positioned: record the combined ordinal in the filter
                long nextOrd = 0;
                // Combines child ordinals row-major with the last child varying fastest. Example:
                // child sizes [2,3] and nextOrds [1,2]: i=1 adds 2 with weight 1, weight becomes
                // 3, i=0 adds 1*3, so nextOrd is 5.
                for (int i=childTupleLists.length-1, weight=1; i>=0; weight*=childTupleLists[i--].size()) {
                    nextOrd+=(nextOrds[i] * weight);
                }

                filter.set(nextOrd, true);
                // Stepping back after recording makes the last group advance to its next valid
                // ordinal.
                groupIdx--;
            }
        }

        // handle the case where the outer TL is not a CrossJoinTupleList
        List<ITupleList> tlGroup = new ArrayList<ITupleList>();
        // A list that is not a cross join is validated as a one-list group.
        tlGroup.add(tl);
        TupleListFilter filter = removeInvalidTuples(cube, tlGroup, convLevelMap, contextTuple);
        // A null filter means nothing was removed; the same list comes back flagged, so the public
        // overloads return this.
        if (filter == null) {
            tl.setInvalidTuplesRemoved(true);            
            return tl;            
        }
        else {
            ITupleList filteredTupleList = FilteredTupleList.construct(tl, filter);
            if (filteredTupleList != null) {
                filteredTupleList.setInvalidTuplesRemoved(true);
            }

            return filteredTupleList;
        }        
    }

    /**
     * For a one-tuple list the dimensions come from its members, leaving out members on an all
     * level and calculated members; for longer lists they come from tlDimMap, which holds only
     * child lists that have a convergence level.
     */
    private List<IDimension> getTupleListDims(
            ITupleList tl,
            Map<ITupleList, List<IDimension>> tlDimMap)             // this contains only tuple lists with more than one tuple
    {
        List<IDimension> tlDims = new ArrayList<IDimension>();

        // Example: a one-tuple list whose only member sits on an all level contributes no
        // dimension, so it never joins a group through that member.
        if (tl.size() == 1) { // single member tl as opposed to 1 tuple in a cjtl
            List<IMember> membersToCheck = new ArrayList<IMember>();
            IMember members[] = (tl.iterator().getTuple(0)).getMembers();
            for (int memIdx = 0; memIdx < members.length; memIdx++) {
                // skip all-level and calculated members
                if (!((Level)members[memIdx].getLevel()).isAllLevel() &&
                    !members[memIdx].isCalculatedMember()) {
                    membersToCheck.add(members[memIdx]);
                }
            }

            if (!membersToCheck.isEmpty()) {
                for (IMember mem: membersToCheck) {
                    tlDims.add(mem.getDimension());
                }
            }
            return tlDims;
        }
        else {
            return tlDimMap.get(tl);
        }
    }

    /**
     * Dimensions are compared by identity (==), not equals, in a nested loop over both lists'
     * dimensions; the first shared one returns true.
     */
    private boolean haveCommonDimensions(
            ITupleList tl1,
            ITupleList tl2,
            Map<ITupleList, List<IDimension>> tlDimMap )
    {
        List<IDimension> tl1Dims = getTupleListDims(tl1, tlDimMap);
        List<IDimension> tl2Dims = getTupleListDims(tl2, tlDimMap);
        
        for (IDimension tl1Dim: tl1Dims) {
            for (IDimension tl2Dim: tl2Dims) {
                if (tl1Dim == tl2Dim) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a filter over the group's combined tuple ordinals, or null when there is nothing to
     * check or no tuple was found invalid. Callers treat null as keep everything.
     */
    private TupleListFilter removeInvalidTuples(
            ICube cube,
            List<ITupleList> tlGroup,
            Map<ILevel, Map<IMember, int[]>> convLevelMap,
            ITuple contextTuple)
    {
        ITupleList tl = null;

        // Several lists are cross-joined into a temporary list whose ordinals are the group
        // ordinals calcNextOrds later decodes.
        if (tlGroup.size() > 1) { // need to construct the crossJoinTupleList to process
            tl = CrossJoinTupleList.construct(tlGroup);
        }
        else {
            tl = tlGroup.get(0);

            // A single list that was already processed needs no filter.
            if (tl.getInvalidTuplesRemoved()) {
                return null;
            }
        }

        if (tl == null || tl.size() == 0) {
            return null;
        }

        ITuple sampleTuple = tl.iterator().getTuple(0);
        if (sampleTuple == null || sampleTuple.size() == 0 ) {
            return null;
        }
        // Set the cube on the tuple so I do not have to create a new tuple
        sampleTuple.setCube(cube);

        // Context members can constrain the check when they sit on other hierarchies of the list's
        // dimensions. Example: the list covers H1 of dimension D; context holds a member on H2 of
        // D and one on dimension E. retain keeps the H2 member and drops the E one, remove drops
        // nothing since H1 is absent, and the sample becomes (H1 member, H2 member).
        if (contextTuple != null && contextTuple.size() > 0) {
            IDimension[] tlDimensions = sampleTuple.getDimensions();
            contextTuple = ((Tuple)contextTuple).retain((Dimension[])tlDimensions);        

            // Drop the context hierarchies that the tuple list already covers
            IHierarchy tlHierarchies[] = sampleTuple.getHierarchies();

            for(IHierarchy tlHier: tlHierarchies) {
                contextTuple = contextTuple.remove(tlHier);            
            }

            List<IMember> fullSampleTuple = new ArrayList<IMember>();
            fullSampleTuple.addAll(Arrays.asList(sampleTuple.getMembers()));
            fullSampleTuple.addAll(Arrays.asList(contextTuple.getMembers()));
            sampleTuple = new Tuple(
                fullSampleTuple.toArray(new IMember[fullSampleTuple.size()]), contextTuple.getCube());
        }

        // A single member cannot conflict with anything, so no filtering is needed.
        if (sampleTuple.size() <= 1) {
            return null;
        }

        ArrayList<Map<IHierarchy, ILevel>> hierToConvLevelMaps =
            new ArrayList<Map<IHierarchy, ILevel>>();
        ArrayList<Integer[]> hierarchyGroups =
            buildHierarchyGroups(sampleTuple, hierToConvLevelMaps);

         if ((hierarchyGroups == null) ||
             (hierarchyGroups.size() == 0)  ||
             (hierToConvLevelMaps.size() == 0)) {
             // No hierarchies for processing
             return null;
         }
      
        // The filter is sized to the list; tupleOrd follows iteration order, so bit i belongs to
        // tuple i.
        TupleListFilter filter = new TupleListFilter(tl.size());
        boolean someTuplesFiltered = false;
        long tupleOrd = 0;
        IMember mhSubTuples[][] = new IMember[hierarchyGroups.size()][]; // Sub-tuples per hierarchy group

        for (int i=0; i<mhSubTuples.length; i++) {
            mhSubTuples[i] = new IMember[hierarchyGroups.get(i).length];
        }
        boolean validTuple;
        
        // Layout: the list tuple's members fill the front and context members fill the tail. The
        // tail is written once, the front is overwritten for each tuple.
        IMember fullTuple[] = new IMember[sampleTuple.size()];
        if (contextTuple != null) {
            IMember contextMembers[] = contextTuple.getMembers();
            for (int memIdx=0; memIdx < contextMembers.length; memIdx++) {
                int ctxtMemIdx = fullTuple.length - contextMembers.length + memIdx;
                fullTuple[ctxtMemIdx] = contextMembers[memIdx];
            }
        }
        Iterator iterator = tl.iterator();
        while (iterator.hasNext()) {
            ITuple tuple = (ITuple)iterator.next();
            
            for (int memIdx=0; memIdx<tuple.size(); memIdx++) {
                fullTuple[memIdx] = tuple.getMember(memIdx);
            }
                        
            // The sub-tuple rows are preallocated once and overwritten for each tuple.
            getMultipleHierarchiesSubTuples(fullTuple, hierarchyGroups, mhSubTuples);

            if (mhSubTuples.length == 0) {
                return null;
            }

            validTuple = true;
            // A tuple is kept only when every hierarchy group validates; the first failing group
            // decides.
            for (int i=0; i < mhSubTuples.length; i++) {
                if (! isValidTuple(
                        mhSubTuples[i],
                        convLevelMap,
                        hierToConvLevelMaps.get(i))) {
                    validTuple = false;
                    break;
                }
            }
            filter.set(tupleOrd++, validTuple);
            if (!someTuplesFiltered && !validTuple) {
                someTuplesFiltered = true;
            }
        }
        
        // A filter that removed nothing is discarded so callers can keep the unfiltered list.
        TupleListFilter retFilter = null;
        if (someTuplesFiltered) {
            retFilter = filter;
        }
        return retFilter;
    }

     private ArrayList<Integer[]> buildHierarchyGroups(
             ITuple sampleTuple,
             ArrayList<Map<IHierarchy, ILevel>> hierToConvLevelMaps)
     {
         // The cube must be a Cube; it was set on the sample by the callers.
         Cube cube = (Cube) sampleTuple.getCube();
         SecurityManagerInterface secManager = cube.getSecurityManager();

         // Only an IROLAPSecurityManager is consulted; any other security manager is treated as
         // absent.
         if ((secManager != null) &&
                          !(secManager instanceof IROLAPSecurityManager)) {
             secManager = null;
         }

         Map<IHierarchy, Integer> hierToTuplePos = new HashMap<IHierarchy, Integer>();
         Map<IDimension, ArrayList<IHierarchy>> dimHierInTuple = new HashMap<IDimension, ArrayList<IHierarchy>>();
         
         for (int memIdx=0; memIdx < sampleTuple.size(); memIdx++) {
             IMember member = sampleTuple.getMember(memIdx);
             IDimension memDim = member.getDimension();
             IHierarchy memHier = member.getHierarchy();

             // Hierarchies with security restrictions are left out of grouping, so their members
             // never constrain validity. A hierarchy appearing twice keeps its last tuple
             // position.
             if (secManager == null
                     || !((IROLAPSecurityManager)secManager).hasRestrictions(memHier)) {
                hierToTuplePos.put(memHier, memIdx);
                ArrayList<IHierarchy> hierList = dimHierInTuple.get(memDim);
                if (hierList == null) {
                    hierList = new ArrayList<IHierarchy>();
                }
                hierList.add(memHier);
                dimHierInTuple.put(memDim, hierList);
             }
         }

         ArrayList<Integer[]> hierarchyMap = new ArrayList<Integer[]>();
         Iterator<IDimension> dimIter = dimHierInTuple.keySet().iterator();
         IDimension dim;
         ArrayList<Map<IHierarchy, ILevel>> hierConvLevels;
         Map<IHierarchy, ILevel> convLevels;
         while (dimIter.hasNext()) {
             dim = dimIter.next();
             ArrayList<IHierarchy> dimHiers = dimHierInTuple.get(dim);
             int hierCount = dimHiers.size();

             // One hierarchy of a dimension in the tuple cannot conflict with itself.
             if (hierCount <= 1) {
                 continue;
             }

             // A dimension that is not a ROLAPDimension ends grouping with null, which the group
             // overload treats as nothing to process.
             if (dim instanceof ROLAPDimension) {
                 hierConvLevels = 
                      ((ROLAPDimension) dim).findConvergenceHierarchyGroups(
                         dimHiers.toArray(new IHierarchy[hierCount]));
             }
             else {
                 //Not a ROLAP dimension
                 return null;
             }

             if (hierConvLevels == null || hierConvLevels.size() == 0) {
                 // Convergence level could not be found
                 continue;
             }

             // Each convergence group appends its level map and, at the same index, its tuple
             // positions, so entry i of both lists describes the same group.
             for (int hierGroupIdx = 0; hierGroupIdx < hierConvLevels.size(); hierGroupIdx++) {
                 convLevels = hierConvLevels.get(hierGroupIdx);
                 hierToConvLevelMaps.add(convLevels);

                 // Positions are first placed by hierarchy index within the dimension, then
                 // compacted. Example: three hierarchies, H2 at tuple position 0 and H0 at
                 // position 3: hierMap [3,-1,0] compacts to [3,0], ordered by hierarchy index.
                 int hierMap[] = new int[dim.getHierarchyCount()];
                 for (int i=0; i<hierMap.length; i++) {
                     hierMap[i] = -1;
                 }

                 for (int memIdx=0; memIdx < sampleTuple.size(); memIdx++) {
                     IMember member = sampleTuple.getMember(memIdx);
                     IHierarchy memHier = member.getHierarchy();

                     if (convLevels.containsKey(memHier)) {
                         hierMap[((Hierarchy)memHier).getIndex()] = hierToTuplePos.get(memHier);
                     }
                 }

                 ArrayList<Integer> compactHierMap = new ArrayList<Integer>();

                 for (int i=0; i < hierMap.length; i++) {
                     if (hierMap[i] != -1) {
                         compactHierMap.add(hierMap[i]);
                     }
                 }
                 hierarchyMap.add(compactHierMap.toArray(new Integer[compactHierMap.size()]));
             }
         }

         return hierarchyMap;
     }

    /**
     * Copies, for each group, the members at that group's tuple positions into the matching
     * preallocated row of subTuples; row i lines up with hierarchyMGroups entry i.
     */
    private void getMultipleHierarchiesSubTuples(
             IMember tuple[],
             ArrayList<Integer[]> hierarchyMGroups,
             IMember subTuples[][])
     {
         for (int i=0; i<hierarchyMGroups.size(); i++) {
             Integer memPosInTuple[] = hierarchyMGroups.get(i);

             for (int j=0; j < memPosInTuple.length; j++) {
                 subTuples[i][j] = tuple[memPosInTuple[j]];
             }
         }
     }

    /**
     * Members of one group are compatible when their keys at the convergence level intersect. Each
     * member becomes a sorted array of level-key hash codes: its own at that level, all
     * descendants' from above it, or its single ancestor's from below. A multi-pointer merge then
     * looks for a value common to all arrays.
     */
    private boolean isValidTuple(IMember tuple[], 
                                 Map<ILevel, Map<IMember, int[]>> convLevelMap,
                                 Map<IHierarchy, ILevel> hierToConvLevelMap)
    {
        int hierCount = 0;
        ArrayList<IMember> tupMembers = new ArrayList<IMember>();
        for (int memIdx=0; memIdx<tuple.length; memIdx++) {            
            IMember member = tuple[memIdx];
            
            // If the member is a calculated member or a null member, ignore it
            // for processing
            if (member.isCalculatedMember() || (member instanceof NullMember)) {
               continue;
            }
            
            Level memLevel = (Level)member.getLevel();         
            if (memLevel.isAllLevel()) {
               continue;
            }
        
            IHierarchy memHier = member.getHierarchy();

            // Get the convergence level from the hierarchy 
            // and if the convergence level is found 
            //          get the convergence level keys for the
            //          member from the cache. If unavailable, compute
            ILevel convergenceLevel = hierToConvLevelMap.get(memHier);
            if (convergenceLevel != null ) {
                hierCount++;
                // check member keys against convergence level keys
                tupMembers.add(member);            
            }        
        }

        // With fewer than two constrained members there is nothing to cross-check.
        if (hierCount < 2) {
            // No hierarchies for processing
            return true;
        }

        // Rows line up with tupMembers, one key array per constrained member.
        int convergenceMemIdx[][] = new int[hierCount][];
        
        for (int memIdx=0; memIdx<tupMembers.size(); memIdx++) {
            IMember member = tupMembers.get(memIdx);
            ILevel memLevel = member.getLevel();
            IHierarchy memHier = member.getHierarchy();

            ILevel convergenceLevel = hierToConvLevelMap.get(memHier);
            
            if (convergenceLevel == null) {
                continue;
            }

            // Get the convergence member labels and store as integers 
            // This will reduce the amount of memory used 
            Map<IMember, int[]> memConvLevelMap = convLevelMap.get(convergenceLevel);
            // Keys are cached by convergence level, then by member, in the caller's map. A freshly
            // created inner map is empty, so the lookup is skipped.
            if (memConvLevelMap == null) {
                memConvLevelMap = new HashMap<IMember, int[]>();
                convLevelMap.put(convergenceLevel, memConvLevelMap);
            }
            else {                
                convergenceMemIdx[memIdx] = memConvLevelMap.get(member);
                if (convergenceMemIdx[memIdx]!= null) {
                    // No need to compute again                    
                    continue;
                }
            }
            
            // A member already at the convergence level yields one key; this case is not cached.
            if (memLevel.getIndex() == convergenceLevel.getIndex()) {
                convergenceMemIdx[memIdx] = 
                        new int[] { ((ROLAPMemberProxy)member).getLevelKeys().hashCode() };
            }
            else if(memLevel.getIndex() < convergenceLevel.getIndex()) {
                // A member above the convergence level yields all its descendants there. Their key
                // hashes are sorted ascending, which the merge below needs, and cached.
                ArrayList<IMember> descList 
                   = MemberOperations.getDescendantsOp(
                        (IMemberCubics)member, convergenceLevel, 0,
                        true, null);
                convergenceMemIdx[memIdx] = new int[descList.size()];
                for (int descIdx=0; descIdx<descList.size(); descIdx++) {
                    convergenceMemIdx[memIdx][descIdx] = ((ROLAPMemberProxy)descList.get(descIdx)).getLevelKeys().hashCode();
                }
                Arrays.sort(convergenceMemIdx[memIdx]);
                
                memConvLevelMap.put(member, convergenceMemIdx[memIdx]);
            }
            else {
                // A member below the convergence level walks up one parent at a time; a step that
                // lands above that level means no ancestor exists at it, and the tuple is invalid.
                IMember ancestor = member;
                int convLevelIndex = convergenceLevel.getIndex();
                while (ancestor != null && ! (ancestor instanceof NullMember) &&
                         ancestor.getLevel().getIndex() > convLevelIndex) {
                    ancestor = MemberOperations.getParentOp(
                                ancestor.getParent(), false, null);
                    if (ancestor.getLevel().getIndex() < convLevelIndex) {
                         ancestor = null;
                    }
                }
                if ( ancestor == null) {
                    return false;
                }
                // Without level keys at the convergence level the ancestor cannot be matched, so
                // the tuple is invalid.
                if ( ((ROLAPMemberProxy)ancestor).getLevelKeys() == null ) {
                    //Should be a unique member at convergence level
                    return false;
                }
                convergenceMemIdx[memIdx] = new int[] {((ROLAPMemberProxy)ancestor).getLevelKeys().hashCode()};

                memConvLevelMap.put(member, convergenceMemIdx[memIdx]);
            }
        }

        // Intersection of sorted arrays. Example: A=[3,7,9], B=[5,7]. 3 and 5 differ, max 5, A
        // moves to 7. Then 7 and 5 differ, max 7, B moves to 7. Both hold 7, so the tuple is
        // valid. Running off the end of any array means no common key.
        int convMemberPos[] = new int[hierCount];
        while (true) {
            boolean match = true;
            int max = Integer.MIN_VALUE;
            for (int i=0; i<convMemberPos.length-1; i++) {
                if (match && (convergenceMemIdx[i][convMemberPos[i]] != 
                        convergenceMemIdx[i+1][convMemberPos[i+1]])) {
                    match = false;
                }
               
                max = Math.max(max,convergenceMemIdx[i][convMemberPos[i]]);
            }

            max = Math.max(max,convergenceMemIdx[convMemberPos.length-1][convMemberPos[convMemberPos.length-1]]);
            if (match) {
                return true;
            }
            else {
                // No match, need to recharge convMemberPos 
                // Find a value which is >= max for each position
                for (int i=0; i<convMemberPos.length; i++) {
                    // Each position advances to the first value at least max; the values are hash
                    // codes, so comparison is by hash.
                    while (convergenceMemIdx[i][convMemberPos[i]] < max) {
                        convMemberPos[i]++;
                        if (convMemberPos[i] >= convergenceMemIdx[i].length) {
                            // No more possible matches
                            return false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the group's next valid ordinal at or after groupOrd: the filter's next enabled tuple
     * when a filter exists, otherwise groupOrd itself while it stays below the product of list
     * sizes. The ordinal is decoded into per-list ordinals written to nextOrds at each list's
     * cross-join position; -1 means exhausted.
     */
    private long calcNextOrds(
            List<ITupleList> tlGroup,
            TupleListFilter tlFilter,
            Map<ITupleList, Integer> tlToChildTLPos,
            long groupOrd,
            long[] nextOrds)
    {
      long nextGroupOrd = 0;
      if (tlFilter != null) {
            nextGroupOrd = tlFilter.nextEnabledTuple(groupOrd);
        if (nextGroupOrd == -1) {
              // no more tuples available from this tuple list, return to a previous one
            return -1;
        }
      }
      else {
          nextGroupOrd = groupOrd;
          long groupSize = 1;
          // The loop header computes the product of the group's list sizes; its body is empty.
          for (int i=0; i<tlGroup.size(); groupSize *= tlGroup.get(i++).size());
          if (nextGroupOrd >= groupSize) {
              return -1;
          }
      }
      // if null, then everything in group is correct
      long weight = 1;
        // Decodes last-fastest. Example: list sizes [4,3] and nextGroupOrd 7: the second list gets
        // 7%3=1, the weight becomes 3, and the first gets (7/3)%4=2.
        for (int i=tlGroup.size()-1; i>=0; weight *= tlGroup.get(i--).size()) {
            nextOrds[tlToChildTLPos.get(tlGroup.get(i))] = (nextGroupOrd / weight) % tlGroup.get(i).size();
        }
    
      return nextGroupOrd;
    }

     
    /**
     * Add a dimension to the list of dimensions traversed to get to the
     * members in tuples of this set.
     */
    public void addCurrentMemberDimension(IDimension d)
    {
        // Created on first use so sets without current-member data carry no HashSet.
        if (currentMemberDimensions == null) {
            currentMemberDimensions = new HashSet<IDimension>();
        }
        currentMemberDimensions.add(d);
    }

    /**
     * Add a hierarchy traversed to get to the members in tuples of 
     * this set.
     */
    public void addCurrentMemberHierarchy(IHierarchy h)
    {
        if (currentMemberHierarchies == null) {
            currentMemberHierarchies = new HashSet<IHierarchy>();
        }
        currentMemberHierarchies.add(h);
    }

    /**
     * Add an array of dimensions traversed to get to the members in tuples of 
     * this set.
     */
    public void addCurrentMemberDimensions(IDimension ds[])
    {
        // An empty array allocates nothing; duplicates collapse in the HashSet.
        if (ds.length > 0) {
            if (currentMemberDimensions == null) {
                currentMemberDimensions = new HashSet<IDimension>();
            }

            currentMemberDimensions.addAll(Arrays.asList(ds));
        }
    }

    /**
     * Add an array of hierarchies traversed to get to the members in tuples of 
     * this set.
     */
    public void addCurrentMemberHierarchies(IHierarchy hs[])
    {
        if (hs.length > 0) {
            if (currentMemberHierarchies == null) {
                currentMemberHierarchies = new HashSet<IHierarchy>();
            }

            currentMemberHierarchies.addAll(Arrays.asList(hs));
        }
    }

    /**
     * Return the array of dimensions traversed to get to the members in tuples
     * of this set.
     */
    public Dimension[] getCurrentMemberDimensions()
    {
        // toArray into a Dimension array means every stored IDimension must be a Dimension, or
        // Java throws ArrayStoreException.
        if (currentMemberDimensions == null) {
            return new Dimension[0];
        }
        else {
            return currentMemberDimensions.toArray(new Dimension[0]);
        }
    }

    public Hierarchy[] getCurrentMemberHierarchies()
    {
        if (currentMemberHierarchies == null) {
            return new Hierarchy[0];
        }
        else {
            return currentMemberHierarchies.toArray(new Hierarchy[0]);
        }
    }

    /** Note that this is *not* in order of the dimensions, but matches the order of the passed in (context) set.
     */
    public Dimension[] getCurrentMemberDimensions(ISet contextSet)
    {
        // Example: context dimensions [T, G, P] and current-member dimensions {P, T} give [T, P].
        if (currentMemberDimensions == null) {
            return new Dimension[0];
        }
        else {
            ArrayList<IDimension> currMemberDims = new ArrayList<IDimension>();
            IDimension[] contextDims = contextSet.getDimensions();

            for (int i=0; i<contextDims.length; i++) {
                if (currentMemberDimensions.contains(contextDims[i])) {
                    currMemberDims.add(contextDims[i]);
                }
            }
            return currMemberDims.toArray(new Dimension[0]);
        }
    }

    /** Note that this is *not* in order of the hierarchies, but matches the order of the passed in (context) set.
     */
    public Hierarchy[] getCurrentMemberHierarchies(ISet contextSet)
    {
        if (currentMemberHierarchies == null) {
            return new Hierarchy[0];
        }
        else {
            ArrayList<IHierarchy> currMemberHiers = new ArrayList<IHierarchy>();
            IHierarchy[] contextHiers = contextSet.getHierarchies();

            for (int i=0; i<contextHiers.length; i++) {
                if (currentMemberHierarchies.contains(contextHiers[i])) {
                    currMemberHiers.add(contextHiers[i]);
                }
            }
            return currMemberHiers.toArray(new Hierarchy[0]);
        }
    }

    /**
     * returns true if this Set is a current member set.
     */
    public boolean isCurrentMemberSet()
    {
        // True only for one-position tuples that also carry current-member dimensions.
        int setTupleSize = getHierarchyCount();
        Dimension[] currMemberDims = getCurrentMemberDimensions();
        return ((setTupleSize == 1) && (currMemberDims.length > 0));
    }

    /** 
     * replaces a member in ALL tuples with the passed in member
     *
     * set-ops put a restriction on all tuples in a set to have the same
     * dimensionality. hence, we need to just look in at the first tuple for
     * this information.
     *
     * @param m - the member to replace the existing member with
     */
    public void replaceMember(IMember m)
        throws InterpreterException
    {
        // The position is found by hierarchy when multiple hierarchies are supported, otherwise by
        // dimension. The tuple list replaces the member at that position, and the cached metadata
        // is reset because cardinality and flags may have changed.
        int index;

        if (multipleHierarchySupport()) {
            index = getHierarchyIndex(m.getHierarchy());
        }
        else {
            index = getDimensionIndex(m.getDimension());
        }

        if (getTupleList() != null) {
            getTupleList().replaceMember(index, m);
        }
        this.resetDimensionCardinality();
    }

    /**
     * Keeps only the positions holding a single distinct member, taken from tuple 0. Example:
     * (a,x),(a,y) gives the one-tuple set {(a)}. A one-tuple set returns this; an empty set gives
     * a set with one empty tuple.
     */
    public ISet getSingleTupleSet()
    {
        if (size() == 1) {
            return this;
        }

        getSingleMemberHierarchyFlags();
        ArrayList<IMember> al = new ArrayList<IMember>();
        if (size() > 0) {
            ITuple t = getTuple(0);
            for (int i=0; i<singleMemberHierarchyFlags.length; i++) {        
                if (singleMemberHierarchyFlags[i]) {
                    al.add(t.getMember(i));
                }
            }
        }
        return new Set(new Tuple(al.toArray(new IMember[al.size()])));
    }

    /**
     * Complement of getSingleTupleSet: removes the single-member hierarchies and keeps duplicates.
     * Example: (a,x),(a,y) gives (x),(y).
     */
    public ISet getMultipleTupleSets()
    {
        ISet singleTupleSet = getSingleTupleSet();
        return removeHierarchies(singleTupleSet.getHierarchies(), false);
    }

    /** Merges a set into another by adding the dimensions of that set
     * to all terms.  For example, if set this is <[Dim1].mbr1, [Dim2].mbr2>
     * and an input set is [Dim2].[mbr3], [Dim3].[mbr4], [Dim4].[mbr5]},
     * the output will be <[Dim1].mbr1, [Dim2].mbr2, [Dim3].[mbr4], 
     * [Dim4].[mbr5]>.  
     * This is equivalent to this ctj (input1 - input2)
     * @param s Set to merge in
     * @return Merged set
     */
    public CrossJoinedSet mergeSet(ISet s)
        throws InterpreterException
    {
        // Removes from this every hierarchy (or dimension) of s, keeping duplicates, then
        // cross-joins the rest with s; crossjoin builds a CrossJoinedSet, which makes the cast
        // hold.
        ISet cjs = null;
        if (multipleHierarchySupport()) {
            IHierarchy[] hiers = s.getHierarchies();
            cjs = this.removeHierarchies(hiers, true);
            cjs = ((Set) cjs).crossjoin(s);
            return (CrossJoinedSet) cjs;
        }
        else {
            IDimension[] dims = s.getDimensions();
            cjs = this.removeDimensions(dims, true);
            cjs = ((Set) cjs).crossjoin(s);
            return (CrossJoinedSet) cjs;
        }
    }

    public boolean multipleHierarchySupport()
    {
        return multipleHierarchySupport(null);
    }

    /**
     * The first call decides and caches; a cube passed on later calls has no effect. An empty set
     * caches false. Otherwise the first dimension's cube is used when none is given, and it must
     * be a Cube.
     */
    public boolean multipleHierarchySupport(ICube cube)
    {
        if (multHierSupport != null) {
            return multHierSupport.booleanValue();
        }

        IDimension[] dims = getDimensions();
        if (dims.length == 0) {
            this.multHierSupport = new Boolean(false);
            return multHierSupport.booleanValue();
        }

        if (cube == null) {
            cube = dims[0].getCube();
        }
        multHierSupport = new Boolean(((Cube)cube).multipleHierarchySupport());
        return multHierSupport.booleanValue();

    }

    @Deprecated
    public HashSet<IMember>[] selectionsInDimensions(IDimension[] dims)
    {
        // Entry i holds the distinct members the tuple list reports for dims[i].
        HashSet<IMember>[] result = new HashSet[dims.length];
        IMember[][]mems = getMembers(dims);
        for (int i=0; i<dims.length; i++) {
            result[i] = new HashSet<IMember>();
            result[i].addAll(Arrays.asList(mems[i]));        
        }
        return result;    
    }

    public HashSet<IMember>[] selectionsInHierarchies(IHierarchy[] hiers)
    {
        // Entry i holds the distinct members the tuple list reports for hiers[i].
        HashSet<IMember>[] result = new HashSet[hiers.length];
        IMember[][]mems = getMembers(hiers);
        for (int i=0; i<hiers.length; i++) {
            result[i] = new HashSet<IMember>();
            result[i].addAll(Arrays.asList(mems[i]));        
        }
        return result;    
    }

    // this is done lazily
    public boolean[] getSingleMemberHierarchyFlags()
    {
        // Two paths: reuse the cardinality array if it was already computed, or scan the tuples.
        // Scan example: (a,x,p),(a,y,p),(a,z,q) clears position 1 at the second tuple and position
        // 2 at the third; position 0 stays true. The scan stops once every position is false, and
        // a one-tuple set is all true at once.
        if (singleMemberHierarchyFlags == null) {
            IHierarchy[]hiers = getHierarchies();
            singleMemberHierarchyFlags = new boolean[hiers.length];

            if (dimensionCardinality == null) {
                ArrayList<IMember>[] hierUniqueMems = new ArrayList[hiers.length];
                for (int i=0; i<hiers.length; i++) {
                    singleMemberHierarchyFlags[i] = true;
                    hierUniqueMems[i] = new ArrayList<IMember>(2);
                }

                if (size() == 1) {
                    return singleMemberHierarchyFlags;
                }

                int numSingleMemHiers = hiers.length;

                IIterator it = iterator();
                while (it.hasNext()) {
                    Tuple t = (Tuple) it.next();
                    for (int i=0; i<t.size(); i++) {
                        // A position already false is skipped; its list holds at most two members,
                        // so contains stays cheap.
                        if (singleMemberHierarchyFlags[i] &&
                            !hierUniqueMems[i].contains(t.getMember(i))) {
                            hierUniqueMems[i].add(t.getMember(i));
                            if (hierUniqueMems[i].size() > 1) {
                                // This hierarchy cannot be treated as single member hierarchy
                                singleMemberHierarchyFlags[i] = false;
                                numSingleMemHiers--;
                            }
                        }
                    }
                    if (numSingleMemHiers == 0) {
                        break;
                    }
                }
            }
            else {
                // If dimensionCardialities are already calculated, then 
                // just use the dimensionCardialities to calculate single 
                // member hierarchies
                for (int i=0; i<hiers.length; i++) {
                   // Cardinality is indexed by tuple position; a count of 1 means a single member.
                   singleMemberHierarchyFlags[i] = (dimensionCardinality[i] == 1);
                }
            }
        }

        return singleMemberHierarchyFlags;
    }

    // this is done lazily
    public int[] getDimensionCardinality()
    {
        // Counts distinct members per tuple position in one full pass using HashSets. Example:
        // (a,x),(a,y),(b,x) gives [2,2].
        if (dimensionCardinality == null) {
            int tupleSize = getHierarchyCount();

            HashSet<IMember>[] hs = new HashSet[tupleSize];

            for (int i=0; i<hs.length; i++) {
                hs[i] = new HashSet<IMember>();
            }

            IIterator it = iterator();
            while (it.hasNext()) {
                Tuple t = (Tuple) it.next();
                for (int i=0; i<t.size(); i++) {
                    hs[i].add(t.getMember(i));
                }
            }

            dimensionCardinality = new int[hs.length];
            for (int i=0; i<hs.length; i++) {
                dimensionCardinality[i] = hs[i].size();
            } 
        }
        return dimensionCardinality;
    }

    public IMember[] getMembers(IDimension d)
    {
        if (tupleList != null) {
            return tupleList.getMembers(d);
        }
        else {
            return new IMember[0];
        }
    }

    public IMember[][] getMembers(IDimension[] d)
    {
        if (tupleList != null) {
            return tupleList.getMembers(d);
        }
        else {
            return new IMember[0][0];
        }
    }

    /**
     * One entry per tuple in set order, duplicates kept, null members skipped; the position comes
     * from getDimensionIndex.
     */
    public IMember[] getMembersRetainDuplicates(IDimension d)
    {
        ArrayList<IMember> result = new ArrayList<IMember>();
        int dimIndex = getDimensionIndex(d);

        for (long i=0; i<this.size(); i++) {
            ITuple tuple = getTuple(i);
            IMember m = tuple.getMember(dimIndex);
            if (m != null) {
                result.add(m);
            }
        }
        return result.toArray(new IMember[0]);}

    public IMember[] getMembersRetainDuplicates(IHierarchy h)
    {
        ArrayList<IMember> result = new ArrayList<IMember>();
        // Same as the dimension overload, but the position comes from getHierarchyIndex.
        int hierIndex = getHierarchyIndex(h);

        for (long i=0; i<this.size(); i++) {
            ITuple tuple = getTuple(i);
            IMember m = tuple.getMember(hierIndex);
            if (m != null) {
                result.add(m);
            }
        }
        return result.toArray(new IMember[0]);
    }

    public IMember[] getMembers(IHierarchy h)
    {
        if (tupleList != null) {
            return tupleList.getMembers(h);
        }
        else {
            return new IMember[0];
        }
    }

    public IMember[][] getMembers(IHierarchy[] h)
    {
        if (tupleList != null) {
            return tupleList.getMembers(h);
        }
        else {
            return new IMember[0][0];
        }
    }

    /**
     * The number of dimensions of this set's tuples (see getDimensions).
     */
    public int getDimensionCount()
    {
        // Fills the dimension cache as a side effect.
        return getDimensions().length;
    }

    /**
     * Read from tuple 0 only, so all tuples are taken to share the same dimensions.
     */
    public IDimension[] getDimensions()
    {
        // Avoid calling getTuple until dim is actually called for.
        if (currentDimensions == null) {
            if (size() != 0) {
                currentDimensions = getTuple(0).getDimensions();
            }
            else {
                currentDimensions = new Dimension[0];
            }
        }

        return currentDimensions;
    }

    public IHierarchy[] getHierarchies()
    {
        // Avoid calling getTuple until dim is actually called for.
        if (currentHierarchies == null) {
            // Filled from tuple 0 on first use and cleared by resetDimensionCardinality.
            if (size() != 0) {
                currentHierarchies = getTuple(0).getHierarchies();
            }
            else {
                currentHierarchies = new Hierarchy[0];
            }
        }

        return currentHierarchies;
    }
    /**
     * Uses the cache when filled but does not fill it; it asks tuple 0 for its size instead.
     */
    public int getHierarchyCount()
    {
        if (currentHierarchies != null) {
            return currentHierarchies.length;
        }

        if (size() != 0) {
            return getTuple(0).size();
        }
        return 0;
    }

    /**
     * A filled cache is searched by equals; otherwise tuple 0 answers without filling the cache.
     * An empty set contains nothing.
     */
    public boolean contains(IDimension dimension)
    {
        boolean result = false;

        if (currentDimensions != null) {
            for(IDimension dim: currentDimensions) {
                if (dim.equals(dimension)) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        if (size() != 0) {
          result = getTuple(0).contains(dimension);
        }
        return result;
    }

    public boolean contains(IHierarchy hierarchy)
    {
        boolean result = false;

        if (currentHierarchies != null) {
            for(IHierarchy hier: currentHierarchies) {
                if (hier.equals(hierarchy)) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        if (size() != 0) {
             result = getTuple(0).contains(hierarchy);
        }
        return result;
    }

    /**
     * Linear search by equals; returns the first matching position or -1 when absent.
     */
    public int getDimensionIndex(IDimension dimension)
    {
        int result = 0;
        boolean gotDimension = false;

        IDimension[] dims = getDimensions();
        while ((result < dims.length) && 
               !gotDimension) {
            if (dims[result].equals(dimension)) {
                gotDimension = true;
            }
            else {
                result++;
            }
        }
        if (!gotDimension) {
            return -1;
        }
        return result;
    }

    /**
     * Linear search by equals over getHierarchies; returns the first matching position or -1 when
     * absent.
     */
    public int getHierarchyIndex(IHierarchy hierarchy)
    {
        int result = 0;
        boolean gotHierarchy = false;

        IHierarchy[] hiers = getHierarchies();
        while ((result < hiers.length) && !gotHierarchy) {
            if (hiers[result].equals(hierarchy)) {
                gotHierarchy = true;
            }
            else {
                result++;
            }
        }
        if (!gotHierarchy) {
            return -1;
        }
        return result;
    }

    public ISet crossjoin(ISet s)
        throws InterpreterRuntimeException
    {
        return crossjoin(s, true);
    }

    /**
     * The check flag is not used; the result is a CrossJoinedSet of this followed by s.
     */
    public ISet crossjoin(ISet s, boolean check)
        throws InterpreterRuntimeException
    {
        return new CrossJoinedSet(new ISet[] { this, s } );
    }

    public ITuple getTuple(long index)
    {
        // A negative size marks an overflowed huge set; the bound check is skipped then and the
        // index goes straight to the shared iterator.
        if (index < size() || size() < 0) {
            //should cache lastTpulePosition in set to make multiple
            //sequential fetches faster. Use the iterator class. CHECK
            return tupleListIterator.getTuple(index);
        }
        else {
            throw new RuntimeException("Index out of range in tuple access. " 
                                        + this + " index " + index);
        }
    }

    public ITuple getTuple(BigInteger index)
    {
        // Compares against the exact BigInteger size, so this form also works for sets whose long
        // size overflowed.
        if (index.compareTo(noOverflowSize()) < 0) {
            //should cache lastTpulePosition in set to make multiple
            //sequential fetches faster. Use the iterator class. CHECK
            return tupleListIterator.getTuple(index);
        }
        else {
            throw new RuntimeException("Index out of set range in tuple access. " 
                                        + this + " index: " + index.toString());
        }
    }

    /**
     * Returns array of indexes of all occurrences of the tuple in the Set that
     * match members of this tuple that are in hierarchies represented by the
     * Set 
     */
    public long[] getOrdinals(ITuple tuple)
    {
        return getOrdinals(tuple, true);
    }

   /**
    * Returns array of indexes of all occurrences of the tuple in the Set that
    * match members of this tuple that are in hierarchies represented by the
    * Set 
    *
    * @param tuple tuple that contains set of values to search for
    * @param exactMatch if true member values in the tuple must match exactly
    * if false then it checks to see if the value for the hierarchy is the same
    */
    public long[] getOrdinals(ITuple tuple, boolean exactMatch)
    {
        IMember mems[] = tuple.getMembers();

        // Rebuilds the search key in the set's hierarchy order, as wide as the tuple list.
        // Example: set hierarchies [H0,H1,H2] and tuple (m on H2, n on H0) give [n, null, m]. A
        // member on a hierarchy outside the set returns no ordinals.
        if (!exactMatch) {
            // Create a new tuple with set of members in the correct order for searching
            mems = new IMember[getTupleList().width()];
            IHierarchy[] hiers = getHierarchies();
            for (int inx = 0; inx < tuple.size(); inx++) {
                IMember mem = tuple.getMember(inx);
                int hierIndex = 0;
                while ((hierIndex < hiers.length) && 
                       !hiers[hierIndex].equals(mem.getHierarchy())) {
                    hierIndex++;
                }

                if (hierIndex >= hiers.length){
                    // Could not find appropriate hierarchy in set for the member
                    return new long[0];
                }
                mems[hierIndex] = mem;
            }
        }

        // The ordinals returned by find are read as Long values.
        List<Number> indices = getTupleList().find(mems, false);
        long[] result = new long[indices.size()];
        Iterator<Number> it = indices.iterator();
        int inx = 0;
        while (it.hasNext()) {
            result[inx++] = ((Long)it.next()).longValue();
        }

        return result;
    }

    /**
     * getOrdinalsMap is used to get a map of all the unique combinations
     * of the input dimensions (refereed to as the Mapping dimensions) to 
     * minimal tuple
     * ordinals in that combination.  Minimal tuple is he tuple with the 
     * mapping dimenisons and the all levels for the non mapping dimensions
     */
    public HashMap<Tuple, long[]> getOrdinalsMap(IDimension[] mapDims)
        throws InterpreterException
    {
        // Groups set ordinals by each tuple reduced to mapDims; every tuple is copied before
        // retain is applied. Example: (a,x),(a,y),(b,x) on the first dimension gives {(a):[0,1],
        // (b):[2]}.
        HashMap<Tuple, long[]> tupleToIndexes =
                       new HashMap<Tuple, long[]>();
        long tupleOrdinal = 0;
        IIterator setIter = iterator();
        while (setIter.hasNext()) {
            Tuple tuple = null;
            long indexes[] = null;
            tuple =(Tuple)((ITuple)(setIter.next())).copy();
            tuple = tuple.retain((Dimension[])mapDims);
            indexes = tupleToIndexes.get(tuple);
            if (indexes == null) {
                indexes = new long[]{tupleOrdinal++};
            }
            else {
                // The ordinal array grows by one for each repeat of a key.
                long[]newIndexes = new long[indexes.length +1];
                System.arraycopy(indexes, 0, newIndexes, 0, indexes.length);
                newIndexes[indexes.length] = tupleOrdinal++;
                indexes = newIndexes;
            }
            tupleToIndexes.put(tuple, indexes);
        }

        return tupleToIndexes;
    }

     /**
     * Check getOrdinalsMap(IDimension[] mapDims).
     * This method uses an array of Hierarchies instead of Dimensions.
     */
    public HashMap<Tuple, long[]> getOrdinalsMap(IHierarchy[] mapHiers)
        throws InterpreterException
    {
        // Same grouping as the dimension form, with tuples reduced by hierarchy.
        HashMap<Tuple, long[]> tupleToIndexes =
                       new HashMap<Tuple, long[]>();
        long tupleOrdinal = 0;
        IIterator setIter = iterator();
        while (setIter.hasNext()) {
            Tuple tuple = null;
            long indexes[] = null;
            tuple =(Tuple)((ITuple)(setIter.next())).copy();
            tuple = tuple.retain(mapHiers);
            indexes = tupleToIndexes.get(tuple);
            if (indexes == null) {
                indexes = new long[]{tupleOrdinal++};
            }
            else {
                long[]newIndexes = new long[indexes.length +1];
                System.arraycopy(indexes, 0, newIndexes, 0, indexes.length);
                newIndexes[indexes.length] = tupleOrdinal++;
                indexes = newIndexes;
            }
            tupleToIndexes.put(tuple, indexes);
        }

        return tupleToIndexes;
    }

    /**
     * A null tuple list counts as 0; a negative value marks an overflowed huge set.
     */
    public long size()
    {
        if (getTupleList() != null) {
           return getTupleList().size();
        }
        return 0;
    }

    public boolean hasMultipleTuples()
    {
        // A negative size marks overflow, which means many tuples.
        return (size() > 1 || size() < 0);
    }

    /**
     * The exact size, usable when size() has overflowed.
     */
    public BigInteger noOverflowSize()
    {
        if (getTupleList() != null) {
           return getTupleList().noOverflowSize();
        }
        return BigInteger.ZERO;
    }

    /** Display limited number of tuples so memory is not over consumed during
     * print.
     */
    public String toString()
    {
        // A non-negative size prints tuples until index MAX_TUPLES_TO_DISPLAY+1, then a size note;
        // for 500 tuples that is ordinals 0 to 101. A negative size prints the first tuple and the
        // BigInteger size.
        long setSize = size();
        StringBuilder setStr = new StringBuilder();
        setStr = setStr.append("{");
        if (setSize >= 0) {
            for (int tupleIdx=0; tupleIdx < setSize; tupleIdx++) {
                ITuple tuple = getTuple(tupleIdx);
                setStr = setStr.append("\r\n").append(tuple.toString()).append(
                                            tupleIdx < setSize-1 ? "," : "");
                if (tupleIdx > MAX_TUPLES_TO_DISPLAY) {
                    setStr = setStr.append("...Large Set (").append(
                                             size()).append(" tuples)");
                    break;
                }
            }
        } else {
            ITuple tuple = getTuple(0);
            setStr = setStr.append(" \r\n").append(tuple.toString());
            setStr = setStr.append("...Huge Set ( ").append(
                                             noOverflowSize()).append(" tuples )");
        }

        setStr = setStr.append("\r\n}");
        return setStr.toString();
    }
        
    /** Display limited number of tuples so memory is not over consumed during
     * printing.
    */
    public void toXML(XMLWriter xmlWriter)
    {
        // More than MAX_TUPLES_TO_DISPLAY tuples writes only a largeSet attribute and no tuple
        // elements.
        xmlWriter.beginElement("Set", -1);
        if (size() > MAX_TUPLES_TO_DISPLAY) {
            xmlWriter.attribute("largeSet", true);
        } else {
            IIterator it = iterator();
            while (it.hasNext()) {
                Tuple tuple = (Tuple) it.next();
                tuple.toXML(xmlWriter);
            }
        }
        xmlWriter.endElement();
    }

    public String toHTMLString()
    {
        String s;
        // Large sets fall back to toString, which truncates the listing itself.
        if (size() > MAX_TUPLES_TO_DISPLAY) {
            s = toString();
        } else {
            if (size() > 0) {
                s = "<ul>{ " + getTuple(0).toString();
                for (int i=1; i<size(); i++) {
                    s +=",<li>"+getTuple(i).toString();
                }
                s += "}</ul>";
            } else {
                s = "{}";
            }
        }
        return s;
    }

    
    /**
     * Indexes the smaller set and streams the larger one; the result filters this set's list, so
     * it keeps this set's order. Two empty-input cases return an empty Set, while an empty
     * intersection becomes a one-tuple set of NullMembers.
     */
    public Set intersect(Set s, boolean allowDuplicates)
        throws InterpreterException
    {
        if (isEmpty() || s.isEmpty()) {
            return new Set(new Tuple[0]);
        }
        
        Set result = null;

        Set sets[] = new Set[] { this, s };
        // For slightly more readable code.
        final int firstSet = 0;
        final int secondSet = 1;

        // On equal sizes the second set is treated as the small one.
        final boolean firstSetSmaller = sets[firstSet].size() < sets[secondSet].size();
        int smallSet;
        int largeSet; 

        if (firstSetSmaller) {
            smallSet = firstSet;
            largeSet = secondSet;
        } 
        else {
            smallSet = secondSet;
            largeSet = firstSet;
        }

        // Can we expect the intersection to be large? 
        final boolean filterSmallSet = firstSetSmaller;
        ITupleListFilter filter = null;
        // Can we use a sparse filter?, if not use a TupleListfilter
        if (!filterSmallSet && sets[smallSet].size() * 128 < sets[largeSet].size()) {
            filter = new TupleListSparseFilter();
        } else {
            filter = new TupleListFilter(size());
        }

        // Create a Tuple index of the small set.
        TupleIndex matchCandidates = new TupleIndex(sets[smallSet], "stintr", true); 
        ITupleIterator iterLg = sets[largeSet].getTupleList().iterator();
        long ord = 0;
        while (iterLg.hasNext()) {
            Tuple tuple = (Tuple) iterLg.next();
            if (matchCandidates.contains(tuple)) {
                // When this set is the small one, the index holds this set's tuples and matches
                // are removed; what stays is the tuples of this set with no partner in s. Example:
                // this=(a),(b), s=(a),(c),(d) leaves {b}.
                if (filterSmallSet) {
                    matchCandidates.remove(tuple);
                } else {
                    // When this set is the large one, each of its matching ordinals is enabled
                    // directly; removing the match when duplicates are not allowed stops later
                    // copies from matching.
                    filter.enable(ord);
                    if (!allowDuplicates) {
                        matchCandidates.remove(tuple);
                    }
                }
                // Nothing left in the index means no later tuple can change the result.
                if (matchCandidates.isEmpty()) {
                    // We already found all the matches for the small set
                    break;
                }
            }
            ord++;
        }

        if (filterSmallSet) {
            ITupleIterator iterSm = sets[smallSet].getTupleList().iterator();
            ord = 0;
            while (iterSm.hasNext()) {
                Tuple tuple = (Tuple) iterSm.next();
                // Second pass of the small-set mode: tuples not left in the index matched
                // something. Continuing the example, (a) is enabled and (b) is not. Tuples with
                // null members are excluded, and enabled tuples go back into the index to drop
                // later duplicates.
                if (!matchCandidates.contains(tuple) && !tuple.containsNullMember()) {
                    filter.enable(ord);
                    if (!allowDuplicates) {
                        // This allows removing duplicates coming from the small set.
                        matchCandidates.add(tuple);
                    }
                }
                ord++;
            }
        }

        matchCandidates.close();
        // Create tupleList with the filter.
        ITupleList tl = FilteredTupleList.construct(sets[firstSet].getTupleList(), filter);
        if (!allowDuplicates && tl != null) {
            tl.setDistinctFlag(true);
        }

        // The NullMember tuple keeps the hierarchy shape, so an empty intersection has size 1 here
        // rather than 0.
        if (tl != null && tl.size() > 0 ) {
            result = new Set(tl);
        }
        else { 
            IHierarchy[] setHiers = getHierarchies();
            IMember[] tupleMembers = new NullMember[setHiers.length];

            for (int i=0; i<setHiers.length; i++) {
                tupleMembers[i] = NullMember.getNullMember(setHiers[i]);
            }

            result = new Set(new Tuple(tupleMembers));
        }

        // Current-member dimensions and hierarchies from both inputs are merged into the result.
        result.addCurrentMemberDimensions(s.getCurrentMemberDimensions());
        result.addCurrentMemberDimensions(getCurrentMemberDimensions());

        result.addCurrentMemberHierarchies(s.getCurrentMemberHierarchies());
        result.addCurrentMemberHierarchies(getCurrentMemberHierarchies());

        return result;
    }

    /**
     * All non-null sets must have the same hierarchies in the same order, or InterpreterException
     * X01444 is thrown. When every set is a CrossJoinedSet whose trailing component sets are the
     * same objects, only the leading parts are unioned and the shared tail is cross-joined back
     * on.
     */
    public static Set union(Set[] setsToUnion, boolean retainDuplicates)
        throws InterpreterException
    {
        if (setsToUnion.length == 0) {
            return new Set(new Tuple[0]);
        }
        // A single set comes back as is, without distinct even when retainDuplicates is false.
        if (setsToUnion.length == 1) {
            return setsToUnion[0];
        }

        IHierarchy[] usetHiers = null;
        IHierarchy[] usetCmHiers = null;
        Set[] commonSets = null;
        // The first non-null, non-empty set supplies the reference hierarchies and, if it is a
        // cross join, the candidate common components.
        for (int i = 0; i < setsToUnion.length; i++) {
            if (setsToUnion[i] == null || setsToUnion[i].isEmpty()) {
                continue;
            }
            usetHiers = setsToUnion[i].getHierarchies();
            usetCmHiers = setsToUnion[i].getCurrentMemberHierarchies();
            if (setsToUnion[i] instanceof CrossJoinedSet) {
                commonSets = ((CrossJoinedSet)setsToUnion[i]).getSets();
            }
            break;
        }
        if (usetHiers == null) {
            return new Set(new Tuple[0]);
        }

        for (int i = 1; i < setsToUnion.length; i++) {
            if (setsToUnion[i] == null) {
                continue;
            }
            IHierarchy[] sHiers = setsToUnion[i].getHierarchies();
            int usetHierCount = usetHiers.length;
            int sHierCount = sHiers.length;
            // Sets with no hierarchies, such as empty ones, are exempt from the shape check.
            if (usetHierCount > 0 && sHierCount > 0) {
                if (usetHierCount != sHierCount) {
                    throw new InterpreterException("X01444", new String[0], 1L);
                }
                for (int j = 0; j < usetHierCount; j++) {
                    if (!usetHiers[j].equals(sHiers[j])) {
                        throw new InterpreterException("X01444", new String[0], 1L);
                    }
                }
            }

            // Are all sets in setsToUnion the same CrossJoinedSet?
            if (commonSets != null) {
                // Components are compared by identity; differing positions are nulled and a
                // different component count cancels the optimization.
                if (setsToUnion[i] instanceof CrossJoinedSet) {
                    ISet[] cjSets = ((CrossJoinedSet)setsToUnion[i]).getSets();
                    if (cjSets.length == commonSets.length) {
                        for (int setIdx = 0; setIdx < cjSets.length; setIdx++) {
                            if (cjSets[setIdx] != commonSets[setIdx]) {
                                commonSets[setIdx] = null;
                            }
                        }
                    }
                    else {
                        commonSets = null;
                    }
                }
                else {
                    commonSets = null;
                }
            }
        }

        Set result = null;

        // Keep the common sets only if they all sit at the end of the cross joins
        // E.g. {(a,b,x),(a,c,x),(a,b,y)}
        if (commonSets != null) {
            // Common components must form a suffix. Example: [null, null, X] keeps X; [X, null, Y]
            // breaks at the null after X and is dropped; a set where every component is common is
            // dropped too, because nothing would differ.
            boolean allCommonAtTheEnd = false;
            int commonSetCount = 0;
            for (int i=0; i<commonSets.length; i++) {
                if (commonSets[i] != null) {
                    allCommonAtTheEnd = true;
                    commonSetCount++;
                }
                else if (allCommonAtTheEnd) {
                    allCommonAtTheEnd = false;
                    break;
                }
            }
            if (!allCommonAtTheEnd || commonSetCount == commonSets.length) {
                commonSets = null;
            }
        }

        List<ITupleList> childTupleLists = new ArrayList<ITupleList>();

        for (int inx = 0; inx < setsToUnion.length; inx++) {
            if (setsToUnion[inx] != null && !setsToUnion[inx].isEmpty()) {
                if (commonSets == null) {
                    childTupleLists.add(setsToUnion[inx].getTupleList());
                }
                else {
                    // Cross-joins each set's components up to the first common one; the suffix
                    // check guarantees everything before it varies.
                    Set[] cjSets = ((CrossJoinedSet)setsToUnion[inx]).getSets();
                    ArrayList<ITupleList> cjTupleLists = new ArrayList<ITupleList>();
                    for (int setIdx = 0; commonSets[setIdx] == null; setIdx++) {
                        cjTupleLists.add(cjSets[setIdx].getTupleList());
                    }
                    childTupleLists.add(CrossJoinTupleList.construct(cjTupleLists));
                }
            }
        }

        // The child lists are wrapped in one UnionTupleList in input order.
        ITupleList tl = UnionTupleList.construct(childTupleLists);
        result = new Set(tl);

        // Under the suffix optimization, distinct runs only on the leading part; since the tail is
        // identical for every set, that removes the same duplicates.
        if (!retainDuplicates) {
            result = result.distinct();
        }

        if (commonSets != null) {
            ArrayList<Set> cjResultSets = new ArrayList<Set>();
            cjResultSets.add(result);
            for (int i=0; i<commonSets.length; i++) {
                if (commonSets[i] != null) {
                    cjResultSets.add(commonSets[i]);
                }
            }
            return new CrossJoinedSet(cjResultSets.toArray(new Set[0]));
        }
        else {
            // Only the reference set's current-member hierarchies are attached, and only on the
            // non-cross-join path.
            result.addCurrentMemberHierarchies(usetCmHiers);
            return result;
        }
    }

    /**
     * Gets the first n tuples from a Set.
     *
     * @param count count of tuples to extract from set 
     **/
    public ISet head(long count)
        throws InterpreterException
    {
        // Same as subset from ordinal 0.
        return subset(0, count); 
    }

    /**
     * Gets the last n tuples from a Set.
     *
     * @param count count of tuples to retrieve starting from the end of the set
     **/
    public Set tail(int count)
        throws InterpreterException
    {
        // The start is clamped at 0 but count is passed on unchanged. Example: size 3 and count 5
        // call subset(0,5).
        long startIndex = size() - count;

        if (startIndex < 0) {
            startIndex = 0;
        }

        return subset(startIndex, count);
    }

    private ISet reverse(InterpreterContext interpreterContext)
        throws InterpreterException
    {        
        // Guarded by the set size limit because the order array is materialized with one entry per
        // tuple.
        ResourceMonitor.checkMaxSetSize(
            size(), 
            interpreterContext.getQueryContext(), 
            XQEMessageKeys.MDX_MaxCrossjoinSize);

        // Example: size 3 gives order [2,1,0], which SortedTupleList applies as a reordering.
        long[] order = new long[(int)size()];
        for (int inx=0; inx < size(); inx++) {
            order[inx] = size() - 1 - inx;
        }
        ITupleList tl = SortedTupleList.construct(getTupleList(), order);
        
        return new Set(tl);        
    }

    /**
     * Gets a subset of tuples from a Set.
     *
     * @param start the begin offset in set
     * @param count count of tuples to extract from set 
     */
    public Set subset(long start, long count)
        throws InterpreterException
    {
        // Counts beyond int range throw X01491; a negative start or a non-positive count gives an
        // empty Set.
        if (count > Integer.MAX_VALUE) {
            // counts beyond the int range are not supported
            throw new InterpreterException("X01491");
        }

        if (start < 0 || count <= 0) {
            return new Set(new Tuple[0]);
        }

        ITupleList tl = SubsetTupleList.construct(getTupleList(), start, count);
        return new Set(tl);
    }

    /**
     * Returns new set built from this set with tuples filtered according to a filter.
     *
     * @param filter A filter of tuples for tuple list
     */
    public Set getFilteredSet(ITupleListFilter filter)
    {
        ITupleList tl = FilteredTupleList.construct(this.getTupleList(), filter);
        return new Set(tl);
    }

    /** Returns a Set containing only unique tuples found in current Set.  This
     * method may use up plenty of memory and can be slow.
     * @return current set with duplicates removed
     */
    public Set distinct()
    {
        // Sets of one or no tuples, and lists already flagged distinct, come back as this.
        if (size() <= 1) {
            return this;
        }
        if (getTupleList().getDistinctFlag()) {
            // Already known to have distinct Tuples
            return this;
        }

        // Single pass keeping the first occurrence of each tuple. Example: (a),(b),(a),(c) enables
        // ordinals 0, 1 and 3. The result is flagged distinct so a repeated call returns at once.
        ITupleListFilter filter = new TupleListFilter(size());

        TupleIndex uniqueTuples = new TupleIndex(this, "stdstr", false);
        ITupleIterator iter1 = getTupleList().iterator();

        while (iter1.hasNext()) {
            // The index is read before next() so it names the tuple about to be returned.
            final long index = iter1.getIndex();
            final Tuple tuple = (Tuple) iter1.next();
            if (!uniqueTuples.contains(tuple)) {
                // not a duplicate yet
                filter.enable(index);
                uniqueTuples.add(tuple);
            }
        }    
        uniqueTuples.close();
        ITupleList tl = FilteredTupleList.construct(getTupleList(), filter);
        if (tl != null) {
            tl.setDistinctFlag(true);
        }
        return new Set(tl);
    }

    /**
     * Extracts set of tuples given dimensions
     * 
     * @param dimensions the dimensions to extract
     * @param retainDuplicates specifies whether duplicate tuples should
     *        be retained
     */
    public Set extract(IDimension[] dimensions, boolean retainDuplicates)
        throws InterpreterException
    {
        // Asking for no dimensions gives a Set with a null tuple list, which has size 0.
        if( (dimensions == null) || (dimensions.length == 0)) {
            return new Set((ITupleList)null);
        }

        ITupleList extractTupleList = null;
        int indexes[] = null;
        int[] tempIndexes;
        boolean[] indexSeen = new boolean[getHierarchyCount()];

        // Every set position whose dimension equals a requested one is taken, so a dimension with
        // two hierarchies contributes both. Example: set dimensions [D1,D2,D1] with request [D1]
        // give indexes [0,2]. A reused position throws MetadataException X01442; a dimension not
        // in the set gives an empty Set.
        if (multipleHierarchySupport()) {
            IDimension[] setDimensions = getDimensions();
            tempIndexes = new int[setDimensions.length];
            int j = 0;
            for (IDimension dim: dimensions) {
                boolean foundDim = false;
                for (int idx=0; idx < setDimensions.length; idx++) {
                    if (setDimensions[idx].equals(dim)) {
                        tempIndexes[j++] = idx;                        
                        foundDim = true;
                        if (indexSeen[idx]) {
                            throw new MetadataException(
                                            "X01442", 
                                            new String[]{getHierarchies()[idx].getName()}
                                );
                        }
                        indexSeen[idx] = true;
                    }
                }
                if (!foundDim) {
                    return new Set(new Tuple[0]);
                }
            }
            indexes = new int[j];
            System.arraycopy(tempIndexes, 0, indexes, 0, j);
        }
        else {
            // One position per dimension via getDimensionIndex; a repeated dimension throws
            // X01442.
            indexes = new int[dimensions.length];
            for (int i = 0; i < dimensions.length; i++) {
                if (!contains(dimensions[i]))  {
                    return new Set(new Tuple[0]);
                }
                indexes[i] =  getDimensionIndex(dimensions[i]);
                if (indexSeen[indexes[i]]) {
                    throw new MetadataException(
                                    "X01442", 
                                    new String[]{dimensions[i].getName()}
                        );
                }
                indexSeen[indexes[i]] = true;
            }
        }
        extractTupleList = ExtractTupleList.construct(getTupleList(), indexes);
        Set retSet = new Set(extractTupleList);
        if (!retainDuplicates) {
            retSet = retSet.distinct();
        }
        return retSet;
    }

    /**
     * Extracts set of tuples given hierarchies
     * 
     * @param hierarchies the hierarchies to extract
     * @param retainDuplicates specifies whether duplicate tuples should
     *        be retained
     */
    public Set extract(IHierarchy[] hierarchies, boolean retainDuplicates)
        throws InterpreterException
    {
        // Hierarchies missing from the set give an empty Set; a hierarchy requested twice throws
        // X01442. Output positions follow the request order.
        if( (hierarchies == null) || (hierarchies.length == 0)) {
            return new Set((ITupleList)null);
        }

        ITupleList eTl = null; // extracted tuple list
        List<IMetadata> hierarchyList = new ArrayList<IMetadata>(); // list of hiers
        int hierarchyIndexes[] = new int[hierarchies.length];
        for(int i = 0; i < hierarchies.length; i++) {
            if (!contains(hierarchies[i])) {
                return new Set(new Tuple[0]);
            }
            hierarchyIndexes[i] =  getHierarchyIndex(hierarchies[i]);
            if (hierarchyIndexes[i] < 0) {
                return new Set(new Tuple[0]);
            }
            if (hierarchyList.contains(hierarchies[i])) {
                throw new MetadataException(
                                "X01442", 
                                new String[]{hierarchies[i].getName()}
                    );
            }
            hierarchyList.add(hierarchies[i]);
        }
        eTl = ExtractTupleList.construct(getTupleList(), hierarchyIndexes);
        Set retSet = new Set(eTl);
        if (!retainDuplicates) {
            retSet = retSet.distinct();
        }
        return retSet;
    }

    /** Finds the difference between two sets, removing duplicates.
     */
    public Set except(Set notThese)
        throws InterpreterException
    {
        // Duplicates are removed by default.
        return except(notThese, false);
    }

    /** Finds the difference between two sets
         * 
     * @param notThese Set to compare tuples to
     * @param includeAll Whether this set should NOT remove duplicates
     */
    public Set except(Set notThese, boolean includeAll)
        throws InterpreterException
    {
        // With either side empty there is nothing to subtract, so this is returned as is.
        if (isEmpty() || notThese.isEmpty()) {
            return this;
        }

        Set sets[] = new Set[] { this, notThese }; 

        final int firstSet = 0;
        final int secondSet = 1;

        final boolean firstSetSmaller = sets[firstSet].size() < sets[secondSet].size();
        int smallSet;
        int largeSet;

        if (firstSetSmaller) {
            smallSet = firstSet;
            largeSet = secondSet;
        }
        else {
            smallSet = secondSet;
            largeSet = firstSet;
        }

        // Can we expect the result to be large? 
        final boolean filterSmallSet = firstSetSmaller;
        // Always a dense filter sized to this set, since the result filters this set's list.
        ITupleListFilter filter = new TupleListFilter(size());
        // Create a Tuple index of the small set, which will be emptied.
        TupleIndex matchCandidates = new TupleIndex(sets[smallSet], "stextr", true); 
        ITupleIterator iterLg = sets[largeSet].getTupleList().iterator();
        long ordinal = 0;
        while (iterLg.hasNext()) {
            Tuple tuple = (Tuple) iterLg.next();
            // This set smaller: the index holds this set's tuples, matches found in notThese are
            // removed, and the leftovers are enabled in the pass below. This set larger: the index
            // holds notThese and each tuple of this not in it is enabled. Example:
            // this=(a),(b),(c) and notThese=(b) give (a),(c).
            if (filterSmallSet) {
                if (matchCandidates.contains(tuple)) {
                    matchCandidates.remove(tuple);
                    if (matchCandidates.isEmpty()) {
                        break;
                    }
                }
            } else {
                if (!matchCandidates.contains(tuple)) {
                    filter.enable(ordinal);
                    if (!includeAll) {
                        // This allows removing duplicates coming from the small set.
                        matchCandidates.add(tuple);
                    }
                }
            }
            ordinal++;
        }

        if (filterSmallSet) {
            ITupleIterator iterSm = sets[smallSet].getTupleList().iterator();
            ordinal = 0;
            while (iterSm.hasNext()) {
                Tuple tuple = (Tuple) iterSm.next();
                // Leftovers in the index had no match in notThese; removing them as they are
                // enabled drops later duplicates unless includeAll is set.
                if (matchCandidates.contains(tuple)) {
                    filter.enable(ordinal);
                    if (!includeAll) {
                        // Eliminate duplicates in smaller set from the result.
                        matchCandidates.remove(tuple);
                    }
                }
                ordinal++;
            }
        }

        matchCandidates.close();
        // Create new set from tupleList with the filter added.
        ITupleList tl = FilteredTupleList.construct(
                sets[firstSet].getTupleList(), filter);
        if (!includeAll && tl != null) {
            tl.setDistinctFlag(true);
        }

        return new Set(tl);
    }

    /**
     * Checks if any set constituent is null or not
     *
     */
    public boolean containsNullMembers()
    {
        // A null tuple list has no null members.
        if (tupleList == null) {
            return false;
        }
        return tupleList.containsNullMembers();
    }

    /** Removes Tuples with NullMembers.  Resulting set contains only tuples with
     * no members that are NullMembers.
     */
    public Set removeNullMembers()
    {
        if (size() == 0) {
            return this;
        }
        if (!containsNullMembers()) {
            return this;
        }

        // Guarded by the set size limit because every tuple is fetched by ordinal in the loop
        // below.
        ResourceMonitor.checkMaxSetSize(
                    size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);

        ITupleListFilter filter = new TupleListFilter(size());
        // Only tuples with no NullMember are enabled.
        for (long i=0; i<size(); i++) {
            if (!((Tuple) getTuple(i)).containsNullMember()) {
                filter.enable(i);
            }
        }
        
        ITupleList outputList = FilteredTupleList.construct(
                getTupleList(), filter);
        Set retSet = new Set(outputList);
        
        // The result carries the three metadata members and the current-member data of this set.
        retSet.setPtdLastChild(getPtdLastChild());
        retSet.setEmptyChildrenSetParentMember(getEmptyChildrenSetParentMember());
        retSet.setRelativeTimeAncestorObject(getRelativeTimeAncestorObject());
        retSet.addCurrentMemberDimensions(getCurrentMemberDimensions());
        retSet.addCurrentMemberHierarchies(getCurrentMemberHierarchies());
        return retSet;
    }


    /**
     * This method is used for generating hierarchized set of members
     * for inputted set using pre or post order
     **/
    public Set hierarchize()
    {
        return hierarchize(false);
    }

    public Set hierarchize(boolean post)
    {
        // An empty set gives a shallow copy.
        if (size() == 0) {
            return new Set(this);
        }

        // Sorts in pre-order, or post-order when post is true. A sort failure is written to the
        // debug log and leaves tl null, so the returned Set has size 0.
        TupleListQSort sorter = new TupleListQSort();
        sorter.setSubject(getTupleList());
        sorter.setPostOrder(post);
        ITupleList tl = null;
        try {
            tl = sorter.sort();
        }
        catch (Exception ex) {
            XQEDebugLog.out.println(DEBUG_HIER_FAILED_PREFIX_STR + ex.toString());
        }
        return new Set(tl);
    }

    /** Removes some dimensions from tuples in the set.
        * @param d Array of Dimensions to pull out
        */
    public ISet removeDimensions(IDimension[] d)
    {
        return removeDimensions(d, true);
    }

    /** Removes some dimensions from tuples in the set.
        * @param d Array of Dimensions to pull out
         * @param retainDuplicates Whether duplicates should be retained
        */
    public ISet removeDimensions(IDimension[] d, boolean retainDuplicates)
    {
        Set result;
        // With multiple hierarchies each dimension expands to all its hierarchies and removal goes
        // by hierarchy.
        if (multipleHierarchySupport()) {
            ArrayList<IHierarchy> hierarchies = new ArrayList<IHierarchy>();
            for (IDimension dim: d) {
                hierarchies.addAll(dim.getHierarchies());
            }

            return removeHierarchies(hierarchies.toArray(new IHierarchy[hierarchies.size()]), retainDuplicates);
        }

        //resetting the cardinality after any algorithm that modifies a set
        this.resetDimensionCardinality();

        // ListOrderedSet keeps insertion order, so the intersection keeps the set's dimension
        // order and ignores dimensions the set lacks.
        ListOrderedSet removableDims = ListOrderedSet.decorate(new HashSet());
        ListOrderedSet dimsToRemove = ListOrderedSet.decorate(new HashSet());

        // looking at elements common to set's dims and the dims we want to remove
        removableDims.addAll(Arrays.asList(getDimensions()));
        dimsToRemove.addAll(Arrays.asList(d));
        removableDims.retainAll(dimsToRemove);
        d = (Dimension[]) removableDims.toArray(new Dimension[removableDims.size()]);

        if (d.length > 0) {
            // Tuples with one position cannot lose it and keep a tuple, so removal gives an empty
            // Set.
            if (getTuple(0).size() > 1) {
                IDimension allDims[] = getDimensions();
                // dimMap lists the kept positions. Example: dimensions [D0,D1,D2] removing D1 give
                // [0,2].
                int dimMap[] = new int[allDims.length - removableDims.size()];
                int j = 0;
                for (int i=0; i<allDims.length; i++) {
                    if (!removableDims.contains(allDims[i]))
                    {
                        dimMap[j] = i;
                        j++;
                    }
                }

                ITupleList tl = ExtractTupleList.construct(getTupleList(), dimMap);
                result = new Set(tl);
                if (!retainDuplicates) {
                    result = result.distinct();
                }
            }
            else {
                result = new Set(new Tuple[0]);
            }
        }

        else {
            // none of the given dimensions is in the set, so return the entire set
            result = (Set) copy();
        }
        return result;
    }

    /** Removes some hierarchies from tuples in the set.  
        * @param h Array of Hierarchies to pull out
         * @param retainDuplicates Whether duplicate tuples should be retained
        */
    public ISet removeHierarchies(IHierarchy[] h, boolean retainDuplicates)
    {
        //resetting the cardinality after any algorithm that modifies a set
        this.resetDimensionCardinality();

        // Clears this set's cached metadata before the hierarchy intersection is computed in the
        // set's own order.
        ListOrderedSet removableHiers = ListOrderedSet.decorate(new HashSet());
        ListOrderedSet hiersToRemove = ListOrderedSet.decorate(new HashSet());

        // looking at elements common to set's hierarchies and the hierarchies we want to remove
        removableHiers.addAll(Arrays.asList(getHierarchies()));
        hiersToRemove.addAll(Arrays.asList(h));
        removableHiers.retainAll(hiersToRemove);
        h = (Hierarchy[]) removableHiers.toArray(new Hierarchy[removableHiers.size()]);

        Set result = null;
        if (h.length > 0) {
            if (getTuple(0).size() > 1) {
                // ExtractTupleList receives the hierarchies to drop and the duplicate flag;
                // distinct runs afterwards when duplicates are not kept.
                ITupleList tl = ExtractTupleList.construct(getTupleList(), removableHiers, retainDuplicates);
                result = new Set(tl);
                if (!retainDuplicates) {
                    result = result.distinct();
                }
            }
            else {
                result = new Set(new Tuple[0]);
            }            
        }
        else {
            // none of the given hierarchies is in the set, so return the entire set
            result = (Set) copy();
        }
        return result;
    }

    /** Removes a hierarchy from tuples in the set..
         * @param h Hiearchy to remove
         * @param retainDuplicates Whether duplicates should be retained
        */
    public ISet removeHierarchy(IHierarchy h, boolean retainDuplicates)
    {
        // Wraps the single hierarchy in an array for removeHierarchies.
        return removeHierarchies(new IHierarchy[] { h }, retainDuplicates);
    }

    public boolean isEmpty() 
    {
        // A set counts as non-empty only when it has tuples and tuple 0 has members; an overflowed
        // size is checked through its BigInteger form.
        long size = size();
        if (size < 0) { // dealing with a large set
            BigInteger bigSize = noOverflowSize();
            return (bigSize.bitLength() > 0 && getTuple(0).size() > 0) ? false : true;
        }
        else {
            return (size > 0 && getTuple(0).size() > 0) ? false : true;
        }
    }

    /** 
     * removes all dimensions from the current member dimensions
     */
    public void removeCurrentMemberDimensions()
    {
        // Replaced with an empty set rather than null; the getters return empty arrays either way.
        currentMemberDimensions = new HashSet<IDimension>();
    }

    public ISet removeDimension(IDimension d)
    {
        return removeDimension(d, true);
    }

    /**
     * Removes the given dimension from this set.
     */
    public ISet removeDimension(IDimension d, boolean retainDuplicates)
    {
        // A dimension with several hierarchies under multiple-hierarchy support goes through
        // removeHierarchies; otherwise removal works on dimension positions.
        if (multipleHierarchySupport() && d.getHierarchyCount() > 1) {
           IHierarchy hierarchies[] = d.getHierarchies().toArray(new IHierarchy[0]);

           return removeHierarchies(hierarchies, retainDuplicates);
        }

        Set result;

        if (contains(d)) {
            //resetting the cardinality after any algorithm that modifies a set
            this.resetDimensionCardinality();

            if (getTuple(0).size() > 1) {
               IDimension allDims[] = getDimensions();
                // Assumes d occupies exactly one position, leaving one fewer slot.
                int dimMap[] = new int[allDims.length - 1];
                int j = 0;
                for (int i=0; i<allDims.length; i++) {
                    if (!allDims[i].equals(d)) {
                        dimMap[j] = i;
                        j++;
                    }
                }
                ITupleList tl = ExtractTupleList.construct(getTupleList(), dimMap);
                result = new Set(tl);
                if (!retainDuplicates) {
                    result = result.distinct();
                }
            }
            else {
                result = new Set(new Tuple[0]);
            }
        }
        else {
            result = (Set) copy();
        }

        return result;
    }

    /**
     * Helper method for collapseToRollupMembers() method.
     */
    private Set collapseToRollupMembers(IHierarchy hierarchy, int hierIndex)
    {
        // Create hierarchy set
        List<ITuple> resultTuples = new ArrayList<ITuple>();

        // Members on this hierarchy whose parent or any ancestor is also present are marked, and
        // each tuple's member is raised to its nearest unmarked ancestor. Example: {A, A1, A11},
        // with A1 a child of A and A11 a child of A1: A1 and A11 are marked, so every tuple ends
        // up on A, and duplicates are dropped.
        HashSet<IMember> members = new HashSet<IMember>(Arrays.asList(getMembers(hierarchy)));
        if (members.size() == 1) {
            return this;
        }
        HashSet<IMember> membersWithParent = new HashSet<IMember>();
        ArrayList<IMember> pathToAncestor = new ArrayList<IMember>();
        
        Iterator<IMember> membersIt = members.iterator();
        while (membersIt.hasNext()) {
            pathToAncestor.clear();
            
            IMember child = membersIt.next();
            IMember parent = child.getParent();
            // A direct parent in the set marks the child at once.
            if (members.contains(parent)) {
                // Parent in set
                membersWithParent.add(child);
            }
            else {
                // Look for ancestor in set
                if (parent != null) {
                    // The path keeps the child and intermediate ancestors; all are marked only
                    // once an ancestor in the set is found, otherwise none are.
                    pathToAncestor.add(child);
                    child = parent;
                    parent = child.getParent();
                    while (parent != null) {
                        pathToAncestor.add(child);
                        if (members.contains(parent)) {
                            // Found ancestor in set
                            membersWithParent.addAll(pathToAncestor);
                            break;
                        }
                        child = parent;
                        parent = child.getParent();
                    }
                }
            }
        }

        if (membersWithParent.isEmpty()) {
            return this;
        }

        IIterator setIter = iterator();
        while (setIter.hasNext()) {
            Tuple tuple = null;
            tuple =(Tuple)((ITuple)(setIter.next())).copy();

            IMember m = tuple.getMember(hierarchy);
            IMember parent = null;
            // Climbs past marked parents to the first ancestor that is not marked.
            if (membersWithParent.contains(m)) {
                parent = m.getParent();
                while (membersWithParent.contains(parent)) {
                    parent = parent.getParent();
                }
            }
            if (parent != null) {
                tuple.replaceMember(hierIndex, parent);
            }
            // Duplicates are dropped by a linear contains on the list, keeping first-appearance
            // order.
            if (!resultTuples.contains(tuple)) {
                resultTuples.add(tuple);
            }
        }

        if (resultTuples.isEmpty()) {
            return this;
        }
        return new Set((Tuple[])resultTuples.toArray(new Tuple[0]));

    }

    /**
     * Converts a set to the members where the children are in the
     * input set.  This is done for hierarchies on rollup dimensions.
     * Returns null if any hierarchy is not on a rollup dimension.
     */
    public Set collapseToRollupMembers()
    {
        // A one-tuple set comes back unchanged; null when any hierarchy's dimension does not roll
        // up members. Each hierarchy is then collapsed in turn on the previous step's result.
        if (size() == 1) {
            return this;
        }
        // Check if all the hierarchies in the set are on rollup members
        IHierarchy hierarchies[] = getHierarchies();
        IDimension dim;
        
        for(IHierarchy h : hierarchies) {
            dim = h.getDimension();
            if (!dim.getMembersRollup()) {
                return null;
            }
        }
        
        Set resultSet = this;
        for (int i=0; i<hierarchies.length; i++) {
            resultSet = resultSet.collapseToRollupMembers(hierarchies[i], i);
        }
        return resultSet;
    }

    /** Drills down on the members of the given set.
         * @param s2 Member set whose tuples contain one member
         */
    public Set drillDownMember(Set s2)
        throws InterpreterException
    {
        return drillDownMember(s2, false);
    }

    /** Drills down on the members of the given set.
         * @param s2 Member set whose tuples contain one member
         * @param recurse if true go one-level deeper with the tarnsformed tuple
         * @return transformed set
         */
    public Set drillDownMember(Set s2 , boolean recurse)
        throws InterpreterException
    {
        // After each tuple whose member on s2's hierarchy is in s2, child tuples are inserted
        // unless the next tuple already holds a child of it. With recurse, rounds repeat while a
        // newly added child is itself in s2. Example: s1=(A), s2={A, A1}: round one adds A1 and
        // A2, and round two expands A1 after it.
        Set result = null;
        if (this.isEmpty() || s2.isEmpty()) {
            result = this;
            return result;
        }
        boolean addedMemberInSet2 = true;
        Set s1 = this;
        ResourceMonitor.checkMaxSetSize(
                s2.size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);

        // Keep track of s2 members to stop recursive descent 
        HashSet<IMember> s2MemsAlreadyDrilledUpon =
                        new HashSet<IMember>();
        HashSet<IMember> s2Mems =
                        new HashSet<IMember>();
        for(long dmIdx = 0;
            dmIdx < s2.size(); dmIdx++) {
            // s2's members are read from position 0 of each tuple.
            s2Mems.add(s2.getTuple(dmIdx).getMember(0));
        }
        while (addedMemberInSet2) {
            addedMemberInSet2 = false;
            // s2 tuples must hold one member; larger tuples throw X01482.
            if (s2.getTuple(0).size() > 1)
                throw new InterpreterException("X01482", 
                        new String[]{"drillDownMember"});
            IMember m = s2.getTuple(0).getMember(0);
            Hierarchy h = (Hierarchy)m.getHierarchy();

            ArrayList<ITuple> al = new ArrayList<ITuple>();

            // The hierarchy must be both present and locatable in s1, else X01456.
            if (!s1.contains(h))
                throw new InterpreterException("X01456", new String[] { h.getName() });

            int hierIndex = s1.getHierarchyIndex(h);

            if (hierIndex < 0) {
                throw new InterpreterException("X01456", new String[] { h.getName() });
            }


            ResourceMonitor.checkMaxSetSize(
                    s1.size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);

             for(long i = 0; i < s1.size(); i++) {
                ITuple t = s1.getTuple(i);
                al.add(t);
                m = t.getMember(hierIndex);
                // makes sure the member is not already expanded
                ITuple nextTuple = null;
                // If the next tuple's member is a child of m, m is already expanded; the tuple
                // itself was already added, so only drilling is skipped.
                if (i+1 < s1.size()) {
                    nextTuple = s1.getTuple(i+1);
                    IMember nextMember = null;
                    nextMember = nextTuple.getMember(hierIndex);
                    List<IMember> mChildren = m.getChildren();
                    if (mChildren.contains(nextMember)) {
                        continue;
                    }

                    // the next member is in the set and is not a child of m - continue processing as normal
                }

                // The drilled-member set lives across all rounds, so each s2 member is expanded at
                // most once, which ends the recursion.
                if ( s2Mems.contains(m) && !s2MemsAlreadyDrilledUpon.contains(m)) {
                    try {
                        s2MemsAlreadyDrilledUpon.add(m);
                        IMember[] children = m.getChildMembers();
                        for(int k = 0; k < children.length; k++) {
                            IMember[] newTupMems = new IMember[t.size()];
                            for(int j = 0; j < t.size(); j++) {
                                if (j == hierIndex) {
                                    IMember addingMember = children[k];
                                    // A child that is in s2 is a candidate for the next round.
                                    if (s2Mems.contains(addingMember)) {
                                        addedMemberInSet2 = true;
                                    }
                                    newTupMems[j] = addingMember;
                                }
                                else {
                                    newTupMems[j] = t.getMember(j);
                                }
                            }
                            Tuple t2 = new Tuple(newTupMems);
                            al.add(t2);
                        }
                    }
                    catch (MetadataException e) {
                        throw new InterpreterException("X01516", new String[]
                                                        {m.getName()}, e);
                    }
                }
            }
            s1 = new Set(al.toArray(new Tuple[0]));
            result = s1;
            // Another round runs only when recursion is on and a new s2 member appeared.
            addedMemberInSet2 = addedMemberInSet2 && recurse;
            if (addedMemberInSet2) {
                XQEDebugLog.out.println(
                    "Recursing in DrillDownMember...");
            }
        }
        return result;
    }

    /** Drills up on the members of the given set.
         * @param s2 Member set on a single hierarchy
         */
    public Set drillUpMember(Set s2)
        throws InterpreterException
    {
        Set s = null;

        // An empty set gives an empty Set, an s2 with no hierarchy gives this, and an s2 on more
        // than one hierarchy throws X01482.
        if (size() == 0) {
            return new Set(new Tuple[0]);
        }

        if (s2.getHierarchyCount() == 0) {
      return this;
        }
        if (s2.getHierarchyCount() != 1) {                
            throw new InterpreterException("X01482", new String[]{"DrillUpMember"});
        }

        HashSet<IMember> drillUpMembers = new HashSet<IMember>();

        ResourceMonitor.checkMaxSetSize(
                    s2.size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);

        for(long i=0; i<s2.size(); i++) {
            drillUpMembers.add(s2.getTuple(i).getMember(0));
        }

        HashSet<IMember> descendantsToRemove = new HashSet<IMember>();
        ArrayList<ITuple> newSet = new ArrayList<ITuple>();
        IHierarchy hier = s2.getTuple(0).getMember(0).getHierarchy();
        int hierIndex = getHierarchyIndex(hier);

        if (hierIndex < 0) {
            throw new InterpreterException("X01456", new String[] { hier.getName() });
        }

        ResourceMonitor.checkMaxSetSize(
                    size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);

        // Only the run of descendants right after a drill-up member is removed; the first tuple
        // that is neither ends the run. Example: (A),(A1),(A2),(B),(A3) drilled up on A gives
        // (A),(B),(A3).
        for(long i=0; i<size(); i++) {
            ITuple tuple = getTuple(i);
            IMember m = tuple.getMember(hierIndex);

            if (!descendantsToRemove.contains(m)) {
                if (drillUpMembers.contains(m)) {
                    try {
                        XQEDebugLog.out.println("Remove descendants of " +
                                                m.getUniqueName());
                        // A fresh set replaces the old one; if getDescendants throws, the set
                        // stays empty and nothing following is removed.
                        descendantsToRemove = new HashSet<IMember>();                    
                        descendantsToRemove.addAll(((IMemberCubics) m).getDescendants());
                        descendantsToRemove.remove(m);
                    }
                    catch (MetadataException e) {
                        mErrorLogger.log(e);
                    }                
                }
                else {
                    // We have already processed all designated descendants 
                    descendantsToRemove = new HashSet<IMember>();
                }

                newSet.add(tuple);
            }
        }

        s = new Set(newSet.toArray(new Tuple[0]));
        return s;

    }


    /**
     * Sorts the set of set using value available in the currentSet to sort.
     *
     * @param paramFetcher ParameterFetcher with all drill sort parameters
     * @param paramIdx index of the parameter holding the sort expression
     * @return sorted set
     */
    private Set drillSort(
        ParameterFetcher paramFetcher,
        int paramIdx,
        boolean drillTop)
        throws InterpreterException
    {
        // Tuples are ordered by the value of the sort expression. Top: positives descending, then
        // tuples without values, then negatives descending. Bottom: negatives ascending, then
        // tuples without values reversed, then positives ascending. No sort parameter, or no
        // values, keeps the set for top and reverses it for bottom.
        InterpreterContext interpreterContext = paramFetcher.getInterpreterContext();
        int paramCount = paramFetcher.getParameterCount();

        if (paramIdx >= paramCount) {
           // set has no paramCount - which inicates no sort expression
           if (drillTop) {
                return this;
           }
           else {
               return (Set) reverse(interpreterContext);
           }
        }

        Block thisSetB = new Block(interpreterContext, this);
        Block numExpParamB = new Block(interpreterContext, thisSetB, paramFetcher, paramIdx, true, false);

        // One Cell per tuple that got a value; each cell's ordinal names its tuple.
        TreeSet<Cell> setValues = (TreeSet<Cell>)numExpParamB.first();
        if (setValues == null) {
            if (drillTop) {
                return this;
            }
            else {
                return (Set) reverse(interpreterContext);
            }
        }

        ArrayList<TupleValue> positiveTuples = new ArrayList<TupleValue>();
        ArrayList<TupleValue> negativeTuples = new ArrayList<TupleValue>();
        ArrayList<TupleValue> nullTuples = new ArrayList<TupleValue>();

        long tupleOrd;
        long emptyTupleIdx = 0;

        Iterator<Cell> valueIter = setValues.iterator();
        while (valueIter.hasNext()) {
            Cell cell = valueIter.next();

            tupleOrd = cell.getOrdinal();

            // Determine whether the tuple value is >= 0
            boolean isPositive = true;
            // Numeric and boolean cells split on sign, and string cells count as positive; any
            // other cell throws X01490.
            if (cell.isNumeric() || cell.isBoolean()) {
               isPositive = !(cell.getNumericValue() < 0) ;
            }
            else if (!cell.isString()) { 
                // Is empty cell?
                throw new InterpreterException("X01490",
                        new String[] { cell.getObjectValue().toString(),
                        DRILLDOWNMEMBER_STR,
                        "CMP_TYPENUMERIC"  });
            }

            ITuple tup = getTuple(tupleOrd);
            TupleValue tupVal = new TupleValue(tup, cell);
            // Tie-break value size - ordinal - 1, so later tuples get smaller values. Example:
            // size 5, ordinal 1 gives 3.
            tupVal.setTiesComp(size() - tupleOrd - 1 );
            if (isPositive) {
                positiveTuples.add(tupVal);
            }
            else {
                negativeTuples.add(tupVal);
            }

            // Empty tuples contribute to bottom count.  
            for (long i=emptyTupleIdx; i < tupleOrd; i++) {
                // Ordinals skipped between the previous cell and this one get NullValue cells.
                // Example: valued ordinals 0 and 3 make ordinals 1 and 2 null tuples.
                ITuple emptyTuple = getTuple(i);
                Cell emptyCell = new Cell(i, NullValue.NULLVALUE);
                nullTuples .add(new TupleValue(emptyTuple, emptyCell));
            }
            emptyTupleIdx = tupleOrd + 1;
        }

        // Natural order is reversed for top, giving descending order within each sign group.
        Collections.sort(positiveTuples);
        Collections.sort(negativeTuples);
        ArrayList<TupleValue> sortedTupleValues;
        if (drillTop) {
            // Natural order gives us descending order.  
            Collections.reverse(positiveTuples);
            Collections.reverse(negativeTuples);
            positiveTuples.addAll(nullTuples);
            positiveTuples.addAll(negativeTuples);
            sortedTupleValues = positiveTuples;
        }
        else {
            Collections.reverse(nullTuples);
            negativeTuples.addAll(nullTuples);
            negativeTuples.addAll(positiveTuples);
            sortedTupleValues = negativeTuples;
        }

        ITuple[] sortedTuples = new ITuple[sortedTupleValues.size()];
        for (int i=0; i<sortedTupleValues.size(); i++) {
            sortedTuples[i] = sortedTupleValues.get(i).getTuple();
        }
        return new Set(sortedTuples);
    }

    /**
     * For each tuple whose member is a drill member, adds up to count children ordered by
     * drillSort, unless the next tuple's member already has it as parent. Each child replaces the
     * member in a copy of the tuple. With recurse, the children are themselves drilled before
     * insertion. A count of 0 or an empty input returns this.
     */
    public Set drillDownMemberTopOrBottom(
        Set drillDownSet,
        int count,
        ParameterFetcher paramFetcher,
        int paramIdx,
        boolean drillTop,
        boolean recurse)
        throws InterpreterException
    {
        ArrayList<ITuple> retTuples = new ArrayList<ITuple>();

        if (count == 0 || drillDownSet.isEmpty() || isEmpty()) {
            return this;
        }
        Hierarchy drillDownHier = (Hierarchy) drillDownSet.getTuple(0).getMember(0).getHierarchy();

        int drillDownHierIdx = getHierarchyIndex(drillDownHier);

        if (drillDownHierIdx < 0) {
            throw new InterpreterException("X01456", 
                                           new String[] { drillDownHier.getName() });
        }

        ResourceMonitor.checkMaxSetSize(
                drillDownSet.size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);
    
        HashSet<IMember> drillDownMembers = new HashSet<IMember>();
        for(long i=0; i<drillDownSet.size(); i++) {
            drillDownMembers.add(drillDownSet.getTuple(i).getMember(0));
        }

        ResourceMonitor.checkMaxSetSize(
                size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);

        for(long s1TupleIdx = 0; s1TupleIdx < size(); s1TupleIdx++) {
            ITuple s1Tuple = getTuple(s1TupleIdx);
            // Looked up by hierarchy here, while the next tuple below is read by position.
            IMember s1TupleMem = s1Tuple.getMember(drillDownHier);
            retTuples.add(s1Tuple);

            if (drillDownMembers.contains(s1TupleMem)) {
                if (s1TupleIdx < size() -1 ) {
                    // Don't add children if the tuple contains a child of drillDownMember 
                    ITuple s1NextTuple = getTuple(s1TupleIdx+1);
                    IMember s1NextTupleMem = s1NextTuple.getMember(drillDownHierIdx);
                    if (s1TupleMem.equals(s1NextTupleMem.getParent())) {
                        continue;
                    }
                }
                // A one-hierarchy set of the children, ranked by drillSort and cut to count.
                Set s1TupleMemDesc = new Set(Tuple.createTupleList(s1TupleMem.getChildMembers()));

                s1TupleMemDesc = s1TupleMemDesc.drillSort(paramFetcher, paramIdx, drillTop);
                s1TupleMemDesc = s1TupleMemDesc.subset(0, count);

                if (recurse) {
                   // recursively drill down again
                   s1TupleMemDesc = s1TupleMemDesc.drillDownMemberTopOrBottom(
                                         drillDownSet, count, paramFetcher,
                                         paramIdx, drillTop, recurse);
                }

                ResourceMonitor.checkMaxSetSize(
                        s1TupleMemDesc.size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);
            
                for (long i=0; i < s1TupleMemDesc.size(); i++) {
                    // The members array is cloned so each new tuple gets its own array with the
                    // child swapped in.
                    IMember[] s1TupleMems = s1Tuple.getMembers().clone();
                    s1TupleMems[drillDownHierIdx] = s1TupleMemDesc.getTuple(i).getMember(0);
                    retTuples.add(new Tuple(s1TupleMems));
                }
            }
        }

        return new Set(retTuples.toArray(new Tuple[0]));
    }


    /** function checks if descendants are currently shown in set and expands/contracts
         * member as needed
         * */
    public Set toggleDrillState(Set s2)
        throws InterpreterException
    {
        Set s = null;

        // s2 must lie on exactly one hierarchy, else X01482.
        if (s2.getHierarchyCount() != 1) {
            throw new InterpreterException("X01482" , new String[] { "ToggleDrillState" });
        }

        HashSet<IMember> drillMembers = new HashSet<IMember>();
        ResourceMonitor.checkMaxSetSize(
                s2.size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);

        for(long i=0; i<s2.size(); i++) {
            drillMembers.add(s2.getTuple(i).getMember(0));
        }


        IHierarchy hier = s2.getTuple(0).getMember(0).getHierarchy();
        int hierIndex = getHierarchyIndex(hier);

        if (hierIndex < 0) {
            throw new InterpreterException("X01456", new String[] { hier.getName() });
        }

        ResourceMonitor.checkMaxSetSize(
                size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);

        // Decisions follow this set's tuples and order, while each drill is applied to the running
        // result s. A member whose next tuple holds a descendant is collapsed; otherwise, or when
        // it is the last tuple, it is expanded.
        s = this;
        for(long i=0; i<size(); i++) {
            ITuple tuple = getTuple(i);
            IMember m = tuple.getMember(hierIndex);
            if (drillMembers.contains(m)) {
                try {
                    // we've found matching item so see if it is drilled down
                    if (i < size()-1) {
                        // check to see if this item has children in set
                        ITuple nextTuple = getTuple(i+1);
                        // check to see if next tuple member is a descendant of this tuple's member
                        HashSet<IMember> descendants = new HashSet<IMember>();
                                                descendants.addAll(((IMemberCubics) m).getDescendants());

                        if ( descendants.contains(nextTuple.getMember(hierIndex))) {
                                                        // drillup on member to collapse descendants
                            s = s.drillUpMember(new Set(new Tuple(m)));
                        }
                                                else { // drilldown on member
                            s = s.drillDownMember(new Set(new Tuple(m)));
                                                }
                    }
                                        else {
                                                // last item in set so we need to drill down anyway
                                                s = s.drillDownMember(new Set(new Tuple(m)));
                                        }
                }
                catch (MetadataException e) {
                    mErrorLogger.log(e);
                }
            }
        }
        return s;
    }

    /** Finds deepest Level in Set on one hierarchy.
     * @param hierarchyIndex
     */
    public Level getLowestLevel(int hierarchyIndex)
    {
        // Returns the level with the highest index found at this position. Tuple 0 is read first,
        // so the set must not be empty.
        ResourceMonitor.checkMaxSetSize(
                size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);

        ITuple tuple;
        tuple = getTuple(0);
        Level result = (Level) tuple.getMember(hierarchyIndex).getLevel();

        for(long i=0; i<size(); i++) {
            tuple = getTuple(i);
            IMember m = tuple.getMember(hierarchyIndex);
            if (m.getLevel().getIndex() > result.getIndex())
                result = (Level) m.getLevel();
        }
        return result;
    }
    
    /** Adds the children of the members at the deepest level of the first
     *   hierarchy unless they are already expanded.
     */
    public Set drillDownLevel()
        throws InterpreterException
    {
        // Works on position 0, drilling at its deepest level.
        Set result;
        final int hierarchyIndex = 0;
        if (size() == 0) {
            result = this;
        }
        else {
            Level l = getLowestLevel(hierarchyIndex);
            result = drillDownLevel(l, hierarchyIndex);
        }
        return result;
    }
    
   
    /** Adds the children of the members at the specified level of the first
     *   hierarchy unless they are already expanded.
     * @return set resulting from drilling down on level by level index
     */
    public Set drillDownLevelByLevelIndex(int levelIndex)
        throws InterpreterException
    {
        Set result;
        // TBD: use hierarchy index from function parameter
        final int hierarchyIndex = 0;
        if (size() == 0) {
            result = this;
        }
        else {
            ITuple tuple = getTuple(0);
            // The level comes from the hierarchy of tuple 0's member at position 0.
            ILevel l = tuple.getMember(hierarchyIndex).getHierarchy().getLevel(levelIndex);
            result = drillDownLevel(l, hierarchyIndex);
        }
        return result;
    }
    
    /**
     * Drills down on level in an hierarchy by hierarchy index
     * 
     * @param hierarchyIndex zero based index of hierarchy in set to drill down level
     * @return set resulting from drilling down on level by hierarchy index
     */
    public Set drillDownLevelByHierarchyIndex(int hierarchyIndex)
        throws InterpreterException
    {
        Set result;
        if (size() == 0) {
            result = this;
        }
        else {
            ILevel l = getLowestLevel(hierarchyIndex);
            result = drillDownLevel(l, hierarchyIndex);
        }
        return result;
    }
        
    public Set drillDownLevel(ILevel drillLevel, int hierarchyIndex)
        throws InterpreterException
    {
        // The deepest level has no next level, so the set is unchanged.
        ILevel drillLevelNext = drillLevel.getNextLevel();
        if (drillLevelNext == null) {
            // Unable to drill down if drilling on deepest level
            // So do not modify the set,
            return this;
        }
        Set result;
        if (size() == 0) {
            result = this;
        }
        else {
            ResourceMonitor.checkMaxSetSize(
                size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);

            ITuple tuple;
            ArrayList<ITuple> al = new ArrayList<ITuple>();
            // Each tuple at drillLevel whose next tuple is not one of its descendants gets child
            // tuples inserted right after it. A getDescendants failure is logged and skipped; a
            // child fetch failure throws X01516.
            for(long i=0; i<size(); i++) {
                tuple = getTuple(i);
                al.add(tuple);
                IMember m = tuple.getMember(hierarchyIndex);
                try {
                    // Screen out all members not at the specified level

                    if (m.getLevel().getIndex() == drillLevel.getIndex()) {
                                            // Do this member only if it is not already expanded

                                            HashSet<IMember> descendants = new HashSet<IMember>();
                                            descendants.addAll(((IMemberCubics) m).getDescendants());
                                            if ( i >= size()-1 || !descendants.contains(getTuple(i+1).getMember(hierarchyIndex))) {
                                                XQEDebugLog.out.println("Drill Down on " + m.getUniqueName());
                                                try {
                                                    IMember[] children = m.getChildMembers();
                                                    for(int k = 0; k < children.length; k++) {
                                                        // Only children on the next level are added.
                                                        if (children[k].getLevel().equals(drillLevelNext)) {
                                                            IMember[] newTupMems = new IMember[tuple.size()];
                                                            for(int j = 0; j < tuple.size(); j++) {
                                                                if (j == hierarchyIndex) {
                                                                    newTupMems[j] = children[k];
                                                                                                            }
                                                                else {
                                                                    newTupMems[j] = tuple.getMember(j);
                                                                }
                                                            }
                                                            Tuple t2 = new Tuple(newTupMems);
                                                            al.add(t2);
                                                        }
                                                    }

                                                }
                                                catch (MetadataException e) {
                                                    throw new InterpreterException("X01516", 
                                                                                   new String[] { m.getName() }, e);
                                                }
                                            }
                                        }

                }
                catch (MetadataException e) {
                    mErrorLogger.log(e);
                }
            }
            result = new Set(al.toArray(new Tuple[al.size()]));
        }
        
        return result;
    }
    
    /** Removes all tuples in the lowest Level in the MDX Set.  If the Set is 
     * on more than one Dimension and all tuples are not of the same level,
     * tuples at any Level higher than the deepest required level may exist
     * in the resulting Set.
     */
    public Set drillUpLevel()
        throws InterpreterException
    {
        Set result;
        // Works on position 0: the level above the deepest one there. When the deepest is level 0,
        // upperLevel stays null and the set comes back unchanged.
        int dimensionIndex = 0;
        if (size() == 0) {
            result = this;
        }
        else {
            Level l = getLowestLevel(dimensionIndex);
            ILevel upperLevel= null; 
            IHierarchy hier =l.getHierarchy();
            int index = l.getIndex();
            if (index != 0) {
                 upperLevel = hier.getLevel(index - 1);
            }
            result = drillUpLevel((Level) upperLevel);
        }

        return result;
    }

    /**
     * Keeps tuples whose member on the level's dimension sits at or above the level index; a tuple
     * without such a member throws X01482.
     */
    public Set drillUpLevel(Level level)
        throws InterpreterException
    {
        if (level == null) {
            return this;
        }
        ArrayList<ITuple> al = new ArrayList<ITuple>();
        IDimension levelDim = level.getDimension();
        ITuple tuple;
        Set result;
        if (size() == 0) {
            result = this;
        }
        else {
            ResourceMonitor.checkMaxSetSize(
                    size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);
    
            for(long i=0; i<size(); i++) {
                tuple = getTuple(i);
                IMember m = tuple.getMember(levelDim);
    
                if (m == null)  {
                    throw new InterpreterException("X01482", 
                                 new String[] { "drillUpLevel"});
                }
                if(m.getLevel().getIndex() <= level.getIndex()) {
                    al.add(tuple);
                }
            }
            result = new Set(al.toArray(new Tuple[0]));
        }
        return result;
    }
    
    public IIterator iterator()
    {
        // Covers the whole set.
        return new SetIterator(this);
    }

    public IIterator iterator(long start, long count)
    {
        return new SetIterator(this, start, count);
    }

    public IScrollableIterator getScrollableIterator()
    {
        return new SetScrollableIterator(this);
    }

    /**
     * Iterates ordinals from start up to min(start+count, size) through set.getTuple. The set's
     * current-member dimensions are taken once, when the iterator is made.
     */
    private class SetIterator implements IIterator
    {
        private final Set set;
        private long index = 0;
        private long lastTupleOrdinal;
        private final Dimension[] currentMemberDims;

        SetIterator(Set s)
        {
            set = s;
            lastTupleOrdinal = s.size();
            currentMemberDims = s.getCurrentMemberDimensions();
        }

        SetIterator(Set s, long start, long count)
        {
            set = s;
            index = start;
            // Example: size 10, start 8, count 5 stops at 10.
            if (start + count > s.size()) {
                lastTupleOrdinal = s.size();
            }
            else {
                lastTupleOrdinal = start + count;
            }
            currentMemberDims = s.getCurrentMemberDimensions();
        }

        public long getIndex()
        {
            return index;
        }

        public boolean hasNext()
        {
            return (index < lastTupleOrdinal);
        }
        
        public Object next()
        {
            Tuple t = null;
            if (hasNext()) {
                // Polled before each tuple so long scans stop promptly.
                if (cancelManager != null && cancelManager.isRequestCancelled()) {
                    throw new OperationCanceledException();
                }
                t = (Tuple) set.getTuple(index++);
                // The fetched tuple gets the dimensions too, and a new Tuple with the same members
                // and current-member dimensions is returned.
                if (currentMemberDims.length > 0) {
                    t.addCurrentMemberDimensions(currentMemberDims);
                }
                // Return a fresh tuple carrying the set's current member dimensions
                Tuple tupleToReturn = new Tuple(
                            new IMember[t.getMembers().length], false);
                tupleToReturn.addCurrentMemberDimensions(currentMemberDims);
                IMember sourceMembers[] = t.getMembers();
                tupleToReturn.setMembers(sourceMembers);

                t = tupleToReturn;
            }
            return t;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public void release()
        {
        }
    }

    /**
     * Starts before the first tuple at -1. absolute moves only to an index in range and reports
     * whether it moved. next and previous return null rather than throwing at the ends, and
     * hasNext is unsupported.
     */
    public final class SetScrollableIterator implements IScrollableIterator {        
        private final Set set; // Set based on this iterator
        private long iteratorPosition = -1;

        private SetScrollableIterator(Set s) {
            set = s;
        }
        
        public boolean absolute(long index) {            
            if (index < 0) {
                return false;
            }
            if (index < set.size()) {
                iteratorPosition = index;
                return true;
            }
            else {
                return false;
            }            
        }

        public Object current() {
            if (iteratorPosition < 0) {
                return null;
            }

            return set.getTuple(iteratorPosition);
        }

        public boolean hasNext() {
            throw new UnsupportedOperationException();
        }
        
        public boolean hasPrevious() {
            // True only from position 1 on, so previous never goes back to -1.
            if (iteratorPosition <= 0) {
                return false;
            }
            else {
                return true;
            }
        }
        
        public Object next() {
            return nextImpl();
        }

        public Object previous() {
            if (!hasPrevious()) {
                return null;
            }
            iteratorPosition--;            
            return current();
        }
        
        public void reset() {
            iteratorPosition = -1;
        }

        public long getIndex() {
            return iteratorPosition;
        }

        public Object nextImpl() {
            // The end check comes first, so reaching the end returns null without a cancellation
            // check.
            if ((iteratorPosition + 1) >= set.size()) {
                return null;
            }
            if (cancelManager != null && cancelManager.isRequestCancelled()) {
                throw new OperationCanceledException();
            }
            return set.getTuple(++iteratorPosition);
        }
        
        public long size() {
            return set.size();
        }

        public void release()
        {            
        }        
    }
    
    public IIterator dimensionOrderedIterator(IDimension[] dimensionOrder)
    {
        return new DimensionOrderedSetIterator(this, dimensionOrder);
    }

    /**
     * Reorders each tuple's members by their dimension's place in dimensionOrder. Example: order
     * [T, G] and tuple (g, t) give (t, g). Every tuple dimension must appear in the map, with a
     * place inside the tuple width.
     */
    public final class DimensionOrderedSetIterator extends SetIterator {
        private final HashMap<IDimension, Integer> dimensionToIndex = new HashMap<IDimension, Integer>();

        private DimensionOrderedSetIterator(Set cjs, IDimension[]dimensionOrder)
        {
            super(cjs);
            for (int i = 0; i < dimensionOrder.length; i++) {
                dimensionToIndex.put(dimensionOrder[i], new Integer(i));
            }
        }

        public Object next()
        {
            Tuple t = (Tuple) super.next();
            IMember[] members = new IMember[t.size()];
            for(int i = 0; i < members.length; i++) {
                IMember m = t.getMember(i);
                Integer index = dimensionToIndex.get(m.getDimension());
                members[index.intValue()] = m;
            }
            t = new Tuple(members, false);
            return t;
        }
    }

    /**
     * Returns a negative integer, zero, or a positive integer as this
     * object is less than, equal to, or greater than the specified object.
     * 
     * @param other What to compare to
     * 
     * @return -1 if this set is of smaller size than the other or 1 if it's greater.
     */
    public int compareTo(final Object other)
    {
        // Compares by size, then tuple by tuple through CompareToBuilder; null or a non-ISet gives
        // -1.
        if ( null != other && other instanceof ISet ) {
            ISet otherSet = (ISet)other;
            if ( this.size() < otherSet.size() ) {
                return -1;
            }
            if ( this.size() > otherSet.size() ) {
                return 1;
            }
            ResourceMonitor.checkMaxSetSize(
                    size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);

            CompareToBuilder ctb = new CompareToBuilder();
            for(long i = 0; i < size(); i++) {
                ctb.append(getTuple(i), otherSet.getTuple(i));
            }
            return ctb.toComparison();
        }
        return -1;
    }

    /**
     * Equal when sizes match and tuples are equal ordinal by ordinal, so order matters.
     */
    public boolean equals(final Object o)
    {
        if ( null != o && o instanceof ISet ) {
            ISet otherSet = (ISet)o;
            if ( this.size() != otherSet.size() ) {
                return false;
            }
            ResourceMonitor.checkMaxSetSize(
                    size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);

            for(long i = 0; i < size(); i++) {
                if ( !this.getTuple(i).equals(otherSet.getTuple(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Hashes tuples in order, matching the ordered comparison in equals; guarded by the set size
     * limit like equals.
     */
    public int hashCode()
    {
        HashCodeBuilder hcb = new HashCodeBuilder();
        ResourceMonitor.checkMaxSetSize(
                    size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);

        for(long i = 0; i < size(); i++) {
            hcb.append(getTuple(i));
        }
        return hcb.toHashCode();
    }

    public IMember getPtdLastChild()
    {
        return ptdLastChild;
    }

    /**
         * @param lastChild
         */
    public void setPtdLastChild(IMember lastChild)
    {
        ptdLastChild = lastChild;
    }


    /**
     * returns the member recorded as the parent of an empty children set
     */
    public IMember getEmptyChildrenSetParentMember()
    {
        return mEmptyChildrenSetParentMember;
    }

     /**
         * @param emptyChildrenSetParentMember
     */
    public void setEmptyChildrenSetParentMember(IMember emptyChildrenSetParentMember)
    {
        mEmptyChildrenSetParentMember = emptyChildrenSetParentMember;
    }

    public IMetadata getRelativeTimeAncestorObject()
    {
        return mRelativeTimeAncestorObject;
    }

    public void setRelativeTimeAncestorObject(
        IMetadata relativeTimeAncestorObject)
    {
        mRelativeTimeAncestorObject = relativeTimeAncestorObject;
    }

    /**
     * Base object estimate plus a per-tuple estimate based on the list width, times listSize.
     */
    public long sizeOf() {
        long size = JavaObjectMemorySize.getJavaObjectSize(1, NUM_PTRS_IN_SET);
        // Add reference to tupleList

        if (tupleList != null) {            
            long sizePerTuple = JavaObjectMemorySize.getJavaObjectSize(2, 2 + tupleList.width());
            size += tupleList.listSize() * sizePerTuple;
        }

        return size;
    }

    /**
     * Product of sizes via NumberOp.multiplyQuantities. Example: [3,4,5] gives 60, and no sets
     * gives 0. A negative component size is returned at once, and the loop stops once the product
     * turns negative.
     */
    public static long crossjoinSize(ISet[]sets) {
        if (sets.length == 0) {
            return 0;
        }

        long size = 1;
        for(int i = 0; i < sets.length; i++) {
            long setSize = sets[i].size();
            if (setSize < 0) {
                // Set size is huge.  Overflow already occured.
                return setSize;
            }
            size = NumberOp.multiplyQuantities(size, setSize);
            if (size < 0) {
                break;
            }
        }
        return size;
    }

    /**
     * A negative size marks a set whose size overflowed long.
     */
    public boolean isLargeSet() {
        final long size = size();
        return (size < 0);
    }

    /**
     * Checks whether the set is asymmetric
     * 
     * @return true if set is asymmetric, false otherwise
     */
    public boolean isAsymmetricSet()
    {
        // Asymmetric when the set has fewer tuples than the product of member counts per
        // hierarchy, computed in double. Example: counts 3 and 4 give 12, so a 10-tuple set is
        // asymmetric.
        if (isEmpty()) {
            return false;
        }
        IMember[][] members;
        long requiredTuples = size();
        double symmetricTuples = 1;
        members = getMembers(getHierarchies());
        for (int j=0; j < members.length; j++) {
            symmetricTuples *= members[j].length;
        }
        return (requiredTuples < symmetricTuples);
    }


    /**
     * Records the biggest set size we've encountered within this request
     */
    public void recordSetSizeRequestMetric()
    {
        // Passes this set's exact size to the request's metrics; the constructors call this.
        RequestEnvironment reqEnv = (RequestEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment();
        RequestMetrics reqMetrics = reqEnv.getRequestMetrics();        
        reqMetrics.setBiggestSetSize(noOverflowSize());
    }
}
