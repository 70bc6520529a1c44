/*
 * Evaluates a quantified ordering comparison between the expression in child 0 and the subquery in
 * child 1, with subtype ALL or another SQLQuantifier subtype. open stores a per-context State,
 * which executeImpl needs and close removes. When that state is not valid, the subquery runs under
 * the write lock: rows whose first column is null are skipped and recorded, and the first non-null
 * value (or the whole row, for a row value constructor on the left) is cached. The comparison
 * function then reads its two operands back through this object's getParameter, and the result is
 * adjusted for empty or null-containing subqueries.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.ast.sql.SQLAbstractFunction;
import com.norbevia.xqe.ast.sql.SQLQuantifier;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IRow;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ComparisonFunction;
import com.norbevia.xqe.function.FunctionManager;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.operator.GreaterThan;
import com.norbevia.xqe.function.operator.GreaterThanOrEquals;
import com.norbevia.xqe.function.operator.LessThan;
import com.norbevia.xqe.function.operator.LessThanOrEquals;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

import org.dom4j.Element;

public class XQuantifiedPredicate extends XSubQuery
    implements IParameterEvaluator
{
    private static final long serialVersionUID = 1L;

	private static final String ATTRIBUTE_FUNCTION = "function"; //$NON-NLS-1$

	private static final String ATTRIBUTE_SUBTYPE = "subtype"; //$NON-NLS-1$

    private ComparisonFunction function;

    private SQLQuantifier.SubType eSubtype = SQLQuantifier.SubType.ALL;

    @Override
    public void open(XDataContext context, IRowsetInfo rowsetInfo)
    {
        // Must run before executeImpl, which casts the stored state object without a null check.
        context.setStateObject(this, new State(context, this.getParameters()));
    }
    
    public void setSubType(SQLQuantifier.SubType val)
    {
        eSubtype = val;
    }
    
    @Override
    protected IValue executeImpl(XDataContext context)
    {
        State state = (State) context.getStateObject(this);
        // The subquery is run only when the state reports invalid; otherwise the value cached
        // earlier is compared again.
        if (!state.isValid())
        {
            // The write lock serializes running the subquery and filling the state.
            lock.writeLock().lock();
            ITabularResultSet resultSet = null;
            IIterator tabIt = null;
            IRow row;
            try
            {
                try
                {
		            resultSet = (ITabularResultSet) ((IExecutable)getChild(1)).execute(context);

		            tabIt = resultSet.getTabularIterator();

                    row = (IRow) tabIt.next();

                    // Reading stops at the first non-null value, so bNulls records only nulls that
                    // come before it; for rows null, null, 5 it becomes true and 5 is kept.
                    state.bNulls = false;
                    while (row != null && row.getColumn(0).isNull())
                    {
                    	state.bNulls = true;
                    	row = (IRow) tabIt.next();
                    }

                    if (row != null)
                    {
                    	// a row value constructor on the left side compares
                    	// against the whole row, otherwise only the first
                    	// column is used

                        if(getChild(0).getType() == XNodeTypeEnum.XROWVALUECONSTRUCTOR)
                        {
                        	state.setValue(row);
                        }
                    	else
                    	{
                            state.setValue(row.getColumn(0));
                    	}
                    }
                    else
                    {
                    	// An empty or all-null subquery leaves a null value in the state, which
                    	// the checks after the lock turn into a fixed result.
                    	IValue v = BooleanValue.UNKNOWN;
                    	v.setNull();
                        state.setValue(v);
                    }
                }
                finally
                {
                    // The iterator is released before its result set, and both are released even
                    // when reading throws.
                    if (tabIt != null)
                        tabIt.release();
                    if (resultSet != null)
                        resultSet.release();
                }
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        IValue value = (IValue)state.getValue();
        // For a null cached value: an all-null subquery gives UNKNOWN, and an empty one gives TRUE
        // for ALL and FALSE for any other subtype.
        if (value.isNull())
        {
        	if (state.bNulls)
        	{
        		return BooleanValue.UNKNOWN;
        	}
        	if (SQLQuantifier.SubType.ALL.equals(eSubtype))
        	{
        		return BooleanValue.TRUE;
        	}
			return BooleanValue.FALSE;
        }
        
        
        BooleanValue output = DataValueFactory.createBooleanValue();
       
        // The function obtains its operands by calling getParameter on this object, and writes its
        // result into output.
        function.execute(context, this, output);

        // when the subquery contained nulls, a TRUE result for ALL and a
        // FALSE result otherwise become UNKNOWN
        if (state.bNulls)
        {
        	// For example, ALL over rows null, 3 where the comparison with 3 is TRUE returns
        	// UNKNOWN.
        	if ((SQLQuantifier.SubType.ALL.equals(eSubtype)) 
        			&& BooleanValue.TRUE.equals(output))
        	{
        		return BooleanValue.UNKNOWN;
        	}
        	else if ((!SQLQuantifier.SubType.ALL.equals(eSubtype)) 
        			&& BooleanValue.FALSE.equals(output))
        	{
        		return BooleanValue.UNKNOWN;
        	}
        }
        
        return output;
    }

    @Override
    public void close(XDataContext context)
    {
        context.removeStateObject(this);
    }

    /**
     * Adds the null flag to the subquery state kept per data context.
     */
    private static class State extends SubQueryState
    {
        // set to true if there are any null values in the subquery
        private boolean bNulls = false;

        State(XDataContext context, List<String> parameters)
        {
            super(context, parameters);
        }
    }

    
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XQUANTIFIEDPREDICATE;
    }

    @Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
	{
		trace.attribute(ATTRIBUTE_FUNCTION, function.toString());

		trace.attribute(ATTRIBUTE_SUBTYPE, eSubtype.key());

		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}

    @Override
	public void capture(PlanningEnvironment env, Element inputNode)
	{		
    	// The contextNo and function attributes must both be present; a missing one throws, and an
    	// unknown function name throws UnsupportedOperationException.
    	setContextNo(Integer.parseInt(inputNode.attribute("contextNo").getValue())); //$NON-NLS-1$
    	
    	String fName = inputNode.attribute(ATTRIBUTE_FUNCTION).getStringValue();
    	ComparisonFunction theFunction = (ComparisonFunction)FunctionManager.getBuiltinFunction(fName);
		if (theFunction == null)
		{
			throw new UnsupportedOperationException(fName);
		}
    	setFunction(theFunction);

    	fName = inputNode.attribute(ATTRIBUTE_SUBTYPE).getStringValue();
    	// The subtype is matched by key; if no key matches, the current subtype (ALL by default)
    	// is kept.
    	for (SQLQuantifier.SubType subType : SQLQuantifier.SubType.values())
    	{
    		if (subType.key().equals(fName))
    		{
    			eSubtype = subType;
    			break;
    		}
    	}
    	
    	super.capture(env, inputNode);
	}		

    public void setFunction(ComparisonFunction theFunction) 
    {
    	// Only the four ordering comparisons are accepted; any other function throws.
    	if (theFunction instanceof GreaterThan
    			|| theFunction instanceof GreaterThanOrEquals
    			|| theFunction instanceof LessThan
    			|| theFunction instanceof LessThanOrEquals)
    	{
    		function = theFunction;
    	}
    	else
    	{
    		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
    				"Unsupported comparison function");
    	}
	}
    
    public ComparisonFunction getFunction()
    {
        return function;
    }

    /**
     * Index 0 evaluates the left expression again on each call; any other index returns the value
     * cached from the subquery.
     */
    public IValue getParameter(XDataContext context, int index)
    {
    	// comparison function evaluator so getting the two parameters.
        if(index == 0)
        {
         	return ((XExpression)getChild(0)).execute(context);
        }
        else
        {
            SubQueryState state = (SubQueryState) context.getStateObject(this);

			return (IValue)state.getValue();
        }
    }
    
    public IValue[] getParameters(XDataContext context)
    {
        // not implemented
        return null;
    }

    /**
     * Always two operands: the left expression and the cached subquery value.
     */
    public int getParameterCount()
    {
        return 2;
    }

    public String getParameterName(int index)
    {
        return null;
    }

    public boolean isParameterLiteral(int index)
    {
        return false;
    }

    public IDataType getParameterType(int index)
    {
        return null;
    }

    public IDataSource getDataSource()
    {
        return null;
    }				

    public SQLAbstractFunction.OnErrorPolicy getOnErrorPolicy()
    {
        throw new UnsupportedOperationException();
    }

}
