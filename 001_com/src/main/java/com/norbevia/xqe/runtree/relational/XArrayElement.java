/*
 * Evaluates an array expression and an index expression, then returns the element of the array at
 * that index. Both the result's data type and its name come from the array expression rather than
 * from the element.
 */
package com.norbevia.xqe.runtree.relational;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.runtree.IXExpression;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;

public class XArrayElement extends XExpression
{
	private static final long serialVersionUID = 1L;

	// **********************************************************************
	protected IValue executeImpl (XDataContext context)
	{
		// Both children are evaluated in order: child 0 must yield an ArrayValue and child 1 a
		// value that can be read as an integer, or the casts below fail.
		Value[] values = new Value[2];
		for (int i = 0; i < 2; ++i)
		{
			values[i] = (Value) ((IExecutable) getChild(i)).execute(context);
		}

		ArrayValue array = (ArrayValue) values[0];
		// the array index is one-based
		int       index  = values[1].getInteger() - 1;
		
		// For example, an index value of 1 becomes 0 here, so the first element of the array is
		// returned.
		return array.getElement(index);
	} // executeImpl ()
	
	// **********************************************************************
	public int getType()
	{
		return XNodeTypeEnum.XRESERVED;
	} // getType ()

	// **********************************************************************
	public IDataType getDataType (IRowsetInfo rowsetInfo, int orderBy)
	{
		// The node reports the array child's data type as its own, not a type derived for a single
		// element.
		return ((IXExpression) getChild(0)).getDataType (rowsetInfo, orderBy);
	} // getDataType ()
	
	// **********************************************************************
	@Override
	public String getName (IRowsetInfo rowsetInfo, int orderBy)
	{
		return ((IXExpression) getChild(0)).getName(rowsetInfo, orderBy);
	} // getName ()

} // XArrayElement
