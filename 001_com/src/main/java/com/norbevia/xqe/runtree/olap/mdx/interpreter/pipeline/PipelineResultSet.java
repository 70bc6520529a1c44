package com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.SessionContext;
import com.norbevia.xqe.query.engine.TestEnvironmentOptions;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.AbstractResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSetIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetConfiguration;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.ICellStorage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQESoftLongPool;
import com.norbevia.xqe.util.primitive.HashSetLong;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * PipelineResultSet is a threadsafe IResultSet that supports pipelined processing. Cells added by producer
 * threads are collected in chunks per producer and pumped onto an internal bounded queue. The consumer reads
 * the chunks with getNextPipelinePacket() (through the single PipelineIterator).
 * <p>
 * Random access to cells is not supported; getCellAtOrdinal() and several other operations throw
 * UnsupportedOperationException.
 */
public class PipelineResultSet extends AbstractResultSet implements IPipelineResultSet
{
    private static final String TRUE = "true";

    /**
     * JVM property holding a comma separated list of report names that should not use pipelining
     * (or an asterisk if pipelining should be disabled for all reports).
     */
    public static final String DISABLEPIPELINE_REPORTS_JVM_PARAM = "disablePipelineReports";

    /**
     * JVM property controlling whether calculated members are sent through pipelining.  Default is true.
     */
    public static final String PIPELINECALCULATEDMEMBERS = "pipelineCalculatedMembers";

    /**
     * boolean jvm setting to test pipelining for non Rolap cubes.  Default is turned off.
     */
    public static final boolean PIPELINENONROLAP = (System.getProperty("pipelineNonROLAP") != null);

    /**
     * maximum number of chunks allowed in queue before producer has to wait
     * @see #setBlockingQueryMaxSize(int, int)
     */
    public static final int DEFAULT_MAX_PIPELINE_SIZE = 50;

    /**
     * Number of results to group when adding or removing to the pipeline.
     * @see #setBlockingQueryMaxSize(int, int)
     */
    public static final int DEFAULT_MAX_CHUNK_SIZE = 100; //aka number of cells per chunk

    /**
     * How long a thread should wait if enqueue is blocked.
     */
    public static final int DEFAULT_EQUEUE_CELL_WAIT_TIME = 120 * 1000; // two minutes

    /**
     * EOSCELL is used to represent the <i>End Of Stream</i> cell that is added to the queue when no more
     * cells will be coming.
     */
    public static final Cell EOSCELL = new Cell(-1, "End of the stream", false, false);

    /**
     * ERRORCELL is used to represent the <i>Error</i> cell that is added to the queue if a producer has an error.
     * In such an error case, it is not necessary for one producer to wait for all the other producers to
     * finish before communicating the error.  Communicating the error via this in the queue will prevent
     * an indefinite wait.
     */
    public static final ICell ERRORCELL = new Cell(-1, "Producer error", false, false);

    private static int maxQueueSize = DEFAULT_MAX_PIPELINE_SIZE;
    private static int queueChunkSize = DEFAULT_MAX_CHUNK_SIZE;
    private static int cellEnqueueWaitTime = DEFAULT_EQUEUE_CELL_WAIT_TIME;

    private PipelineIterator pipelineIterator = null;
    private BlockingQueue<List<ICell>> cellQueue = null;
    private volatile boolean producersCompleted = false;

    //Ordinals of the cells put on the queue while duplicates are still possible.  Later cells with
    //one of these ordinals are filtered out as duplicates.
    private final HashSetLong possibleDuplicateOrdinals = new HashSetLong();
    //If this map is intitialized, it is used to find bugs in the code which allow duplicate
    //ordinals to be added to the queue after we have marked no more dups will occur
    private final HashSetLong addedOrdinalsWhenNoDupsShouldOccur;

    private final AtomicInteger numProducersAddingCells = new AtomicInteger(0); //threads which are currently enquing cells
    private final AtomicInteger cellCount = new AtomicInteger(0);
    // Number of cells rejected because they are duplicates
    private final AtomicInteger duplicateCellCount = new AtomicInteger(0);

    private volatile XQERuntimeException producerError = null;
    private SessionContext consumerContext;
    private String consumerRequestIdAndContext;

    /**
     * isEmpty() waits on this object until a producer adds a cell, reports an error or all producers
     * have completed; those events notify this object.
     */
    private final Object lockObject = new Object();
    private volatile boolean waitingOnCell = false;

    private final Map<Long, ProducerThreadData> pendingDataByProducer = new ConcurrentHashMap<Long, ProducerThreadData>();
    private volatile boolean trackAddedCellsAsPossibleFutureDuplicates = true;

    private final long consumerThreadId = Thread.currentThread().getId();
    // cached trace logging state
    private final boolean traceLoggingOn;

    private AtomicLong lastEnqueueEndWaitTime = new AtomicLong();
    private AtomicLong  totalWaitTime = new AtomicLong();

    @Override
    public boolean isPipelining()
    {
        return true;
    }

    @Override
    public boolean supportsParallelAccess()
    {
        return true;
    }

    /**
     * @return true if calculated members should be sent through pipelining
     */
    public static boolean supportCalculatedMembersWithPipelining()
    {
        // Any value other than "true", ignoring case, disables pipelining of calculated members. A
        // missing property counts as true.
        String value = System.getProperty(PIPELINECALCULATEDMEMBERS, TRUE);
        return TRUE.equalsIgnoreCase(value);
    }

    /**
     * @param cube ROLAP cubes are supported; other cubes only if PIPELINENONROLAP is set
     * @return true if the cube queries should use pipelining
     */
    private static boolean usePipelining(ICube cube)
    {
        // Non-ROLAP cubes use pipelining only when the pipelineNonROLAP property is set, and the
        // report exclusion list does not apply to them.
        boolean usePipeline = (cube instanceof IROLAPCube)
                              || PIPELINENONROLAP;

        if (cube instanceof IROLAPCube)
        {
            String disablePipelineReportStr = System.getProperty(DISABLEPIPELINE_REPORTS_JVM_PARAM);
            if (disablePipelineReportStr != null)
            {
                // A value of "*" disables pipelining for every ROLAP report.
                if (!disablePipelineReportStr.equals("*"))
                {
                    ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
                    String reportName = execEnv.getRequestEnvironment().getReportName();

                    // Names are split on commas and compared exactly. Surrounding spaces are not
                    // trimmed, so " name" does not match "name".
                    String[] reportNames = disablePipelineReportStr.split(",");
                    for (String name : reportNames)
                    {
                        if (name.equals(reportName))
                        {
                            usePipeline = false;
                            break;
                        }
                    }
                    // reportName not in list
                }
                else
                {
                    // "All pipeline reports are disabled at this time."
                    usePipeline = false;
                }
            }
        }

        if (ROLAPLog.isOn("ROLAPPipeline", LogLevel.INFO))
        {
            ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
            String reportName = execEnv.getRequestEnvironment().getReportName();
            String reportStr = "Report ";

            if (usePipeline)
            {
                ROLAPLog.log("ROLAPPipeline", reportStr + reportName + " is using pipelining.");
            }
            else
            {
                ROLAPLog.log("ROLAPPipeline", reportStr + reportName + " is not using pipelining.");
            }
        }

        return usePipeline;
    }
    
    /**
     * @param iContext
     * @return true if the iContext's query should use pipelining
     */
    public static boolean usePipelining(InterpreterContext iContext)
    {
        ResultSetConfiguration config = iContext.getResultSetConfiguration();
        // The priming phase never pipelines, whatever the configuration says.
        if (iContext.inPrimingPhase())
        {
            return false;
        }
        else
        {
            return config.isSupportPipelineProcessing() 
                   && PipelineResultSet.usePipelining(iContext.getCube());
        }
    }
    

    /**
     * Set the size of the blocking query.
     * @param maxQueueSize == The maximum number of cell chunks in the queue
     * @param chunkSize == Number of cells to contiguously fetch at a time.
     */
    public static void setBlockingQueryMaxSize(int maxQueueSize, int chunkSize)
    {
        // These static sizes apply to result sets created afterwards. The queue capacity is fixed
        // when each instance is created.
        PipelineResultSet.maxQueueSize = maxQueueSize;
        PipelineResultSet.queueChunkSize = chunkSize;
    }

    /**
     * Set how long a producing thread can wait to try to add a cell.  Setting this value
     * may prevent indefinite deadlocks.  The default value is 2 min.
     * @param numMilliSeconds
     */
    public static void setCellEnqueueWaitTime(int numMilliSeconds)
    {
        PipelineResultSet.cellEnqueueWaitTime = numMilliSeconds;
    }

    public PipelineResultSet()
    {
        super();

        init();
        this.traceLoggingOn = ROLAPLog.isOn("ROLAPPipeline",
                                            LogLevel.TRACE);
        this.addedOrdinalsWhenNoDupsShouldOccur = initAddedOrdinalsMap();
    }


    /**
     * @param interpreterContext make sure you create the InterpreterContext first before
     * creating this PipelineResultSet
     */
    public PipelineResultSet(InterpreterContext interpreterContext)
    {
        super(interpreterContext);

        init();
        this.traceLoggingOn = ROLAPLog.isOn("ROLAPPipeline",
                                            LogLevel.TRACE);
        this.addedOrdinalsWhenNoDupsShouldOccur = initAddedOrdinalsMap();
    }
    public PipelineResultSet(ISet[] axes, ISet slicer)
    {
        super(axes, slicer);
        init();
        this.traceLoggingOn = ROLAPLog.isOn("ROLAPPipeline", LogLevel.TRACE);
        this.addedOrdinalsWhenNoDupsShouldOccur = initAddedOrdinalsMap();
    }
    public PipelineResultSet(CrossJoinedSet qs)
    {
        super(qs);
        init();
        this.traceLoggingOn = ROLAPLog.isOn("ROLAPPipeline", LogLevel.TRACE);
        this.addedOrdinalsWhenNoDupsShouldOccur = initAddedOrdinalsMap();
    }

    /**
     * iff the TestEnvironmentOptions.searchForUnexpectedDuplicateOrdinalsWhenPipelining is true, we create
     * this map
     * to search for unwanted duplications
     * @return map to check to find duplicate cell ordinals when we mark that no more will occur
     */
    private HashSetLong initAddedOrdinalsMap()
    {
        ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        // The set is created only when the test option asks for it. Otherwise it stays null and
        // the unexpected duplicate check is skipped.
        if(execEnv!=null && execEnv.getTestEnvironmentOptions()!=null)
        {
            if(execEnv.getTestEnvironmentOptions()!=null && 
               execEnv.getTestEnvironmentOptions().searchForUnexpectedDuplicateOrdinalsWhenPipelining())
            {
                return new HashSetLong();
            }
        }
        return null;
    }

    private void init()
    {
        iStreamThereforeIam();
        createCellQueue();

        consumerRequestIdAndContext = null;
        // The session and its ID string are captured on the constructing thread, so enqueCells can
        // later tell whether that consumer has ended.
        MultiRequestContext mrc = ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContextNoThrow();
        if(mrc!=null)
        {
            consumerContext = mrc.getSessionContext();
            if(consumerContext!=null)
            {
                consumerRequestIdAndContext = consumerContext.getIDSString();
            }
        }
        else
        {
            consumerContext=null;
        }
    }

    /**
     *  Hook to run producer additions that were deferred; this result set has none.
     */
    @Override
    public void executeDeferredProducerAdditions()
    {
    }

    private void iStreamThereforeIam()
    {
        TestEnvironmentOptions.TestHitCountTracker thct = TestEnvironmentOptions.TestHitCountTracker.current();
        if (thct != null)
        {
            thct.incrementNumberOfPipelineResultSets();
        }
    }

    private void createCellQueue()
    {
        // At least two slots are required: one for the end of stream cell and one possibly for the
        // error cell.
        if (PipelineResultSet.maxQueueSize < 2)
        {
            //needs to be all least two elements in the queue so one can be for the EOSCELL and another (possibly) for the ERRORCELL.
            throw new IllegalArgumentException("The queue needs to hold at least two elements, " +
                                               "one for the EOSCELL and one (possibly) for the ERRORCELL.");
        }

        //fair needs to be set true or else a producer can starve the consumer.
        cellQueue = new ArrayBlockingQueue<List<ICell>>(PipelineResultSet.maxQueueSize, true);
    }

    /**
     * There is only exactly one iterator which can exist at a time.  Othewise, the resultSet iterator will be confused when
     * it is placed inside the collections used by the filter algorithm.
     *
     * @return PipelineIterator
     */
    public PipelineIterator getPipelineIterator()
    {
        // A second call throws, so only one iterator ever reads the shared queue.
        if (pipelineIterator != null)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_CanOnlyCallGetPipelineIteratorOnce);
        }

        pipelineIterator = new PipelineIterator(this);
        return pipelineIterator;
    }

    /**
     * Tells the queue that there is no more data will be coming and adds the EOSCellMarker
     * to indicate to the client iterator that no more data will be coming.
     */
    @Override
    public void producersComplete()
    {
        // The flag is set before the marker is queued, so producers adding cells from now on fail
        // instead of queueing cells after the end of stream.
        producersCompleted = true;

        //note that the iterator cannot stop if one of the producers is not completed.
        addMarkerCellToQueue(PipelineResultSet.EOSCELL);
        ROLAPLog.logTrace("ROLAPPipeline", "Added EndOfStream cell since producers finished.");
    }

    /**
     * Set a Throwable that will be rethrown to the consumer when it reads a specific ErrorCell.
     * After the error has been set, all other producers will be unblocked (freed), the queue cleared,
     * and ErrorCell added.
     *
     * @param throwable
     * @see PipelineResultSet#ERRORCELL
     */
    @Override
    public synchronized void setProducerError(Throwable throwable)
    {
        // Only the first error is kept. Later errors are ignored so the consumer sees one
        // consistent failure.
        if (producerError == null)
        {
            if (throwable instanceof InterpreterException)
            {
                producerError = new MDXEngineException((InterpreterException) throwable);
            }
            else
            {
                producerError = (XQERuntimeException) XQERuntimeException.wrap(throwable);
            }

            ROLAPLog.logTrace("ROLAPPipeline",
                              "Producer had an " + throwable.toString() + " error that will be returned to the consumer.");

            //free anybody that might be blocking on adding a cell
            freeAllProducers();

            //clear out the queue and add a error cell so the consumer can get the error
            cellQueue.clear();
            // The error cell is added without flushing pending cells; those cells are discarded
            // along with the rest.
            addMarkerCellToQueue(ERRORCELL);
        }
    }

    private void freeAllProducers()
    {
        // Producers blocked in offer() are released by emptying the queue so their offer can
        // succeed. The queue is cleared again each round until no producer is inside the enqueue
        // section.
        while (numProducersAddingCells.get() > 0)
        {
            //we only free the producers if they are blocked
            cellQueue.clear();

            //give the producer some CPU time to finish its business
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException e) { }
        }
    }

    public XQERuntimeException getProducerError()
    {
        return producerError;
    }

    /**
     * Add the cell for the given tuple to the PipelineResultSet.
     * @param tupleForAddedCell
     * @param cellToAdd
     */
    @Override
    public void addCell(ITuple tupleForAddedCell, Cell cellToAdd)
    {
        addCellHelper(tupleForAddedCell,
                       cellToAdd,
                       null /* no way to use the cellMap shortcut anyway-
                            - this will only handle duplicate cell tracking*/ );
    }

    private void addProducerCellToQueue(Cell cell)
    {
        // After any producer has failed, further cells are refused with OtherProducerHadError so
        // they are not queued behind the error cell.
        if (producerError != null)
        {
            throw new OtherProducerHadError();
        }

        // Adding a cell after producersComplete() is an internal error, since the end of stream
        // marker is already queued.
        if (producersCompleted)
        {
            Exception e = new Exception("Producers have been marked as completed, but another cell was added.");
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL, e);
        }

        try
        {
            ProducerThreadData producerThreadData = getProducerThreadData();
            List<ICell> pendingCellsForThisProducer = producerThreadData.getPendingCells();
            pendingCellsForThisProducer.add(cell);
            // The count is raised before duplicate filtering. enqueCells lowers it again by the
            // number of duplicates removed.
            cellCount.incrementAndGet();

            // A chunk is enqueued once it holds exactly queueChunkSize cells. Smaller remainders
            // stay pending until flushPendingCellsOntoQueue runs.
            if (pendingCellsForThisProducer.size() == PipelineResultSet.queueChunkSize)
            {
                //The numProducersAddingCells will be the number of producers which is currently enqueing data.
                try
                {
                    //If another producer reported an error the queue has been cleared, so
                    //we must get out of this method immediately without adding any more cells.
                    numProducersAddingCells.incrementAndGet();
                    if (producerError != null)
                    {
                        throw new OtherProducerHadError();
                    }

                    enqueCells(pendingCellsForThisProducer, true);
                    // A new list replaces the enqueued one, because the consumer now owns the old
                    // list.
                    producerThreadData.resetPendingCells();
                }
                finally
                {
                    numProducersAddingCells.decrementAndGet();
                }
            }

            // The volatile flag is read without the lock, so producers only synchronize while a
            // consumer is actually waiting in isEmpty(). The flag is cleared here, not by the
            // consumer.
            if (waitingOnCell)
            {
                synchronized (lockObject)
                {
                    waitingOnCell = false;
                    lockObject.notifyAll();
                }
            }

        }
        catch (InterruptedException ie)
        {
            throw new XQERuntimeException(ie);
        }

    }

    /**
     * Looks for duplicate values and removes them in place
     * @param cells
     * @return number of cell removed
     */
    private int filterOutDupCells(List<ICell> cells)
    {
        int numDups = 0;
        if (trackAddedCellsAsPossibleFutureDuplicates)
        {
            synchronized (possibleDuplicateOrdinals)
            {
                // The list is walked backwards so removing an index does not shift the entries
                // still to be visited. Any ordinal already in the set, including one earlier in
                // the same list, is removed as a duplicate.
                for (int ix = cells.size() - 1; ix >= 0; ix--)
                {
                    boolean ordinalNew = possibleDuplicateOrdinals.add(cells.get(ix).getOrdinal());
                    if (!ordinalNew)
                    {
                        cells.remove(ix);
                        numDups++;
                    }
                }
            }
        }
        else
        {
            //Detects unexpected duplicates.  For performance, we only fill the hashset if it is initialized.
            if(addedOrdinalsWhenNoDupsShouldOccur!=null)
            {
                synchronized (addedOrdinalsWhenNoDupsShouldOccur)
                {
                    for (ICell cell : cells)
                    {
                        boolean ordinalNew = addedOrdinalsWhenNoDupsShouldOccur.add(cell.getOrdinal());
                        if (!ordinalNew)
                        {
                            throw new IllegalStateException("Found duplicate ordinal " + cell.getOrdinal() +
                                                            " after trackAddedCelssAsPossibleFutureDuplicates was set to false.");
                        }
                    }
                }

            }


            // optimization - typically, we will not have already added anything to possibleDuplicateOrdinals,
            //    so the scan over the cells is skipped then
            if (possibleDuplicateOrdinals.size() > 0)
            {
                for (int ix = cells.size() - 1; ix >= 0; ix--)
                {
                    if (possibleDuplicateOrdinals.contains(cells.get(ix).getOrdinal()))
                    {
                        cells.remove(ix);
                        numDups++;
                    }
                }
            }
        }
        return numDups;
    }

    /**
     * Enqueues the cells still pending for each producer, e.g. before duplicate tracking is switched off
     * or the end of stream marker is added.
     * @throws InterruptedException
     */
    private void flushPendingCellsOntoQueue() throws InterruptedException
    {
        for (ProducerThreadData producerThreadData : pendingDataByProducer.values())
        {
            List<ICell> pendingCellsFromProducer = producerThreadData.getPendingCells();
            if (pendingCellsFromProducer.size() > 0)
            {
                enqueCells(pendingCellsFromProducer, true);
                producerThreadData.resetPendingCells();
            }
        }
    }

    /**
     * Adds a marker cell which only appears on the queue.  These are not included in the cell count.
     * @param markerCell
     */
    private void addMarkerCellToQueue(ICell markerCell)
    {
        try
        {
            // Only the end of stream marker flushes pending cells first, so every remaining real
            // cell precedes it on the queue.
            if (markerCell == EOSCELL)
            {
                flushPendingCellsOntoQueue();
            }

            List<ICell> tempList = new ArrayList<ICell>();
            tempList.add(markerCell);

            // Marker cells skip duplicate filtering and are never counted in cellCount. Their
            // ordinal -1 never enters the ordinal sets.
            enqueCells(tempList, false);
        }
        catch (InterruptedException e)
        {
            throw new XQERuntimeException(e);
        }
        finally
        {
            //wake up any consumer thread if it is sleeping (where sleeping means waiting with the lockObject)
            synchronized (lockObject)
            {
                // The consumer is woken even when enqueuing the marker failed, so isEmpty() can
                // recheck the completed and error flags.
                lockObject.notifyAll();
            }
        }
    }

    /**
     * Adds the cells to the queue on a best efforts basis.  Eventually the cells will get onto the queue
     * in the correct order assuming the data consumer (integrity engine, pagecache, etc) are maintaining
     * order while receiving a pipeline.
     * @param cells
     * @param filterDups pass in false as an optimization if you know that you won't generate any duplicates
     *        or that it is okay if you do.
     * @throws InterruptedException
     */
    private void enqueCells(List<ICell> cells, boolean filterDups) throws InterruptedException
    {
        if (filterDups)
        {
             //filter the dups before we add it to the queue
            int numDups =  filterOutDupCells(cells);
            if (numDups > 0)
            {
                //reduce the number of cells by the number of dups we found
                cellCount.addAndGet(numDups * -1);
                duplicateCellCount.addAndGet(numDups);
            }
        }

        //It is possible that the dups made our list size 0.  If we add 0-size list to the
        //queue, the consumer will get confused, so don't put anything on the cell
        //queue unless it is non-zero size.
        if (cells.size() == 0)
        {
            return;
        }

        long enqueueStartTime = 0;
        // Wait time is only measured when the queue was already full before offering. Otherwise
        // enqueueStartTime stays 0 and nothing is accumulated.
        if(cellQueue.remainingCapacity()==0)
        {
            enqueueStartTime = System.currentTimeMillis();
        }

        //We can only wait for a certain amount of time in case the other producers are stuck.
        while (cellQueue.offer(cells, cellEnqueueWaitTime, TimeUnit.MILLISECONDS) == false)
        {
            // the consumer may have ended while the queue stays full; stop producing if its
            // session is no longer in use or now belongs to another request
            if(consumerContext!=null)
            {
                // ask for ids as well as in use
                if(!consumerContext.isInUse() || !consumerRequestIdAndContext.equals(consumerContext.getIDSString()))
                {
                    throw new ConsumerEndedException(XQEMessageKeys.EXE_PipelineConsumerEnded,consumerRequestIdAndContext, consumerContext.getIDSString(), consumerContext.isInUse() );
                }
            }
        }
        if(enqueueStartTime>0)
        {
            accumlateEnqueueWaitTime(enqueueStartTime, System.currentTimeMillis());
        }

    }

    private ProducerThreadData getProducerThreadData()
    {

        // The thread id is boxed through a pool and used as the map key. Each producer thread gets
        // its own pending list, which only that thread appends to.
        Long threadId = XQESoftLongPool.getLong(Thread.currentThread().getId());

        ProducerThreadData producerThreadData = pendingDataByProducer.get(threadId);
        if (producerThreadData == null)
        {
            producerThreadData = new ProducerThreadData();
            pendingDataByProducer.put(threadId, producerThreadData);

            // The consumer thread is identified as the thread that constructed this result set. If
            // that thread produces, it could block on a full queue that only it drains.
            if (threadId.longValue() == consumerThreadId)
            {
                //the consumer thread must not also produce cells
                enforceProducerAndConsumerNotSameThread();
            }

        }
        return producerThreadData;
    }

    /**
     * If the producer thread is the same as the consumer thread, then the Pipelined ResultSet will deadlock.
     * Subclasses may override this check.
     */
    protected void enforceProducerAndConsumerNotSameThread()
    {
        throw new IllegalStateException("The pipeline consumer thread cannot also be a producer (deadlock risk).");
    }

    /**
     * Blocks until data or producerError (EOSCellMarker, ERRORCellMarker) is available.
     * Only the calling (consumer) thread should call this method.  Producer threads should
     * only add to the queue and never consume from the queue.
     * @return PipelinePacket
     */
    public PipelinePacket getNextPipelinePacket()
    {
        try
        {
            // take() blocks until a chunk or marker list arrives. There is no timeout here.
            List<ICell> cells = cellQueue.take();
            return new PipelinePacket(cells);
        }
        catch (InterruptedException ie)
        {
            throw new XQERuntimeException(ie);

        }
    }

    public boolean isProducerComplete()
    {
        return producersCompleted;
    }

    public boolean isPipelineEmpty()
    {
        return cellQueue.isEmpty();
    }
    public boolean isPipelineFull()
    {
        return cellQueue.remainingCapacity() == 0;
    }

    /**
     * Flushes the pending cells onto the queue and stops tracking added cells as possible future duplicates.
     *
     * @throws InterruptedException
     */
    @Override
    public void doNotTrackAddedCellsAsPossibleFutureDuplicates() throws InterruptedException
    {
        // must flush before clearing this flag otherwise we will lose outstanding cells that
        // we keep track of to filter from the axes.
        if (trackAddedCellsAsPossibleFutureDuplicates)
        {
            //Make sure that the pendingCells are flushed.
            flushPendingCellsOntoQueue();
        }
        trackAddedCellsAsPossibleFutureDuplicates = false;
    }

    @Override
    public IResultSetIterator iterator()
    {
        return getPipelineIterator();
    }

    @Override
    public boolean isEmpty()
    {
        // A positive count means data exists even if it has not been dequeued yet. With no cells,
        // a completed stream or an error means empty without waiting.
        if (cellCount.get() > 0)
        {
            return false;
        }
        else if (producerError != null || producersCompleted)
        {
            return true;
        }

        //set up wait
        synchronized (lockObject)
        {
            waitingOnCell=true;

            // check for race conditions before finishing up
            while (cellCount.get() <= 0)
            {
                //notify condition gets checked after a new cell is received or a producer had an error or all producers are complete.
                if (producerError != null || producersCompleted)
                {
                    return true;
                }

                try
                {
                    //placing this thread asleep.  The thread will is notified in the producer thread.
                    lockObject.wait();
                }
                catch (InterruptedException e)
                {
                    throw new XQERuntimeException(e);
                }
            }

            return false;
        }

    }

    /**
     * @return number of cells added so far, not counting filtered duplicates or marker cells
     */
    @Override
    public int cellCount()
    {
        return cellCount.get();
    }

    @Override
    public void add(IResultSet iSet, boolean cartesian)
    {
        // A cartesian combination would need every cell at once, which this result set never
        // keeps.
        if (cartesian)
        {
            throw new UnsupportedOperationException("PipelineResultSets cannot combine existing cells because " +
                                                    "nowhere do we have the entire set of cells.");
        }

        validateSameMetadataStructure(iSet);

        //merge the calculated members; members with the same name must have equal values
        Map<String, CalculatedMember> calcedMembers = getCalcMembers();
        for (Map.Entry<String, CalculatedMember> iSetEntry : iSet.getCalcMembers().entrySet())
        {
            CalculatedMember calcedMember = calcedMembers.get(iSetEntry.getKey());
            if (calcedMember == null)
            {
                calcedMembers.put(iSetEntry.getKey(), iSetEntry.getValue());
            }
            else
            {
                // Calculated members with the same name must be equal, otherwise the merge is
                // refused.
                if (!calcedMember.equals(iSetEntry.getValue()))
                {
                    throw new UnsupportedOperationException("Cannot add resultSets if calcedMember" +
                                                            " values are different.");
                }
            }
        }

        //add all of the cells and tags from the iSet.
        getCellProperties().addAll(iSet.getCellProperties());
        getTagTupleOrdinalsList().addAll(iSet.getTagTupleOrdinalsList());

        //add copies of all the cells
        Iterator<ICell> iSetIterator = iSet.iterator();
        while (iSetIterator.hasNext())
        {
            // Each source cell is copied before it is added, so this result set does not share
            // cell objects with iSet.
            Cell cell1 = (Cell) iSetIterator.next();
            addCell(new Cell(cell1));
        }
    }

    @Override
    public ICellStorage getCellMap()
    {
        // No cell storage exists, so callers receive null.
        return null;
    }

    @Override
    public boolean getResultSetDelegateMode()
    {
        return false;
    }

    @Override
    public void finalizeResultSet(boolean[] cellAxesWasEmpty)
    {
        // nothing to finalize for a pipeline result set
    }

    /**
     * Cells only pass through the queue and are never stored, so there is nothing to look up by
     * ordinal.
     */
    @Override
    public Cell getCellAtOrdinal(long ordinal)
    {
        //Recall that a pipeline result set does not save the calls to putCell().
        throw new UnsupportedOperationException();
    }

    /**
     * Adds the cell to the pending cells of the calling producer thread; full chunks are moved onto the queue.
     * When a producer has populated all the calls to putCell, producersComplete() should be called, which
     * enqueues the EOSCell so the consumer can stop waiting for data.
     */
    @Override
    public void putCell(Number unusedIndex, Cell cell)
    {
        if (traceLoggingOn)
        {
            ROLAPLog.logTrace("ROLAPPipeline", Integer.toHexString(this.hashCode()) + " PipelineRS putCell: " + cell);
        }

        addProducerCellToQueue(cell);
    }

    @Override
    public void setCachedCell(long cellIndex, Cell cell) { /* don't do anything for a pipeline result set */}

    @Override
    public String toString()
    {
        // The queue is included as it stands, so the output shows only chunks not yet consumed.
        return "PipelineResultSet: (" + cellCount() + " cells) " + cellQueue;
    }

    public int getDuplicateCellCount()
    {
        return duplicateCellCount.get();
    }

    /**
     * ProducerThreadData holds the pending cells of one producer thread; only that thread adds to them.
     */
    private static class ProducerThreadData
    {
        /**
         * The list is presized to the chunk size current at creation. The chunk size can change
         * later through setBlockingQueryMaxSize.
         */
        private List<ICell> pendingCells = new ArrayList<ICell>(queueChunkSize);

        public List<ICell> getPendingCells()
        {
            return pendingCells;
        }

        public void resetPendingCells()
        {
            pendingCells = new ArrayList<ICell>(queueChunkSize);
        }
    }

    
    @Override
    public boolean supportsRandomAccess()
    {
        return false;
    }

    @Override
    public void delegate(boolean[] cellAxesWasEmpty)
    {
        throw new UnsupportedOperationException("Operation not supported at this time.");
    }

    @Override
    public void undelegate() throws InterpreterException
    {
        throw new UnsupportedOperationException("Operation not supported at this time.");
    }

    @Override
    public void resetQuerySet()
    {
        throw new UnsupportedOperationException("Operation not supported at this time.");
    }
    
    private static final String UNSUPPORTED_OP = "Operation not supported at this time.";
    
    private void accumlateEnqueueWaitTime(long myEnqueueStartTime, long myEnqueueEndTime)
    {
        long previousEnqueueEndTime = lastEnqueueEndWaitTime.get();
        boolean myEndtimeWasNewLatestTime = false;
        // Publishes this call's end time as the latest enqueue wait end with a CAS loop. The loop
        // stops once this thread wins, or once another thread has already recorded a later end
        // time.
        while((myEnqueueEndTime > previousEnqueueEndTime) && (!myEndtimeWasNewLatestTime))
        {
            myEndtimeWasNewLatestTime = lastEnqueueEndWaitTime.compareAndSet(previousEnqueueEndTime, myEnqueueEndTime);
            if(!myEndtimeWasNewLatestTime)
            {
                previousEnqueueEndTime = lastEnqueueEndWaitTime.get();
            }
        }
        
        // Only a thread whose end time became the latest adds anything, so overlapping waits are
        // not counted twice. Example: A waits 100..300 and adds 200. B then waits 200..400, sees
        // the previous end 300 and adds only 400-300=100, giving a total of 300. A thread ending
        // before the recorded latest end adds nothing.
        if(myEndtimeWasNewLatestTime)// does 'this' thread win?
        {
            // need to calculate if some of this time has already been counted if another finished before it 
            long waitStartTime = Math.max(myEnqueueStartTime,previousEnqueueEndTime);
            totalWaitTime.addAndGet(myEnqueueEndTime - waitStartTime);
        }
    }
    
    public long getTotalCellEnqueueWaitTime()
    {
        return totalWaitTime.get();
    }

}
