package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCallable;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPDataCache;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.UpdateableCacheEntry;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.UpdateableCubeletStorage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.ClosableIterator;
import com.norbevia.xqe.util.Pipe;
import com.norbevia.xqe.util.concurrent.UnboundedThreadPool;
import com.norbevia.xqe.util.primitive.HashMapIntObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * The IncrementManager is responsible for processing new increments.
 * It accepts new data from the staging adapter, processes and tracks the increments,
 *  and updates the blocktuple caches.
 *
 * @see IIncrementStagingAdapter
 */
public class IncrementManager {

    /** Estimated number of tuples for a new IncrementID when no previous increment size is known. */
    private static final int DEFAULT_INCREMENT_SIZE = 100_000;

    /**
     * Number of tuples are estimated to increase by this much from the last seen increment to the next.
     */
    private static final double INCREASE_10_PERCENT = 1.1;

    /** The baseline default value for an IncrementID. */
    public static final int DEFAULT_INCREMENT_ID = 0;

    /** Backreference to the cube via a superinterface. */
    private final ROLAPBaseCube cube;

    /** The current level of incremental data loaded into the cube. */
    private volatile int currentIncrementId = DEFAULT_INCREMENT_ID;

    /** Oldest increment that can unambiguously be fulfilled by this manager's incremental continuations/history. */
    private volatile int oldestActiveIncrementId = DEFAULT_INCREMENT_ID;

    /** Number of maintenance passes in which the oldest active increment id did not advance. */
    private int numMaintenancePassesAtOldestIncrementId = 0;

    /** Is an increment load in progress? Have we not completed the current increment? */
    private volatile boolean incrementLoadInProgress = false;

    /** Adapter to the staging database. */
    private final IIncrementStagingAdapter stagingAdapter;

    /** Stores the leaf level TupleValues so they can be efficiently combined with cached data. */
    protected final HashMapIntObject<Collection<TupleValue>> incrementValues =
                                                                new HashMapIntObject<Collection<TupleValue>>();

    /** Contains performance data for tracing the last increment loaded. */
    private IncrementMetrics lastMetrics = null;

    /**
     * Constructor.
     *
     * @param theCube            the cube this object references
     * @param theStagingAdapter  the adapter for the staging database
     */
    public IncrementManager(ROLAPBaseCube theCube, IIncrementStagingAdapter theStagingAdapter) {
        cube = theCube;
        stagingAdapter = theStagingAdapter;

        // The adapter may be null here, leaving the start metrics without a TID; other methods
        // dereference it unconditionally, so only construction tolerates a null adapter.
        IValue currentTid = null;
        if (stagingAdapter != null) {
            currentTid = stagingAdapter.getCurrentTID();
        }

        // Seeds lastMetrics so getEstimatedNumTuples and getLastMetrics never see null; its leaf
        // tuple count is 0, so the first estimate falls back to DEFAULT_INCREMENT_SIZE.
        lastMetrics =  new IncrementMetrics(currentTid, System.currentTimeMillis());
    }

    /**
     * Does this cube support Incremental Updates?
     *
     * @return true if the cube's properties indicate it supports incremental updates.
     */
    public boolean isIncrementalUpdatesEnabled() {
        return stagingAdapter.isIncrementalUpdatesEnabled();
    }

    /**
     * Ensure a cache entry is update to the requested IncrementID.
     *
     * @param entry         the cache entry to update
     * @param incrementID   update to this incremental level
     *
     * @throws InterpreterException if the fact scanner cannot return results or the updated fails on expectations.
     */
    public synchronized void updateCacheEntry(UpdateableCacheEntry entry, int incrementID)
                                                                            throws InterpreterException {
        // updateCacheEntries takes a collection, so the single entry is wrapped once and reused
        // for every step.
        List<UpdateableCacheEntry> entryAsList = Arrays.asList(entry);

        // Only increments whose leaf values are still held can be replayed; once
        // maintainIncrementHistory has expired an id, entries can no longer be brought up to it.
        if (entry.getLatestIncrementId() < incrementID && !incrementValues.containsKey(incrementID)) {
            throw new IllegalArgumentException("Invalid or expired increment ID: " + incrementID);
        }

        // Update if the provided entry's incrementId is less than the requested ID
        for (int i = entry.getLatestIncrementId(); i < incrementID; i++) {
            // Increments are applied one at a time in ascending order, each from its stored
            // values; an entry at 3 asked for 5 is updated to 4, then to 5. An entry already at or
            // past incrementID is left unchanged.
            updateCacheEntries(entryAsList, i + 1, null);
        }
    }

    /**
     * Process the next available increment from the staging database.
     *
     * @param dataCache Cache to lookup existing entries and update to the next increment
     * @param strTID string representation of the TID to load from the staging database; may be null.
     *
     * @throws InterpreterException if the fact scanner cannot return results or the updated fails on expectations.
     */
    public synchronized void loadNextIncrement(ROLAPDataCache dataCache, String strTID) throws InterpreterException {
        // Cleared in the finally block, so the flag drops on every exit, including early returns
        // and exceptions.
        incrementLoadInProgress = true;

        try {
            if (!stagingAdapter.isIncrementalUpdatesEnabled()) {
                throw new XQERuntimeException(XQEMessageKeys.ROL_NearRealTimeNotDefinedForCube, cube.getName());
            }

            long startTime = System.currentTimeMillis();
            IValue previousTID = stagingAdapter.getCurrentTID();

            boolean callerSpecifiedTID = strTID != null;

            // Get the next available IncrementID
            int newId = stagingAdapter.getNextIncrementId(strTID);
            // Timestamps are taken between steps so the metrics can split the total into id fetch
            // time and query time.
            long incrementIDFetchTimeEnd = System.currentTimeMillis();

            // Do this before our early-exit checks
            maintainIncrementHistory(dataCache);

            // If there are no new IncrementIds available
            if (newId == DEFAULT_INCREMENT_ID || currentIncrementId >= newId) {
                IncrementMetrics metrics = new IncrementMetrics(
                        strTID, previousTID, incrementIDFetchTimeEnd - startTime,
                        incrementIDFetchTimeEnd);
                lastMetrics = metrics;
                ROLAPLog.log("ROLAPCubes.IncrementalUpdates", "No new increment TID: " + metrics.toString());
                return;
            }

            // Get the new fact rows for the found IncrementID
            ClosableIterator<TupleValue> valuesIter =
                    stagingAdapter.getTupleValuesForCurrentIncrement(!callerSpecifiedTID);
            long incrementQueryExecuteTimeEnd = System.currentTimeMillis();

            // If there are new rows to process, or if values for this IncrementID are already stored
            if (valuesIter.hasNext() || incrementValues.containsKey(newId)) {
                // Hook up a fetch task
                Pipe<TupleValue> newIncrementValues = new Pipe<TupleValue>();
                // The fetch task runs on another thread and feeds the pipe while cache entries
                // consume it; its Future yields the compacted list that is stored for later
                // replays.
                TupleValueFetchTask fetchTask = new TupleValueFetchTask(
                        cube, newIncrementValues, valuesIter, getEstimatedNumTuples());

                Callable<List<TupleValue>> wrappedTask = ROLAPCallable.<List<TupleValue>>decorateCallable(fetchTask);
                Future<List<TupleValue>> fetchTaskResults =
                        UnboundedThreadPool.getThreadPool().submit(wrappedTask);

                List<UpdateableCacheEntry> allEntries = getUpdateableCacheEntries(dataCache);
                // With no cubelets nothing reads the pipe, so it is drained here; otherwise the
                // producer could block and fetchTaskResults.get() below would not return.
                if (allEntries.isEmpty()) {
                    // We are not actually caching, so don't update cachelets. Loop through the values
                    // to trigger the fetchTask and consume all rows from our iterator.
                    Iterator<TupleValue> tvIter = newIncrementValues.iterator();
                    while (tvIter.hasNext()) {
                        tvIter.next();
                    }
                } else {
                    HashMultimap<Integer, UpdateableCacheEntry> entriesById = getEntriesByIncrementID(allEntries);

                    // Entries are advanced in waves from the oldest id; each wave is moved up to
                    // the next id so it joins later waves. Example: entries at 2 and 4 with newId
                    // 5: 2→3, 3→4, then both 4→5.
                    int oldestID = Collections.min(entriesById.keySet());
                    try {
                        for (int i = oldestID; i < newId; i++) {
                            Collection<UpdateableCacheEntry> entriesForId = entriesById.get(i);
                            // Only the last step uses the live stream; earlier steps replay stored
                            // values of already loaded increments.
                            if (i + 1 == newId) {
                                updateCacheEntries(entriesForId, i + 1,
                                                   new StreamedValues(newIncrementValues, fetchTaskResults));
                            } else {
                                updateCacheEntries(entriesForId, i + 1, null);
                            }

                            entriesById.putAll(i + 1, entriesForId);
                            entriesById.removeAll(i);
                        }
                    } catch (InterpreterException e) {
                        // Consume the remaining rows so the fetch task can finish and release its iterator.
                        Iterator<TupleValue> tvIter = newIncrementValues.iterator();
                        while (tvIter.hasNext()) {
                            tvIter.next();
                        }
                        throw e;
                    }
                }

                // Waits for the fetch task to finish; a failure inside it surfaces here as
                // ExecutionException.
                List<TupleValue> compactList = fetchTaskResults.get();
                // Values are stored before currentIncrementId moves and before the adapter
                // commits, so any reader of the new id can find its values.
                incrementValues.put(newId, compactList);
                currentIncrementId = newId;

                stagingAdapter.commitIncrement();
                long endTime = System.currentTimeMillis();

                IValue currentTID = stagingAdapter.getCurrentTID();
                String strCurrentTID = null;
                if (currentTID != null) {
                    strCurrentTID = currentTID.toString();
                }

                IncrementMetrics metrics = new IncrementMetrics(strCurrentTID, previousTID, newId,
                                endTime - startTime, endTime,
                                compactList.size(),
                                incrementQueryExecuteTimeEnd - incrementIDFetchTimeEnd,
                                incrementIDFetchTimeEnd - startTime,
                                allEntries.size());
                lastMetrics = metrics;
                ROLAPLog.log("ROLAPCubes.IncrementalUpdates", metrics.toString());
            } else {
                IncrementMetrics metrics = new IncrementMetrics(
                        strTID, previousTID, incrementIDFetchTimeEnd - startTime,
                        incrementIDFetchTimeEnd);
                lastMetrics = metrics;
                ROLAPLog.log("ROLAPCubes.IncrementalUpdates", "No new increment rows.  " + metrics.toString());
                // On this branch no fetch task owns the iterator, so it is closed here; on the
                // other branch the fetch task consumes it.
                valuesIter.close();
            }

        } catch (InterruptedException e) {
            throw new XQERuntimeException(e);
        } catch (ExecutionException e) {
            throw new XQERuntimeException(e);
        } finally {
            incrementLoadInProgress = false;
        }
    }

    /**
     * Access the Adapter to the staging database.
     *
     * @return the active IncrementStagingAdapter
     */
    public IIncrementStagingAdapter getStagingAdapter() {
        return stagingAdapter;
    }

    /**
     * Access the Fact-query filter used to identify fact rows for the next or current increment ID.
     *
     * @param deltaQuery if true this returns the fact query IncrementID "delta" filter; otherwise the entire history
     *
     * @return the Fact-query filter used to identify fact rows for the next or current increment ID
     */
    public String getFactQueryFilterExpression(boolean deltaQuery) {
        if (isIncrementalUpdatesEnabled()) {
            // Uses the increment id of the calling thread's reservation, not currentIncrementId,
            // so a query filters consistently while loads advance.
            int incId = getIncrementID(cube);
            if (!deltaQuery) {
                return stagingAdapter.generateFactQueryTidExpression(incId);
            } else {
                return stagingAdapter.generateFactQueryNonDefaultTidExpression(incId);
            }
        }
        return null;
    }

    /**
     * Retrieve all UpdateableCacheEntries for the provided data cache.
     *
     * @param dataCacheContainer  cube data cache
     * @return  a list of all UpdateableCacheEntries for the aggregate and dataCaches.
     */
    protected List<UpdateableCacheEntry> getUpdateableCacheEntries(ROLAPDataCache dataCacheContainer) {
        List<UpdateableCacheEntry> allEntries = Lists.newArrayList();

        UpdateableCubeletStorage aggCache = dataCacheContainer.getAggregateStorage();
        // The block tuple storage is assumed to be an UpdateableCubeletStorage; any other type
        // fails with ClassCastException.
        UpdateableCubeletStorage dataCache = (UpdateableCubeletStorage) dataCacheContainer.getBlockTupleStorage();

        if (aggCache != null) {
            allEntries.addAll(aggCache.getUpdateableCubelets());
        }

        if (dataCache != null) {
            allEntries.addAll(dataCache.getUpdateableCubelets());
        }

        return allEntries;
    }

    /**
     * Given a collection of entries, organize a data structure that maps increment IDs to the entries.
     *
     * @param entries       the initial set of entries
     *
     * @return multimap containing the mapping of increment IDs to cubelet entries.
     */
    private HashMultimap<Integer, UpdateableCacheEntry> getEntriesByIncrementID(
                                                    Collection<UpdateableCacheEntry> entries) {

        HashMultimap<Integer, UpdateableCacheEntry> entriesByID = HashMultimap.<Integer, UpdateableCacheEntry>create();

        for (UpdateableCacheEntry entry : entries) {
            int currentIncrement = entry.getLatestIncrementId();
            entriesByID.put(currentIncrement, entry);
        }

        return entriesByID;
    }

    /**
     * An internal helper method to deal with the particulars of increment loading.
     *
     * Updates the given cache entries to the given increment.  If `streamedIncrementValues` is null, the values of
     * that increment have already been fetched and this method looks them up. Otherwise the streamed values are
     * passed on to the AggregateCalculationStrategy that updates the entries.
     *
     * @param entries
     *            the cache entries to be updated or expired
     * @param incrementID
     *            the increment ID to update to
     * @param streamedIncrementValues
     *            an instance of StreamedValues containing the increment data coming from the staging database,
     *            or null to use the stored values of the increment
     *
     * @throws InterpreterException if the fact scanner cannot return results or the updated fails on expectations.
     */
    private void updateCacheEntries(Collection<UpdateableCacheEntry> entries, int incrementID,
                                    IStreamedValues<TupleValue> streamedIncrementValues) throws InterpreterException {
        // Stays null when streaming, which tells AggregateCalculationStrategy to read the stream
        // instead.
        Collection<TupleValue> existingLeafValues = null;
        int estimatedNumLeafTuples;
        if (streamedIncrementValues == null) {
            existingLeafValues = incrementValues.get(incrementID);
            // The values may have been freed by expireIncrementId, so a missing increment is
            // reported rather than applied as empty.
            if (existingLeafValues == null) {
                throw new IllegalStateException("Cannot find values for increment " + incrementID);
            }
            estimatedNumLeafTuples = existingLeafValues.size();
        } else {
            estimatedNumLeafTuples = getEstimatedNumTuples();
        }

        AggregateCalculationStrategy agp = new AggregateCalculationStrategy(entries, cube);
        agp.execute(existingLeafValues, streamedIncrementValues, incrementID, estimatedNumLeafTuples);
    }

    /**
     * The size to expect from the fact query based on lastMetrics and INCREASE_10_PERCENT.
     *
     * @return the number of expected leaf nodes to be returned by the increment fetch
     */
    private int getEstimatedNumTuples() {
        int estimatedNumLeafTuples;
        if (lastMetrics != null && lastMetrics.getNumLeafTuples() > 0) {
            // Grows the last loaded size by 10% to size buffers ahead; example: 50,000 tuples last
            // time gives an estimate of 55,000.
            estimatedNumLeafTuples = (int) (lastMetrics.getNumLeafTuples() * INCREASE_10_PERCENT);
        } else {
            estimatedNumLeafTuples = DEFAULT_INCREMENT_SIZE;
        }
        return estimatedNumLeafTuples;
    }

    /**
     * Get the current Increment ID.
     *
     * @return the current Increment ID.
     */
    public int getCurrentIncrementID() {
        return currentIncrementId;
    }

    /**
     * Check the current oldest active increment ID and take whatever action is required based on any advancement of
     * that value.
     *
     * @param dataCache  cube data cache
     */
    public synchronized void maintainIncrementHistory(ROLAPDataCache dataCache) {
        long numCubeletsUpdated = 0;
        long numTupleValuesFreed = 0;
        long startTime = System.currentTimeMillis();
        LogLevel logLevel = LogLevel.TRACE;
        int previousOldestActiveIncrementId = oldestActiveIncrementId;

        if (dataCache != null) {
            // the lowest increment ID any process may need at the moment.
            oldestActiveIncrementId = dataCache.getCube().getOldestPossibleIncrementId();

            IBlockTupleStorage cubeletStorage = dataCache.getBlockTupleStorage();
            if (cubeletStorage != null) {
                oldestActiveIncrementId = Math.min(oldestActiveIncrementId, (
                        (UpdateableCubeletStorage) cubeletStorage).getUpdateableCubeletsOldestIncrementId());
            }

            UpdateableCubeletStorage aggregateStorage = dataCache.getAggregateStorage();
            if (aggregateStorage != null) {
                oldestActiveIncrementId = Math.min(
                    oldestActiveIncrementId, aggregateStorage.getUpdateableCubeletsOldestIncrementId());
            }
        }


        // if the oldest active IncrementID advanced, expire the earlier IncrementIDs from leaf tupleValue cache
        if (oldestActiveIncrementId > previousOldestActiveIncrementId) {
            numMaintenancePassesAtOldestIncrementId = 0;

            // expire the increments before the oldest active one in all cubelet entries
            List<UpdateableCacheEntry> allEntries = getUpdateableCacheEntries(dataCache);
            for (UpdateableCacheEntry cacheEntry : allEntries) {
                cacheEntry.expireIncrementsBefore(oldestActiveIncrementId);
                numCubeletsUpdated++;
            }

            for (int unusedIncrementId = previousOldestActiveIncrementId;
                            unusedIncrementId < oldestActiveIncrementId; unusedIncrementId ++) {
                numTupleValuesFreed += expireIncrementId(unusedIncrementId, true);
            }
        // if we did not advance the oldest IncrementID and it has stayed at the current id for more than one pass,
        // free the stored values of the current id
        } else {
            // When the oldest id has stood still for at least two passes and equals the current
            // id, nothing older is in use, so the current id's stored values are freed; the
            // adapter keeps that id.
            numMaintenancePassesAtOldestIncrementId++;
            if (numMaintenancePassesAtOldestIncrementId > 1
                && oldestActiveIncrementId == currentIncrementId) {

                numTupleValuesFreed += expireIncrementId(currentIncrementId, false);
            }
        }

        // Logging is raised from TRACE to INFO only on passes that actually freed values.
        if (numTupleValuesFreed > 0) {
            logLevel = LogLevel.INFO;
        }

        long endTime = System.currentTimeMillis();
        if (ROLAPLog.isOn("ROLAPCubes.IncrementalUpdates", logLevel)) {
            ROLAPLog.getLogger("ROLAPCubes.IncrementalUpdates").log(logLevel, String.format(
                    "Increment maintenance took %,dms to move oldest active increment id to %,d from %,d.  %,d cubelets"
                            + " processed, %,d tupleValues freed.",
                    (endTime - startTime), oldestActiveIncrementId, previousOldestActiveIncrementId,
                    numCubeletsUpdated, numTupleValuesFreed
                    ));
        }
    }

    /**
     * The provided incrementId is no longer required.
     *
     * @param incrementId               the incrementId to expire
     * @param expireInStagingAdapter    if false, only expire increment values; if true, expire in the adapter too.
     * @return the number of tuple values freed
     */
    private int expireIncrementId(int incrementId, boolean expireInStagingAdapter) {
        if (expireInStagingAdapter) {
            // The adapter is told before the in-memory values are dropped; a missing in-memory
            // entry is not an error and counts as 0 freed.
            stagingAdapter.expireIncrementId(incrementId);
        }

        int numTupleValuesFreed = 0;

        Collection<TupleValue> tupleValues = incrementValues.get(incrementId);
        if (tupleValues != null) {
            numTupleValuesFreed = tupleValues.size();
            incrementValues.remove(incrementId);
        }
        return numTupleValuesFreed;
    }

    /**
     * Access metrics information on the last processed increment.
     * @return performance data
     */
    public IncrementMetrics getLastMetrics() {
        return lastMetrics;
    }

    /**
     * Provide a summary of the number of TupleValue objects in memory via internal hashmaps.
     * @return summary of the number of TupleValue objects in memory via internal hashmaps
     */
    public long getNumSavedTupleValues() {
        long totalTVs = 0;
        for (Collection<TupleValue> tvs : incrementValues.values()) {
            totalTVs += tvs.size();
        }
        return totalTVs;
    }

    /**
     * Oldest increment ID currently needed by this Manager. Calculated in the call to maintainIncrementHistory().
     * @return Oldest increment ID currently needed by this Manager.
     */
    public int getOldestActiveIncrementID() {
        return oldestActiveIncrementId;
    }

    /**
     * Tells you if an increment load is currently underway.
     * @return true if a loadNextIncrement is in process
     */
    public boolean isIncrementLoadInProgress() {
        return incrementLoadInProgress;
    }

    /**
     * <b>ALWAYS</b> call this method to get an IncrementID, on which queries should filter. This ensures an
     * IncrementID matching the active reservation is used.
     * Also enforces that a reservation is present, regardless of the validity.
     *
     * @param cube the cube for which to get the incrementId
     * @return the incrementId in use under the reservation currently held by the calling thread.
     * @throws IllegalStateException if a null reservation is present or if a rolapContext is not present
     */
    public static int getIncrementID(ROLAPCube cube) {
        // A thread-local context is required; without it, or without a reservation for this cube,
        // an exception is thrown instead of falling back to the current id.
        ROLAPContext rolapContext = ROLAPContext.get();
        if (rolapContext == null) {
            throw new IllegalStateException("Cannot get an incrementId from cube  " + cube.getUniqueName() +
                    " without a rolapContext to hold a reservation.");
        }

        ROLAPCubeReservation reservation = rolapContext.getReservation(cube);
        if (reservation != null) {
            return reservation.getIncrementID();
        }

        throw new IllegalStateException("Cannot get an incrementId from cube " + cube.getUniqueName() +
            " without a reservation.");
    }

    /**
     * Whether queries against the cube mix in a tid range: an increment manager is in context, a delta fact
     * query filter exists and incremental updates are enabled.
     *
     * @param cube the cube to check for tid-mixing
     * @return true if the given cube mixes in tid.
     */
    public static boolean queryWillIncludeTidRange(ROLAPCube cube) {
        IncrementManager im = cube.getIncrementManagerInContext();
        // The fact query filter is checked first; it throws if the thread holds no ROLAPContext or
        // no reservation for the cube.
        return (im != null
                && im.getFactQueryFilterExpression(true) != null
                && im.isIncrementalUpdatesEnabled());
    }

    /**
     * Implementation of IStreamedValues.
     */
    private static class StreamedValues implements IStreamedValues<TupleValue> {
        /** Thread communication pipe of tuple values. */
        private final Pipe<TupleValue> pipe;

        /** Final temporary storage location of tuple values. */
        private final Future<List<TupleValue>> streamingTaskResults;

        /**
         * Non-default constructor.
         * @param aPipe the incoming pipe data
         * @param theStreamingTaskResults the stable results from the pipe data
         */
        StreamedValues(Pipe<TupleValue> aPipe, Future<List<TupleValue>> theStreamingTaskResults) {
            pipe = aPipe;
            streamingTaskResults = theStreamingTaskResults;
        }

        @Override
        public Pipe<TupleValue> getStream() {
            return pipe;
        }

        @Override
        public List<TupleValue> getValues() {
            // Returns null until the fetch task has completed, so callers must fall back to the
            // pipe; after completion get() does not block.
            if (streamingTaskResults.isDone()) {
                try {
                    return streamingTaskResults.get();
                } catch (InterruptedException e) {
                    throw new XQERuntimeException(e);
                } catch (ExecutionException e) {
                    throw new XQERuntimeException(e);
                }
            }

            return null;
        }
    }
}
