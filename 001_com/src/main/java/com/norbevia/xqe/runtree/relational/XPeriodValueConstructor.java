/*
 * Builds a period value from two child expressions that each evaluate to a date-time, passing the
 * first and second results to the period's set method. A single result object per node is kept in
 * the data context and overwritten on every execution. The node's data type is a period type
 * derived from the first child's type and cached after the first lookup.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.PeriodType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.PeriodValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

import java.sql.SQLException;

public class XPeriodValueConstructor extends XExpression
{
	private static final long serialVersionUID = 1L;
	
	protected IValue executeImpl(XDataContext context)
	{
		// The first execution in a context creates the value; later ones reuse and overwrite it,
		// so a caller holding an earlier result sees it change.
		PeriodValue result = (PeriodValue)context.getValue(this);
		if (result == null)
		{
			result = DataValueFactory.createPeriodValue((PeriodType)getDataType());
			context.setValue(this, result);
		}
		
		try
		{
			// Only children 0 and 1 are evaluated, and each result must be a DateTimeValue or the
			// cast fails.
			int childCount = 2;
			DateTimeValue[] childValues = new DateTimeValue[2];
			for (int i = 0; i < childCount; i++)
			{
				IExecutable child = (IExecutable)getChild(i);
				childValues[i] = (DateTimeValue)child.execute(context);
			}
			
			result.set(childValues[0], childValues[1]);
			
			return result;
		}
		catch (SQLException e)
		{
			// The checked SQLException is wrapped in an unchecked XQERuntimeException.
			throw new XQERuntimeException(e);
		}
	}
	public IDataType getDataType()
	{
		return getDataType(null, -1);
	}
	public IDataType getDataType(IRowsetInfo rowsetInfo, int referencingNode)
	{
		if (dataType != null)
		{
			return dataType;
		}
		// Only child 0's type is consulted; child 1's type does not affect the period type.
		IDataType baseType = ((IXExpression)getChild(0)).getDataType(rowsetInfo, referencingNode);
		dataType = DataTypeFactory.getPeriodType(baseType);
		return dataType;
	}
	public int getType()
	{
		return XNodeTypeEnum.XPERIODVALUECONSTRUCTOR;
	}
}
