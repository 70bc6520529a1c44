package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate.AggregateCacheLoader;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.List;

import org.apache.commons.configuration.ConversionException;

/**
 * Action that uses a result set to intersect a cubelet
 *
 */
public class ResultSetIntersectionInterface  extends AbstractQueuedIntersectionAction {
    /**
     * Property to define the maximum number of cubelet threads used for pipelining
     */
    private static final String MAX_NUM_THREADS = "MaxNumberOfCubeletThreadsForPipelining";
    /**
     * The Default Maximum Number of threads
     */
    private static final int DEFAULT_MAX_NUM_THREADS = 5;
    
    /**
     * The result set
     */
    private final IResultSet resultSet;

    /**
     * Get the maximum number of threads allowed for scanning cells from the cubes.
     * @return the max number of cubelet lookup threads.
     */
    public static int getMaxNumThreads() {
        int max;
        try {
            // The thread limit is read from configuration, with a default of 5.
            max = ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext().fetchgetIntConfiguration(MAX_NUM_THREADS, DEFAULT_MAX_NUM_THREADS);
        }
        catch (ConversionException e) {
            // if the configuration value cannot be converted, just use a default max number of threads here.
            max = DEFAULT_MAX_NUM_THREADS;
        }
        return max;
    }
    
    /**
     * Create a Result Set Intersection interface
     * @param aResultSet the result set that will be intersected
     */
    public ResultSetIntersectionInterface(IResultSet aResultSet) {
        super();
        resultSet = aResultSet;
    }
    
    /** {@inheritDoc} */
    @Override
    public CubeletIntersectionTaskAction[] createTaskAction(int numTasks, Cubelet cubelet) {
        //if the resultset supports parallel access store everything at the end otherwise
        //pass in the results queue to store the items in.
        initialize(numTasks, cubelet, resultSet.supportsParallelAccess());
        // Metrics-only result sets skip the ordinal-scan setup. Otherwise the query set is primed
        // using the cubelet's first tuple.
        if (!(resultSet instanceof AggregateCacheLoader.MetricsOnlyResultSet)) {
            //if this is not a cube list lookup
            long startTime = System.currentTimeMillis();
            TupleValue tupVal = cubelet.getFirstTupleValue();
            resultSet.getQuerySet().initializeForOrdinalScan(tupVal.getTuple(), true);
            long endTime = System.currentTimeMillis();
            XQELogger traceLgr = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "TupleStorage", LogLevel.TRACE);
            if (traceLgr.isOn(LogLevel.TRACE)) {
               traceLgr.log("Initializing the querySet for ordinal scanning took " + (endTime - startTime) + "ms");
            }
        }
        CubeletIntersectionTaskAction[] taskInterfaces = new CubeletIntersectionTaskAction[numTasks];
        
        // A single task, or parallel-capable result set, writes to the result set directly.
        // Otherwise tasks post batches to the queue for the master thread to apply.
        if ((numTasks == 1) || resultSet.supportsParallelAccess()) {
            for (int i = 0; i < numTasks; i++) {
                taskInterfaces[i] = new ResultSetIntersectionTaskInterface(resultSet);
            }
        }
        else {
            for (int i = 0; i < numTasks; i++) {
                taskInterfaces[i] = new ResultSetIntersectionTaskInterface(resultQueue, numValuesToPost, resultSet);
            }
        }

        return taskInterfaces;
    }

    /** {@inheritDoc} */
    @Override
    public void messageReceived(CubeletLookupThreadReturnType msg) {
        // The two lists are parallel: ordinals at index i belong to the cell at index i.
        List<List<long[]>> resultSetTupleOrdinals = msg.getResultSetTupleOrdinals();
        List<Cell> cells = msg.getCells();
        // Populate the resultSet cache with the points read from the cubelets.
        for (int i = 0; i < resultSetTupleOrdinals.size(); i++) {
            Cell c = cells.get(i);
            resultSet.addCell(resultSetTupleOrdinals.get(i), c, c.isCalculation(), false);
        }
    }
    
    /**
     * Calculates how many threads should be use to intersect the cubes with the points which come from the result set.
     * @return int the max number of threads to use.
     */
    @Override
    public int getMaxThreads() {
        if (resultSet.isPipelining()) {
            //only use multiple threads when pipelining if the result set supports parallel access
            if (resultSet.supportsParallelAccess()) {
                return getMaxNumThreads();
            }
        }
        // A return of -1 signals that no thread count is requested here.
        return -1;
        
    }
}
