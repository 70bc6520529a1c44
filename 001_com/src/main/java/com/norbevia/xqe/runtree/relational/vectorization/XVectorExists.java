/*
 * Evaluates an EXISTS or NOT EXISTS subquery against a vectorized batch. When the subquery state
 * reports that it is not valid, evaluate executes child 0 under a write lock, reads its first
 * batch and stores a boolean in the data context. Every call then reads that stored value and
 * empties the incoming batch by setting its size to 0 when the value is false. open has to create
 * the SubQueryState before evaluate runs, and close removes it.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.SubQueryState;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorExists extends XVectorSubQuery
{
    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_NOT = "not";

    /**
     * Inverts the result. It defaults to false, which gives plain EXISTS.
     */
    private boolean notExists;
    
    public XVectorExists()
    {
        super();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.XOperator#open(com.norbevia.xqe.runtree.XDataContext, com.norbevia.xqe.resultset.interfaces.IRowsetInfo)
     */
    @Override
    public void open(XDataContext context, IRowsetInfo rowsetInfo)
    {
        // evaluate looks up this state object, so open must run before the first evaluate.
        context.setStateObject(this, new SubQueryState(context, getParameters()));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.runtree.XOperator#close(com.norbevia.xqe.runtree.
     * XDataContext)
     */
    @Override
    public void close(XDataContext context)
    {
        context.removeStateObject(this);
    }

    /* (non-Javadoc)
    * @see com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression#evaluate(com.norbevia.xqe.runtree.XDataContext, com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch)
    */
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch)
    {
        SubQueryState state = (SubQueryState) context.getStateObject(this);
        BooleanValue value = null;
        
        // The subquery runs only when the state is not valid; otherwise the value already stored
        // in the context is reused below.
        if (state.isValid() == false)
        {
            // Put a write lock around this critical section
            lock.writeLock().lock();
    
            try
            {
                value = DataValueFactory.createBooleanValue();
                ITabularResultSet resultSet = null;
                ITabularIterator tabIt = null;
                
                try
                {   
                    resultSet = (ITabularResultSet)((IExecutable)getChild(0)).execute(context);
                    tabIt = resultSet.getTabularIterator();
                    // Only the first batch is examined, and a size above zero counts as the
                    // subquery returning rows. For example, with notExists true and a first batch
                    // of 3 rows, the stored value is false.
                    XVectorRowBatch inputBatch = (XVectorRowBatch)tabIt.nextBatch();
                    
                    if (inputBatch.size > 0)
                    {
                        value.set(!notExists);
                    }
                    else
                    {
                        value.set(notExists);
                    }
                    
                    // The result is stored on the context under this node, and the line after the
                    // lock reads it back.
                    context.setValue(this, value);
                }
                finally
                {
                    // tabular iterator has pointer to rowset, but, model says
                    // iterator always release first.
                    if (tabIt != null)
                    {
                        tabIt.release();
                    }
                    if (resultSet != null)
                    {
                        resultSet.release();
                    }
                }
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        
        // Reached on both paths, so the cached value and a freshly computed one are applied the
        // same way.
        value = (BooleanValue)context.getValue(this);
        if (!value.getBoolean())
        {
            // Dropping every row makes the batch empty; XVectorFilter's iterator then skips it and
            // reads the next input batch.
            batch.size = 0;
        }
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.XObjectBase#getType()
     */
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XVECTOREXISTS;
    }
    
    /*
    * (non-Javadoc)
    * 
    * @see com.norbevia.xqe.runtree.XObjectBase#getContextNo()
    */
    @Override
    public int getContextNo()
    {
        return contextNo;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.norbevia.xqe.runtree.XObjectBase#setContextNo(int)
     */
    @Override
    public void setContextNo(int theContextNo)
    {
        contextNo = theContextNo;
    }
    
    /*
    * (non-Javadoc)
    * 
    * @see
    * com.norbevia.xqe.ast.sql.SQLNodeBase#capture(com.norbevia.xqe.query.engine.
    * PlanningEnvironment, org.dom4j.Element)
    */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        // The plan element must have a numeric contextNo attribute; dom4j returns null for a
        // missing attribute, and Integer.valueOf rejects non-numeric text.
        setContextNo(Integer.valueOf(inputNode.attribute(
            "contextNo").getValue()));

        super.capture(env, inputNode);
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.runtree.XOperator#dumpExtraInfo(com.norbevia.xqe.trace.XQETrace, boolean)
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("contextNo", getContextNo());
        // Records the NOT flag in the trace next to contextNo.
        trace.attribute(ATTRIBUTE_NOT, notExists);
    }
    
    /**
     * mark as an NOT EXISTS
     * @param not
     */
    public void setNotExists(boolean not)
    {
        notExists = not;
    }
}
