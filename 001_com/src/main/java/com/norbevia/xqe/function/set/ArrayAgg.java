/*
 * Gathers the non-null values of its first argument into an array whose element type is that
 * argument's type. Each state stores copies in a list and, at result time, sorts them with the
 * comparator from getComparator when one is set; otherwise it keeps them in arrival order. Rows
 * cannot be removed.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.ValueComparator;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.ArrayList;
import java.util.Arrays;

public class ArrayAgg extends SetFunction
{
	/**
	 * Two argument positions accept any type, but the state reads only position 0.
	 */
	public final static byte ACCEPTED_TYPES[][] = { DataTypeCode.ALL_TYPES, DataTypeCode.ALL_TYPES };

	public ArrayAgg()
	{
		super("ArrayAgg", "array_agg", ACCEPTED_TYPES, false, 1);
	}

	@Override
	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
	{
		// The comparator is taken once when the state is created and used for the final sort.
		return new State(getComparator());
	}

	@Override
	public IDataType getResultDataTypeImpl(IDataType[] ins)
	{
		return DataTypeFactory.getArrayType(ins[0]);
	}

	public static class State implements ISetFunctionState
	{
		private ArrayList<IValue> bag;
		private int count = 0;
		private ValueComparator comparator;

		public State(ValueComparator vComparator)
		{
			bag = new ArrayList<IValue>();
			comparator = vComparator;
		}

		public long getCount()
		{
			return count;
		}

		public void iterate(XDataContext context, IParameterEvaluator pEvaluator)
		{
			IValue input = pEvaluator.getParameter(context, 0);
			if (!input.isNull())
			{
				// The bag stores a copy rather than the evaluator's value object, so the stored
				// values are its own.
				bag.add((IValue) input.copy());
			}
			// count includes null rows even though they are not added to the bag.
			count++;
		}

		public void remove(XDataContext context, IParameterEvaluator pEvaluator)
		{
			// Removal is not supported, so this aggregate cannot be used where rows are taken back
			// out.
			throw new UnsupportedOperationException();
		}

		public void getResult(XDataContext context, IValue value)
		{
			IValue[] values = bag.toArray(new IValue[bag.size()]);

			// Arrays.sort on objects is stable, so values that compare equal keep their arrival
			// order.
			if (comparator != null)
				Arrays.sort(values, 0, values.length, comparator);
			((ArrayValue) value).set(values);
		}

		public void terminate(XDataContext context)
		{
		}

	}
}
