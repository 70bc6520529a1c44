/*
 * Evaluates a subquery that must give at most one row and serves that row as this expression's
 * value. The call order matters: open runs child 0 and stores the row in the data context,
 * executeImpl only reads that stored value, and close removes it. Because executeImpl never
 * evaluates anything, calling it before open yields whatever the context holds for this node. The
 * contextNo read in capture is exposed through getContextNo and setContextNo.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.exception.XCardinalityViolation;
import com.norbevia.xqe.runtree.exception.XRuntimeException;

import org.dom4j.Element;

/**
 * Supports non-correlated and correlated row subqueries in the relational world.
 * The single row of the child result set is retrieved on open and returned for
 * every execution. More than one row is a cardinality violation.
 */
public class XRowSubQuery extends XExpression
{
    
    private static final long serialVersionUID = 1L;
    
    private static final String ATTRIBUTE_CONTEXTNO = "contextNo";
    
    /**
     * Evaluation is skipped when the context already holds a value, so repeated opens without a
     * close reuse the first row.
     */
    public void open( XDataContext context, IRowsetInfo rowsetInfo )
    {
        IValue value = context.getValue(this);
        
        if(value == null)
        {
            ITabularResultSet resultSet = null;
            IIterator tabIt = null;
            try
            {
                 resultSet = (ITabularResultSet) ((IExecutable) getChild( 0 )).execute( context );
                 tabIt = resultSet.getTabularIterator();
                 // The iterator signals its end with null, so an empty result set stores null, and
                 // the next open evaluates the subquery again.
                 value = (IValue) tabIt.next();
                 // A second row throws, and the finally block still releases both resources; no
                 // value is stored.
                 if(tabIt.next() != null) throw new XCardinalityViolation (XQEMessageKeys.EXE_InvalidSubQuery);
            }
            finally
            {
                // The iterator is released before the result set it came from, and each only if it
                // was obtained.
                if (tabIt != null) tabIt.release();
                if (resultSet != null) resultSet.release();
            }
            context.setValue(this,value);
        }
    }
    
    protected IValue executeImpl( XDataContext context ) throws XRuntimeException
    {
        return context.getValue(this);
    }
    
    public void close( XDataContext context )
    {
        // Removing the value makes the next open evaluate the subquery again.
        context.removeValue(this);
    }

    public int getType()
    {
        return XNodeTypeEnum.XROWSUBQUERY;
    }
    
    @Override
    public int getContextNo()
    {
        return contextNo;
    }
    
    @Override
    public void setContextNo( int theContextNo )
    {
        contextNo = theContextNo;
    }

    @Override
    public void capture (PlanningEnvironment env, Element inputNode)
    {
        // A missing contextNo attribute throws NullPointerException here, and a non-numeric one
        // throws NumberFormatException. Both happen before super.capture runs.
        setContextNo(Integer.valueOf(inputNode.attribute(ATTRIBUTE_CONTEXTNO).getValue()));
        
        super.capture(env, inputNode);
    }
}
