/*
 * Loads all in-memory aggregates into a reserved data cache. call passes this task to the cube,
 * and loadAggregates receives a reservation: it returns early with an exception if another thread
 * owns the load, installs new aggregate storage and a cubelet monitor, runs
 * loadAggregatesInParallel and marks loading finished in its finally block. The parallel step
 * builds load tasks, submits them to an executor, waits on each future in submission order, adds
 * each task's metrics and counts to the data cache, collects per-task info and logs totals. The
 * executor is shut down whether the load succeeds or fails. The cube, aggregateLoadManagerTaskInfo
 * and the task-building helpers come from the base class.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryExecuteMetrics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.AggregateLoadTaskInfo;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPBaseDataCache;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.DataCacheCubeletMonitor;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletStorage;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * An instance of this class delegates individual aggregate load requests to other tasks.
 */
public class AggregateLoadManagerTask extends AbstractAggregateLoadManagerCubeTask implements Callable<Object>
{
    /**
     * Constructs a task to load aggregates into a ROLAPBaseCube's data cache.
     *
     * @param theCube The cube for which to load aggregates.
     */
    public AggregateLoadManagerTask(ROLAPBaseCube theCube)
    {
        super(theCube);
    }

    /**
     * Performs the load of aggregates.
     */
    @Override
    public Object call() throws Exception
    {
        // Always returns null; the work and any failure happen inside the cube's call.
        cube.loadInMemoryAggregates(this);
        return null;
    }

    /**
     * Load aggregates for this cube if they need to be loaded.
     *
     * @param reservation The reservation on a data cache for which to populate its aggregate cluster.
     */
    @Override
    protected void loadAggregates(ROLAPCubeReservation reservation)
    {
        // The reservation's cache must be a ROLAPBaseDataCache for the aggregate storage calls
        // below.
        ROLAPBaseDataCache dataCache = (ROLAPBaseDataCache)reservation.getDataCache();

        // Runs outside the try, so a thread that is refused here never reaches the finally block
        // and never marks a cache that another thread is loading as finished.
        this.throwExceptionIfLoadIsUnnecessary(dataCache);

        ROLAPLog.log("ROLAPCubes.AggregateCache", String.format("Loading the aggregates into data cache %d began.", dataCache.getID()));

        try {
            // The storage is installed on the cache before loading because
            // loadAggregatesInParallel reads it back with getAggregateStorage.
            AggregateCubeletStorage aggregateCubletStorage = dataCache.createAggregateStorage(cube);
            dataCache.setAggregateStorage(aggregateCubletStorage);

            IBlockTupleStorage dataCacheStg  = dataCache.getBlockTupleStorage();
            // The monitor links the aggregate storage to the data cache's cubelet storage, and is
            // set only when both exist.
            if (dataCacheStg != null && aggregateCubletStorage != null) {
                DataCacheCubeletMonitor cubeletMonitor = new DataCacheCubeletMonitor(aggregateCubletStorage, (CubeletStorage) dataCacheStg);
                ((CubeletStorage) dataCacheStg).setCubeletMonitor(cubeletMonitor);
            }   

            loadAggregatesInParallel(reservation);
            ROLAPCubeManager.adminNotify(dataCache);
            ROLAPLog.log("ROLAPCubes.AggregateCache", String.format("Loading the aggregates into data cache %d succeeded.", dataCache.getID()));
        }
        catch (XQERuntimeException ex) {
            ROLAPLog.logError("ROLAPCubes.AggregateCache", String.format("Loading the aggregates into data cache %d failed.", dataCache.getID()), ex);
            throw ex;
        }
        finally {
            // Set on success and on failure alike, so waiters are not left on a cache whose load
            // threw.
            dataCache.setFinishedLoadingAggregates(true);
        }
    }

    /**
     * Loads the data cache's aggregates by running one load task per group of aggregates in parallel,
     * and waits until all of the tasks have completed.
     */
    private void loadAggregatesInParallel(ROLAPCubeReservation reservation)
    {
        ROLAPBaseDataCache dataCache = (ROLAPBaseDataCache)reservation.getDataCache();
        AggregateCubeletStorage aggregateCache = dataCache.getAggregateStorage();

        List<AggregateDefinition> aggregateDefinitions = null;
        // A maximum size of 0 disables aggregates, so no definitions are read and the method
        // returns below.
        if (aggregateCache != null && aggregateCache.getMaxSize() > 0)/*Only get aggregate definitions from Aggregate cache if the size set is not 0*/ {
            aggregateDefinitions = aggregateCache.getAllAggregateDefinitions(false);
        }

        // Nothing to load; log that.
        if (aggregateDefinitions == null || aggregateDefinitions.isEmpty()) {
            ROLAPLog.log("ROLAPCubes.AggregateCache", String.format("There are no aggregates to load into data cache %d.", dataCache.getID()));
            return;
        }

        List<AggregateLoadTask> aggregateLoadTasks = createLoadTasks(aggregateCache, aggregateDefinitions, reservation);
        List<Callable<AggregateLoadTaskResult>> loadTasks = decorateLoadTasks(aggregateLoadTasks);
        int loadTaskCount = loadTasks.size();
        // The executor is sized from the task count and the cube's configured maximum number of
        // aggregate load threads.
        ExecutorService executorService = ROLAPCubeManager.getInstance().createAggregateLoadExecutorService(loadTaskCount, reservation.getCube().getConfigMaxAggregateLoadThreads());

        // Stays -1 in the log message when the executor is not a ThreadPoolExecutor.
        int poolSize = -1;
        if (executorService instanceof ThreadPoolExecutor) {
            poolSize = ((ThreadPoolExecutor)executorService).getMaximumPoolSize();
        }

        ROLAPLog.log("ROLAPCubes.AggregateCache", String.format("Created %d tasks to load the aggregates into data cache %d.  %d tasks will execute in parallel.", loadTaskCount, dataCache.getID(), poolSize));

        try {
            // Wait until all the tasks are complete.

            long loadStartTime = System.currentTimeMillis();
            // Recorded before any task is submitted, so the logged duration includes queueing.
            dataCache.setInMemoryAggregateLoadStartTime(loadStartTime);

            List<Future<AggregateLoadTaskResult>> loadTaskFutures = new ArrayList<Future<AggregateLoadTaskResult>>();
            for (Callable<AggregateLoadTaskResult> loadTask : loadTasks) {
                Future<AggregateLoadTaskResult> loadTaskFuture = executorService.submit(loadTask);
                loadTaskFutures.add(loadTaskFuture);
            }

            int loadTaskFailureCount = 0;
            int numSuccessfulDBAggregates = 0;
            int numSuccessfulRollupAggregates = 0;
            int numFailedAggregates = 0;

            // Blocks on each future in turn. An interrupt or cancellation aborts the whole load
            // with OperationCanceledException, which the catch below wraps. A task that threw is
            // logged and counted, and the loop goes on to the next future.
            for (int loadTaskIndex = 0; loadTaskIndex < loadTaskCount; loadTaskIndex++) {
                Future<AggregateLoadTaskResult> loadTaskFuture  = loadTaskFutures.get(loadTaskIndex);
                try {
                    AggregateLoadTaskResult loadMetrics = loadTaskFuture.get();
                    for (ROLAPQueryExecuteMetrics metricsForSingleAggregate : loadMetrics.getMetricsFromDBExecution()) {
                        dataCache.addMetricsForSingleAggregate(metricsForSingleAggregate);
                    }
                    numSuccessfulDBAggregates += loadMetrics.getNumSuccessfullyLoadedFromDB();
                    numSuccessfulRollupAggregates += loadMetrics.getNumSuccessfullyLoadedFromOtherAggregates();
                    numFailedAggregates += loadMetrics.getNumFailedAggregates();
                } catch (InterruptedException ex) {
                    throw new OperationCanceledException();
                } catch (CancellationException ex) {
                    throw new OperationCanceledException();
                } catch (ExecutionException ex) {
                    ROLAPLog.logError("ROLAPCubes.AggregateCache", String.format("The task loading the aggregate %s failed.", UniqueNameGenerator.createUniqueName(aggregateDefinitions.get(loadTaskIndex).getName())), ex.getCause());
                    loadTaskFailureCount++;
                }

                // Always log load task information (regardless of whether the load task failed
                // or succeeded).
                AggregateLoadTask aggregateLoadTask = aggregateLoadTasks.get(loadTaskIndex);
                List<AggregateLoadTaskInfo> aggregateLoadTaskInfo = aggregateLoadTask.getAggregateLoadTaskInfo();
                this.aggregateLoadManagerTaskInfo.addAggregateLoadTaskInfo(aggregateLoadTaskInfo);
            }

            long loadEndTime = System.currentTimeMillis();
            dataCache.setInMemoryAggregateLoadEndTime(loadEndTime);

            logAggregateLoadManagerTaskInfo(loadStartTime, loadEndTime);
            // The success count is derived: 8 tasks with 1 failure log "7 succeeded and 1 failed".
            // The %,d fields print with digit grouping.
            ROLAPLog.log("ROLAPCubes.AggregateCache", String.format("The %d tasks that were created to load the aggregates into data cache %d completed (%d succeeded and %d failed) in %,dms.  %,d aggregates loaded from the db, %,d aggregates loaded from other aggregates, %,d aggregates failed.  Total aggregate cache size is %,d bytes.", loadTaskCount, dataCache.getID(), loadTaskCount - loadTaskFailureCount, loadTaskFailureCount, loadEndTime - loadStartTime, numSuccessfulDBAggregates, numSuccessfulRollupAggregates, numFailedAggregates, aggregateCache.getSize()));
        }
        catch (Exception e)
        {
            // Every exception from the try, including the OperationCanceledException thrown in the
            // loop, leaves through XQERuntimeException.wrap.
            throw XQERuntimeException.wrap(e);
        }
        finally {
            // shutdownNow interrupts any tasks still running when the wait loop was aborted early.
            executorService.shutdownNow();
        }
    }

    /**
     * Throws an exception if the cube's aggregate cache no longer needs to be loaded.
     *
     * @param dataCache The datacache that is being loaded.
     */
    private void throwExceptionIfLoadIsUnnecessary(ROLAPBaseDataCache dataCache)
    {
        // When the cache cannot start loading, the log says "was" if loading already finished and
        // "is being" otherwise, and both cases then throw.
        if (!dataCache.canStartLoadingAggregates()) {
            String logMessage = "Loading the aggregates into data cache %d does not need to be performed by this thread; it %s performed by another thread.";
            if (dataCache.isFinishedLoadingAggregates()) {
                ROLAPLog.log("ROLAPCubes.AggregateCache", String.format(logMessage, dataCache.getID(), "was"));
            }
            else {
                ROLAPLog.log("ROLAPCubes.AggregateCache", String.format(logMessage, dataCache.getID(), "is being"));
            }

            throw new XQERuntimeException(XQEMessageKeys.ROL_InMemoryAggregatesDoNotNeedToBeLoaded, cube.getName());
        }
    }

    /**
     * Logs the collected aggregate load task information as the initial load of the cube's aggregates.
     */
    @Override
    protected void logAggregateLoadManagerTaskInfo() throws Exception {
        cube.getAggregateLoadInfoLogger().logInitialLoad(this.aggregateLoadManagerTaskInfo);
    }
}
