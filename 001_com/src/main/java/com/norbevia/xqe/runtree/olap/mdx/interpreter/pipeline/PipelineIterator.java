package com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSetIterator;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Pipeline implementation for an iterator of a ResultSet.
 */
public class PipelineIterator implements IResultSetIterator {

    // PipelineResultSet, containing the pipelined data.
    PipelineResultSet pResultSet;

    // Next pipelined packet.
    PipelinePacket nextPipelinePacket;

    // iterator for the cell List within the PipelinePacket object.
    private Iterator<ICell> packetCellIterator = null;

    // position in the current packet that we're at.
    private int positionInPacket = 0;

    // Sentinel value set when logging a the end of stream message.
    // This prevents it from being logged multiple times.
    private boolean loggedEndOfStreamMsg = false;

    /**
     * Taken from the environment current when the iterator is built; next() checks it only when it
     * is not null.
     */
    private CancelManager cancelManager = ExecutionEnvironmentContext.getExecutionEnvironment().getCancelManager();

    /**
     * Constructor.
     *
     * @param pipelinedResultSet: the PipelineResultSet containing the data
     * to iterate over.
     */
    public PipelineIterator(final PipelineResultSet pipelinedResultSet) {
        this.pResultSet = pipelinedResultSet;
    }

    @Override
    public boolean hasNext() {

        // A packet is pulled only when none is held or the current one is used up; this call can
        // block until the producers publish one.
        if ((nextPipelinePacket == null) || !packetCellIterator.hasNext()) {
            nextPacket();
        }

        // The end-of-stream packet is kept as the current packet, so later calls keep returning
        // false without pulling again.
        if (nextPipelinePacket.isEndOfStreamPacket()) {
            if (!loggedEndOfStreamMsg && ROLAPLog.isOn("ROLAPPipeline", LogLevel.INFO)) {
                logEndOfStream();
            }

            return false;

        } else {
            return true;
        }
    }

    /**
     * Get next packet, meant to be called after a packet has been completely
     * iterated over.  Only happens through hasNext and next.
     *
     * Change this method if packets to no longer work like queues.  Right
     * now when a pipeline packet is pulled by the consumer, it is assumed to
     * be "consumed" completely.
     */
    private void nextPacket() {
        nextPipelinePacket = pResultSet.getNextPipelinePacket();

        packetCellIterator = nextPipelinePacket.getCells().iterator();

        positionInPacket = 0;

    }


    @Override
    public ICell next() {
        // Cancellation and producer errors are checked on every call, before any queued cell is
        // returned.
        if (cancelManager != null && cancelManager.isRequestCancelled()) {
            throw new OperationCanceledException();
        }

        XQERuntimeException producerError = pResultSet.getProducerError();

        if (producerError != null) {
            throw producerError;
        }

        // Tests the iterator rather than the packet; both are first set together in nextPacket, so
        // either guard works.
        if ((packetCellIterator == null) || !packetCellIterator.hasNext()) {
            nextPacket();
        }

        if (nextPipelinePacket.isEndOfStreamPacket()) {
            if (!loggedEndOfStreamMsg && ROLAPLog.isOn("ROLAPPipeline", LogLevel.INFO)) {
                logEndOfStream();
            }

            throw new NoSuchElementException();

        } else if (nextPipelinePacket.isErrorPacket()) {
            // An error packet carries no usable cells; the stored producer error is thrown in its
            // place.
            throw pResultSet.getProducerError();
        }

        // Kept in step with the cell iterator so peek can read the same cell by index.
        positionInPacket++;
        return packetCellIterator.next();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot call remove on PipelineIterator.");
    }

    @Override
    public ICell peek() {
        ICell nextCell = null;

        if (hasNext()) {

            // hasNext returns true for error packets too, so peek checks for the error itself
            // before reading a cell.
            if (nextPipelinePacket.isErrorPacket()) {
                throw pResultSet.getProducerError();
            }

            // positionInPacket counts cells already returned by next, so it indexes the next cell
            // without advancing.
            nextCell = nextPipelinePacket.getCells().get(positionInPacket);
        }

        return nextCell;
    }

    /**
     * Private helper to log the end of stream.
     */
    private void logEndOfStream() {

        // Set before logging so the summary is written at most once, even though both hasNext and
        // next reach the end.
        loggedEndOfStreamMsg = true;

        ROLAPLog.log("ROLAPPipeline",
                String.format(
                        "Pipeline iterator ended, total of %,d cells were "
                        + "pipelined, %,d duplicate cells were discarded, %,dms spent"
                        + " waiting to enqueue cells.",
                        pResultSet.cellCount(),
                        pResultSet.getDuplicateCellCount(),
                        pResultSet.getTotalCellEnqueueWaitTime()));
    }

}
