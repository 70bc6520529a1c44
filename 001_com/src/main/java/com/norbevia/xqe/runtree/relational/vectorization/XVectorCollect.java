/*
 * Runs its single child plan dop times in parallel and merges the child's row batches into one
 * stream. Each Producer runs on the ThreadPool, pulls batches from its own child iterator and puts
 * copies on a shared bounded LinkedBlockingQueue. The consuming iterator takes from that queue and
 * skips end-of-data markers until every producer has sent one. When a producer fails, it stores
 * the exception and interrupts the thread that constructed this node, so a blocked take ends and
 * the stored failure is rethrown. dop and packetSize may come from plan attributes, defaulting to
 * the processor count and 50.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.concurrent.ThreadPool;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.concurrent.LinkedBlockingQueue;

import org.dom4j.Element;

public class XVectorCollect extends XTabularResultSet {

    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_PACKETSIZE = "packetSize";
    private static final String ATTRIBUTE_DOP = "dop";

    private static final int PACKET_SIZE = 50;

    private int packetSize = PACKET_SIZE;

    /**
     * Captured when the node is constructed. Producers interrupt this thread on failure, which
     * only wakes a consumer blocked in queue.take if the consumer runs on this same thread.
     */
    private final Thread mainThread = Thread.currentThread();

    /**
     * Must be at least 1, because the queue is created with capacity dop and LinkedBlockingQueue
     * rejects a capacity of zero.
     */
    private int dop = Runtime.getRuntime().availableProcessors();
    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    public XVectorCollect() {
    }

    protected IValue executeImpl(XDataContext context) throws XQERuntimeException {
        return new TabularHybridResultSet(context, new XCollectResultSet(context), getId());
    }

    @Override
    public int getType() {
        return XNodeTypeEnum.XCOLLECT;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute(ATTRIBUTE_DOP, dop);
        trace.attribute(ATTRIBUTE_PACKETSIZE, packetSize);
        super.dumpExtraInfo(trace, includeRuntimeSpecifics);
    }

    public void setDop(int theDop) {
        dop = theDop;
    }

    private final class XCollectResultSet extends XResultSetBase implements ITabularResultSet {
        private IHybridResultSet iResultSet;

        XCollectResultSet(XDataContext context) {
            super(context, XVectorCollect.this.getId());

            IExecutionEnvironment execEnv = context.getEnvironment();
            try {
                // The child is executed once under its own pushed data context, popped in finally
                // even if execution throws; this result set later becomes producer 0's source.
                context = execEnv.pushDataContext();
                iResultSet = (IHybridResultSet) ((IExecutable) XVectorCollect.this.getChild(0)).execute(context);
            } finally {
                execEnv.popDataContext(context);
            }
            super.setTabularRowsetInfo(iResultSet.getTabularRowsetInfo());
        }

        public ITabularIterator getTabularIterator() {
            return new XVectorCollectIterator(getDataContext());
        }

        private final class XVectorCollectIterator extends XVectorTabularIterator {
            private IHybridResultSet[] resultSets;
            private int eodCounter = 0;
            private LinkedBlockingQueue<XVectorRowBatch> queue;
            private XVectorRowBatch batch;
            private Producer[] producers;

            private XVectorCollectIterator(XDataContext context) {
                super(context, XVectorCollect.this.getId(), XCollectResultSet.this.rowsetInfo);

                startTimer();
                IExecutionEnvironment execEnv = context.getEnvironment();
                // Capacity dop limits how many copied batches wait in memory; producers block in
                // put while the consumer lags behind.
                queue = new LinkedBlockingQueue<XVectorRowBatch>(dop);
                resultSets = new IHybridResultSet[dop];
                producers = new Producer[dop];
                IExecutable child = (IExecutable) XVectorCollect.this.getChild(0);

                // One producer per degree of parallelism; the first reuses the already executed child.
                for (int i = 0; i < dop; i++) {

                    if (i == 0) {
                        resultSets[i] = iResultSet;
                    } else {
                        // Every further producer gets a fresh execution of the same child under
                        // its own pushed context, so each one reads an independent iterator.
                        XDataContext subContext = execEnv.pushDataContext();
                        try {
                            resultSets[i] = (IHybridResultSet) child.execute(subContext);
                        } finally {
                            execEnv.popDataContext(subContext);
                        }
                    }

                    producers[i] = new Producer(context, resultSets[i].getTabularIterator(), queue);
                    // Submitting here starts production as soon as the iterator is built, before
                    // the first nextBatch call.
                    ThreadPool.getInstance().submit(producers[i]);
                }
                stopTimer();
            }

            @Override
            public Object nextBatch() {
                if (context.isCanceled()) {
                    throw new OperationCanceledException(context.getCancelSource());
                }

                try {
                    // Skip end-of-data batches until every producer has finished.
                    do {
                        // eodCounter persists across calls. With dop 3, the first two end-of-data
                        // batches are skipped, and the third is returned as the stream's end. A
                        // non-eod batch is returned at once without being counted.
                        batch = queue.take();
                    } while (batch.eod && (++eodCounter != dop));
                } catch (InterruptedException e) {
                    mErrorLogger.log(e);
                    throw producerFailure(e);
                }
                return batch;
            }

            /**
             * Prefers an exception recorded by any producer, unwrapped if it is already unchecked.
             * Otherwise the interrupt was not caused by a producer, so the thread's interrupt flag
             * is restored before wrapping.
             */
            private RuntimeException producerFailure(InterruptedException e) {
                for (Producer producer : producers) {
                    if (producer != null && producer.failure != null) {
                        return producer.failure instanceof RuntimeException
                                ? (RuntimeException) producer.failure : new RuntimeException(producer.failure);
                    }
                }
                Thread.currentThread().interrupt();
                return new RuntimeException(e);
            }

            @Override
            public long getIndex() {
                return nRows;
            }

            @Override
            public void release() {
                super.release();

                for (Producer producer : producers) {
                    if (producer != null) {
                        // Stopped is checked after each put, so clearing the queue next frees
                        // capacity for a producer blocked in put. That put then completes and the
                        // producer sees the flag and exits.
                        producer.stopped = true;
                    }
                }
                queue.clear();

                for (int i = 0; i < dop; i++) {
                    IHybridResultSet resultSet = resultSets[i];
                    if (resultSet != null) {
                        resultSet.release();
                    }
                }
            }
        }

        @Override
        public void releaseImpl() {
        }
    }

    private class Producer implements Runnable {
        private XDataContext context;
        private XVectorRowBatch batch;
        private LinkedBlockingQueue<XVectorRowBatch> queue;
        private ITabularIterator tabIt;
        /**
         * Volatile because the consumer thread writes it in release while a pool thread reads it
         * in run.
         */
        private volatile boolean stopped;
        /**
         * Set on the pool thread and read by the consumer in producerFailure after the interrupt.
         */
        private volatile Throwable failure;

        Producer(XDataContext theContext, ITabularIterator theTabIt, LinkedBlockingQueue<XVectorRowBatch> theQueue) {
            context = theContext;
            tabIt = theTabIt;
            queue = theQueue;
        }

        private void pushBatch() {
            try {
                // Queues a copy, so the consumer never holds the same batch object the iterator
                // returned. If interrupted, the batch is logged and dropped.
                queue.put(batch.copy());
            } catch (InterruptedException e) {
                mErrorLogger.log(e);
            }
        }

        public void run() {
            final ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(context
                    .getEnvironment());
            try {
                // The end-of-data batch is pushed before the loop ends, so each producer finishing
                // normally adds exactly one marker for the consumer to count; a stopped or failed
                // producer adds none.
                do {
                    batch = (XVectorRowBatch) tabIt.nextBatch();
                    pushBatch();
                } while (!batch.eod && !stopped);
            } catch (Exception e) {
                mErrorLogger.log(e);
                failure = e;
                mainThread.interrupt();
            } finally {
                // Runs on every exit path, releasing this producer's iterator and leaving the
                // environment context entered above.
                tabIt.release();
                executionEnvironmentContext.exit();
            }
        }
    }
    
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Both attributes are optional; a present but non-numeric value makes Integer.valueOf
        // throw NumberFormatException.
        String aPacketSize = inputNode.attributeValue(ATTRIBUTE_PACKETSIZE);
        String aDop = inputNode.attributeValue(ATTRIBUTE_DOP);

        if (aPacketSize != null) {
            packetSize = Integer.valueOf(aPacketSize);
        }
        if (aDop != null) {
            dop = Integer.valueOf(aDop);
        }
        super.capture(env, inputNode);
    }
}
