/*
 * Spreads one child input across several consumers as a vectorized exchange. The first executeImpl
 * builds a shared Producer for the configured partitioning type. That producer runs the child,
 * makes dop bounded queues that each hold up to packetSize batches, and is submitted to the thread
 * pool to fill them. Each call to getTabularIterator on a result set takes the next queue.
 * Releases are counted against dop: the last one stops the producer thread, releases the child and
 * clears producer, so a later execution builds a new one. capture reads the dop, the packet size,
 * the partitioning type and an optional PartitionBy list from the plan XML, then builds the child
 * node.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeFactory;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.concurrent.ThreadPool;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class XVectorDistribute extends XTabularResultSet {
    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_PACKETSIZE = "packetSize";
    private static final String ATTRIBUTE_DOP = "dop";
    private static final String ATTRIBUTE_TYPE = "type";
    protected static final String ATTRIBUTE_COLUMNNO = "columnNo";
    /**
     * Optional first child element of the plan node, listing partition columns by their columnNo
     * attribute.
     */
    protected static final String ELEMENT_PARTITIONBY = "PartitionBy";

    /**
     * Queue capacity in batches; with the default of one, the producer is at most one batch ahead
     * of each consumer before put blocks.
     */
    private static final int DEFAULT_PACKET_SIZE = 1;
    private int packetSize = DEFAULT_PACKET_SIZE;

    public enum PartitioningType {
        BROADCAST("Broadcast"), RANGE("Range"), HASH("Hash"), ROUND_ROBIN("Round-robin");
        private String descriptor;

        PartitioningType(String theDescriptor) {
            this.descriptor = theDescriptor;
        }

        public String getDescriptor() {
            return descriptor;
        }
    }

    /**
     * Number of consumers and queues; it is the processor count unless the plan's dop attribute or
     * setDop overrides it.
     */
    private int dop = Runtime.getRuntime().availableProcessors();
    private Producer producer;
    private PartitioningType partitioningType;
    /**
     * Column numbers from the PartitionBy element, in plan order.
     */
    private int[] partitionByList;

    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    @Override
    protected synchronized IValue executeImpl(XDataContext context) throws XQERuntimeException {
        // Being synchronized with this null check makes every consumer of this node share one
        // producer; BROADCAST and ROUND_ROBIN are the only types with a producer class here.
        if (producer == null) {
            IXQEQueryNode child = getChild(0);

            switch (partitioningType) {
            case BROADCAST:
                producer = new BroadcastProducer(context, child);
                break;
            case ROUND_ROBIN:
                producer = new RoundRobinProducer(context, child);
                break;
            default:
                break;
            }

            // The producer starts filling queues on a pool thread at once and blocks on put
            // whenever a queue already holds packetSize batches.
            ThreadPool.getInstance().submit(producer);
        }
        return new TabularHybridResultSet(context, new XVectorDistributeResultSet(context), getId());
    }

    @Override
    public int getType() {
        return XNodeTypeEnum.XDISTRIBUTE;
    }

    public void setDop(int theDop) {
        this.dop = theDop;
    }

    public void setPartitionByList(int[] thePartitionByList) {
        this.partitionByList = thePartitionByList;
    }

    public void setPartitioningType(PartitioningType thePartitioningType) {
        this.partitioningType = thePartitioningType;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // Only dop and packetSize are written to the trace.
        trace.attribute(ATTRIBUTE_DOP, dop);
        trace.attribute(ATTRIBUTE_PACKETSIZE, packetSize);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        Element child;
        XNodeFactory nodeFactory = (XNodeFactory) env.getNodeFactory();
        String aPacketSize = inputNode.attributeValue(ATTRIBUTE_PACKETSIZE);
        String aDop = inputNode.attributeValue(ATTRIBUTE_DOP);
        String aPartitioningType = inputNode.attributeValue(ATTRIBUTE_TYPE);

        // Integer.valueOf throws NumberFormatException on a value that is not a number.
        if (aPacketSize != null) {
            this.packetSize = Integer.valueOf(aPacketSize);
        }
        if (aDop != null) {
            this.dop = Integer.valueOf(aDop);
        }
        // Type names must match exactly, case included; a missing attribute means broadcast and an
        // unknown one fails the capture.
        if (aPartitioningType != null) {
            if (aPartitioningType.equals("broadcast")) {
                partitioningType = PartitioningType.BROADCAST;
            }
            else if (aPartitioningType.equals("range")) {
                partitioningType = PartitioningType.RANGE;
            }
            else if (aPartitioningType.equals("hash")) {
                partitioningType = PartitioningType.HASH;
            }
            else if (aPartitioningType.equals("round-robin")) {
                partitioningType = PartitioningType.ROUND_ROBIN;
            }
            else {
                throw new IllegalArgumentException(aPartitioningType);
            }
        }
        else {
            partitioningType = PartitioningType.BROADCAST;
        }

        // first child
        Iterator<Element> it = inputNode.elements().iterator();

        child = it.next();
        if (child.getName().equals(ELEMENT_PARTITIONBY)) {
            List<Element> eList = child.elements();
            if (eList != null) {
                partitionByList = new int[eList.size()];

                for (int i = 0; i < eList.size(); i++) {
                    child = eList.get(i);
                    partitionByList[i] = Integer.valueOf(child.attributeValue(ATTRIBUTE_COLUMNNO));
                }
            }

            child = it.next();
        }

        // 2nd or 1st child (depending on above IF condition)
        XNode xNode = (XNode) nodeFactory.createNodeByName(child.getName());
        xNode.capture(env, child);
        addChild(xNode);
    }

    private final class XVectorDistributeResultSet extends XResultSetBase implements ITabularResultSet {

        XVectorDistributeResultSet(XDataContext theContext) {
            super(theContext, XVectorDistribute.this.getId());

            // The producer already exists here, because executeImpl builds it before creating this
            // result set.
            super.setTabularRowsetInfo(producer.getTabularRowsetInfo());
        }

        @Override
        public ITabularIterator getTabularIterator() {
            // Each call uses up one of the producer's dop queues, so at most dop iterators can be
            // taken from one producer.
            return producer.getTabularIterator();
        }

        @Override
        public void releaseImpl() {
            // Only the last of the dop releases tears down the producer and clears the field.
            if (producer.release()) {
                producer = null;
            }
        }
    }

    private abstract class Producer implements Runnable {
        protected String name;
        protected XDataContext context;
        protected int current;
        protected int index;
        protected IHybridResultSet resultSet;
        /**
         * One queue per consumer, each bounded by packetSize; put blocks while a consumer lags,
         * which holds back the producer.
         */
        protected LinkedBlockingQueue<XVectorRowBatch>[] queues;
        protected XVectorRowBatch batch = null;
        protected ITabularIterator tabIt;
        /**
         * Consumers still holding the producer; it starts at dop.
         */
        private AtomicInteger refCount = new AtomicInteger(0);
        private Thread runner;
        private boolean stopped;
        /**
         * Set by run when reading the child throws XQERuntimeException, and read through
         * getException.
         */
        protected XQERuntimeException exception;

        @SuppressWarnings("unchecked")
        private Producer(XDataContext theContext, IXQEQueryNode child) {
            context = theContext;
            // The child runs and its single tabular iterator is opened on the calling thread,
            // before the producer is submitted to the pool.
            resultSet = (IHybridResultSet) ((IExecutable) child).execute(context);

            queues = new LinkedBlockingQueue[dop];
            for (int i = 0; i < dop; i++) {
                queues[i] = new LinkedBlockingQueue<XVectorRowBatch>(packetSize);
            }

            tabIt = resultSet.getTabularIterator();
            refCount.set(dop);
        }

        public ITabularIterator getTabularIterator() {
            // Queues are handed out in index order: the first iterator reads queue 0, the next one
            // queue 1, and so on.
            return new XVectorExchangeIterator(context, queues[index++]);
        }

        /**
         * Records the pool thread running this producer. Returns false when all consumers have
         * already released.
         */
        protected synchronized boolean startRun() {
            runner = Thread.currentThread();
            return !stopped;
        }

        protected synchronized void endRun() {
            runner = null;
            // Clears any interrupt sent by release, so it does not stay set on the pooled thread
            // for its next task.
            Thread.interrupted();
        }

        public String getName() {
            return name;
        }

        public XQERuntimeException getException() {
            return exception;
        }

        public IRowsetInfo getTabularRowsetInfo() {
            return resultSet.getTabularRowsetInfo();
        }

        public boolean release() {
            // The first dop - 1 releases only decrement the count. The last one sets stopped, so a
            // run not yet begun exits at startRun, and it interrupts a running one, so a blocked
            // put throws InterruptedException and the loop ends.
            refCount.decrementAndGet();
            if (refCount.get() > 0) {
                return false;
            }
            synchronized (this) {
                stopped = true;
                if (runner != null) {
                    runner.interrupt();
                }
            }

            // The child iterator and result set are released on the thread that makes the last
            // release.
            if (tabIt != null) {
                tabIt.release();
                tabIt = null;
            }
            if (resultSet != null) {
                resultSet.release();
                resultSet = null;
            }

            return true;
        }
    }

    private final class BroadcastProducer extends Producer {

        private BroadcastProducer(XDataContext context, IXQEQueryNode child) {
            super(context, child);
            name = String.format("%s.BroadcastProducer[%d]", XVectorDistribute.class.getSimpleName(), this.hashCode());
        }

        @Override
        public void run() {
            int nBatches = 0;
            ExecutionEnvironmentContext executionEnvironmentContext;

            executionEnvironmentContext = ExecutionEnvironmentContext.enter(context.getEnvironment());
            try {
                // Exits without touching the child if all consumers released before the pool ran
                // this task.
                if (!startRun()) {
                    return;
                }
                current = 0;

                do {
                    // Each queue gets its own copy of every batch, the final eod batch included,
                    // so each consumer sees the whole input and its own end of data. Example: with
                    // dop 3, two data batches and one eod batch, each queue receives three
                    // batches.
                    batch = (XVectorRowBatch) tabIt.nextBatch();
                    for (LinkedBlockingQueue<XVectorRowBatch> queue : queues) {
                        queue.put(batch.copy());
                    }
                    nBatches++;
                } while (!batch.eod);
            }
            catch (InterruptedException e) {
                // Logged and the loop ends; the interrupt comes from the last consumer's release.
                mErrorLogger.log(e);
            }
            catch (XQERuntimeException e) {
                // Capture any errors to avoid the thread dying
                exception = e;
            }
            finally {
                // Runs even after the early return, so the runner is cleared and the environment
                // context entered above is left.
                endRun();
                executionEnvironmentContext.exit();
            }
        }
    }

    private final class RoundRobinProducer extends Producer {

        private RoundRobinProducer(XDataContext context, IXQEQueryNode child) {
            super(context, child);
            name = String.format("%s.RoundRobinProducer[%d]", XVectorDistribute.class.getSimpleName(), this.hashCode());
        }

        @Override
        public void run() {
            ExecutionEnvironmentContext executionEnvironmentContext;

            executionEnvironmentContext = ExecutionEnvironmentContext.enter(context.getEnvironment());
            try {
                if (!startRun()) {
                    return;
                }
                current = 0;

                while (true) {
                    batch = (XVectorRowBatch) tabIt.nextBatch();

                    // The eod batch goes uncopied into every queue so that each consumer ends, not
                    // only the one whose turn it is.
                    if (batch.eod) {
                        for (LinkedBlockingQueue<XVectorRowBatch> queue : queues) {
                            queue.put(batch);
                        }

                        return;
                    }

                    // Data batches rotate over the queues. Example: with dop 3, batches b0 to b4
                    // go to queues 0, 1, 2, 0, 1, and then every queue also gets the eod batch.
                    queues[current++].put(batch.copy());
                    if (current == queues.length) {
                        current = 0;
                    }
                }
            }
            catch (InterruptedException e) {
                mErrorLogger.log(e);
            }
            catch (XQERuntimeException e) {
                // Capture any errors to avoid the thread dying
                exception = e;
            }
            finally {
                endRun();
                executionEnvironmentContext.exit();
            }
        }
    }

    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx) {
        // These persistence and restore overrides only call the base class; this class writes
        // neither dop, packetSize nor the partitioning settings.
        super.persistAttributeProperties(ctx);
    }

    @Override
    protected void persistElementProperties(XQEPersistContext ctx) {
        super.persistElementProperties(ctx);
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        super.restoreAttributeProperty(ctx, att, inputNode);
    }

    @Override
    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
        super.restoreElementProperty(ctx, node, inputNode);
    }
}
