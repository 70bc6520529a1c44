/*
 * Fans the rows of one child operator out to several consumers that read in parallel. The first
 * execution builds a Producer, which runs the child, creates one bounded queue for each degree of
 * parallelism and is submitted to the thread pool. The producer then pulls every child row and
 * puts copies into the queues by broadcast, range, hash or round-robin rules, and finally adds an
 * empty poison row to each queue. Every execution returns a result set whose iterator reads the
 * next unclaimed queue. The producer's shared child resources are released only after all dop
 * consumers have released theirs.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.ExchangeIterator;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.XNodeFactory;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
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

public class XDistribute extends XTabularResultSet {

    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_PACKETSIZE = "packetSize";

    private static final String ATTRIBUTE_DOP = "dop";

    private static final String ATTRIBUTE_TYPE = "type";

    protected static final String ATTRIBUTE_COLUMNNO = "columnNo";

    protected static final String ELEMENT_PARTITIONBY = "PartitionBy";

    /**
     * Default capacity of each queue: a full queue makes the producer block in put until its
     * consumer takes rows, so it bounds how many rows are buffered per consumer.
     */
    private static final int DEFAULT_PACKET_SIZE = 100;

    /**
     * Replaced by the packetSize attribute in capture; it is read when the producer creates its
     * queues, so it must be set before the first execution.
     */
    private int packetSize = DEFAULT_PACKET_SIZE;

    /**
     * Selects how rows are assigned to queues; capture maps the lowercase type attribute values
     * broadcast, range, hash and round-robin onto these constants.
     */
    public enum PartitioningType {
        BROADCAST("Broadcast"), RANGE("Range"), HASH("Hash"), ROUND_ROBIN("Round-robin");
        private String descriptor;

        PartitioningType(String theDescriptor) {
            descriptor = theDescriptor;
        }

        public String getDescriptor() {
            return descriptor;
        }
    }

    /**
     * Degree of parallelism: the number of queues, and the number of consumer releases the
     * producer waits for before freeing the child. It defaults to the processor count and can be
     * replaced by the dop attribute or by setDop.
     */
    private int dop = Runtime.getRuntime().availableProcessors();

    /**
     * Shared by every result set built by executeImpl. It is created by the first execution and
     * cleared again once the last consumer releases, so the next execution starts a fresh
     * producer.
     */
    private Producer producer;

    private PartitioningType partitioningType;

    /**
     * Column numbers of the input row that form the partition key for range and hash partitioning,
     * in key order.
     */
    private int partitionByList[];

    private static XQELogger mErrorLogger = XQELog
            .getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    /**
     * Synchronized so that concurrent consumers executing the same node create and submit only one
     * producer. Each call, including the first, wraps a new XDistributeResultSet that claims its
     * own queue when it is iterated.
     */
    @Override
    protected synchronized IValue executeImpl(XDataContext context) throws XQERuntimeException {
        if (producer == null) {
            IXQEQueryNode child = getChild(0);
            switch (partitioningType) {
            case BROADCAST:
                producer = new BroadcastProducer(context, child);
                break;
            case RANGE:
                producer = new RangeProducer(context, child);
                break;
            case HASH:
                producer = new HashProducer(context, child);
                break;
            case ROUND_ROBIN:
                producer = new RoundRobinProducer(context, child);
                break;
            default:
            }
            // The producer starts reading the child on a pool thread as soon as it is submitted;
            // its puts block once a queue holds packetSize rows.
            ThreadPool.getInstance().submit(producer);
        }

        return new TabularHybridResultSet(context, new XDistributeResultSet(context), getId());
    }

    public int getType() {
        return XNodeTypeEnum.XDISTRIBUTE;
    }

    public void setDop(int theDop) {
        dop = theDop;
    }

    public void setPartitionByList(int[] thePartitionByList) {
        partitionByList = thePartitionByList;
    }

    public void setPartitioningType(PartitioningType thePartitioningType) {
        partitioningType = thePartitioningType;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute(ATTRIBUTE_DOP, dop);
        trace.attribute(ATTRIBUTE_PACKETSIZE, packetSize);
    }

    /**
     * Reads packetSize, dop and type from the plan element, then builds the input operator from
     * the child elements. Those elements are an optional leading PartitionBy element listing key
     * columns, followed by the element for the input node.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        XNodeFactory nodeFactory = (XNodeFactory) env.getNodeFactory();
        String aPacketSize = inputNode.attributeValue(ATTRIBUTE_PACKETSIZE);
        String aDop = inputNode.attributeValue(ATTRIBUTE_DOP);
        String aPartitioningType = inputNode
                .attributeValue(ATTRIBUTE_TYPE);
        if (aPacketSize != null) {
            // Integer.valueOf throws NumberFormatException for a value that is not numeric, here
            // and for dop.
            packetSize = Integer.valueOf(aPacketSize);
        }
        if (aDop != null) {
            dop = Integer.valueOf(aDop);
        }
        // set the partitioning type
        if (aPartitioningType != null) {
            // Matching is exact and case-sensitive, so a value such as Hash is rejected with
            // IllegalArgumentException like any other unknown value.
            if (aPartitioningType.equals("broadcast")) {
                partitioningType = PartitioningType.BROADCAST;
            } else if (aPartitioningType.equals("range")) {
                partitioningType = PartitioningType.RANGE;
            } else if (aPartitioningType.equals("hash")) {
                partitioningType = PartitioningType.HASH;
            } else if (aPartitioningType.equals("round-robin")) {
                partitioningType = PartitioningType.ROUND_ROBIN;
            } else {
                throw new IllegalArgumentException(aPartitioningType);
            }
        } else { // no type indicates broadcast
            partitioningType = PartitioningType.BROADCAST;
        }

        Iterator<Element> it = inputNode.elements().iterator();
        // The first child element is either PartitionBy or the input node itself. When PartitionBy
        // comes first, the input element must follow it, because otherwise the second it.next()
        // throws NoSuchElementException.
        Element child = it.next();
        if (child.getName().equals(ELEMENT_PARTITIONBY)) {
            List<Element> eList = child.elements();
            if (eList != null) {
                partitionByList = new int[eList.size()];
                for (int i = 0; i < eList.size(); i++) {
                    child = eList.get(i);
                    // Each PartitionBy entry contributes its columnNo attribute in order, so
                    // entries with columnNo 3 and then 1 give a key built from column 3 followed
                    // by column 1.
                    partitionByList[i] = Integer
                            .valueOf(child.attributeValue(ATTRIBUTE_COLUMNNO));
                }
            }
            child = it.next();
        }
        // The input node is created from the element name, captured recursively and added as child
        // 0, which the producer executes.
        XNode xNode = (XNode) nodeFactory.createNodeByName(child.getName());
        xNode.capture(env, child);
        addChild(xNode);
    }

    /**
     * Per-consumer view of the shared producer: its rowset info is the child's, and its iterator
     * reads one of the producer's queues.
     */
    private final class XDistributeResultSet extends XResultSetBase
            implements
                ITabularResultSet {
        XDistributeResultSet(XDataContext theContext) {
            super(theContext, XDistribute.this.getId());
            // Reads producer during construction, so it relies on executeImpl having created the
            // producer first.
            super.setTabularRowsetInfo(producer.getTabularRowsetInfo());
        }

        @Override
        public ITabularIterator getTabularIterator() {
            return producer.getTabularIterator();
        }

        @Override
        public void releaseImpl() {
            // Only the release that brings the producer's count to zero clears the field, which
            // lets a later execution create a new producer.
            if (producer.release()) {
                producer = null;
            }
        }
    }

    /**
     * Base of the four partitioning strategies. The constructor executes the child and opens its
     * iterator on the calling thread, while each subclass's run distributes the rows on a pool
     * thread.
     */
    private abstract class Producer implements Runnable {
        protected String name;
        protected XDataContext context;
        /**
         * Index of the queue that receives the next row; each strategy sets it in its own way.
         */
        protected int current;
        /**
         * Number of queues handed out so far by getTabularIterator.
         */
        protected int index;
        protected IHybridResultSet resultSet;
        protected LinkedBlockingQueue<IRow>[] queues;
        protected ITabularIterator tabIt;
        /**
         * Starts at dop and counts down once for each consumer release.
         */
        private AtomicInteger refCount = new AtomicInteger(0);
        /**
         * Set when run ends with an XQERuntimeException, which stops distribution; it is exposed
         * through getException.
         */
        protected XQERuntimeException exception;

        @SuppressWarnings("unchecked")
        private Producer(XDataContext theContext, IXQEQueryNode child) {
            context = theContext;
            resultSet = (IHybridResultSet) ((IExecutable) child).execute(context);
            // One bounded queue per consumer, each holding at most packetSize rows.
            queues = new LinkedBlockingQueue[dop];
            for (int i = 0; i < dop; i++) {
                queues[i] = new LinkedBlockingQueue<IRow>(packetSize);
            }
            tabIt = resultSet.getTabularIterator();
            refCount.set(dop);
        }

        /**
         * Synchronized so that concurrent consumers never claim the same queue: with dop 4, the
         * first four calls receive queues 0, 1, 2 and 3 in that order.
         */
        public synchronized ITabularIterator getTabularIterator() {
            return new ExchangeIterator(context, queues[index++]);
        }

        public String getName() {
            return name;
        }

        public XQERuntimeException getException() {
            return exception;
        }

        /**
         * Called after the child iterator returns null. put blocks while a queue is full, so
         * terminate waits until each consumer has room for the end marker, and the same row object
         * goes into every queue.
         */
        protected void terminate() {
            try {
                // this sends an empty row as a poison to indicate the end to
                // the consuming thread
                IRow row = (IRow) DataValueFactory.createRowValue(EMPTY_DATATYPES);
                for (int i = 0; i < queues.length; i++) {
                    XQEDebugLog.out.println(name + ": sending poison to queue "
                            + queues[i].hashCode());
                    queues[i].put(row);
                }
            } catch (InterruptedException e) {
                mErrorLogger.log(e);
            }
        }

        public IRowsetInfo getTabularRowsetInfo() {
            return resultSet.getTabularRowsetInfo();
        }

        public boolean release() {
            // return true if resources allocated by run() are cleaned up
            // and the producer can be terminated
            refCount.decrementAndGet();
            // With dop 3, the first two releases return false and leave the child open; the third
            // closes the child iterator and result set.
            if (refCount.get() > 0) {
                return false;
            }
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

    /**
     * Sends every input row to all queues, so each consumer sees the complete input.
     */
    private final class BroadcastProducer extends Producer {

        private BroadcastProducer(XDataContext context, IXQEQueryNode child) {
            super(context, child);
            name = String.format("XDistribute.BroadcastProducer[%d]", hashCode());
        }

        public void run() {
            IRow row = null;
            int nRows = 0;
            // The pool thread enters the query's execution environment before it touches the child
            // iterator, and the finally block leaves it however run ends.
            ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext
                    .enter(context.getEnvironment());
            try {
                current = 0;
                do {
                    row = (IRow) tabIt.next();
                    if (row != null) {
                        // Each queue receives its own copy: RowValue rows are copied with
                        // copy(false), other rows with copy().
                        for (LinkedBlockingQueue<IRow> queue : queues) {
                            if (row instanceof RowValue) {
                                queue.put((IRow) ((RowValue) row).copy(false));
                            } else {
                                queue.put((IRow) row.copy());
                            }
                        }
                        nRows++;
                    }
                } while (row != null);
                terminate();
            } catch (InterruptedException e) {
                mErrorLogger.log(e);
            } catch (XQERuntimeException e) {
                exception = e;
            } finally {
                executionEnvironmentContext.exit();
            }
        }

    }

    /**
     * Deals rows to the queues in turn: with three queues, rows 1 to 6 go to queues 0, 1, 2, 0, 1
     * and 2.
     */
    private final class RoundRobinProducer extends Producer {
        private RoundRobinProducer(XDataContext context, IXQEQueryNode child) {
            super(context, child);
            name = String.format("XDistribute.RoundRobinProducer[%d]", hashCode());
        }

        public void run() {
            IRow row = null;
            int nRows = 0;
            ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext
                    .enter(context.getEnvironment());
            try {
                current = 0;
                do {
                    row = (IRow) tabIt.next();
                    if (row != null) {
                        queues[current++].put((IRow) row.copy());
                        if (current == queues.length) { // reset to beginning
                            current = 0;
                        }
                        nRows++;
                    }
                } while (row != null);
                terminate();
            } catch (InterruptedException e) {
                mErrorLogger.log(e);
            } catch (XQERuntimeException e) {
                exception = e;
            } finally {
                executionEnvironmentContext.exit();
            }
        }

    }

    /**
     * Keeps each run of consecutive rows with equal partition keys in one queue, and moves on to
     * the next queue cyclically whenever the key changes.
     */
    private final class RangeProducer extends Producer {

        /**
         * Key of the previous row; it is null until the first row arrives.
         */
        private IValue key;

        private RangeProducer(XDataContext context, IXQEQueryNode child) {
            super(context, child);
            name = String.format("XDistribute.RangeProducer[%d]", hashCode());
        }

        public void run() {
            IRow row = null;
            int nRows = 0;
            ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext
                    .enter(context.getEnvironment());
            try {
                // Starts at -1 so that the first row, whose key is always new, advances to queue
                // 0.
                current = -1;
                // Reusable key row with one column per partition column, refilled for each input
                // row.
                IRow tmpKey = DataValueFactory.createRowValue(new IValue[partitionByList.length]);
                do {
                    row = (IRow) tabIt.next();
                    if (row != null) {
                        for (int i = 0; i < partitionByList.length; i++) {
                            tmpKey.setColumn(i, row.getColumn(partitionByList[i]));
                        }
                        // tmpKey is overwritten by the next row, so a copy is kept as the
                        // comparison key. For example, with two queues and keys A, A, B, A, the
                        // rows go to queues 0, 0, 1 and 0.
                        if (key == null || key.compareTo(tmpKey) != 0) {
                            key = (IValue) tmpKey.copy();
                            current++;
                            if (current == queues.length) { // reset to
                                                            // beginning
                                current = 0;
                            }
                        }
                        queues[current].put((IRow) row.copy());
                        nRows++;
                    }
                } while (row != null);
                terminate();
            } catch (InterruptedException e) {
                mErrorLogger.log(e);
            } catch (XQERuntimeException e) {
                exception = e;
            } finally {
                executionEnvironmentContext.exit();
            }
        }

    }

    /**
     * Sends rows with equal partition keys to the same queue, chosen from the hash code of the key
     * row.
     */
    private final class HashProducer extends Producer {

        private HashProducer(XDataContext context, IXQEQueryNode child) {
            super(context, child);
            name = String.format("XDistribute.HashProducer[%d]", hashCode());
        }

        public void run() {
            IRow row = null;
            int nRows = 0;
            ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext
                    .enter(context.getEnvironment());
            try {
                IRow tmpKey = DataValueFactory.createRowValue(new IValue[partitionByList.length]);
                do {
                    row = (IRow) tabIt.next();
                    if (row != null) {
                        for (int i = 0; i < partitionByList.length; i++) {
                            tmpKey.setColumn(i, row.getColumn(partitionByList[i]));
                        }
                        // floorMod keeps the queue index non-negative for negative hash codes
                        current = Math.floorMod(tmpKey.hashCode(), dop);
                        // For a key hash of -7 and dop 4, floorMod gives 1 where % would give -3,
                        // so the row goes to queue 1.
                        queues[current].put((IRow) row.copy());
                        nRows++;
                    }
                } while (row != null);
                terminate();
            } catch (InterruptedException e) {
                mErrorLogger.log(e);
            } catch (XQERuntimeException e) {
                exception = e;
            } finally {
                executionEnvironmentContext.exit();
            }
        }
    }

    /**
     * These persistence hooks delegate to the superclass and add no properties of this node.
     */
    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx) {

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
