/*
 * Checks a value against the single value of a subquery: true when they differ or when the
 * subquery gives more than one row, false when it gives no row, and null when either value is
 * null. The subquery in child 1 is run and its first column cached in a per-context State created
 * by open, so later evaluations only run child 0 and compare. Its result object is reused across
 * evaluations, and close removes the state.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

import java.util.List;

import org.dom4j.Element;

/** 
 * Compares a value against the first row of a subquery result,
 * yielding true when the values differ or the subquery returns more than one row.
 */
public class XNotEqualAnyPredicate extends XSubQuery
{
    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_CONTEXTNO = "contextNo";
    
    @Override
    public void open(XDataContext context, IRowsetInfo rowsetInfo)
    {
        // Construct the state.
        context.setStateObject(this, new State(context, getParameters()));
    }
    
    @Override
    protected IValue executeImpl(XDataContext context)
    {
        
        State state = (State)context.getStateObject(this);
        
        if (!state.isValid())
        {
            // The write lock is held while the subquery runs and its result is stored in the
            // state.
            lock.writeLock().lock();
            
            ITabularResultSet resultSet = null;
            IIterator tabIt = null;
                    
            try
            {         
                try
                {               
                    // Child 1 is the subquery; only its first row and whether a second row exists
                    // are read.
                    resultSet = (ITabularResultSet)((IExecutable)getChild(1)).execute(context);
                    tabIt = resultSet.getTabularIterator();
                    IRow row = (IRow)tabIt.next();
                    
                    // cache the resultset row if its non null
                    if (row != null)
                    {
                        // Only column 0 of the first row is kept; any other columns are ignored.
                        state.setValue(row.getColumn(0));
                        
                        // ensure there is only one row in the resultset.
                        if (tabIt.next() != null)
                        {
                            // A second row is fetched only to find out whether it exists; its
                            // values are not used.
                            state.setTooManyRows(true);
                        } 
                        else
                        {
                            state.setTooManyRows(false);
                        }
                    }
                    else
                    {
                        state.setTooManyRows(false);
                        // No rows stores a null value, and that later makes the predicate return
                        // FALSE.
                        state.setValue(null);
                    }
                }
                finally
                {
            
                    // The iterator is released before its result set, and both are released even
                    // if the subquery or a fetch throws.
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
        
        // More than one row gives TRUE without evaluating child 0.
        if (state.hasTooManyRows())
        {
            return BooleanValue.TRUE;
        }
        
        // first argument is the resultset
        IValue input1 = (IValue)state.getValue();
        
        if (input1 == null)
        {
            return BooleanValue.FALSE;
        }
        
        BooleanValue output = state.getOutput();
        
        // second argument is the value in the join
        IValue input2 = ((XExpression)getChild(0)).execute(context);
        
        if (!input1.isNull() && !input2.isNull())
        {
            // With a cached 5, an input of 7 gives true and an input of 5 gives false.
            output.set(input1.compareTo(input2) != 0);
        } 
        else 
        {
            // A null on either side makes the result null rather than true or false.
            output.setNull();
        }
        
        // The same BooleanValue from the state comes back on every call, so its contents change
        // with the next evaluation.
        return output;
    }
    
    @Override
    public void close(XDataContext context)
    {
        context.removeStateObject(this);
    }
    
    public int getType()
    {
        return XNodeTypeEnum.XEQUALALLPREDICATE;
    }
    
    private class State extends SubQueryState
    {
        /**
         * One result object per state, overwritten by each evaluation.
         */
        private BooleanValue output = DataValueFactory.createBooleanValue();
        /**
         * True when the subquery's last run gave more than one row.
         */
        private boolean tooManyRows = false;
       
        State(XDataContext context, List<String> parameters)
        {
            super(context, parameters);     
            output = DataValueFactory.createBooleanValue();
        }
        
        public BooleanValue getOutput()
        {
            return output;           
        }
        
        public void setTooManyRows(boolean hasTooManyRows)
        {
            tooManyRows = hasTooManyRows;
        }
        
        public boolean hasTooManyRows()
        {
            return tooManyRows;
        }
    }
    
    public void capture(PlanningEnvironment env, Element inputNode)
    {
        //
        // Restore the context number
        //
        setContextNo(Integer.valueOf(inputNode.attribute(ATTRIBUTE_CONTEXTNO).getValue()).intValue());
        super.capture(env, inputNode);
    }
}
