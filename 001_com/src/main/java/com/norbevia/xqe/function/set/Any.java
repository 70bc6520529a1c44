/*
 * Boolean aggregate that is true when at least one row's argument is true. Its state counts all
 * rows and the rows whose argument is true. Remove undoes one iterate, so the result follows the
 * rows that are currently included, and the result is read only from trueCount.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Any extends SetFunction
{
	public final static byte ACCEPTED_TYPES[][] = { new byte[] { 51 } };

	public Any()
	{
		super("Any", ACCEPTED_TYPES, false);
	}

	@Override
	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
	{
		return new State();
	}

	@Override
	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
	{
		return getOutputType(oDataTypes);
	}

	public static IDataType getOutputType(IDataType[] oDataTypes)
	{
		return DataTypeFactory.getBooleanType();
	}

	public static class State implements ISetFunctionState
	{
		/**
		 * trueCount is reduced by remove, so a removed true row no longer counts.
		 */
		private int trueCount = 0;
		private int count = 0;

		public long getCount()
		{
			return count;
		}

		public void iterate(XDataContext context, IParameterEvaluator pEvaluator)
		{
			Value input = (Value) pEvaluator.getParameter(context, 0);

			// count includes false rows as well; it is what getCount reports.
			count++;
			if (input.getBoolean())
			{
				trueCount++;
			}
		}

		public void remove(XDataContext context, IParameterEvaluator pEvaluator)
		{
			Value input = (Value) pEvaluator.getParameter(context, 0);

			count--;
			if (input.getBoolean())
			{
				trueCount--;
			}
		}

		/**
		 * Rows true, false, true give trueCount 2 and true; removing both true rows brings it to 0
		 * and false. No rows at all also give false rather than null.
		 */
		public void getResult(XDataContext context, IValue value)
		{
			((Value) value).set(trueCount > 0);
		}

		public void terminate(XDataContext context)
		{
		}
	}
}
