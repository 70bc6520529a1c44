/*
 * Evaluates an EXISTS subquery to a boolean by running its single child and checking whether the
 * child's tabular result yields at least one row. open registers a per-context SubQueryState for
 * this node and close removes it, so executeImpl must run between the two. executeImpl evaluates
 * the child only when that state reports it is not valid, does so under the node's write lock, and
 * stores the outcome in the context. Every call then reads its result back from the context.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.exception.XRuntimeException;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XExists extends XSubQuery {
    private static final long serialVersionUID = 1L;

    /**
     * @see com.norbevia.xqe.runtree.XExecutable#open(com.norbevia.xqe.runtree.XDataContext, com.norbevia.xqe.resultset.interfaces.IRowsetInfo)
     */
    @Override
    public void open(XDataContext context, IRowsetInfo rowsetInfo) {
        // The state is built from this node's parameters and keyed by the node itself, so
        // executeImpl finds it only after open has run for the same context.
        context.setStateObject(this, new SubQueryState(context, getParameters()));
    }
    
    /**
     * @see com.norbevia.xqe.runtree.XExecutable#close(com.norbevia.xqe.runtree.XDataContext)
     */
    @Override
    public void close(XDataContext context) {
        context.removeStateObject(this);
    }
    
    @Override
    protected IValue executeImpl(XDataContext context) throws XRuntimeException {
        SubQueryState state = (SubQueryState)context.getStateObject(this);
        if (!state.isValid()) {
            // Serialize evaluation of the sub query across threads sharing this node.
            lock.writeLock().lock();
            IValue value = null;
            // We grab the first row in order to determine if the exists() function
            // returns true or false.
            ITabularResultSet resultSet = null;
            IIterator tabIt = null;
            try {
                try {
                    resultSet = (ITabularResultSet)((IExecutable)getChild(0)).execute(context);
                    tabIt = resultSet.getTabularIterator();
                    // Only the first row is fetched: one row is enough to give TRUE, and an empty
                    // child gives FALSE, so no further rows are read.
                    if (tabIt.next() != null) {
                        value = BooleanValue.TRUE;
                    } else {
                        value = BooleanValue.FALSE;
                    }
                    context.setValue(this, value);
                } finally {
                    // Release the result set as we are done with it.
                    if (tabIt != null) {
                        // The iterator is released before the result set that produced it, and
                        // both releases run even if execution or the fetch throws.
                        tabIt.release();
                    }
                    if (resultSet != null) {
                        resultSet.release();
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
        // When the state was already valid, the child is not run and the value stored earlier in
        // this context is returned.
        return context.getValue(this);
    }

    /**
     * @see com.norbevia.xqe.runtree.XNode#getType()
     */
    public int getType() {
        return XNodeTypeEnum.XEXISTS;
    }

    /**
     * @see com.norbevia.xqe.runtree.XNode#getContextNo()
     */
    public int getContextNo() {
        return contextNo;
    }
    
    /**
     * @see com.norbevia.xqe.runtree.XNode#setContextNo(int)                                             
     */
    public void setContextNo(int theContextNo) {
        this.contextNo = theContextNo;
    }
    
    @Override
    public void capture(PlanningEnvironment env, org.dom4j.Element inputNode) {
        // The contextNo attribute must be present and hold an integer; it is set before the base
        // class captures the rest of the element.
        setContextNo(Integer.valueOf(inputNode.attribute("contextNo").getValue()));
        super.capture(env, inputNode);
    }
    
    /**
     * @see com.norbevia.xqe.runtree.relational.XSubQuery#dumpExtraInfo(XQETrace, boolean)
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("contextNo", getContextNo());
    }
}
