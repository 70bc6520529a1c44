/*
 * Represents the crossjoin of several component sets and answers questions about it without
 * listing every tuple. The constructor flattens nested crossjoins into one list of component sets,
 * skipping empty inputs. It builds the combined tuple list with CrossJoinTupleList.construct, and
 * the size is the product of the component sizes. To map a tuple back to its positions, it lazily
 * builds one of several per-component lookup structures, chosen by size thresholds from data
 * source capabilities. Otherwise it searches each component's tuple list directly. Lookups, the
 * hierarchy-ordinal maps and an LRU cache of tuples by ordinal are kept as shared state;
 * replaceMember discards the lookups and the tuple cache. Inner iterators split an oversized
 * crossjoin into smaller ones or reorder each tuple's members.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.data.IXmlSerializable;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.CrossJoinTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SingleHierarchySimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.TupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.storage.ValueTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.util.NumberOp;
import com.norbevia.xqe.runtree.olap.mdx.util.SetTupleMap;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.monitor.ResourceMonitor;
import com.norbevia.xqe.util.pool.XQESoftLongPool;
import com.norbevia.xqe.util.primitive.HashMapLongObject;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.LRUMap;
import org.apache.commons.collections.set.ListOrderedSet;

/**
 * Extends Set, so the tuple list installed by the constructor also serves inherited operations;
 * subset and the uncached path of getTuple delegate to the base class.
 */
public class CrossJoinedSet extends Set implements IXmlSerializable
{
    /**
     * Capacity of the LRU cache of tuples keyed by ordinal; once it holds this many entries, the
     * least recently used one is evicted.
     */
    private static final int ORDINAL_CACHE_SIZE = 500;
    /**
     * Default minimum total component tuple count for using SetTupleMap. The capability
     * mdx.cjs.tupleToIndBitMap.threshold and the MIN_SIZE_FOR_SETTUPLEMAP system property can
     * override it.
     */
    private static final int MIN_SIZE_FOR_SETTUPLEMAP = 25000;
    /**
     * Leaf set tuple maps are only chosen when the crossjoin tuple list holds fewer entries than
     * this.
     */
    private static final long MAX_SIZE_FOR_SETTUPLEMAP = 5000000L;
    private static final String MIN_SIZE_FOR_SETTUPLEMAP_STR = "MIN_SIZE_FOR_SETTUPLEMAP";
    /**
     * Load factor of the hash map from sub-tuples to positions; populateTupleToIndex also uses it
     * to presize that map.
     */
    public static final float TUPLE_TO_INDEXES_LOAD_FACTOR = 0.75f;
    /**
     * exceedsThreshold compares size() with the SetTupleMap threshold times this factor.
     */
    private static final int TUPLE_TO_INDEXES_SIZE_FACTOR = 10;
    private boolean setTupleMapEnabled = false;
    private boolean btreeEnabled = false;
    private boolean leafSetTupleMapEnabled = false;
    /**
     * Set once by initializeForOrdinalScan when the total component size reaches the
     * no-tuple-index threshold. Lookups then search each component's tuple list instead.
     */
    private boolean disableTupleIndex = false;
    /**
     * Records that the disable decision has been taken, so the threshold is evaluated only once
     * per instance.
     */
    private boolean disableTupleIndexIsSet = false;
    /**
     * Component sets after flattening. rebuildCrossJoinTupleList replaces them with a single set
     * when the crossjoin tuple list comes back different from the one constructed.
     */
    private com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[] sets; 
    /**
     * Filled from SetTupleMap when that strategy is chosen: keys are tuple bitmaps, values are
     * positions within one component set.
     */
    private HashMapLongObject<long[]> tupleToIndexesOptimized;
    /**
     * Keys are copies of component tuples and values are every position at which that tuple occurs
     * in its component. Positions restart at zero for each component, although all components
     * share the map.
     */
    private Map<Object, long[]> tupleToIndexes;
    private ValueTupleStorage  tupleToIndexesBTree;
    private SetTupleMap tupleMap;
    private LeafSetTupleMap leafSetTupleMap;
    /**
     * Per-component arrays of cube hierarchy ordinals, built once under a lock. It is volatile so
     * the double-checked read outside the lock sees a fully filled array.
     */
    private volatile int[][] setHierarchyOrdinals = (int[][]) null;
    /**
     * Indexed by cube hierarchy ordinal; each entry is the position of that hierarchy in the tuple
     * used to initialise the scan, or -1.
     */
    private int[] cubeHierToTupleHierMap = null;
    /**
     * Component sizes with the last component first; computed on first request and then reused.
     */
    private long[] setSizesInReverseOrder = null;
    /**
     * Total number of hierarchies across the constructor's input sets.
     */
    private int width;
    /**
     * -1 means size() has not been computed yet.
     */
    private long cachedSetSize = -1;
    private final LRUMap cachedOrdinalMap = new LRUMap(ORDINAL_CACHE_SIZE);
    /**
     * Default for mdx.cjs.maxTupleMaterialization.threshold. It weighs the crossjoin's tuple count
     * against the total component size when deciding on a leaf set tuple map.
     */
    private static final long MAX_TUPLE_MATERIALIZATION_FACTOR = 100;
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
    private static XQELogger mWarningLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MDXEngine", LogLevel.WARN);
    /**
     * Built from no inputs, so it has no component sets and isEmpty() is true.
     */
    protected static final CrossJoinedSet EMPTY_CJS = new CrossJoinedSet(new ISet[0]);
    /**
     * Guarded by double-checked locking in initializeForOrdinalScan; volatile so the unlocked
     * first check sees the value written inside the lock.
     */
    private volatile boolean initializedForOrdinalScan = false;
    private MemberLevelInfo memberLevelInfo = null;
    
    /**
     * Flattens the inputs, validates hierarchies, builds the crossjoin tuple list and then creates
     * MemberLevelInfo from the finished object, in that order.
     */
    public CrossJoinedSet (ISet[] ss)
    {
        // No tuple list exists until the component sets are known; rebuildCrossJoinTupleList
        // installs it further down.
        super((ITupleList)null, false);
        cachedSetSize = -1;
        Set[] sets2; int i, j;
        
        ArrayList<ISet> al = new ArrayList<ISet>();
        for (i=0; i<ss.length; i++)
        {
            // A nested crossjoin contributes its own component sets, not itself, so the result is
            // always one level deep.
            if ( ss[i] instanceof CrossJoinedSet )
            {
                sets2 = ((CrossJoinedSet) ss[i]).getSets();
                for ( j = 0; j < sets2.length; j++ )
                {
                    if ( !sets2[j].isEmpty() )
                    {
                        al.add(sets2[j]);
                    }
                }
            }
            else
            {
                if ( !ss[i].isEmpty() )
                {
                    al.add(ss[i]);
                }
            }
        }
        
        // The typed array is needed because the Set type named here collides with java.util.Set.
        sets = al.toArray(new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[al.size()]);
        
        if (!isEmpty()) {
	        // Compute Hierarchy count for sets.
	        for (i = 0; i < ss.length; i++) {
	            com.norbevia.xqe.runtree.olap.mdx.interpreter.Set s = 
					(com.norbevia.xqe.runtree.olap.mdx.interpreter.Set) ss[i];
	            addCurrentMemberDimensions(s.getCurrentMemberDimensions());
	            addCurrentMemberHierarchies(s.getCurrentMemberHierarchies());
	            IHierarchy[] hiers = s.getHierarchies();
	            width += hiers.length;
	            // The seen set is created anew for each input, so this only detects a hierarchy
	            // repeated within one input set.
	            HashSet<IHierarchy> seenHierarchies = new HashSet<IHierarchy>();
	            
	            for ( j = 0; j < hiers.length; j++ )
	            {
	                if ( seenHierarchies.contains(hiers[j]) )
	                {
	                    //This invariant should have been enforced during set
	                    //construction.  Consequently, we treat this as an
	                    //internal error.
	                    throw new InterpreterRuntimeException(
	                        "Error creating CrossJoinedSet. Hierarchy " 
	                        + hiers[j] + " encountered more than once.");
	                }
	                seenHierarchies.add(hiers[j]);
	            }
	        }
        }
        
        // Must run after sets holds its final content, because the tuple list is built from the
        // components' own tuple lists.
        rebuildCrossJoinTupleList();                

        // Created last because MemberLevelInfo receives this fully built crossjoin.
        memberLevelInfo = new MemberLevelInfo(this);				  
        recordSetSizeRequestMetric();
    }
		
	  /**
	   * Crossjoins the components' tuple lists in component order. initializeTupleList may install
	   * a different list than the one passed in; the identity check detects this.
	   */
	  private void rebuildCrossJoinTupleList()
	  {
		    //Now apply the crossjoin to the underlying tuplelists.
		    ArrayList<ITupleList> childTupleLists = new ArrayList<ITupleList>();
		    for (int i=0; i<sets.length; i++)
		    {
		        childTupleLists.add(sets[i].getTupleList());
            }
		    ITupleList crossjoinTupleList = CrossJoinTupleList.construct(childTupleLists);
		    
		    initializeTupleList(crossjoinTupleList);
		    
		    if ( tupleList != crossjoinTupleList )
		    {
		        //the tuple list was optimized away, redo the sets such
		        //that the child sets only correspond to the hierarchies that
		        //have non-dropped members.
		        if ( tupleList == null )
		        {
		            // No tuple list survived, so the crossjoin is reduced to one empty Set.
		            sets = new Set[] { new Set(new Tuple[] {}) };
		        }
		        else
		        {
		            // The installed list already represents the whole crossjoin, so it becomes the
		            // only component.
		            sets = new Set[] { new Set(tupleList) };
		        }
		    }		    
	  }
    
    /**
     * Copies each component and passes the copies through the constructor, so flattening runs
     * again and lookups and caches start empty in the clone.
     */
    public Object copy()
    {
        com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[] cloneSets = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[sets.length];
        for (int i = 0; i < sets.length; i++)
        {
            cloneSets[i] = (com.norbevia.xqe.runtree.olap.mdx.interpreter.Set) sets[i].copy();
        }

        CrossJoinedSet clone = new CrossJoinedSet(cloneSets);

        return clone;
    }

    /**
     * Starts from an empty Set and crossjoins in the single-tuple set of every component, skipping
     * components whose single-tuple set is empty.
     */
    public ISet getSingleTupleSet()
    {
        ISet result = new Set(new Tuple[] {});
        int i;
        for (i=0; i<sets.length; i++)
        {
            Set set = sets[i];
            ISet sts = set.getSingleTupleSet();
            if ( ! sts.isEmpty() )
            {
                result = ((Set)result).crossjoin(sts);
            }
        }
        return result;
    }
    
    /**
     * For each component containing the member's hierarchy, drops the lookup structures, the
     * ordinal-scan flag, the tuple cache and the cardinality cache, then replaces the member
     * inside that component.
     */
    public void replaceMember(IMember m) throws InterpreterException
    {
        IHierarchy hier = m.getHierarchy();
        for ( int i = 0; i < sets.length; i++ )
        {
            if ( sets[i].contains(hier) )
            {
                tupleToIndexes = null;
                tupleToIndexesOptimized = null;
                tupleToIndexesBTree = null;
                initializedForOrdinalScan = false;
                synchronized(cachedOrdinalMap)
                {
                    cachedOrdinalMap.clear();
                }
        	resetDimensionCardinality();
                sets[i].replaceMember(m);                
            }
        }
        
        // The three maps are null after a match, but also whenever none was built, such as under a
        // leaf set tuple map. In either case the tuple list is rebuilt from the components.
        if ( tupleToIndexes == null 
           && tupleToIndexesOptimized == null
           && tupleToIndexesBTree == null )
        {
            //Rebuild the tuplelist now that one of it's members 
            //has been replaced
            rebuildCrossJoinTupleList();
        }        
    }

    /**
     * getSets returns a copy, so storing the distinct sets into currSets leaves this crossjoin's
     * components untouched.
     */
    public CrossJoinedSet createDistinct() throws InterpreterException
    {
        Set[] currSets = getSets();
        for (int i=0; i<currSets.length; i++)
        {
            Set set = currSets[i];
            currSets[i] = set.distinct();
        }
        return new CrossJoinedSet(currSets);
    }
    
    /**
     * Maps every component tuple to the list of positions where it occurs, scanning the components
     * one after another.
     */
    private void populateTupleToIndex()
    {
        //avoid resizing tupleToIndexes, by estimating its maximum
        //size. calculateTupleToIndexSize() counts all the indexes
        //in the set (which is the maximum number of keys in tupleToIndexes)
        long tupleToIndexesSize = calculateTupleToIndexSize() * (int) Math.ceil(1 / TUPLE_TO_INDEXES_LOAD_FACTOR); 
        tupleToIndexes = new HashMap<Object, long[]>((int)Math.min(Integer.MAX_VALUE, tupleToIndexesSize), TUPLE_TO_INDEXES_LOAD_FACTOR);        

        for (int i=0; i<sets.length; i++)
        {
            ISet set = sets[i];
        	int count = 0;
            // count is the position within the current component and restarts at zero for each
            // one.
            for (Iterator iterator = ((Set)set).getTupleList().iterator(); iterator.hasNext();)
            {
                ITuple tuple = (ITuple) iterator.next();
                long[] indexes = tupleToIndexes.get(tuple);
                if ( indexes == null ) 
                {
                	// First occurrence: a tuple seen at position 0 starts the array [0].
                	indexes = new long[] { count++ };
                }
                else 
                {
                	// Repeat occurrence: a tuple already at [0] and seen again at position 3
                	// becomes [0, 3]; the array grows by one each time.
                	long[] newIndexes = new long[indexes.length+1];
                	System.arraycopy(indexes, 0, newIndexes, 0, indexes.length);
                	newIndexes[indexes.length] = count++;
                	indexes = newIndexes;
                }
                // The key is a copy, so the map does not depend on the tuple object the iterator
                // handed out.
                tupleToIndexes.put(tuple.copy(), indexes);
                
                // Checked per tuple so a cancelled request stops a long scan promptly.
                if ( cancelManager != null 
                     && cancelManager.isRequestCancelled()
                   )
                {
                    throw new OperationCanceledException();
                }
            }
        }
    }
    
    /**
     * Sums the component sizes rather than multiplying them: components of 10 and 20 tuples give
     * 30. This is the number of tuples the per-component lookups hold.
     */
    public long calculateTupleToIndexSize()
    {
    	long tupleCount = 0;
        for (int i=0; i<sets.length; i++)
        {
        	tupleCount += sets[i].size();
        }
        
        return tupleCount;
    }

    /**
     * Looks only at the first tuple of each component, which relies on every tuple in a component
     * covering the same dimensions.
     */
    public boolean contains(Dimension dimension)
    {
        boolean result = false;
        if (size() > 0)
        {
            for (int i=0; ! result && i<sets.length; i++)
            {
                result = sets[i].getTuple(0).contains(dimension);
            }
        }
        return result;
    }
    
    /**
     * Note that this function ignores the possibility of
     * tuples in the set that partially or totally
     * cancel each other out.
     */
    public long size()
    {
        // A computed value, including a negative one, is returned from the cache as long as it is
        // not -1.
        if (cachedSetSize != -1) {
            return cachedSetSize;
        }
        cachedSetSize = 0;
        // No component sets gives a size of 0.
        if (sets.length > 0) {
            cachedSetSize = sets[0].size();
        }
        for (int i=1; i<sets.length; i++) {
            // Multiplies the running product by each component size: sizes 2, 3 and 4 give 2, then
            // 6, then 24.
            cachedSetSize = NumberOp.multiplyQuantities(cachedSetSize, sets[i].size());
            // A negative product ends the loop early and stays cached. Other methods here treat a
            // negative size as too large for a long and switch to noOverflowSize.
            if (cachedSetSize < 0) {
                return cachedSetSize;
            }
        }
        return cachedSetSize;
    }
    
  /**
   * Multiplies the component sizes as BigInteger, so very large crossjoins still get an exact
   * count. With no components the product is one, where size() gives zero.
   */
  public BigInteger noOverflowSize()
  {
    if (sets == null) {
      return BigInteger.ZERO;
    }
    
    BigInteger bIntSize = BigInteger.ONE;
    if (sets.length > 0) {
      bIntSize = sets[0].noOverflowSize();
    }
    
    for (int i=1; i<sets.length; i++) {
      bIntSize = bIntSize.multiply(sets[i].noOverflowSize());
    }
    
    return bIntSize;
  }

    /**
     * The crossjoin is empty when it has no component sets or
     * when any of its component sets is empty.
     */
    public boolean isEmpty()
    {
        // One empty component makes the whole crossjoin empty, since a product with a zero factor
        // is zero.
        if ( sets != null && sets.length != 0 )
        {
            for (ISet set: sets)
            {
                if ( set.isEmpty() )
                {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
        
    /* 
     * Since every set can have it's own dimensions, there is 
     * no default way of returning the dimensions we are uniquely
     * composed of. This could return some "common denominator" 
     * between the dimensions of the underlying sets but this 
     * would be bad if we ever created a crossjoined set that
     * was eventually empty.
     */
    public IDimension[] getDimensions()
    {
        // Collects each component's dimensions once, in the order first seen. The cast requires
        // the components to return Dimension arrays.
        ArrayList<Dimension> result = new ArrayList<Dimension>();
        if (!isEmpty()) {
            for (int i=0; i<sets.length; i++)
            {
                com.norbevia.xqe.runtree.olap.mdx.interpreter.Set set = sets[i];
                Dimension[] d = (Dimension[]) set.getDimensions();
                for (int j=0; j<d.length; j++)
                {
                    if (!result.contains(d[j]))
                        result.add(d[j]);
                }
            }
        }
        return result.toArray(new Dimension[result.size()]);
    }
    
    /**
     * The component sets of this crossjoin, nested crossjoins flattened and empty sets dropped, in
     * a copy of the array: callers (the calculation engine's base set, Set.union) write into it.
     */
    public Set[] getSets()
    {
        return sets.clone();
    }
    
    public IHierarchy[] getHierarchies()
    {
        // The linear contains check keeps the first occurrence of each hierarchy and preserves
        // component order.
        ArrayList<IHierarchy> result = new ArrayList<IHierarchy>();
        if (!isEmpty()) {
            for (int i=0; i<sets.length; i++)
            {
                com.norbevia.xqe.runtree.olap.mdx.interpreter.Set set = sets[i];
                IHierarchy[] hierarchies = set.getHierarchies();
                for (int j=0; j<hierarchies.length; j++)
                {
                    if (!result.contains(hierarchies[j]))
                        result.add(hierarchies[j]);
                }
            }
        }
        return result.toArray(new IHierarchy[result.size()]);
    }

    public IMember[] getMembers(IDimension d)
    {
        // ListOrderedSet drops duplicate members while keeping the order in which they were first
        // added across all matching components.
        Collection<IMember> result = new ArrayList<IMember>();
        result = ListOrderedSet.decorate((List)result);
        if ( size() != 0 )
        {
            for (ISet s: sets)
            {
                if (s.contains(d))
                {
                    IMember[] members = s.getMembers(d);
                    for(IMember m: members)
                        result.add(m);
                }
            }
        }        
        return result.toArray(new IMember[0]);
    }

    /**
     * Returns the members of the first component whose first tuple includes the hierarchy. Nothing
     * is ever added to result, so it otherwise ends as an empty array.
     */
    public IMember[] getMembers(IHierarchy h)
    {
        Collection<IMember> result = new ArrayList<IMember>();
        result = ListOrderedSet.decorate((List)result);
        if ( size() != 0 )
        {
            for (int i = 0; (result.size() == 0) && i < sets.length; i++)
            {
                Set s = sets[i];
                ITuple t = s.getTuple(0);
                IHierarchy [] hiers = t.getHierarchies();
                for (int j = 0; (result.size() == 0) && j < hiers.length; j++)
                {
                    if (hiers[j].equals(h))
                    {
                        return s.getMembers(h);
                    }
                }
            }
        }
        return result.toArray(new IMember[0]);
    }    

    /**
     * Takes every non-null member of the dimension from the first component that contains it, one
     * per tuple in tuple order, keeping duplicates.
     */
    public IMember[] getMembersRetainDuplicates(IDimension d)
    {
        ArrayList<IMember> result = new ArrayList<IMember>();
        
        //Find the index of the set that contains the requested dimension
        int setIdx = -1;
        for ( int i = 0; i < sets.length; i++ )
        {
            if ( sets[i].contains(d) )
            {
                setIdx = i;
                break;
            }
        }
        if ( setIdx == -1 )
        {
            return new IMember[] {};
        }
        
        //If the dimension is wrapped in a subtotal, then there's a chance
        //that all of it's members in the tuple list are null, so we
        //will return no members.
        int dimIdx = sets[setIdx].getDimensionIndex(d);
        // The loop index is an int while size() is a long, so this walks at most Integer.MAX_VALUE
        // tuples.
        for ( int i = 0; i < sets[setIdx].size(); i++ )
        {
            ITuple tuple = sets[setIdx].getTuple(i);
            IMember m = tuple.getMember(dimIdx);
            if ( m != null )
            {
                result.add(m);
            }
        }
        
        return result.toArray(new IMember[result.size()]);
    }
    
    /**
     * Same as the dimension version, but the member's position is found by hierarchy.
     */
    public IMember[] getMembersRetainDuplicates(IHierarchy h)
    {
        ArrayList<IMember> result = new ArrayList<IMember>();
        
        //Find the index of the set that contains the requested hierarchy        
        int setIdx = -1;
        for ( int i = 0; i < sets.length; i++ )
        {
            if ( sets[i].contains(h) )
            {
                setIdx = i;
                break;
            }
        }
        if ( setIdx == -1 )
        {
            return new IMember[] {};
        }
        
        //If the dimension is wrapped in a subtotal, then there's a chance
        //that all of it's members in the tuple list are null, so we
        //will return no members.
        int hierIdx = sets[setIdx].getHierarchyIndex(h);
        for ( int i = 0; i < sets[setIdx].size(); i++ )
        {
            ITuple tuple = sets[setIdx].getTuple(i);
            IMember m = tuple.getMember(hierIdx);
            if ( m != null )
            {
                result.add(m);
            }
        }
        
        return result.toArray(new IMember[result.size()]);
    }    
    
    /**
     * Returns one member array per requested hierarchy, in the same order. Each array holds the
     * non-null members of that hierarchy in every component that carries it, one per tuple, with
     * duplicates kept.
     */
    @SuppressWarnings("squid:S3776") //Cognitive Complexity
    public IMember[][] getMembersRetainDuplicates(IHierarchy[] hierarchies) 
    {
        ArrayList<IMember>[] result = new ArrayList[hierarchies.length];
        IMember[][] resultAsArray = new IMember[hierarchies.length][];

        for ( int i = 0; i < result.length; i++ ) {
            result[i] = new ArrayList<IMember>();
        }
        
        for (int setIdx = 0; setIdx < sets.length; setIdx++) {            
            Set set = sets[setIdx];
            // getHierarchyIndex gives a negative value when the component lacks the hierarchy, and
            // such hierarchies are skipped for this component.
            int[] hierarchyIndex = new int[ hierarchies.length ];
            for ( int k = 0; k < hierarchies.length; k++ ) {
                hierarchyIndex[k] = set.getHierarchyIndex(hierarchies[k]);
            }

            // If the set has only one hierarchy,
            // Dont bother scanning all the tuples, just take the complete
            // member list for that hierarchy
            if ( set.getHierarchyCount() == 1 && 
                set.getTupleList() instanceof SingleHierarchySimpleTupleList ) 
            {
                ITupleList tl = set.getTupleList();
                // Position 0 is the only hierarchy of a single-hierarchy list, so tlMembers[0] is
                // its full member array.
                int[] dimHierIndex = { 0 };
                IMember[][] tlMembers = 
                ((SingleHierarchySimpleTupleList)tl).getMembersRetainDuplicates(dimHierIndex);
                for ( int j = 0; j < hierarchies.length; j++ ) 
                {
                    if ( hierarchyIndex[j] >= 0 ) 
                    {
                        // The whole member array is taken for the first requested hierarchy this
                        // component holds. The break stops after one match, since the component
                        // has only one hierarchy.
                        resultAsArray[j] = tlMembers[0];
                        break;
                    }
                }
            } 
            else 
            {
                // Enforces the configured maximum set size before scanning every tuple of the
                // component.
                ResourceMonitor.checkMaxSetSize(set.size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);
                // Get the members for each hierarchy
                for (int i = 0; i < set.size(); i++) 
                {
                    ITuple tuple = sets[setIdx].getTuple(i);
                    for (int j = 0; j < hierarchies.length; j++) 
                    {
                        if ( hierarchyIndex[j] >= 0) {
                            IMember m = tuple.getMember(hierarchyIndex[j]);
                            if (m != null) {
                                result[j].add( m );
                            }
                        }
                    }
                }
            }
        }
        
        for ( int i = 0; i < result.length; i++ ) 
        {
            // Arrays taken whole from a single-hierarchy list are kept; every other hierarchy gets
            // the members collected from the tuple scans.
            if ( resultAsArray[i] == null ) 
            {
                resultAsArray[i] = result[i].toArray(new IMember[result[i].size()]);
            }
        }

        return resultAsArray;
    }
    
         
    /**
     * Returns an array of axes ordinals for the hierarchies in the query context (rather
     * than those in the tuple) so that we can "lay out" a tuple in the same order as
     * the cross join tuple list.
     * 
     * If the tuple has no hierarchies, an empty array is returned.
     * 
     * @param tuple a tuple giving us a reason to store only hierarchies from this cube
     * @return An array of int: for every hierarchy in the cube, gives the entry
     * that that hierarchy maps to in the tuple (-1 for no entry)
     */
    public int[] getOrdinalsToIndex( ITuple tuple ) 
    {
        // Compute where every hierarchy in the cube maps to in the tuple
        // (-1 if the hierarchy doesn't appear in the tuple).
        IHierarchy[] hiers = tuple.getHierarchies();
        if ( hiers.length == 0 ) 
        {
            return new int[0];
        }
        // Tuples without a cube fall back to the cube of their first hierarchy's dimension.
        Cube cube = (Cube) tuple.getCube();
        if ( cube == null ) 
        {
            cube = (Cube) hiers[0].getDimension().getCube();
        }

        List<IHierarchy> allHiers = cube.getHierarchies();        
        // Indexed by each hierarchy's ordinal in this cube, not by its place in the cube's
        // hierarchy list.
        int[] ordinalsToIndex = new int[allHiers.size()];

        //Iterate through all the hierarchies for the cube.
        for ( Iterator<IHierarchy> itr = allHiers.iterator(); itr.hasNext();)
        {
            IHierarchy hier = itr.next();

            // Work out the entry for this hierarchy
            boolean found = false;
            int i = 0;
            // The loop increments i once more after the match, so the match sits at i-1. For tuple
            // hierarchies [H2, H5] and cube hierarchy H5, found is set at i=1, i becomes 2, and 1
            // is stored.
            for ( ; !found && i < hiers.length; i++ )
            {
                boolean sameHierarchy = true;
                if (null == hiers[i]) {
                    sameHierarchy = false;
                }
                
                // With multiple hierarchy support the hierarchy itself must match; otherwise a
                // tuple entry matches any hierarchy of the same dimension.
                if (multipleHierarchySupport(cube)) {
                    sameHierarchy = (hier.equals(hiers[i]));
                } else {
                    sameHierarchy = (hiers[i] != null && 
                       hiers[i].getDimension().equals(hier.getDimension()));
                }
                
                if ( sameHierarchy ) 
                {
                    found = true;
                } 
            }
                        
            // The slot in the result is the hierarchy's ordinal in this cube, or its dimension's
            // index when multiple hierarchies are not supported. This mirrors
            // getChildSetHierarchyOrdinals, so the two can be combined.
            int hierIndex = 0;
            if (multipleHierarchySupport()) {
                hierIndex = ((Hierarchy) hier).getOrdinal(cube.getName());
            } else {
                hierIndex = ((Dimension) hier.getDimension()).getIndex(cube.getName());
            } 
            if ( found )
            {
                // A hierarchy was found in this position of the tuple.
                ordinalsToIndex[hierIndex] = (i-1);
            }
            else
            {
                ordinalsToIndex[hierIndex] = -1;
            }
        }

        return ordinalsToIndex;
    }

    /**
     * Computes and stores the hierarchy-to-tuple-position map that
     * getTupleOrdinals uses when the tuple index is enabled.
     * 
     * @param tuple a tuple giving us a reason to store only hierarchies from this cube
     */
    public void calcOrdinalsToIndex( ITuple tuple ) 
    {
        cubeHierToTupleHierMap = getOrdinalsToIndex(tuple);
    }
    
    

    /**
     * Builds the hierarchy-to-position map afresh for this tuple instead of using the map cached
     * by calcOrdinalsToIndex.
     */
    public long[] getOrdinals(ITuple tuple) 
    {
        int[] ordinalsToIndex = getOrdinalsToIndex(tuple);
        
        return getOrdinals(tuple, ordinalsToIndex);
    }
    
    /**
     * Returns one flat cell ordinal per crossjoin tuple matching the given tuple, or an empty
     * array when none match.
     */
    public long[] getOrdinals(ITuple tuple, int[] ordinalsToIndex)
    {  
        // Passing false makes initializeForOrdinalScan build a lookup even if the no-tuple-index
        // threshold was reached.
        List<long[]> tupleOrdinals = getTupleOrdinals(tuple, ordinalsToIndex, false, null, null);
        if (tupleOrdinals.isEmpty()) {
            return EMPTY_LONG_ARRAY;
        }

        // The per-component positions come last component first, so the sizes are passed in the
        // same reversed order to computeCellOrdinal.
        long[] axesSizes =  getSetSizesInReverseOrder();
        long[] result    =  new long[ tupleOrdinals.size() ];

        for ( int i = 0; i < tupleOrdinals.size(); i++ ) {
            result[i] = ResultSetMetadata.computeCellOrdinal(tupleOrdinals.get(i), axesSizes);
        }

        return result;
    }

    /**
     * Component sizes [2, 3, 4] are cached as [4, 3, 2], matching the order in which
     * getTupleOrdinals lists per-component positions.
     */
    public long[] getSetSizesInReverseOrder() 
    {
        if ( setSizesInReverseOrder != null )
        {
            return setSizesInReverseOrder;
        }
        
        setSizesInReverseOrder = new long[ sets.length ];
        for ( int i = 0; i < sets.length; i++ ) 
        {
            setSizesInReverseOrder[ sets.length - i - 1 ] = sets[i].size();
        }

        return setSizesInReverseOrder;
    }
    
    /**
     * Uncached variant in the same reversed order. A negative long size is replaced by the exact
     * BigInteger from noOverflowSize; the boolean only selects this overload.
     */
    public Number[] getSetSizesInReverseOrder(boolean overload) 
    {
      
       Number[] axesSizes =  new Number[ sets.length ];
       for ( int i = 0; i < sets.length; i++ ) 
       {
           long setSize = sets[i].size();
           if (setSize < 0) {
             axesSizes[ sets.length - i - 1 ] = sets[i].noOverflowSize();
           } else {
             axesSizes[ sets.length - i - 1 ] = setSize;
           }
       }

      return axesSizes;
     }
    
   
    
    /**
     * Prepares ordinal lookups once: decides whether the tuple index is disabled, then, unless
     * that decision blocks it, records the hierarchy map for this tuple and builds a lookup
     * structure.
     */
    public void initializeForOrdinalScan(ITuple tuple, boolean checkDisableIndex)
    {
    	if (!initializedForOrdinalScan)
    	{
    		synchronized (this)
    		{
    			if (!initializedForOrdinalScan)
    			{
    				// ensure size is computed for the set, so that it is available
    				// for overflow checks in subsequent lines
    				size();
    				
    				if (!disableTupleIndexIsSet)
    				{
    					// if set/tuple maps has not been enabled up to now
    					// check if the no tuple index threshold has been reached
    					if (!setTupleMapEnabled && !leafSetTupleMapEnabled && !btreeEnabled)
    					{
    						// For example, with the default 5,000,000 and components of 3,000,000
    						// and 2,500,000 tuples, the sum of 5,500,000 reaches the threshold and
    						// the index is disabled.
    						long noTupleIndexThreshold = getNoTupleIndexThreshold();
    						long tupleToIndexSize = calculateTupleToIndexSize();
    						if (tupleToIndexSize >= noTupleIndexThreshold)
    						{
    							disableTupleIndex = true;
    						}
    					}
    					disableTupleIndexIsSet = true;
    				}
    				
    				// When the index is disabled and the caller honours that, the flag stays
    				// false. Later calls therefore take the lock again but build nothing.
    				if (!disableTupleIndex || !checkDisableIndex)
                    {
    				    calcOrdinalsToIndex(tuple);
    				    initializeTupleToIndex();
    					initializedForOrdinalScan = true;
                    }
    			}
    		}
    	}
    }
    
    /**
     * Returns, for the given tuple, one array of per-component positions for each matching
     * crossjoin tuple, last component first. A caller-supplied result list is reused.
     */
    public List<long[]> getTupleOrdinals(ITuple tuple, TupleOrdinalCalculationCache cache, List<long[]> result)
    {
        initializeForOrdinalScan(tuple, true);
        if (disableTupleIndex)
        {
     		if (result == null)
            {
                result = new ArrayList<long[]>();
            }
    		// General small or constant fotprint setup
    		// Used when the tuple index of this cross join is disabled
    		List<List <Number>> tupleIndexesInSet = new ArrayList<List <Number>>();
    		// Without a tuple index, each component's tuple list is searched directly, last
    		// component first, and TupleList.computeTupleOrdinals expands the position lists.
    		for (int i=sets.length-1; i>=0; i--)
    		{
    			// Get ordinals for the sub-tuple that are relevant for each component set (of the cross join tuple list, starting with the last one
    			// The last one is the innermost, the first one is the outermost (f.i. in NON EMPTY [USA].children * [North America].[Canada].children,
    			// the last component set is for [Canada].children
    			Set set = sets[i];
    			List<Number> indexes = ((TupleList)(set.getTupleList())).find(tuple, cache);
    			tupleIndexesInSet.add(indexes);
    		}
    		TupleList.computeTupleOrdinals(tupleIndexesInSet, result);
        }
        else
        {
        	// The hierarchy map cached at initialisation is reused, so it reflects the cube of the
        	// first tuple scanned.
        	result = getTupleOrdinals(tuple, cubeHierToTupleHierMap, true, cache, result); 
        }
        
        return result;
    }
    
    /**
     * Always searches each component's tuple list without any lookup structure or cache, producing
     * Number arrays so positions are not limited to long.
     */
    public List<Number[]> getTupleOrdinals(ITuple tuple, boolean overload)
    {
       List<Number[]> result = new ArrayList<Number[]>();
            
       List<List <Number>> tupleIndexesInSet = new ArrayList<List <Number>>();
    		for (int i=sets.length-1; i>=0; i--) {

    			Set set = sets[i];
    			List<Number> indexes = ((TupleList)(set.getTupleList())).find( tuple, null );
    			tupleIndexesInSet.add(indexes);
    		}
    		
    		TupleList.computeTupleOrdinals(tupleIndexesInSet, result, true);
    		return result;
    }
   
    /**
     * Collects each component's matching positions, last component first, then expands them into
     * full position arrays. A missing hierarchy in the tuple matches every position of that
     * component.
     */
    @SuppressWarnings("squid:S3776") //Cognitive Complexity
    private List<long[]> getTupleOrdinals(ITuple tuple, int[] ordinalsToIndex, 
    		boolean tupleIndexFlag, TupleOrdinalCalculationCache cache, List<long[]> result)
    {
        if ( result == null )
        {
            result = new ArrayList<long[]>();
        }
        
        List<long[]> tupleIndexesInSet = null;
        // A cache supplies reusable lists and member arrays, avoiding allocations when the same
        // crossjoin is probed repeatedly.
        if ( cache != null )
        {
        	tupleIndexesInSet = cache.getCachedTupleIndexesInSetList();
        }
        else
        {
        	tupleIndexesInSet = new ArrayList<long[]>();
        }

        if ( size() != 0 )
        {
        	initializeForOrdinalScan(tuple, tupleIndexFlag);
        	
            // Walk through the sets and compute the index within 
            // each set.  Each set index is appended to a list, walking
            // the sets backwards, so that the last set appears first.
            for (int i=sets.length-1; i>=0; i--)
            {

                Set set = sets[i];
                long[] indexes;

                // If the leaf set tuple map is enabled, we use it to find the indexes.
                // Otherwise we will build a tuple from the members of set (in order) 
                // and look it up
                if ( leafSetTupleMapEnabled )
                {
                    indexes = leafSetTupleMap.getOrdinals(set, i, tuple, ordinalsToIndex);
                }
                else
                {    
	                //Get the 'hierarchyOrdinal' for this set
	                int[] aChildSetHierarchyOrdinals = getChildSetHierarchyOrdinals(i, tuple);
	                
	                IMember[] mems;
	                if ( cache != null )
	                {
	                	mems = cache.getMemberArray(i, aChildSetHierarchyOrdinals.length);
	                }
	                else
	                {
	                    mems = new IMember[aChildSetHierarchyOrdinals.length];
	                }        
	                
	                boolean nullFlag = false;
	
	                // Repopulate 'mems' with members from tuple -- either the one found at the appropriate index     
	                // or, 
	                //    - if hierarchyIndex does not map to a valid ordinal, or
	                //    - if the index maps to -1 
	                // null, in which case the null flag is raised.
	                nullFlag = populateMembersByHierarchy(tuple, ordinalsToIndex, aChildSetHierarchyOrdinals, mems, nullFlag);
	                             
                   if ( !nullFlag  )
	                {
	                    // For example, components A of 2 tuples and B of 3: a tuple matching A's
	                    // position 1 but lacking B's hierarchy gives [0, 1, 2] for B and [1] for
	                    // A. The expansion then yields three position arrays.
	                    indexes = extractIndexesFromMembers(mems, i);
	                } 
	                else 
	                {
	                    // At least one of the members for one of the hierarchies is -1...go 
	                    // through the set and construct and append indexes
	                    indexes = extractIndexesFromSet(set);
	                }
                }
                
                tupleIndexesInSet.add(indexes);
            }
        
            computeTupleOrdinals(tupleIndexesInSet, result);
        }
        else {
            // An empty crossjoin matches nothing; clearing also discards arrays left in a reused
            // list.
            result.clear();
        }
        
        return result;
        
    }
    

    
    /*
     * Expands the per-set tuple index arrays in "tupleIndexesInSet" into the
     * full tuple ordinals: one ordinal array per combination of indexes, with
     * one entry per array in "tupleIndexesInSet".
     * The "result" list can be passed by the caller to re-use the ordinal
     * arrays already allocated within it. Arrays of the wrong length are
     * removed; if the list is bigger than it should be, the remaining elements
     * are removed starting from the end of the list, and if it is too small,
     * more arrays of the correct size are added to the end of it.
     */ 
    private static void computeTupleOrdinals(List<long[]> tupleIndexesInSet, List<long[]> result) 
    {
        // Number of combinations, the product of the list lengths; an empty list makes it zero,
        // and the result is emptied.
        int numberOfTupleOrdinals = 1;
        int tupleOrdinalArraySize = tupleIndexesInSet.size(); // This corresponds to the number of sets in the cross join tuple list. 
    	
        for ( int i = 0; i < tupleOrdinalArraySize; i++ ) 
        {
            numberOfTupleOrdinals *= tupleIndexesInSet.get(i).length;
        }
        
        for ( int i = result.size() - 1; i >= 0; i-- )
        {
        	if ( result.get(i).length != tupleOrdinalArraySize )
        	{
        		result.remove(i);
        	}
        }
        
        if ( result.size() > numberOfTupleOrdinals )
        {      
        	for ( int i = result.size() - 1; i >= numberOfTupleOrdinals; i-- )
        	{
        		result.remove(i);
        	}
        }
        else if ( result.size() < numberOfTupleOrdinals )
        {
        	for ( int i = result.size(); i < numberOfTupleOrdinals; i++ )
        	{
        		result.add( new long[tupleOrdinalArraySize] );
        	}
        }
        
        if ( numberOfTupleOrdinals > 0 )
        {
            int duplicates = 1;
            // The last list varies fastest and each earlier list repeats each value duplicates
            // times. Lists [[0,1],[5,6]] fill the arrays as [0,5], [0,6], [1,5], [1,6], so array
            // position k always holds a position from list k.
            for ( int setIndex = tupleOrdinalArraySize - 1; setIndex >= 0; setIndex-- ) 
            {
                long[] indexes = tupleIndexesInSet.get(setIndex);
                int indexPosition = 0;		//Tells which element of the small tuple index array is to take the index value from
                int numberOfCopy = 0;		//Number of times the same index value has been assigned inside a result array
                for (int tupleOrdinalIndex = 0; tupleOrdinalIndex < result.size(); tupleOrdinalIndex++)
                {
                	if ( indexPosition == indexes.length )
                	{
                		// All index values have been assigned one for one. The position within the indexes array is reset to 0
                		indexPosition = 0;
                	}
                	
                    int index = indexPosition;
                    long aTupleIndexInSet = indexes[index];
                    
                    long[] aTupleOrdinal = result.get(tupleOrdinalIndex);
                    aTupleOrdinal[setIndex] = aTupleIndexInSet; // The same aTupleIndexInSet value is applied several times (precisely, as many as the duplicates value) inside each tuple ordinal array. 
                    if ( ++numberOfCopy == duplicates  ) 
                    {                        
                        numberOfCopy = 0; // number of times the same aTupleIndexInSet value has been assigned is reset to 0
                        indexPosition += 1; // A new element of the samll index array will be taken until all indexes have been cycled through 
                    }                                        
                }
                   
                // After the list at k is filled, each value of the next list must repeat once per
                // full cycle of all later lists.
                duplicates *= indexes.length;
            }
        }
    }
    
    /**
     * Chooses the lookup strategy once, when none has been built: a leaf set tuple map, then
     * SetTupleMap, then the plain hash map.
     */
    private void initializeTupleToIndex()
    {
        if ( tupleToIndexes == null && 
             tupleToIndexesOptimized == null &&
             tupleToIndexesBTree == null )
        {        	
        	long setTupleMapThreshold = getSetTupleMapThreshold();
        	long maxTupleMapThreshold = MAX_SIZE_FOR_SETTUPLEMAP;
        	long maxTupleMaterializationFactor = getMaxTupleMaterializationFactor();
            long tupleToIndexSize = calculateTupleToIndexSize();
            // A leaf set tuple map is chosen when the crossjoin tuple list is small relative to
            // its components. With 1,000 entries and factor 100, the product 100,000 must be below
            // the summed component sizes and 1,000 below the 5,000,000 cap.
            leafSetTupleMapEnabled = (tupleList.listSize() < maxTupleMapThreshold
            		&& tupleList.listSize() * maxTupleMaterializationFactor < tupleToIndexSize); 
            // For example, with the default threshold of 25,000, components totalling 30,000
            // tuples qualify.
            setTupleMapEnabled = (tupleToIndexSize >= setTupleMapThreshold); 
            if ( leafSetTupleMapEnabled )
            {
                leafSetTupleMap = new LeafSetTupleMap(this);
                return;
            } 
        	else if ( setTupleMapEnabled )
            {
                try
                {
                    tupleMap = new SetTupleMap(this);
                    tupleToIndexesOptimized = tupleMap.getTupleToIndexes();
                    return;
                }
                catch (OperationCanceledException e)
                {
                    throw e;
                }
                catch (XQERuntimeException e)
                {                    
                    //can be caused by invalid data source default join
                    //If exception is thrown, we continue with the
                    //hash map implementation.
                    setTupleMapEnabled = false;
                }
            }
            
            // Reached when neither map was chosen, or when SetTupleMap construction failed and
            // setTupleMapEnabled was reset.
            populateTupleToIndex(); 
        }
    }

	/**
	 * Reads the capability from the data source of the current execution environment. Without an
	 * environment or data source the default 100 is kept; a value that does not parse as a long
	 * raises MDX_InvalidPropertyValue.
	 */
	private static long getMaxTupleMaterializationFactor()
	{
		long factor = MAX_TUPLE_MATERIALIZATION_FACTOR;
		
		ExecutionEnvironment ee = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
		if (ee != null)
		{
			IDataSource ds = ee.getDataSource();
			if (ds != null)	
			{
				String thresholdString = ds.getCapabilities().getStringValue("mdx.cjs.maxTupleMaterialization.threshold", Long.toString(factor));
				try 
				{
					factor = Long.valueOf(thresholdString);
				} catch (NumberFormatException e) {
					throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidPropertyValue, 
													thresholdString, 
													"mdx.cjs.maxTupleMaterialization.threshold",
													Long.class.getSimpleName());				
				}
			}
		}

		return factor;
	}
    
	/**
	 * Gets the minimum no of tuples above which we should switch to SetTupleMap optimization.
	 * @return minimum no of tuples in setTupleMap
	 */
    private static int getSetTupleMapThreshold()
    {
    	long threshold = MIN_SIZE_FOR_SETTUPLEMAP;
    	
		ExecutionEnvironment ee = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
		if (ee != null)
		{
			IDataSource ds = ee.getDataSource();
			if (ds != null)	
			{
				String thresholdString = ds.getCapabilities().getStringValue("mdx.cjs.tupleToIndBitMap.threshold", Long.toString(threshold)); 					 
				try 
				{
					threshold = Long.valueOf(thresholdString); 
				} catch (NumberFormatException e) {
					throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidPropertyValue, 
													thresholdString, 
													"mdx.cjs.tupleToIndBitMap.threshold",
													Integer.class.getSimpleName());				
				}
			}
		}
		
    	// When the system property is set it overrides the data source value. An unparsable
    	// property is logged and the previous value kept, and a negative one becomes 0.
    	if ( System.getProperty(MIN_SIZE_FOR_SETTUPLEMAP_STR) != null )
    	{    		 
    		try
    		{
    			threshold = Integer.parseInt(System.getProperty(MIN_SIZE_FOR_SETTUPLEMAP_STR));        		
    		} catch ( NumberFormatException ne ) 
    		{
    			mErrorLogger.log(ne);        		        		
    		}
    		if (threshold < 0) threshold = 0;
    	}    	
    	// The long is narrowed to int, so callers get an int threshold.
    	return (int) threshold;    	
    }

    /**
     * Gets the minimum no of tuples above which we should disable tuple index optimization of CJS.
     * @return minimum no of tuples
     */
    private static long getNoTupleIndexThreshold()
    {
    	long threshold = 5000000L;
    	
		ExecutionEnvironment ee = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
		if (ee != null)
		{
			IDataSource ds = ee.getDataSource();
			if (ds != null)	
			{ 
				String thresholdString = ds.getCapabilities().getStringValue("mdx.cjs.noTupleIndex.threshold", Long.toString(threshold));
			 					
				try 
				{
					threshold = Long.valueOf(thresholdString); 
				} catch (NumberFormatException e) {
					throw new XQERuntimeException(XQEMessageKeys.MDX_InvalidPropertyValue, 
													thresholdString, 
													"mdx.cjs.noTupleIndex.threshold",
													Integer.class.getSimpleName());				
				}
			}
		}
		
        return threshold;    	
    }

    /**
     * Check if the number of tuples in the set defined by this cross join exceeds the threshold
     * which requires special handling of the set.
     * @return true if size() > getSetTupleMapThreshold() * 10
     */
    public boolean exceedsThreshold()
    {
        // The check against Integer.MAX_VALUE comes first so sizes beyond int range always count
        // as exceeding. With the default threshold, the second test fires above 250,000 tuples.
        if (size() > Integer.MAX_VALUE)
        {
            return true;
        }
        return (size() > (getSetTupleMapThreshold() * TUPLE_TO_INDEXES_SIZE_FACTOR)); 
    }    

    /**
     * Intersects component by component only when both sides are crossjoins with the same
     * component count and identical hierarchies in the same order. Any other shape goes to the
     * generic Set intersection.
     */
    public com.norbevia.xqe.runtree.olap.mdx.interpreter.Set intersect(
                    com.norbevia.xqe.runtree.olap.mdx.interpreter.Set s, 
                    boolean allowDuplicates) throws InterpreterException
    {
        if ( !(s instanceof CrossJoinedSet) )
        {
            return super.intersect(s, allowDuplicates);
        }
        
        ISet[] s1Sets = getSets();
        ISet[] s2Sets = ((CrossJoinedSet)s).getSets();
        
        if ( s1Sets.length != s2Sets.length )
        {
            return super.intersect(s, allowDuplicates);
        }
        
        for ( int i = 0; i < s1Sets.length; i++ )
        {
            IHierarchy[] s1iHierarchies = s1Sets[i].getHierarchies();
            IHierarchy[] s2iHierarchies = s2Sets[i].getHierarchies();            
            if ( s1iHierarchies.length != s2iHierarchies.length )
            {
                return super.intersect(s, allowDuplicates);
            }
            for ( int j = 0; j < s1iHierarchies.length; j++ )
            {
                // Hierarchies are compared by reference; equal but distinct hierarchy objects fall
                // back to the generic path.
                if ( s1iHierarchies[j] != s2iHierarchies[j] )
                {
                    return super.intersect(s, allowDuplicates);
                }
            }
        }

        ISet[] newSet = new ISet[s1Sets.length];
        for ( int i = 0; i < newSet.length; i++ )
        {
            com.norbevia.xqe.runtree.olap.mdx.interpreter.Set aSet = ((Set)s1Sets[i]).intersect(((Set)s2Sets[i]), allowDuplicates);
            // One empty pairwise intersection empties the whole crossjoin, so the loop stops
            // there.
            if (aSet.isEmpty())
            {
                return new CrossJoinedSet(new ISet[] {} );
            }    
            newSet[i] = aSet;
        }

        CrossJoinedSet retval = new CrossJoinedSet(newSet);
        
        return retval;
    }
    
    /**
     * Returns the cube ordinals of one component's hierarchies, computing all components at once
     * on first use. An out-of-range component index gives an empty array.
     */
    private int[] getChildSetHierarchyOrdinals( int childSetIndex, ITuple tuple ) 
    {
    	if ( childSetIndex < 0 || childSetIndex >= sets.length ) 
    	{
    		return new int[0];
    	}
        
    	if ( setHierarchyOrdinals == null ) 
    	{
    		synchronized(this)
    		{
    			// The cube comes from the first tuple that triggers initialisation; a tuple
    			// without a cube yields a null cube name.
    			ICube tupleCube = tuple.getCube();
    			String cubeName = null;
    			if (tupleCube != null)
    			{
    			    cubeName = tupleCube.getName();
    			}
    			boolean hasMulitpleHierarchySupport =  multipleHierarchySupport(tupleCube);
    			if ( setHierarchyOrdinals == null ) 
    			{
    				int[][] tmpOrdinalArray = new int[sets.length][];
    				for (int i=0; i<sets.length; i++)
    				{
    					Set set = sets[i];
    					IHierarchy[] hierarchies = set.getHierarchies();
    					int [] aChildSetHierarchyOrdinals = new int[hierarchies.length];
    					for (int j=0; j<hierarchies.length; j++) 
    					{
    						int hierarchyIndex = 0;
    						if (hasMulitpleHierarchySupport)
    						{
    						    hierarchyIndex = ((Hierarchy)hierarchies[j]).getOrdinal(cubeName);
    						} else {

    						    hierarchyIndex = ((Dimension)hierarchies[j].getDimension()).getIndex(cubeName);
    						}
    						aChildSetHierarchyOrdinals[j] = hierarchyIndex;
    					}
    					tmpOrdinalArray[i] = aChildSetHierarchyOrdinals;
    				}
    				// Published only after every row is filled, so a thread reading the volatile
    				// field outside the lock never sees a partial array.
    				setHierarchyOrdinals = tmpOrdinalArray;
    			}
    		}   
    	}
    	return setHierarchyOrdinals[childSetIndex];
    }
    
    /**
     * Fills mems from the tuple using the cube-ordinal map. An ordinal outside the map or mapped
     * to -1 leaves a null and raises the flag. For ordinals [4, 7] with map[4]=0 and map[7]=-1,
     * mems becomes [member 0, null] and true is returned.
     */
    private boolean populateMembersByHierarchy(
        ITuple tuple, 
        int[] ordinalsToIndex, 
        int[] hierarchyOrdinals, 
        IMember[] mems, 
        boolean nullFlag) 
    {
        for ( int j = 0; j < mems.length; j++ ) 
        {
            int idx = -1;
            int hierarchyIndex = hierarchyOrdinals[j];
            if ( hierarchyIndex >= 0 && hierarchyIndex < ordinalsToIndex.length ) 
            {
                idx = ordinalsToIndex[hierarchyIndex];
            }            
            if ( idx != -1 ) 
            {
                mems[j] = tuple.getMember( idx );
            }
            else
            {
                nullFlag = true;
                mems[j] = null;
            }
        }
        
        return nullFlag;
    }
    
    private static final long[] EMPTY_LONG_ARRAY = new long[0];
    
    /**
     * Looks the member combination up in whichever lookup was built: a bitmap key for SetTupleMap,
     * otherwise a Tuple key in the B-tree or hash map.
     */
    private long[] extractIndexesFromMembers(IMember[] mems, int setIndex) 
    {
        long[] indexes;
        
        if ( setTupleMapEnabled )
        {
            long tupleBM = tupleMap.getTupleBitMapBySetIndex(mems, setIndex);
            indexes = tupleToIndexesOptimized.get(tupleBM);
        }
        else 
        {
            Tuple subTuple = new Tuple(mems, false);
            
            if ( btreeEnabled )
            {
            	indexes = tupleToIndexesBTree.getLongArray(subTuple);
            }
            else 
            {
                indexes = tupleToIndexes.get(subTuple);

            }
        }
        
        if ( indexes == null )
        {
            // An unknown combination gives the shared empty array, which makes the combination
            // count zero and so yields no ordinals.
            return EMPTY_LONG_ARRAY;
        }
        else
        {
            return indexes;
        }
    }
    
    /**
     * Used when the tuple does not constrain this component, so every position 0 to size-1
     * matches. The size check precedes the allocation, which narrows the size to int.
     */
    private long[] extractIndexesFromSet(Set set)
    {
        ResourceMonitor.checkMaxSetSize(set.size(), null, XQEMessageKeys.MDX_MaxCrossjoinSize);
        long[] indexes = new long[ (int)set.size() ];
        for ( int j = 0; j < indexes.length; j++ ) 
        {
            indexes[j] = j;
        }
        return indexes;
    }

    public boolean containsNullMembers()
    { 
        for (int i=0; i<sets.length; i++)
        {
            if ( sets[i].containsNullMembers() ) 
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Splits a flat ordinal into one tuple position per set, dividing by the running size starting
     * from the first set. With set sizes [2,3] and ordinal 4: n=6/2=3, so set 0 gives 4/3=1 and the
     * remainder is 1; then n=3/3=1, so set 1 gives 1.
     */
    public boolean[] containsNullTag(long ordinal)
    {
    	boolean[] nullTag = new boolean[sets.length];
    	long n = size();
    	long index = ordinal;
    	for ( int i=0; i<sets.length; i++ )
    	{
    		Set s = sets[i];
    		n /= s.size();
    		long tupIndex = index / n;
    		ITuple t = s.getTuple(tupIndex);
    		if ( ((Tuple)t).containsNullTag() )
    		{
    			nullTag[i] = true;
    		}
    		// Subtracting the chosen block leaves the offset within the remaining inner sets.
    		index -= tupIndex * n;
    	}
    	return nullTag;
    }

    /**
     * Removes null members from all the comp sets in a crossjoined set
     * and returns a new crossjoined set of the resulting sets.
     * 
     * @return new CJS after null's are removed belonging to this.comp sets , also
     * returns empty CJS if a comp set is empty after the removal
     */
    public CrossJoinedSet removeNullMembersFromCrossJoinedSet() 
    {
      if ( containsNullMembers()) 
      {
          Set[] outputSets = new Set[ sets.length ];
          for ( int i=0; i<sets.length; i++) 
          {
              outputSets[i] = sets[i].removeNullMembers();
              if ( outputSets[i].isEmpty() ) {
                  // The constructor skips the empty input, leaving no components, so the returned
                  // crossjoin reports isEmpty().
                  return new CrossJoinedSet( new Set[] { new Set(new Tuple[] {}) } );
              }
          }
          return new CrossJoinedSet(outputSets);
      }
      
      // No component has null members, so the same instance is returned rather than a copy.
      return this;
    }
	
    /**
     * This method wraps up the the method removeNullMembersFromCrossJoinedSet
     */
	public Set removeNullMembers()
	{ 
        return removeNullMembersFromCrossJoinedSet();
	}
	
	public Set hierarchize(boolean post)
    {
        // Hierarchizes each component separately and crossjoins the results in the original
        // component order.
        Set[] sortedSets = new Set[sets.length];
        for (int i=0; i<sortedSets.length; i++)
        {
            sortedSets[i] = sets[i].hierarchize(post);            
        }

		return new CrossJoinedSet(sortedSets);
    }

    public ITuple getTuple(long ordinal)
    {
        Tuple result = null;
        // A Long key boxed from the ordinal is used for the LRU map.
        Long lOrdinal = XQESoftLongPool.getLong(ordinal);
        
        // Tuples are cached by ordinal. On a cache miss a new tuple is
        // built from a copy of the members of the underlying tuple.
        synchronized(cachedOrdinalMap)
        {
            // Lookup and insertion lock separately. Two threads missing on the same ordinal may
            // both build a tuple, and the later put replaces the earlier one.
            result = (Tuple)cachedOrdinalMap.get(lOrdinal);
        }
        if ( result == null )
        {
            // The member array is cloned, so the cached tuple does not share its array with the
            // tuple from the base list.
            result = new Tuple(super.getTuple(ordinal).getMembers().clone(), false);
            synchronized(cachedOrdinalMap)
            {
                cachedOrdinalMap.put(lOrdinal, result);
            }
        }
         
        return result;
    }
    
    public Member[] getCalculations()
    {
        // Gathers calculated members from every component's tuple list, keeping each once in
        // first-seen order.
        ListOrderedSet result = ListOrderedSet.decorate(new ArrayList());
        for (int i=0; i<sets.length; i++)
        {
            Set set = sets[i];
            result.addAll(set.getTupleList().getCalculatedMembers());
        }
        return (Member[])result.toArray(new Member[0]);
    }
 
    /**
     * Unions each component with the component at the same position in cjs, so cjs needs at least
     * as many components. Only this set's cached size is cleared; the result is a new crossjoin.
     */
    public CrossJoinedSet merge(CrossJoinedSet cjs) throws InterpreterException {
        //this method assumes the sets are the same size, etc...
        Set[] sets2 = cjs.sets;
        cachedSetSize = -1;
        
        Set[] ss = new Set[sets.length];
        for (int i=0; i<sets.length; i++) {
            ss[i] = Set.union(new Set[] {sets[i], sets2[i]}, false);
        }
        
        CrossJoinedSet result = new CrossJoinedSet(ss);
        
        return result;
    }
    
    public Set subset(long start, long count) throws InterpreterException
    {
        return super.subset(start, count);
    }
    
    /**
     * Removes the dimensions from each component and crossjoins the non-empty remainders left to
     * right. If none remain, the result is an empty crossjoin.
     */
    public ISet removeDimensions(IDimension[] d, boolean retainDuplicates)
    {
        ISet cjs = null;
        for (int i=0; i<sets.length; i++)
        {
            ISet s = sets[i].removeDimensions(d, retainDuplicates);
            if (s.isEmpty())
                continue;
            if (cjs == null)
                cjs = s;
            else
                cjs = ((Set)cjs).crossjoin(s);
        }
        if (cjs == null)
            cjs = new CrossJoinedSet(new Set[] {new Set(new Tuple[] {})});
        return cjs;
    }
    
    public ISet removeHierarchies(IHierarchy[] h, boolean retainDuplicates)
    {
        ISet cjs = null;
        for (int i=0; i<sets.length; i++)
        {
            ISet s = sets[i].removeHierarchies(h, retainDuplicates);
            if (s.isEmpty())
                continue;
            if (cjs == null)
                cjs = s;
            else
                cjs = ((Set)cjs).crossjoin(s);
        }
        if (cjs == null)
            cjs = new CrossJoinedSet(new Set[] {new Set(new Tuple[] {})});
        return cjs;
    }
    
    /**
     * Unlike removeDimensions, every component is kept; the constructor then skips any that became
     * empty.
     */
    public ISet removeDimension(IDimension d, boolean retainDuplicates)
    {
        ArrayList<Set> al = new ArrayList<Set>();
        for (int i=0; i<sets.length; i++)
        {
            Set s = (Set) sets[i].removeDimension(d, retainDuplicates);
            al.add(s);
        }
        return new CrossJoinedSet( (Set[]) al.toArray(new Set[al.size()]));
    }
    
    /**
     * Delegates to every component; this crossjoin's own list is not changed here.
     */
    public void removeCurrentMemberDimensions ()
    {
      for ( int i = 0; i < sets.length; i++) 
      {
         sets[i].removeCurrentMemberDimensions();
      }
    }
    
    /**
     * Concatenates the component cardinalities in component order, each occupying as many slots as
     * the component has hierarchies. Components with [5, 3] and [7] give [5, 3, 7]. The result is
     * cached in the inherited field.
     */
    public int[] getDimensionCardinality()
    {
      if ( dimensionCardinality == null )
      {
        if ( size() != 0 )
        {  
          dimensionCardinality = new int[ getHierarchyCount() ];
          int dimOffset = 0;
          for (int i = 0; i < sets.length; i++)
          {
            Set set = sets[i];
            int[] setCard = set.getDimensionCardinality();
            int setDimCount = set.getHierarchyCount();
            System.arraycopy( setCard, 0, dimensionCardinality, dimOffset, setDimCount );
            dimOffset += setDimCount;
          }
        }
        else
        {
          dimensionCardinality = new int[0];
        }
      }
      
      return dimensionCardinality;
    }
    
    public boolean[] getSingleMemberHierarchyFlags()
    {
      if ( singleMemberHierarchyFlags == null )
      {
          int hierCount = getHierarchyCount();
          singleMemberHierarchyFlags = new boolean[hierCount];

        // When cardinalities are already known, a hierarchy is single-member exactly when its
        // cardinality is 1. Otherwise the components' own flags are concatenated.
        if ( dimensionCardinality == null )
        {
          int dimOffset = 0;
          for (int i = 0; i < sets.length; i++)
          {
            Set set = sets[i];
            boolean[] setFlags = set.getSingleMemberHierarchyFlags();
            int setDimCount = set.getHierarchyCount();
            System.arraycopy( setFlags, 0, singleMemberHierarchyFlags, dimOffset, setDimCount );
            dimOffset += setDimCount;
          }
        }
        else
        {
          for (int i = 0; i < hierCount; i++)
          {
            singleMemberHierarchyFlags[i] = dimensionCardinality[i] == 1;
          }
        }
      }
      
      return singleMemberHierarchyFlags;
    }
    
    /**
     * Only the B-tree store needs closing; the other lookups are ordinary heap objects.
     */
    public void release()
    {
        if ( tupleToIndexesBTree != null )
        {
            tupleToIndexesBTree.close();
            tupleToIndexesBTree = null;
        }
    }
    
    public String toString()
    {
        String result = "CJS::";
        for (int i=0; i<sets.length; i++)
        {
            // Produces text such as "CJS::0" followed by the first set's text, then "1" and the
            // second set's text.
            result = result + i + sets[i].toString() + "";
        }
        return result;
    }
    
    /**
     * Writes one CrossJoinedSet element containing each component's XML in component order.
     */
    public void toXML(XMLWriter xmlWriter)
    {
        xmlWriter.beginElement("CrossJoinedSet", -1);        
        
        for (Set s: sets)
        {
            s.toXML(xmlWriter);
        }
        
        xmlWriter.endElement();
    }
    
    /**
     * Walks a crossjoin whose size overflows a long as a sequence of smaller crossjoins. Inner
     * components that fit are taken whole (marked -1). Earlier components are stepped through like
     * an odometer, with the innermost stepped one taking up to maxTuples tuples at a time.
     */
    private final class SubCrossJoinedSetIterator implements Iterator<CrossJoinedSet>
    {
        private final CrossJoinedSet cjs;
        long[] next = null;
        boolean firstSubCJS = true;
        boolean overflow = false;
        int maxTuples = Integer.MAX_VALUE;    
        
        private SubCrossJoinedSetIterator(CrossJoinedSet set1)
        {
            cjs = set1;
            initializeNext();               
        }
        
        /**
         * Multiplies sizes from the last component backwards. Each component whose product still
         * fits is marked -1; the first overflow marks that component and every earlier one 0.
         */
        private void initializeNext()
        {
            int numberOfSets = cjs.sets.length;
            next = new long[numberOfSets];
            
            long size = cjs.sets[numberOfSets-1].size();

            if ( size < 0 )
            {
                next[numberOfSets-1] = 0;
            }
            else
            {
                next[numberOfSets-1] = -1;  // By using -1 instead of 0 we can know when a next[i] is the last element.
            }
            
            for ( int i=numberOfSets-2; i>=0; i-- )
            {  
                if ( size < 0 )
                {
                    next[i] = 0;
                }
                else
                {
                    size = noOverflowMultiply(cjs.sets[i].size(),size);
                    if ( size == -1 )
                    {
                        next[i] = 0;
                    }
                    else
                    {
                        next[i] = -1;  // By using -1 instead of 0 we can know when a next[i] is the last element.
                    }
                }
            }
        }
        
        /**
         * Returns -1 on overflow and sets maxTuples to how many tuples of the overflowing
         * component fit alongside the inner product b. For example, b = Long.MAX_VALUE / 4 gives
         * 4.
         */
        long noOverflowMultiply(long a, long b)
        {
            if (b != 0 && a > (Long.MAX_VALUE / b))
            {
                maxTuples = (int)Math.floor(Long.MAX_VALUE / b);
                return -1;
            }
            
            return a * b;
        }
        
        public boolean hasNext()
        {
            // When no component is stepped, the whole crossjoin is one chunk, so hasNext reports
            // true only the first time it is asked.
            if ( next[0] == -1 )
            {
            	if ( firstSubCJS )
            	{
            		firstSubCJS = false;
                    return true;
            	}
            	else
            	{
            		return false;
            	}

            }
            // overflow is set when the odometer wraps past the outermost component, which returns
            // next[0] to 0 and ends the walk.
            if ( overflow && next[0] == 0 )
            {
            	return false;
            }
            return true;
        }

        public CrossJoinedSet next()
        {
            int numberOfSets = cjs.sets.length;      
            boolean sameCJS = true;
            com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[] subSets = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set[numberOfSets];
            
            boolean firstPartialSet = true;
            // Whole components are reused. The innermost stepped component gets a chunk starting
            // at its current position; outer stepped components contribute just their current
            // tuple.
            for ( int i=numberOfSets-1; i>=0; i--)
            {
                if ( next[i] == -1 )
                {
                    subSets[i] = cjs.sets[i];
                }
                else
                {
                    sameCJS = false;
                    if ( firstPartialSet )
                    {                                                                
                        firstPartialSet = false;
                
                        int numberOfTuples = maxTuples;
                        if ( (cjs.sets[i].size()-next[i]) < maxTuples )
                        {
                            numberOfTuples = (int) ( (int)cjs.sets[i].size() - next[i]);
                        }
                        Tuple[] tuples = new Tuple[numberOfTuples];
                        for ( int j=0; j<numberOfTuples; j++ )
                        {
                           tuples[j] = (Tuple)cjs.sets[i].getTuple(next[i] + j);
                        }
                        subSets[i] = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set(tuples);
                        // Moves the marker to the last tuple taken, so the increment below starts
                        // the next chunk right after it.
                        next[i] = next[i] + (numberOfTuples-1) ;
                    }
                    else
                    {
                        subSets[i] = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set(cjs.sets[i].getTuple(next[i]));
                    }   
                }
            }    
            
            int carry = 0;
            // Advances the innermost stepped component. One at its end resets to 0 and carries
            // into the next outer one, as in an odometer.
            for ( int i=numberOfSets-1; i>=0; i--)
            {
                if ( next[i] == -1 )
                {
                    continue;
                }
                else if ( (next[i]+1) < cjs.sets[i].size() )
                {
                    next[i]++;
                    carry = 0;
                    break;
                }
                else if ( (next[i]+1) == cjs.sets[i].size() )
                {
                    next[i] = 0;
                    carry = 1;
                }                
            }
            if ( carry == 1 )
            {
            	overflow = true;
            }
            // Returns this crossjoin itself when nothing is stepped, otherwise a new crossjoin of
            // the chosen pieces.
            return sameCJS ? cjs : new CrossJoinedSet(subSets);
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }        
    }
    
     public Iterator<CrossJoinedSet> subCrossJoinedSetIterator()
     {
         return new SubCrossJoinedSetIterator(this);
     }
 
    private final class DimensionOrderedSetIterator implements IIterator
    {
        private long count;
        private final CrossJoinedSet cjs;
        private final long cjsSize;
        int[] dimensionOrderIndex;
        
        /**
         * For each dimension of the set, finds its position in the requested order; dimensions not
         * requested map to 0. Set dimensions [Time, Product] with order [Product, Time] give [1,
         * 0].
         */
        private DimensionOrderedSetIterator(CrossJoinedSet theCjs, Dimension[] dimensionOrder)
        {
            cjs = theCjs;
            cjsSize = theCjs.size();
            IDimension[] dimsInSet = theCjs.getDimensions();
            dimensionOrderIndex = new int[dimsInSet.length];
            for(int k = 0; k < dimsInSet.length; k++)
            {
                dimensionOrderIndex[k] = 0;
            }
            for(int i=0; i< dimensionOrder.length; i++)
            {
                for(int k = 0; k < dimsInSet.length; k++)
                {    
                    if(dimsInSet[k].equals(dimensionOrder[i]))
                    {
                        dimensionOrderIndex[k] = i;
                    }
                }
            }                        
        }
        
        public long getIndex()
        {
            return count;
        }
    
        public boolean hasNext()
        {
            return ( count < cjsSize);
        }

        /**
         * Checks for cancellation, fetches the next tuple through the ordinal cache and places
         * member k at its requested position. With map [1, 0], tuple (t, p) becomes (p, t).
         */
        public Object next()
        {
            if ( cancelManager != null
                    && cancelManager.isRequestCancelled() )
            {
                throw new OperationCanceledException();
            }
            
            ITuple t = cjs.getTuple(count++);            
            IMember[] mems = new IMember[t.size()];
            Tuple result = null;
            for ( int k = 0; k < mems.length; k++ )
            {                                
                IMember m = t.getMember(k);
                int i = dimensionOrderIndex[k];
                mems[i] = m;
            }        
            result = new Tuple(mems, false);
            return result;
        }

        public void remove()
        {
           throw new UnsupportedOperationException();
        }

        public void release()
        {
        }
    }

     public IIterator dimensionOrderedIterator(Dimension[] dimensionOrder)
     {
         return new DimensionOrderedSetIterator(this, dimensionOrder);
     }

     /**
      * Same reordering as the dimension iterator but matched by hierarchy, and next does not check
      * for cancellation.
      */
     private final class HierarchyOrderedSetIterator implements IIterator
     {
         private long count;
         private final CrossJoinedSet cjs;
         private final long cjsSize;
         int[] dimensionOrderIndex;
         
         private HierarchyOrderedSetIterator(CrossJoinedSet theCjs, IHierarchy[] hierarchyOrder)
         {
             cjs = theCjs;
             cjsSize = theCjs.size();
             IHierarchy[] hierInSet = theCjs.getHierarchies();
             dimensionOrderIndex = new int[hierInSet.length];
             for(int k = 0; k < hierInSet.length; k++)
             {
                 dimensionOrderIndex[k] = 0;
             }
             for(int i=0; i< hierarchyOrder.length; i++)
             {
                 for(int k = 0; k < hierInSet.length; k++)
                 {    
                     if(hierInSet[k].equals(hierarchyOrder[i]))
                     {
                         dimensionOrderIndex[k] = i;
                     }
                 }
             }                        
         }
         
         public long getIndex()
         {
             return count;
         }
     
         public boolean hasNext()
         {
             return ( count < cjsSize);
         }

         public Object next()
         {
             ITuple t = cjs.getTuple(count++);            
             IMember[] mems = new IMember[t.size()];
             Tuple result = null;
             for ( int k = 0; k < mems.length; k++ )
             {                                
                 IMember m = t.getMember(k);
                 int i = dimensionOrderIndex[k];
                 mems[i] = m;
             }        
             result = new Tuple(mems, false);
             return result;
         }

         public void remove()
         {
            throw new UnsupportedOperationException();
         }

         public void release()
         {
         }
     }

      public IIterator hierarchyOrderedIterator(IHierarchy[] hierarchyOrder)
      {
          return new HierarchyOrderedSetIterator(this, hierarchyOrder);
      }
      
      /**
       * Returns false when any component is empty, or has several tuples and a first tuple that is
       * not one member wide. Components of exactly one tuple always pass.
       */
      public boolean sizeOne()
      {
          long setSize;

          for (Set set: sets) {
              setSize = set.size();
              if ( setSize != 1 )
              {
                  if ( setSize > 1 ) {
                      long tupleSize = set.getTuple(0).size();
                      if ( tupleSize != 1 ) {
                          return false;
                      }
                  }
                  else if ( setSize == 0 ) {
                      return false;
                  }
              }
          }

          return true;
      }


      public MemberLevelInfo getMemberLevelInfo()
      {
          return memberLevelInfo;
      }

      /**
       * Copies the other info into the MemberLevelInfo instance created by the constructor,
       * keeping that object.
       */
      public void populateMemberLevelInfo(MemberLevelInfo other)
      {
          memberLevelInfo.populateFrom(other);
      }


      /**
       * Adds each component's footprint to the base footprint.
       */
      public long sizeOf() {
          long size = super.sizeOf();
          for (Set s : sets) {
              size += s.sizeOf();
          }
          return size;
      }
      
      
      /**
       * Reports a difference when sizes differ, when first-tuple widths differ, or when any
       * position holds a different member sequence. Two empty crossjoins of equal size count as
       * equal.
       */
      public final static boolean notEqualCJS(CrossJoinedSet a, CrossJoinedSet b)
      {
          if ( a.size() != b.size() )
          {
              return true;
          }

          if ( a.isEmpty() )
          {
              return false;
          }

          int tupleSize = ((Tuple)a.getTuple(0)).size();
          if ( tupleSize != ((Tuple)b.getTuple(0)).size() )
          {
              return true;
          }

          // The two arrays are reused for every position and compared element by element with
          // Arrays.equals, so members are compared with equals.
          IMember[] aMembers = new IMember[tupleSize];
          IMember[] bMembers = new IMember[tupleSize];
          long setSize = a.size();
          ResourceMonitor.checkMaxSetSize(setSize, null, XQEMessageKeys.MDX_MaxCrossjoinSize);
          for ( long i=0; i<setSize; i++ )
          {
              ITuple aTuple = a.getTuple(i);
              ITuple bTuple = b.getTuple(i);

              for ( int j=0; j<tupleSize; j++ )
              {
                  aMembers[j] = aTuple.getMember(j);
              }

              for ( int j=0; j<tupleSize; j++ )
              {
                  bMembers[j] = bTuple.getMember(j);
              }

              if ( !Arrays.equals(aMembers, bMembers) )
              {
                  return true;
              }
          }

          return false;
      }

}
