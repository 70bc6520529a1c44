/*
 * Counts the non-null values of its argument. The distinct variant goes through
 * DistinctSetFunctionState, which calls iterateImpl and getResultImpl. Remove reads the argument
 * directly and takes back only non-null rows. The result is a long built in a new LongValue and
 * copied into the output.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.LongValue;
import com.norbevia.xqe.function.DistinctSetFunctionState;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Count extends SetFunction
{
	public final static byte ACCEPTED_TYPES[][] = { DataTypeCode.ALL_TYPES };

	public Count()
	{
		super("Count", ACCEPTED_TYPES, false);
	}

	@Override
	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
	{
		return new State(context, type, isDistinct());
	}

	@Override
	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
	{
		return getOutputType(oDataTypes);
	}

	/**
	 * getOutputType and the overridden getResultDataType both give long, so the input types never
	 * change the result type.
	 */
	public static IDataType getOutputType(IDataType[] oDataTypes)
	{
		return DataTypeFactory.getLongType();
	}

	@Override
	public IDataType getResultDataType(IDataType[] oDataTypes)
	{
		// The result is always LONG, whatever the input types
		return DataTypeFactory.getLongType();
	}

	public static class State extends DistinctSetFunctionState
	{
		/**
		 * Unlike the other states in this package, count holds only non-null rows.
		 */
		private int count = 0;

		public State()
		{

		}

		public State(XDataContext context, IDataType type, boolean isDistinct)
		{
			super(context, type, isDistinct);
		}

		public long getCount()
		{
			return count;
		}

		public void iterateImpl(XDataContext context, IValue input)
		{
			// Inputs a, null, b give count 2.
			if (!input.isNull())
			{
				count++;
			}
		}

		public void remove(XDataContext context, IParameterEvaluator pEvaluator)
		{
			// A null row was never counted by iterateImpl, so removing it leaves the count as it is.
			if (!pEvaluator.getParameter(context, 0).isNull())
			{
				count--;
			}
		}

		@Override
		protected void getResultImpl(XDataContext context, IValue value)
		{
			// The count is put into a new LongValue and copied into the output, rather than set on
			// the output directly.
			LongValue result = DataValueFactory.createLongValue();
			result.set(count);
			value.copyFrom(result);
		}
	}
}
