/*
 * Reads rows from a BlockingQueue that the data context holds under this node's queue name; the
 * output schema is looked up in the context under the same name. The node executes no children.
 * The queue name comes from capture, the setter, or restoring persisted attributes, and it must be
 * set before execution. Iteration ends as soon as the queue is empty when a row is requested, so
 * it returns only rows already enqueued and does not wait for more.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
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

public class XDequeue extends XTabularResultSet {

    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_QUEUENAME = "queueName";
    /**
     * Key used for both context.getRowsetInfo and context.getQueue, so the schema and the rows
     * must be registered under the same name.
     */
    private String queueName;
    private static XQELogger mErrorLogger =
        XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    @Override
    protected IValue executeImpl(XDataContext context) {
        return new TabularHybridResultSet(context, new XDequeueResultSet(context), getId());
    }

    @Override
    public int getType() {
        return XNodeTypeEnum.XDEQUEUE;
    }

    public void setQueueName(String name) {
        queueName = name;
    }

    public String getQueueName() {
        return queueName;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute(ATTRIBUTE_QUEUENAME, queueName);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        queueName = inputNode.attributeValue(ATTRIBUTE_QUEUENAME);
    }

    private final class XDequeueResultSet extends XResultSetBase implements ITabularResultSet {
    
       XDequeueResultSet(XDataContext context) {
           super(context, XDequeue.this.getId());
           
           // The schema is taken from the context rather than from a child, because the rows come
           // from a queue.
           super.setTabularRowsetInfo(context.getRowsetInfo(queueName));
       }
    
        @Override
        public ITabularIterator getTabularIterator() {
            return new XDequeueIterator(getDataContext());
        }
    
        @Override
        public void releaseImpl() {
            this.rowsetInfo = null;
        }
    
        private final class XDequeueIterator extends XTabularIterator {
            private BlockingQueue<IRow> queue;
    
            private XDequeueIterator(XDataContext context) {
                super(context, XDequeue.this.getId());
                // The queue is looked up when the iterator is created; every iterator gets the
                // object the context holds for this name, and each take removes the row, so a row
                // is returned only once.
                queue = context.getQueue(queueName);
            }
    
            @Override
            public long getIndex() {
                return this.nRows;
            }
    
            @Override
            public Object nextImpl() {
                // If we have canceled, get rid of us to prevent this from running forever...
                if (context.isCanceled()) {
                    throw new OperationCanceledException(context.getCancelSource());
                }
    
                // An empty queue at the time of the call ends the iteration, even if rows are
                // added to the queue afterwards.
                if (queue.size() == 0) {
                    return null;
                }

                IRow row = null;
                try {
                    // The size check has just seen a row, so take blocks only if another reader
                    // has emptied the queue in between.
                    row = queue.take();
                } catch (InterruptedException e) {
                    // An interrupt while waiting is logged and turned into a null row, which ends
                    // the iteration.
                    mErrorLogger.log(e);
                    row = null;
                }
                nRows++;
                return row;
            }
    
            @Override
            public void release() {
                queue = null;
                super.release();
            }
        }
    }
    
    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx) {
        super.persistAttributeProperties(ctx);

        // The queue name is persisted with the node's properties so that restoreAttributeProperty
        // can rebuild it.
        ctx.property(ATTRIBUTE_QUEUENAME ,queueName);
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        String attname = att.getName();
        // Only the queue-name attribute is handled here; every other attribute goes to the
        // superclass.
        if (attname.equals(ATTRIBUTE_QUEUENAME)){
            Object val = ctx.attributeValue(att);
            queueName = (String) val;
        } else {
            super.restoreAttributeProperty(ctx, att, inputNode);
        }
    }
}
