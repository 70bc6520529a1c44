/*
 * Passes the rows of its single child through to its caller while putting a copy of each row into
 * a blocking queue that the data context looks up by queueName. The result set executes the child
 * when it is built, and each iterator opens the child's iterator and fetches the queue. Every next
 * call reads one child row, queues its copy and returns the original row. Releasing an iterator
 * closes its child iterator, and releasing the result set closes the child result set.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.runtree.XTabularResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

import java.util.concurrent.BlockingQueue;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Enqueue -- write the rows of the child into a shared queue
 */
public class XEnqueue extends XTabularResultSet {

    private static final long serialVersionUID = 1L;

    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
            "Exception", LogLevel.ERROR);

    private static final String ATTRIBUTE_QUEUENAME = "queueName";

    /**
     * Name of the queue the rows are written to
     */
    private String queueName;

    @Override
    protected IValue executeImpl(XDataContext context) 
    {
        // The child is executed while the result set is being built, so errors from executing the
        // child surface from this call.
        return new TabularHybridResultSet(context, new XEnqueueResultSet(context), getId());
    }

    public int getType() 
    {
        return XNodeTypeEnum.XENQUEUE;
    }

    public void setQueueName(String name) 
    {
        queueName = name;
    }

    public String getQueueName() 
    {
        return queueName;
    }

    /**
     * Place our nugget of trace information into the trace stream
     * 
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) 
    {
        trace.attribute(ATTRIBUTE_QUEUENAME, queueName);
    }

    public void capture(PlanningEnvironment env, Element inputNode) 
    {
        // Reads queueName from the plan element; it is null when the attribute is absent.
        queueName = inputNode.attributeValue(ATTRIBUTE_QUEUENAME);
        capture(env, inputNode, 0);
    }

    /**
     * Implementation of the result set in the XEnqueue operator. Once the XEnqueueResultSet is closed, the resource in
     * the XEnqueue will also be released.
     */
    private final class XEnqueueResultSet extends XResultSetBase implements ITabularResultSet {
        private ITabularResultSet iResultSet;

        XEnqueueResultSet(XDataContext context) 
        {
            super(context, XEnqueue.this.getId());
            // The child is executed once per result set, and every iterator of this result set
            // reads from that one execution.
            iResultSet = (ITabularResultSet) ((IExecutable) getChild(0)).execute(getDataContext());
            super.setTabularRowsetInfo(iResultSet.getTabularRowsetInfo());
        }

        public ITabularIterator getTabularIterator() 
        {
            return new XEnqueueIterator(getDataContext());
        }

        public void releaseImpl() 
        {
            if (iResultSet != null) 
            {
                iResultSet.release();
                iResultSet = null;
            }
            rowsetInfo = null;
        }

        private final class XEnqueueIterator extends XTabularIterator {
            private BlockingQueue<IRow> queue;
            private ITabularIterator tabIt;

            private XEnqueueIterator(XDataContext context) {
                super(context, XEnqueue.this.getId());
                try 
                {
                    startTimer();
                    tabIt = iResultSet.getTabularIterator();
                    // The queue is resolved by name from the context once for each iterator and is
                    // kept until release.
                    queue = context.getQueue(queueName);
                } 
                catch (RuntimeException e) 
                {
                    // On failure, the partly opened iterator is released before the exception
                    // propagates, and the finally block stops the timer either way.
                    release();
                    throw e;
                } 
                finally 
                {
                    stopTimer();
                }
            }

            public Object nextImpl() 
            {
                // Cancellation is checked before each row is read, so a cancelled query stops
                // without queuing further rows.
                if (context.isCanceled())
                {
                    throw new OperationCanceledException(context.getCancelSource());
                }
                IRow row = (IRow) tabIt.next();
                if (row != null) 
                {
                    try {
                        // put waits while the queue is full, so a slow reader of the queue also
                        // holds back this iterator's caller. The row queued is the result of
                        // copy(), not the row object returned below.
                        if (row instanceof RowValue) 
                        {
                            queue.put((IRow) ((RowValue) row).copy(false));
                        } 
                        else 
                        {
                            queue.put((IRow) row.copy());
                        }
                    } 
                    catch (InterruptedException e) 
                    {
                        mErrorLogger.log(e);
                        // An interrupted put restores the interrupt status and fails iteration
                        // rather than reporting the input as exhausted.
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(e);
                    }
                    // Counts rows read and queued.
                    nRows++;
                }
                // A null return means the child is exhausted, and nothing is queued for it.
                return row;
            }

            public long getIndex() 
            {
                return nRows;
            }

            /**
             * Exceptions from the child iterator's release are logged so that the queue reference
             * is still dropped and the base release still runs.
             */
            public void release() 
            {
                if (tabIt != null) 
                {
                    try 
                    {
                        tabIt.release();
                    } 
                    catch (Exception ex) 
                    {
                        mErrorLogger.log(ex);
                    } finally 
                    {
                        tabIt = null;
                    }
                }
                queue = null;
                super.release();
            }
        }
    }

    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx) {

        super.persistAttributeProperties(ctx);
        // queueName is the only property this node adds to persisted plans, and
        // restoreAttributeProperty reads it back under the same attribute name.
        ctx.property(ATTRIBUTE_QUEUENAME, queueName);
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        String attname = att.getName();
        if (attname.equals(ATTRIBUTE_QUEUENAME)) {
            Object val = ctx.attributeValue(att);
            queueName = (String) val;
        } else {
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }
}
