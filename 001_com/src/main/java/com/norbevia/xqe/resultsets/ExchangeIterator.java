/*
 * Decouples a consumer from an upstream iterator by running the upstream on a pool thread. The
 * Producer pulls rows through nextRow, queues a copy of each into a bounded blocking queue and
 * finishes with a zero-column POISON row. nextImpl takes rows from the queue, blocking until one
 * arrives, and returns null at POISON. Producer errors are stored in exception or failure and the
 * constructing thread is interrupted, so its blocked take wakes and rethrows them. release and
 * nextRow hold the same lock on the upstream, so release never runs during a fetch.
 */
package com.norbevia.xqe.resultsets;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.concurrent.ThreadPool;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>
 * This is an Iterator that acts as a sink for a Producer stage in the dataflow.
 * It receives rows one at a time through a blocking queue filled by a Producer thread.
 * </p>
 * 
 */
public class ExchangeIterator extends XTabularIterator {

    /**
     * Captured at construction, and the producer interrupts this thread on failure. nextImpl must
     * therefore run on the thread that built the iterator for the error to surface.
     */
    private final Thread mainThread = Thread.currentThread();
    // poison to indicate end of producer: a row with no columns
    private static final IRow POISON = DataValueFactory.createRowValue(new IDataType[0]);
    
    private BlockingQueue<IRow> queue;
    private AtomicReference<XQERuntimeException> exception = 
        new AtomicReference<XQERuntimeException>();
    private volatile RuntimeException failure;
    private volatile boolean released;
    
    private IIterator tabIt;    
    private static final int DEFAULT_CAPACITY = 50;

    private String name; 
    
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE,  "XQE", "Exception", LogLevel.ERROR);

    public ExchangeIterator(XDataContext context, IIterator uIterator) {
        this(context, uIterator, DEFAULT_CAPACITY);
    }
    
    public ExchangeIterator(XDataContext context, IIterator uIterator, int capacity) {
        // The capacity bounds the queue: the producer's put blocks once that many rows wait, 50 by
        // default.
        this(context, new LinkedBlockingQueue<IRow>(capacity));
        this.tabIt = uIterator;
        // The producer starts at once, so rows may be queued before nextImpl is first called.
        ThreadPool.getInstance().submit(new Producer());
    }
    
    /**
     * This constructor starts no producer and leaves tabIt null.
     */
    public ExchangeIterator(XDataContext context, LinkedBlockingQueue<IRow> theQueue) {
        super(context, context.getNodeId());
        this.queue = theQueue;
        name = String.format("ExchangeIterator[%s]", this.queue.hashCode());
    }
    
    public Object nextImpl() {
       IRow row = null;
        try {
            row = queue.take();
            if (row.getNumColumns() == 0) {
                // poison detected
                    XQEDebugLog.out.println(
                            String.format("%s: read poison after consuming %d rows", this.name, this.nRows));
                return null;
            }
            // nRows counts only data rows, not POISON.
            this.nRows++;
        } catch (InterruptedException ie) {
            mErrorLogger.log(ie);
            // rethrow an exception reported by the producer
            if (exception.get() != null) 
                throw exception.get(); 
            else if (failure != null)
                throw failure;
            else
                row = null;
        }
        return row;
    }
    
    /**
     * True only while rows are waiting right now; an empty queue can mean the producer has not yet
     * queued a row as well as that it is finished.
     */
    public boolean hasData() {
        return !this.queue.isEmpty();
    }
    
    public void release() {
        super.release();
        // Set before clearing. A producer blocked in put then gets space, and its next nextRow
        // returns null, so it stops without queuing POISON.
        released = true;
        queue.clear();
        if (tabIt != null) {
            synchronized (tabIt) {
                tabIt.release();
            }
        }
        XQEDebugLog.out.println(
                String.format("%s: consumed %d rows", this.name, this.nRows));
    }

    private IRow nextRow() throws InterruptedException {
        synchronized (tabIt) {
            // Checked under the lock, so no row is fetched after release has released the
            // upstream.
            return released ? null : (IRow) tabIt.next();
        }
    }

    private class Producer implements Runnable {
        Producer(){
        }
        
        public void run() {
            ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(context.getEnvironment());
            try {
                IRow rv = null;
                while ((rv = nextRow()) != null) {
                    if (rv instanceof RowValue) {
                        // RowValue rows are queued via copy(false), other rows via copy().
                        queue.put((IRow) ((RowValue) rv).copy(false)); 
                    } else {
                        queue.put((IRow) rv.copy());
                    }
                }
                // The end marker is sent after normal completion unless the consumer has released;
                // on an interrupt it is sent in place of any queued rows.
                if (!released) queue.put(POISON);
            } catch (InterruptedException ie) {
                mErrorLogger.log(ie);
                queue.clear();
                // offer is used rather than put, so the interrupted producer does not block again;
                // the queue was just cleared, leaving room.
                queue.offer(POISON);
            } catch (XQERuntimeException xe) {
                // save the exception, interrupt the main thread
                exception.set(xe);
                mainThread.interrupt();
            } catch (RuntimeException re) {
                failure = re;
                mainThread.interrupt();
            } finally {
                executionEnvironmentContext.exit();
            }
        }
    }
}
