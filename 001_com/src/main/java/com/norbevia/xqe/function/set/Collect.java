/*
 * Gathers the non-null values of its single argument into a multiset typed by the input type,
 * which is also the element type of the result. The state keeps the multiset and a row count, and
 * hands the multiset to the output value on getResult. Rows cannot be removed.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.MultisetValue;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Collect extends SetFunction
{
	public final static byte ACCEPTED_TYPES[][] = { DataTypeCode.ALL_TYPES };

	public Collect()
	{
		super("Collect", ACCEPTED_TYPES, false);
	}

	@Override
	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
	{
		return new State(type);
	}

	@Override
	public IDataType getResultDataTypeImpl(IDataType[] ins)
	{
		return DataTypeFactory.getMultisetType(ins[0]);
	}

	public static class State implements ISetFunctionState
	{
		private MultisetValue multiSet;
		private int count = 0;

		/**
		 * Leaves multiSet unset; only the typed constructor creates it.
		 */
		public State()
		{

		}

		public State(IDataType dType)
		{
			multiSet = DataValueFactory.createMultisetValue(dType);
		}

		public long getCount()
		{
			return count;
		}

		public void iterate(XDataContext context, IParameterEvaluator pEvaluator)
		{
			IValue input = pEvaluator.getParameter(context, 0);
			// The count is taken before the null check, so null rows are counted but not stored.
			count++;
			if (!input.isNull())
			{
				multiSet.add(input);
			}
		}

		public void remove(XDataContext context, IParameterEvaluator pEvaluator)
		{
			// Removal is not supported, so this aggregate cannot be used where rows are taken back
			// out.
			throw new UnsupportedOperationException();
		}

		/**
		 * The output receives the accumulated multiset as its value.
		 */
		public void getResult(XDataContext context, IValue value)
		{
			((MultisetValue) value).set(multiSet);
		}

		public void terminate(XDataContext context)
		{
		}

	}
}
