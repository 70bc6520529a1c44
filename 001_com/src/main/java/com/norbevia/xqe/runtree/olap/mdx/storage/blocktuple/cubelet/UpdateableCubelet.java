package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateUtilities;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.IncrementManager;
import com.norbevia.xqe.runtree.olap.mdx.util.AdditiveCellCombiner;
import com.norbevia.xqe.runtree.olap.mdx.util.CellCombiner;
import com.norbevia.xqe.runtree.olap.mdx.util.ICellCombiner;
import com.norbevia.xqe.runtree.olap.mdx.util.MaxCellCombiner;
import com.norbevia.xqe.runtree.olap.mdx.util.MinCellCombiner;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.norbevia.xqe.util.primitive.LongArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class extends cubelet and adds the hooks for incremental update of its values.
 *
 *
 */
public class UpdateableCubelet extends Cubelet implements UpdateableCacheEntry
{
    /**
     * The logic for combining values for regular members is hidden behind ICellCombiner.
     * Null if none of the measures can be rolled up.
     */
    private final ICellCombiner cellCombiner;
    /**
     * Measures for this cubelet
     */
    private final IMember[] measures;
    /**
     * if some of these measures will need to recalc after update.
     */
    private final boolean nonAdditiveMeasures;

    /**
     * Oldest valid IncrementId: requests for an older incrementId are rejected.
     */
    private int oldestValidIncrementId = 0;

    /**
     * constructor. set up the querySet, ordinals and selection levels,
     * @param set
     * @param rollupValues
     * @param aMonitor
     * @param aHint
     */
   public UpdateableCubelet(ISet set, Iterator<TupleValue> rollupValues, CubeletMonitor aMonitor, String aHint)
    {
       // numValues and valuesStorage are set by the base constructor, so the checks below must run
       // after super.
       super(set, rollupValues, aMonitor, aHint);

       // with no values the base class leaves a storage that cannot take increments; swap in a double storage
       if ( numValues == 0)
       {
           // The increment id of the storage being replaced is carried over, so the new storage
           // keeps the same base position in the increment chain.
           int incrementId = ((BaseOrdinalValueStorage) valuesStorage).getIncrementId();

           // replace the base class...
           if (!isStoringByOrdinals())
           {
               valuesStorage = new VectorDoubleNativeValueStorage(intQuerySet.length);
           }
           else
           {
               valuesStorage = new DoubleNativeValueStorage();
           }

           ((AbstractDoubleValueStorage)valuesStorage).setIncrementId(incrementId);
           // Fixing with zero values leaves an empty storage that increments can be linked onto.
           valuesStorage.fix(0);
       }
       measures = AggregateUtilities.getMeasures(set);
       // A null combiner means no measure rolls up, which makes isUpdateable false for this
       // cubelet.
       cellCombiner = selectCombiner(measures);
       nonAdditiveMeasures = containsNonAdditiveMeasures(measures);
    }

   /**
    * @param set
    * @param rollupValues
    * @param aHint
    */
   protected UpdateableCubelet(ISet set, Iterator<TupleValue> rollupValues, String aHint)
   {
       this(set, rollupValues, null, aHint);
   }

    @Override
    public int[][] getLevels()
    {
        int[][] levelsByHier = new int[selectionLevels.length][];
        for ( int i = 0; i < selectionLevels.length; i++)
        {
            levelsByHier[i] = selectionLevels[i].toArray( new int[selectionLevels[i].size()] );
        }

        return levelsByHier;
    }

    @Override
    public void createNewIncrement( int incrementId, Iterable<TupleValue> rollupValues)
    {
        long startTime = System.currentTimeMillis();

        // get the latest increment
        IIncrementalOrdinalValueStorage latestIncrement = getLatestIncrement();
        int latestIncrementId = getLatestIncrementId();

        // Increments must be added in strict sequence; for example, a cubelet at increment 4 only
        // accepts increment 5, and a gap or a repeat throws.
        if (latestIncrementId + 1 != incrementId)
        {
            throw new IllegalStateException("Cubelet at incrementID " +
        				latestIncrementId + " is asked to upgrade to "+incrementId);
        }

        // get rollup values for this increment
        List<TupleValue> incrementTupleValues = new ArrayList<TupleValue>();
        LongArrayList incrementOrdinals = null;
        List<int[]> incrementMemberIds = null;
        // Only one of the ordinal list and the member-id list is created; the other stays null,
        // matching how this cubelet stores its values.
        if (isStoringByOrdinals())
        {
            incrementOrdinals = new LongArrayList();
        }
        else
        {
            incrementMemberIds = new ArrayList<int[]>();
        }

        // method will add the intersecting tuplevalues/ordinals to the incrementXXX lists
        filterTupleValues(rollupValues, incrementTupleValues, incrementOrdinals, incrementMemberIds);

        // build a new increment with these values
        IIncrementalOrdinalValueStorage newIncrement =
                    IncrementFactory.buildIncrement(valuesStorage,
                                            latestIncrement,
                                            incrementOrdinals,
                                            incrementMemberIds,
                                            incrementTupleValues,
                                            cellCombiner);

        // The id is set before linking, so the increment is found under its id once it is in the
        // chain.
        newIncrement.setIncrementId(incrementId);
        // link the new increment up the chain of previous increments...
        IncrementFactory.linkIncrement(valuesStorage, newIncrement);

        // update memory usage estimate
        estimatedMemoryUsage += newIncrement.estimateMemoryUsage();

        long endTime = System.currentTimeMillis();
        traceLogger.log("Increment " + newIncrement.getIncrementId() + " created with " +
                newIncrement.getNumValues() + " values in "+ (endTime-startTime) + "ms.");
    }

    /**
     * get the latest increments for this cubelet
     * @return
     */
    private IIncrementalOrdinalValueStorage getLatestIncrement()
    {
        return getIncrement(getLatestIncrementId());
    }

    /**
     * get the increment with the specified id
     */
    private IIncrementalOrdinalValueStorage getIncrement(int incrementId)
    {
        IIncrementalOrdinalValueStorage increment = valuesStorage.getNext();
        // The search starts after the base storage, so the base id itself is never returned; null
        // means no such increment.
        while( increment != null && incrementId != increment.getIncrementId())
        {
            increment = increment.getNext();
        }

        return increment;
    }
    /**
     * @return true if any of the measures in this cubelet cannot be rolled up.
     */
    public boolean hasNonAdditiveMeasures()
    {
        return nonAdditiveMeasures;
    }

    /**
     * @return true if this cubelet has a cell combiner and a storage that can take increments.
     */
    @Override
    public boolean isUpdateable()
    {
        return ( cellCombiner != null && valuesStorage instanceof AbstractDoubleValueStorage);
    }

    /**
     * tvForThisCubelet is always filled; only the list matching isStoringByOrdinals is filled, and
     * the other list may be null.
     */
    public void filterTupleValues( Iterable<TupleValue> sourceTupleValues,
                                 List<TupleValue> tvForThisCubelet,
                                 LongArrayList ordinalsForThisCubelet,
                                 List<int[]> memberIdsForThisCubelet)
    {
        final int[] memberIds = new int[intQuerySet.length];
        final int[] memberOffsets = new int[intQuerySet.length]; // pass as a parameter to findOffset
        final boolean storeByOrdinals = isStoringByOrdinals();

        // filter this cubelet's tupleValues and ordinals from the provided tupleValues
        for(TupleValue tv : sourceTupleValues)
        {
            final Tuple aTuple = tv.getTuple();
            final IMember[] members = aTuple.getMembers();

            // memberIds has one slot per query-set entry; a tuple with more members than
            // intQuerySet has entries overruns it.
            for(int i = 0; i < members.length; i++)
            {
                memberIds[i] = getMemberIndex(members[i]);
            }

            // A null result means the tuple does not intersect this cubelet and is skipped;
            // memberOffsets is filled in as the result of the call.
            int[] calcedOffsets = findOffset(intQuerySet, memberIds, memberOffsets);

            if ( calcedOffsets != null )
            {
                if ( storeByOrdinals )
                {
                    long ordinal = computeOrdinalFromSetOffsets(memberOffsets);
                    ordinalsForThisCubelet.add( ordinal );
                }
                else
                {
                    // memberIds is reused per tuple, so store a copy
                    int [] newMemberIds = new int[memberIds.length];
                    System.arraycopy(memberIds, 0, newMemberIds, 0 , memberIds.length);
                    memberIdsForThisCubelet.add( newMemberIds );
                }
                tvForThisCubelet.add(tv);
            }
        }
    }

    /**
     * @return an arraylist of the increment ids associated with the current cubelet
     */
    @Override
    public ArrayListInt getIncrementIds()
    {
        ArrayListInt ids = new ArrayListInt();
        // The list starts with the base storage id, so it is never empty and the last entry is the
        // newest increment.
        IOrdinalValueStorage increment = valuesStorage;
        while(increment!=null)
        {
            ids.add(increment.getIncrementId());
            increment = increment.getNext();
        }
        return ids;
    }

    @Override
    protected IOrdinalValueStorageFetcher getOrdinalStorageFetcher()
    {
        IOrdinalValueStorageFetcher fetcher = null;
        int incrementId = MultiRequestContext.getCurrentIncrementId(cube);

        // Validation runs before any dynamic update, so a request for an expired or too-old
        // increment fails instead of building one.
        validateIncrementId(incrementId);

        /**
         * Only force use of the increments if the cubelet can be updated.
         */
        if ( incrementId != 0 && isUpdateable() && incrementId != valuesStorage.getIncrementId())
        {
            IIncrementalOrdinalValueStorage incremantalStorage = getIncrement(incrementId);
            if ( incremantalStorage == null )
            {
                XQELogger logger = XQELog.getLogger( ServiceEnumeration.XQE, "XQE", "TupleStorage", LogLevel.INFO);
                logger.log( LogLevel.INFO, "Dynamically updating cubelet to incrementId " + incrementId);

                IncrementManager im = getIncrementManager();

                try
                {
                    // This update is expected to link the requested increment into this cubelet's
                    // chain; it is looked up again just after.
                    im.updateCacheEntry(this, incrementId);
                }
                catch (InterpreterException e)
                {
                    throw new XQERuntimeException(e);
                }
                incremantalStorage = getIncrement(incrementId);

                if( incremantalStorage == null )
                {
                	throw new IllegalStateException("Upgrade to increment "+incrementId+" failed.");
                }
            }
            fetcher = new IncrementStorageFetcher(valuesStorage, incremantalStorage);
        }
        else
        {
            fetcher = super.getOrdinalStorageFetcher();
        }

        return fetcher;
    }

    /**
     * @return the IncrementManager on the Cube for context working with this cubelet
     */
    protected IncrementManager getIncrementManager()
    {
        return ((ROLAPCube)cube).getIncrementManagerInContext();
    }

    /**
     * @param theMeasures the measures to check
     * @return true if any of the measures cannot be rolled up.
     */
    private boolean containsNonAdditiveMeasures(IMember[] theMeasures)
    {
        for( IMember measure : theMeasures)
        {
            if (!AggregateCalculationEngine.canRollupMeasure(measure))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * make sure that the increment requested for this cubelet is a valid value to give back
     * @param incrementId
     */
    private void validateIncrementId(int incrementId)
    {
        if (isUpdateable())
        {
            // A request older than the base storage cannot be answered, since earlier values were
            // already folded into the base.
            if ( incrementId < valuesStorage.getIncrementId() )
            {
                throw new IllegalStateException("Cubelets with a base incrementId after the requestId should not have passed intersection. " +
                        " IncrementId " + incrementId + "  baseId " + valuesStorage.getIncrementId() );
            }
        }
        else
        {
            // A non-updateable cubelet must have a bare base storage with no chained increments.
            if ( valuesStorage.getNext() != null )
                throw new IllegalStateException("non updateable cubelets should not have increments");
        }

        if ( incrementId < oldestValidIncrementId)
        {
            throw new IllegalStateException("Request came in for an incrementId " +
                    "that was already expired. " +
                    " IncrementId " + incrementId + "  oldestValidIncrementId " + oldestValidIncrementId );
        }
    }

    /**
     * @param theMeasures contains the measures to be BOUND to a cell combiner
     * @return a cell combiner for the measures that can be rolled up. Null if there are none.
     */
    private ICellCombiner selectCombiner(IMember[] theMeasures)
    {
        Set<ICellCombiner> combiners = new HashSet<ICellCombiner>();

        for( IMember measure : theMeasures)
        {
            if (AggregateCalculationEngine.canRollupMeasure(measure))
            {
                AggregateTypeEnum measureType = measure.getRegularAggregate();

                if ( AggregateTypeEnum.MAX.equals(measureType) )
                    combiners.add(MaxCellCombiner.getInstance());
                else if ( AggregateTypeEnum.MIN.equals(measureType))
                    combiners.add(MinCellCombiner.getInstance());
                else
                    combiners.add(AdditiveCellCombiner.getInstance());
            }
        }

        ICellCombiner combiner = null;

        // One combiner type is used directly; a mix, such as MAX and SUM measures, falls back to
        // the general CellCombiner.
        if ( combiners.size() == 1 )
        {
            combiner = combiners.iterator().next();
        }
        else if ( combiners.size() > 1 )
        {
            combiner = new CellCombiner();
        }

        traceLogger.log("CellCombiner selected = " + combiner);

        return combiner;
    }

    /**
     * @return the id of the last increment in this cubelet's chain
     */
    @Override
    public int getLatestIncrementId()
    {
        // The last id in the chain is the newest, or the base id when there are no increments.
        ArrayListInt ids = getIncrementIds();
        return ids.get(ids.size()-1);
    }

    @Override
    public boolean contains(Cubelet other)
    {
    	if ( ! ( other instanceof UpdateableCubelet ))
    	{
    		return false;
    	}
    	UpdateableCubelet otherUC = (UpdateableCubelet)other;
    	// if the current cubelet's base incrementId is newer than the other, not containing. Except when other is expired.
    	int myBaseIncrementID = getBaseIncrementId();
    	int otherBaseIncrementID = otherUC.getBaseIncrementId();

    	// A cubelet with an older or equal base can serve the other; a newer base is allowed only
    	// when it is at or below the oldest valid id, since no older increments can be asked for.
    	boolean canContain = myBaseIncrementID <= otherBaseIncrementID || (myBaseIncrementID <= oldestValidIncrementId );

    	if ( canContain )
    	{
    		// Non-additive measures cannot be recomputed from increments, so the bases must match
    		// exactly.
    		if ( otherUC.hasNonAdditiveMeasures() )
    		{
    			// non-additive measures need the exact same base increment, unless the other is expired
    			canContain = myBaseIncrementID == otherBaseIncrementID
    						|| otherBaseIncrementID < oldestValidIncrementId;
    		}
    	}

        	return canContain && super.contains(other);
    }

    @Override
    public void expireIncrementsBefore(int incrementId)
    {
        // expire all the increments, this gives up the ability to be cast to this incrementId or lower.
        oldestValidIncrementId = incrementId;


        List<IIncrementalOrdinalValueStorage> trimmedStorages = IncrementFactory.trimIncrementsBefore(valuesStorage, incrementId);

        if (trimmedStorages.size() > 0)
        {
            long trimmedBytes = 0;

            for(IIncrementalOrdinalValueStorage trimmedStorage: trimmedStorages)
            {
                trimmedBytes += trimmedStorage.estimateMemoryUsage();
            }
            // Only the storages actually trimmed are subtracted from the memory estimate.
            estimatedMemoryUsage -= trimmedBytes;
        }

    }

    /**
     *
     * @return the measure of this cubelet
     */
    @Override
    public IMember[] getMeasures()
    {
        return this.measures;
    }

    /**
     * remove the specified increment,
     *
     * @param incrementId the increment to remove.
     *
     * @return true if a the specified increment was removed.
     * 			false if the increment did not exist.
     */
    @Override
    public boolean removeIncrement( int incrementId )
    {
    	IIncrementalOrdinalValueStorage increment = IncrementFactory.removeIncrement(valuesStorage, incrementId);

    	// A null result means no increment with that id was in the chain.
    	return (increment != null);
    }
}
