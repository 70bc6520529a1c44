/*
 * Table function named Empty whose result set has no rows. execute reads the first parameter as a
 * Value whose object is the rowset info. It wraps that info in an EmptyResultSet with node id 1.
 * Each iterator that result set hands out returns null from nextImpl on every call. The result
 * type is the row type whatever the argument types are.
 */
package com.norbevia.xqe.function;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;

public class Empty extends TableFunction 
{	
	/**
	 * One argument position, which accepts any type code in ALL_TEXT_TYPES.
	 */
	private final static byte[][] ACCEPTED_TYPES = {DataTypeCode.ALL_TEXT_TYPES};
	
	public Empty() {
		super("Empty", ACCEPTED_TYPES, true);
	}

	@Override
	protected IDataType getResultDataTypeImpl(IDataType[] argumentTypes) {
		return DataTypeFactory.getRowType();
	}

	public static class EmptyResultSet extends XResultSetBase implements ITabularResultSet
	{
		public EmptyResultSet(XDataContext context, IRowsetInfo theRowsetInfo,
				Integer nodeId) {
			super(context, theRowsetInfo, nodeId);
		}

		@Override
		public ITabularIterator getTabularIterator()
		{
			// Each call creates a new EmptyIterator with id 1.
			return new EmptyIterator(getDataContext(), 1);
		}

		@Override
		protected void releaseImpl() {
		}	

		public static class EmptyIterator extends XTabularIterator
		{

			public EmptyIterator(XDataContext theContext, Integer id) {
				super(theContext, id);
			}

			@Override
			public Object nextImpl() 
			{
				return null;
			}
		}
	}
	

	@Override
	public ITabularResultSet execute(XDataContext context,
			IParameterEvaluator evaluator, IRowsetInfo rowsetInfo)
			throws XQERuntimeException {
		Value param = (Value) evaluator.getParameter(context, 0);
		// Throws ClassCastException if the parameter is not a Value or its object is not an
		// IRowsetInfo.
		IRowsetInfo ri = (IRowsetInfo)(param).getObject();
		ITabularResultSet iResultSet = new EmptyResultSet(context, ri, 1);
		return iResultSet;
	}

}
