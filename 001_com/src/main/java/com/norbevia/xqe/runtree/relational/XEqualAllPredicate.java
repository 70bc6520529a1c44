/*
 * Evaluates a comparison between the value of child 0 and the single result of the subquery in
 * child 1. The subquery outcome is cached in a per-context State that open sets up and close
 * removes. The subquery is run again only when the state is not valid, under the write lock, and
 * reads at most two rows. More than one row yields FALSE and no rows yields TRUE. A single row is
 * compared with the expression: equal values give TRUE, and a null on either side gives a null
 * result.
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

public class XEqualAllPredicate extends XSubQuery 
{
    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_CONTEXTNO = "contextNo";

    public void open(XDataContext context, IRowsetInfo rowsetInfo) 
    {
        // executeImpl reads this State, so open must run before the first evaluation in a context.
        context.setStateObject(this, new State(context, getParameters()));
    }

    protected IValue executeImpl(XDataContext context) 
    {
        State state = (State) context.getStateObject(this);
        if (!state.isValid()) 
        {
            lock.writeLock().lock();
            ITabularResultSet resultSet = null;
            IIterator tabIt = null;
            try 
            {
                try 
                {
                    resultSet = (ITabularResultSet) ((IExecutable) getChild(1)).execute(context);
                    tabIt = resultSet.getTabularIterator();
                    // A row value constructor on the left is compared with the whole subquery row;
                    // any other expression is compared with the row's first column.
                    boolean needsRow = getChild(0).getType() == XNodeTypeEnum.XROWVALUECONSTRUCTOR;
                    IRow row = (IRow) tabIt.next();
                    if (row != null) 
                    {
                        // A second row is fetched only to detect multiple results; any further
                        // rows are never read.
                        if (tabIt.next() != null) 
                        {
                            state.setTooManyRows(true);
                        }
                        else
                        {
                            state.setTooManyRows(false);
                            if (needsRow)
                            {
                                state.setValue(row);
                            }
                            else
                            {
                                state.setValue(row.getColumn(0));
                            }
                        }
                    }
                    else
                    {
                        state.setTooManyRows(false);
                        // A null stored value marks an empty subquery, which makes the predicate
                        // TRUE below.
                        state.setValue((IValue) null);
                    }
                }
                finally
                {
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
        if (state.hasTooManyRows())
        {
            return BooleanValue.FALSE;
        }
        IValue input1 = (IValue) state.getValue();
        if (input1 == null)
        {
            return BooleanValue.TRUE;
        }
        // The same BooleanValue is returned on every evaluation in this context, so its content
        // changes with each call.
        BooleanValue output = state.getOutput();
        IValue input2 = ((XExpression) getChild(0)).execute(context);
        if (input1.isNull() || input2.isNull())
        {
            output.setNull();
        }
        else
        {
            output.set(input1.compareTo(input2) == 0);
        }
        return output;
    }

    public void close(XDataContext context) 
    {
        context.removeStateObject(this);
    }

    public int getType() 
    {
        return XNodeTypeEnum.XEQUALALLPREDICATE;
    }

    public void capture(PlanningEnvironment env, Element inputNode) 
    {
        // The contextNo attribute must be present; otherwise attribute() returns null and getValue
        // fails.
        setContextNo(Integer.valueOf(inputNode.attribute(ATTRIBUTE_CONTEXTNO).getValue()));
        super.capture(env, inputNode);
    }

    private class State extends SubQueryState 
    {
        private BooleanValue output = DataValueFactory.createBooleanValue();
        private boolean tooManyRows = false;

        State(XDataContext context, List<String> parameters)
        {
            super(context, parameters);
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
}
