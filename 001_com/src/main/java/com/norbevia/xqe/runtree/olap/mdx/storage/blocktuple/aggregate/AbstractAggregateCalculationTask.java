package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.data.values.IAddable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCallable;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.trace.LogLevel;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

// This class takes a base data iterator over aggregated data.
// It sums it up and fills in a set of destination cells
// that are supplied externally.  In general, every quarter (for example) from the aggregate data
// will map into one (or possibly multiple cells) in the destination cube.
//CHECKSTYLE:OFF
public abstract class AbstractAggregateCalculationTask extends ROLAPCallable<Void>
{
    // placeholder in the log message for text added by subclasses.
    protected final static String ADDITIONAL_LOG_MSG_TEXT = "%additional_text%"; //$NON-NLS-1$

    private static final int ONE_HUNDRED = 100;

    // the base data is generated externally.  It contains a tuple and value.
    private Iterator<TupleValue> aggregateTupleIterator = null;

    // descriptor of ordered hierarchies.
    private final IHierarchy[] hiers;

    // filter sets of measures, one per calculation.
    private final List<Set<IMember>> filterMeasures;

    // the pre-processed calculation descriptions.
    private final List<CalculationDescription> calcDescriptions;

    // the queue where the results will be placed.
    private final BlockingQueue<AggregateCalculationResult> resultQueue;

    /**
     * @param aCube cube on which to calculate the results
     * @param aResultQueue queue where results will be placed
     * @param hierarchies descriptor of hierarchies, one per hierarchy.
     * @param calculcationDescriptions pre-processed descriptions of calculation.
     * @param aFilterMeasures filter sets of measures, one per calculation.
     */
    public AbstractAggregateCalculationTask(
            ROLAPCube aCube,
            BlockingQueue<AggregateCalculationResult> aResultQueue,
            IHierarchy[] hierarchies,
            List<CalculationDescription> calculcationDescriptions,
            List<Set<IMember>> aFilterMeasures)
    {
        super(aCube);
        this.hiers = hierarchies;
        this.resultQueue = aResultQueue;
        this.calcDescriptions = calculcationDescriptions;
        this.filterMeasures = aFilterMeasures;
    }

    /**
     * @param theAggregateTupleIterator sets the data that will be calculated to fill the result set.
     */
    public void setAggregateData(Iterator<TupleValue> theAggregateTupleIterator)
    {
        this.aggregateTupleIterator = theAggregateTupleIterator;
    }

    @Override
    public Void callImpl() throws Exception
    {
        ROLAPLog.logOpStart(
                LogLevel.INFO, 
                "ROLAPCubes.AggregateCache", //$NON-NLS-1$
                "AggregateCalculationTask starting"); //$NON-NLS-1$

        // how many concurrent tasks were required to build the results that this
        // task represents.  Combining other task result may increase this.
        int numberOfTasksThatBuiltResult = 1;

        AggregateCalculationMetrics metrics = new AggregateCalculationMetrics();
        XQERuntimeException error = null;
        String logMsg = null;

        int numCalcDescriptions = calcDescriptions.size();
        try
        {
            CellCache[] cellCaches = new CellCache[numCalcDescriptions];
            for (int i=0; i < numCalcDescriptions; i++)
            {
                cellCaches[i] = new CellCache(hiers);
            }
            
            // start the clock on the cell rollup.
            long rollupStartTime = System.currentTimeMillis();

            ArrayList<Cell> cellList = new ArrayList<Cell>();     // a throw-away list, to avoid reallocating ArrayList on per-cell basis
            
            IMember[][] rollupMembersByCalc = new IMember[numCalcDescriptions][];
            for (int i = 0; i < rollupMembersByCalc.length; i++)
            {
                rollupMembersByCalc[i] = new IMember[hiers.length];
            }
            // handle the unique vectors (one per calculator)
            boolean[] tupleMembersFullyPopulatedByCalc = new boolean[numCalcDescriptions];
            Arrays.fill(tupleMembersFullyPopulatedByCalc, false);
            
            // handle the generic rollup
            IMember[] previousAggregateTupleMembers = new IMember[hiers.length];
            
            long aggregateRowCount = 0;
            // number of tuples skipped by each aggregate calculation.  This means that no cells will be updated.
            long[] numTuplesSkippedPerCalculation = new long[numCalcDescriptions];

            int measuresIndex = -1;
            while (this.aggregateTupleIterator.hasNext())
            {
                TupleValue tv = this.aggregateTupleIterator.next();
                aggregateRowCount++;
                Cell c = tv.getCell();
                Tuple aggregateTuple = tv.getTuple();
                
                if (measuresIndex == -1)
                {
                	// The measure position is looked up once, from the first tuple, and assumed to
                	// be the same for every tuple in the iterator.
                	measuresIndex = Tuple.getMeasureIndex(aggregateTuple, true);
                }

                // we have a significant amount of work to do here... and since this
                // loop is 'inner-most' we can't create a new task to perform
                // the work.
                for (int i=0; i < numCalcDescriptions; i++)
                {
                    // see if the measure for this tuple is in the set of
                    // measures that we're supposed to avoid.
                    Set<IMember> filterMeasuresForThisCalc;
                	// A tuple is skipped for calculation i only when a filter list exists, its
                	// entry for i is non-null, and that set contains the tuple's measure member; a
                	// null list or null entry means nothing is filtered.
                	if ((this.filterMeasures != null)
                    		&&
                    	(! ((filterMeasuresForThisCalc = this.filterMeasures.get(i)) == null
                    			|| ! filterMeasuresForThisCalc.contains(aggregateTuple.getMember(measuresIndex)))))
                    {
                    	numTuplesSkippedPerCalculation[i]++;
                        // Clearing the flag forces the next tuple to recompute every rollup member
                        // for this calculation, because rollupMembers was not updated for the
                        // skipped tuple.
                        tupleMembersFullyPopulatedByCalc[i] = false;
                    }
                    else
                    {
	                    // we should process the tuple against this calculation description.
                        CalculationDescription calcDescription =
                                calcDescriptions.get(i);
                        IMember[] rollupMembers = rollupMembersByCalc[i];
	                    // The cached rollup members from the previous tuple are reused only if
	                    // this calculation processed that tuple fully; a skipped or rejected tuple
	                    // leaves rollupMembers partly stale, so the flag must be false then.
	                    if ( calcRollupMembers(
                                        aggregateTuple, 
                                        calcDescription, 
                                        rollupMembers,
                                        previousAggregateTupleMembers,
                                        tupleMembersFullyPopulatedByCalc[i]) )
	                    {
	                        tupleMembersFullyPopulatedByCalc[i] = true;
	                        // rollupMembers is now populated with the destination members.
	                        // fetch all of the cells that correspond to this rollupMembers list.  Either
	                        // they're cached or they're calculated below.
	                        ArrayList<Cell> cellsNeedingUpdate = cellCaches[i].getCachedCells(rollupMembers);
	                        if (cellsNeedingUpdate == null)
	                        {
	                            // reuse the throw-away list.
	                            cellList.clear();
	                            // When new cells were created the list is not cached, so a later
	                            // tuple with the same rollup members asks the subclass again and
	                            // picks up the newly created cells.
	                            boolean addedNewCells = calcRollupCellsToUpdate(i, rollupMembers, c, cellList);
	                            if (! addedNewCells)
	                            {
	                                // Only a stable list of already existing cells is cached; this
	                                // stores the shared throw-away list, so the cache is expected
	                                // to keep its own contents rather than the list object itself.
	                                cellCaches[i].putCachedCells(rollupMembers, cellList);
	                            }
	                            cellsNeedingUpdate = cellList;
	                        }
	                        if (cellsNeedingUpdate.size() > 0)
	                        {
	                            // The aggregation type comes from the rolled-up measure member;
	                            // MAX and MIN keep the extreme value and any other type is summed
	                            // into the existing cell value.
	                            updateExistingCells(cellsNeedingUpdate, c, rollupMembers[measuresIndex].getRegularAggregate());
	                        }
	                    }
                        else
                        {
                            // calcRollupMembers may have stopped partway through the hierarchies,
                            // so rollupMembers is inconsistent and must not be reused for the next
                            // tuple.
                            tupleMembersFullyPopulatedByCalc[i] = false;
                        }
                    }
                }

                // copy the members 
                System.arraycopy(aggregateTuple.getMembers(), 0, previousAggregateTupleMembers, 0, previousAggregateTupleMembers.length);
            }
            metrics.setAggregateRollupTime(System.currentTimeMillis() - rollupStartTime);
            metrics.setCellsInAggregateQuery(aggregateRowCount);
            metrics.setCellsInRequestedQuery(getResultSize());
            metrics.setCellRollupLocations(numCalcDescriptions);

            // report the metrics.
            if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.INFO)) //$NON-NLS-1$
            {
                String numTuplesIgnoedText = " cells with 0 tuples ignored."; //$NON-NLS-1$
                for (long numTuplesIgnored : numTuplesSkippedPerCalculation)
                {
                    // The per-calculation skip counts are printed only if at least one calculation
                    // skipped a tuple; otherwise the fixed "0 tuples" text is kept.
                    if (numTuplesIgnored > 0)
                    {
                        numTuplesIgnoedText = " cells with " + 
                                Arrays.toString(numTuplesSkippedPerCalculation) +
                                " tuples ignored by calculation."; //$NON-NLS-1$
                        break;
                    }
                }

                NumberFormat nf = NumberFormat.getInstance();
                StringBuilder sb = new StringBuilder("Aggregate calc thread finished.  Processed "); //$NON-NLS-1$
                sb.append(nf.format(metrics.getCellsInAggregateQuery()));
                sb.append(numTuplesIgnoedText);
                sb.append("  Rollup time : "); //$NON-NLS-1$
                sb.append(nf.format(metrics.getAggregateRollupTime()));
                sb.append(" ms into "); //$NON-NLS-1$
                sb.append(nf.format(metrics.getCellsInRequestedQuery()));
                sb.append(" cells "); //$NON-NLS-1$
                sb.append(ADDITIONAL_LOG_MSG_TEXT);
                sb.append("  Result combination time %combo_time%ms, representing %calc_threads% calc threads.");

                // see how well the cache is working !
                sb.append("   Cell cache hit rate:"); //$NON-NLS-1$
                for (CellCache cellCache : cellCaches)
                {
                    int totalAccesses = cellCache.getCacheHits() + cellCache.getCacheMisses();
                    int hitPct = 0;
                    if (totalAccesses > 0)
                    {
                        // Integer percentage, truncated; for example 7 hits out of 9 accesses
                        // gives 77. With no accesses it reports 0 rather than dividing by zero.
                        hitPct = (cellCache.getCacheHits() * ONE_HUNDRED) / totalAccesses;
                    }
                    sb.append(' ');
                    sb.append(String.valueOf(hitPct));
                    sb.append('%');
                }

                logMsg = extendLogMsg(sb.toString());
            }

            // now, try to combine the other results with this task and update the metrics.
            long combineTimeStart = System.currentTimeMillis();
            // Results already on the queue from other tasks are merged into this task's result
            // before its own result is queued, so the last task to finish may carry the combined
            // result of many.
            numberOfTasksThatBuiltResult = combineWithOtherTaskResults(metrics);
            if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.INFO)) //$NON-NLS-1$
            {
                // fill in all of the placeholders with data...
                logMsg = logMsg.replace(
                        "%combo_time%", //$NON-NLS-1$
                        NumberFormat.getInstance().format(
                            System.currentTimeMillis() - combineTimeStart));
                logMsg = logMsg.replace(
                        "%calc_threads%", //$NON-NLS-1$
                        NumberFormat.getInstance().format(numberOfTasksThatBuiltResult));
            }
        }
        catch (Throwable t)
        {
            // Any failure, including errors, is wrapped and still delivered through the queue
            // below so a consumer waiting on results is not left blocked.
            error = (XQERuntimeException) XQERuntimeException.wrap(t);

            logMsg = "AggregateCalculationTask had an error."; //$NON-NLS-1$
            ROLAPLog.logError("ROLAPCubes.AggregateCache", logMsg, t); //$NON-NLS-1$
        }

        // now, deliver the result to the queue.
        AggregateCalculationResult result = createResult();
        result.setCommonData(error, metrics, numberOfTasksThatBuiltResult);

        // Add the result to the queue, even if there is an exception.
        // the other-thread combining machine will handle it for us.
        resultQueue.add(result);

        ROLAPLog.logOpEnd(LogLevel.INFO, "ROLAPCubes.AggregateCache", logMsg); //$NON-NLS-1$

        // the return type is useless...
        return null;
    }

    /**
     * @param metrics adds metrics to the local metrics.
     * @return number of tasks that were combined with this task.
     */
    private int combineWithOtherTaskResults(AggregateCalculationMetrics metrics)
    {
        int numberOfTasks = 1;

        // the aggregate calculation tasks put their results on this
        // queue.  This method runs in each one of the tasks and pulls
        // off all of the the results while they are occuring.
        AggregateCalculationResult result = resultQueue.poll();
        while (result != null)
        {
            // A failed result is put back so some other consumer still sees the error, and
            // combining stops because the merged result is no longer meaningful.
            if (result.getException() != null)
            {
                // the other task had an exception.  Pass along the badness...
                resultQueue.add(result);
                break;
            }
            else
            {
                // no exceptions yet - can combine...
                combineResults(result);
                metrics.add(result.getMetrics());
                numberOfTasks += result.getNumberOfTasks();

                // find the next entry -- we might have missed a new one.
                result = resultQueue.poll();
            }
        }

        return numberOfTasks;
    }

    /**
     * @param aggregateTuple input tuple which we're trying to aggregate.
     * @param calcDescription
     * @param rollupMembers 
     * @param previousAggregateMembers 
     * @param usePreviousAggregateMembers 
     * @return true if the aggregateTuple should be used to update values in cache.
     *              if true then rollupMembers contains the members to use to search for cells in the cache.
     *         if false then the aggregateTuple is outside of the query set being calculated and should be ignored.
     */
    private boolean calcRollupMembers(
            Tuple aggregateTuple,
            CalculationDescription calcDescription,
            IMember[] rollupMembers, 
            IMember[] previousAggregateMembers, 
            boolean usePreviousAggregateMembers)
    {
        // optimistically assume that this tuple is in the query set
        boolean tupleIsInQuerySet = true;
        IMember[] knownParents = calcDescription.getKnownParents();
        Set<IMember>[] validParentMembers = calcDescription.getParentMembers();
        int[] rollupDistances = calcDescription.getHierarchyRollupDistances();
        IMember[] aggregateMembers = aggregateTuple.getMembers();
        for (int i=0; (i < aggregateMembers.length) && tupleIsInQuerySet; i++)
        {
            // A known parent fixes this hierarchy's destination regardless of the input member, so
            // it is never checked against validParentMembers.
            if (knownParents[i] != null)
            {
                // nothing to do here...
                rollupMembers[i] = knownParents[i];
                continue;
            }

            // see what we'll need to do here.
            if (usePreviousAggregateMembers &&
                (previousAggregateMembers[i] == aggregateMembers[i]))
            {
                // nothing to change here.
                continue;
            }
            
            rollupMembers[i] = aggregateMembers[i];
            // Walks up rollupDistances[i] levels; for example a month member with distance 1
            // becomes its quarter, and distance 0 keeps the member itself.
            for (int j=0; j < rollupDistances[i]; j++)
            {
                rollupMembers[i] = rollupMembers[i].getParent();
            }
            
            // check to see if the rolled up member is one of the valid parent members
            if ((validParentMembers[i] != null) &&
                ! validParentMembers[i].contains(rollupMembers[i]))
            {
                // mark this tuple as outside of the query set.
                tupleIsInQuerySet = false;
                // Leaving early means later positions in rollupMembers keep values from an earlier
                // tuple; the caller clears its reuse flag in this case.
                break;
            }
        }

        return tupleIsInQuerySet;
    }

    /**
     * @param logMsg
     * @return the message to log for the current calculation
     */
    protected abstract String extendLogMsg(String logMsg);

    /**
     * Method that is called once the rollup coordinates are completely filled in.
     * This method gets back a list of cells that it should update.
     * 
     * Any values that need to be initialized should be initialized here and added to the list.
     * 
     * @param calcIndex index of calculation for these destination coordinates (disambiguates
     *          between various calculations).
     * @param rollupMembers coordinates of the base rollup result that will
     *          be modified by this call.
     * @param aggregateCellValue the cell whose value will be used for the update.
     * @param outputCellList is in/out data.  Must be filled in with any cells that
     *          do already exist with the cell locations described by rollupMembers.
     * @return true if new cells were added, in which case the cell list is not cached;
     *          false if the cell list may be cached for rollupMembers.
     */
    protected abstract boolean calcRollupCellsToUpdate(
            int calcIndex,
            IMember[] rollupMembers,
            Cell aggregateCellValue,
            ArrayList<Cell> outputCellList);

    /**
     * @return a newly allocated result - ready to be filled in.
     */
    protected abstract AggregateCalculationResult createResult();

    /**
     * Parallel method that combines other task's results with the local
     * results.
     * @param result the result from another task that will be incorporated with
     *      this tasks results.
     */
    protected abstract void combineResults(AggregateCalculationResult result);

    /**
     * @return how many cells are in the result - only useful for logging information.
     */
    protected abstract int getResultSize();
    
    /*
     * Updates the value of each of the given original query cells with the aggregate cell's value,
     * taking the maximum, the minimum or the sum depending on the measure type.
     */
    protected static void updateExistingCells(
            ArrayList<Cell> cells,
            Cell aggregateCell,
            AggregateTypeEnum measureType)
    {
        int numCells = cells.size();
        for (int i=0; i < numCells; i++)
        {
            Cell originalQueryCell = cells.get(i);
            IValue origValue = originalQueryCell.getValue();
            switch (measureType)
            {
                case MAX:
                    {
                        // Replaces the stored value with a copy, so later updates to this cell do
                        // not change the aggregate cell's value object.
                        if (origValue.compareTo(aggregateCell.getValue()) < 0)
                        {
                            originalQueryCell.setValue((IValue) aggregateCell.getValue().copy());
                        }
                    }
                    break;

                case MIN:
                    {
                        if (origValue.compareTo(aggregateCell.getValue()) > 0)
                        {
                            originalQueryCell.setValue((IValue) aggregateCell.getValue().copy());
                        }
                    }
                    break;

                default:
                    {
                        ((IAddable) origValue).add(aggregateCell.getValue());
                    }
                    break;
            }
        }
    }
}
// CHECKSTYLE:ON
