/*
 * Averages a numeric argument, optionally over distinct values through DistinctSetFunctionState,
 * which calls iterateImpl and getResultImpl. The state keeps a running sum in a value of the input
 * type and divides it by the non-null count only when the result is requested. The result type is
 * Sum's output type divided by an integer under Divide's rules. The result format is likewise
 * Sum's format passed through Divide.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IAddable;
import com.norbevia.xqe.data.values.IDivisible;
import com.norbevia.xqe.data.values.ISubtractable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.function.DistinctSetFunctionState;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.function.operator.Divide;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.ArrayList;
import java.util.List;

public class Avg extends SetFunction
{
	public final static byte ACCEPTED_TYPES[][] = { new byte[] { 2, 4, 6, 8, 10, 11, 12, 17, 60, 107 } };

	public Avg()
	{
		super("Avg", ACCEPTED_TYPES, false);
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

	public static IDataType getOutputType(IDataType[] oDataTypes)
	{
		// When the input type is unknown, the result type falls back to double.
		if (oDataTypes[0] == null)
			return DataTypeFactory.getDoubleType();

		IDataType dType1 = Sum.getOutputType(oDataTypes);
		IDataType dType2 = DataTypeFactory.getIntegerType();
		return Divide.getOutputType(new IDataType[] { dType1, dType2 });
	}

	public static class AvgFormatManager extends SetFunctionsFormatManager
	{
		@Override
		protected FormatId calculateFormatId()
		{
			return calculateFormatId(getInputFormatIdList());
		}

		public static FormatId calculateFormatId(List<FormatId> operandIds)
		{
			FormatService service = FormatService.getInstance();
			FormatId sumFormatId = service.formatResult("Sum", operandIds);
			ArrayList<FormatId> divideOperandIds = new ArrayList<FormatId>();
			divideOperandIds.add(sumFormatId);
			// The divisor is a plain count, so it enters the Divide format rule with the empty
			// format.
			divideOperandIds.add(FormatId.EMPTY_FORMAT_FID);
			return service.formatResult("Divide", divideOperandIds);
		}
	}

	public static class State extends DistinctSetFunctionState
	{
		private Value sum;
		private int nonNullCount;
		private int nullCount = 0;
		private int count = 0;

		/**
		 * Collects the formats of the input values seen by this state so the result can carry a
		 * derived format.
		 */
		SetFunctionsFormatManager formatManager = new AvgFormatManager();

		/**
		 * Leaves sum unset; only the three-argument constructor creates it from the input type.
		 */
		public State()
		{

		}

		public State(XDataContext context, IDataType type, boolean isDistinct)
		{
			super(context, type, isDistinct);
			sum = (Value) type.createValue();
		}

		@Override
		protected void iterateImpl(XDataContext context, IValue input)
		{
			// Nulls are counted in count and nullCount so that the result can tell an all-null
			// group from a group with values.
			count++;
			if (input.isNull())
			{
				nullCount++;
				return;
			}
			// A division-by-zero input puts the sum into that state, and getResultImpl passes it
			// on to the result.
			if (((Value) input).isDivByZero())
			{
				sum.setState(ValueState.DIV_BY_ZERO);
			}
			else if (sum.isNull())
			{
				// The sum starts as null, so the first non-null value is copied in rather than
				// added.
				sum.set(input);
			}
			else
			{
				((IAddable) sum).add(input);
			}
			nonNullCount++;
			if (input instanceof Value)
			{
				formatManager.iterateFormat((Value) input);
			}
		}

		public void remove(XDataContext context, IParameterEvaluator pEvaluator)
		{
			Value input = (Value) pEvaluator.getParameter(context, 0);
			count--;
			if (input.isNull())
				nullCount--;
			// Once no rows remain, or only nulls remain, the sum and nonNullCount are reset rather
			// than subtracted. For example, rows 5 and null, after removing 5, leave count 1 and
			// nullCount 1, so the sum resets to 0.
			if (count == 0 || nullCount == count)
			{
				sum.set(0);
				nonNullCount = 0;
			}
			else
			{
				if (!input.isNull())
				{
					((ISubtractable) sum).subtract(input);
					nonNullCount--;
				}
			}
		}

		public long getCount()
		{
			return count;
		}

		@Override
		protected void getResultImpl(XDataContext context, IValue output)
		{
			Value value = (Value) output;
			// Values 4, null and 8 give count 3, nullCount 1, sum 12 and nonNullCount 2, so the
			// result is 12 / 2 = 6. No rows, or only nulls, give null.
			if (count == 0 || nullCount == count)
			{
				value.setNull();
			}
			else
			{
				// The output first takes the sum and, in the normal case, is then divided in place
				// by nonNullCount.
				value.set(sum);
				if (sum.isDivByZero())
				{
					value.setState(ValueState.DIV_BY_ZERO);
				}
				// A NaN sum yields a NaN double result
				else if (sum instanceof NumericValue && sum.getDouble() != sum.getDouble())
				{
					value = DataValueFactory.createDoubleValue();
					value.set(Double.NaN);
				}
				else
				{
					((IDivisible) value).divide(DataValueFactory.convertObjectToIValue(nonNullCount));
				}
				value.setFormatId(formatManager.getResultFormat());
			}
		}
	}
}
