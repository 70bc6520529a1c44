package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleOrdinalCalculationCache;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Implement the CubeletIntersectionTaskAction interface for intersecting a cubelet with a result set
 *
 *
 */
public class ResultSetIntersectionTaskInterface implements CubeletIntersectionTaskAction {
    /**
     * The results queue
     */
    private final BlockingQueue<CubeletLookupThreadReturnType> resultQueue;
    /** The list of the cube point coordinates mapped to the result set tuples. */
    private List<List<long[]>> resultSetTupleOrdinals = null;
    /** List of the cells that are joined with the resultSetTuple. */
    private List<Cell> cells = null;
    /** 
     * The number of values allowed in the resultSetTupleOrdinals list, before the queue is
     * used to pass the values back to the master thread.
     */
    private final int numValuesToPost;
    /**
     * The resultSet
     */
    private final IResultSet resultSet;
    /**
     * Cache for calculation tuples
     */
    private final TupleOrdinalCalculationCache ordinalCalcCache;

    /** Reusable ordinal list, only used when no results queue is present. */
    private final List<long[]> cachedOrdinalList;

    
    /**
     * Constructor without a results queue; found values are added directly to the result set.
     * @param aResultSet the result set that will be intersected
     */
    public ResultSetIntersectionTaskInterface(IResultSet aResultSet) {
        // Passing a null queue means values go straight into the result set, and numValuesToPost
        // is unused.
        this(null, -1, aResultSet);
    }
            
    /**
     * Constructor, instantiating numValueToPost and the results queue
     * @param aResultQueue The results queue
     * @param numberOfValuesToPost the number of values allowed in the resultSetTupleOrdinals list.
     * @param aResultSet the result set that will be intersected
     */
    public ResultSetIntersectionTaskInterface(BlockingQueue<CubeletLookupThreadReturnType> aResultQueue,
            int numberOfValuesToPost, IResultSet aResultSet) {
        super();
        resultQueue = aResultQueue;
        resultSetTupleOrdinals = new ArrayList<>();
        cells = new ArrayList<>();
        numValuesToPost = numberOfValuesToPost;
        resultSet = aResultSet;
        ordinalCalcCache = new TupleOrdinalCalculationCache(resultSet.getMetadata().getQuerySet());
        // The reusable ordinal list is only safe without a queue, because queued lists must
        // outlive the call.
        if (resultQueue == null) {
            cachedOrdinalList = new ArrayList<>();
        }
        else {
            cachedOrdinalList = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void taskFinished(Throwable error) {
        // when the task is finished, we will run one last time, to put any last remaining numbers in the queue.
        if ((resultQueue != null) && (error == null)) {
            // Any partial batch is flushed with the final flag set. After an error nothing is
            // posted.
            CubeletLookupThreadReturnType msg = new CubeletLookupThreadReturnType(null, resultSetTupleOrdinals, cells, true);
            try {
                resultQueue.put(msg);
            }
            catch (InterruptedException e) {
                Cubelet.traceLogger.log(LogLevel.ERROR, OperationEnum.DEFAULT, "Could not enqueue msg", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Adds the found value to the result set, or queues it, if the tuple maps to result set ordinals.
     * @param value the value found in the cubelet.
     * @param tuple the tuple the value belongs to.
     */
    @Override
    public void valueFound(IValue value, ITuple tuple) {
        // A null or empty ordinal list means the tuple is not in the result set, so it is dropped.
        List<long[]> ordinals = resultSet.getTupleOrdinals(tuple, ordinalCalcCache, cachedOrdinalList);
        if ((ordinals != null) && (ordinals.size() != 0)) {
            Cell c = new Cell(value);
            c.setIsCalculation(Tuple.containsCalculation(tuple.getMembers()));

    
            if (resultQueue != null) {
                // The tuple belongs in the result set - use it to update the result set cache.
                saveResultForQueue(ordinals, c);
            } 
            else {
                resultSet.addCell(ordinals, c, c.isCalculation(), false);
            }
        }
    }

  
    /**
     * Saves the ordinals and cell, and posts them to the queue once enough values are collected.
     * @param ordinals the result set ordinals of the tuple.
     * @param cell the cell holding the value of the tuple out of this cube
     */
    private void saveResultForQueue(List<long[]> ordinals, Cell cell) {
        //we are posting these incrementally back to reduce the cubelet lookup
        //datastructures
        resultSetTupleOrdinals.add(ordinals);
        cells.add(cell);

        // When the batch reaches numValuesToPost it is posted. New lists are then allocated,
        // because the queued ones now belong to the receiver.
        if (resultSetTupleOrdinals.size() >= numValuesToPost) {
            CubeletLookupThreadReturnType msg = new CubeletLookupThreadReturnType(null, resultSetTupleOrdinals, cells, false);
            try {
                resultQueue.put(msg);
            }
            catch (InterruptedException e) {
                // An interrupt aborts the task here, whereas in taskFinished it is only logged.
                throw new XQERuntimeException(e);
            }
            //init the structures for the next batch
            resultSetTupleOrdinals = new ArrayList<>(numValuesToPost);
            cells = new ArrayList<>(numValuesToPost);
        }
    }

    
}
