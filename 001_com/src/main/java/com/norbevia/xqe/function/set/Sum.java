/*
 * Adds up a column's non-null values into one value of the input type, kept in a State that can
 * also take rows back out, so a moving window can be summed. Null inputs are counted but skipped,
 * a divide-by-zero input puts the sum into that state, and the result's format comes from a sum
 * format rule over the inputs' formats. The output type is the type that adding two inputs gives,
 * widened for decimals and integers.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.values.IAddable;
import com.norbevia.xqe.data.values.ISubtractable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.function.DistinctSetFunctionState;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.function.operator.Add;
import com.norbevia.xqe.runtree.XDataContext;

public class Sum extends SetFunction
{
	/**
	 * Lowest precision given to a decimal sum so that adding many values has room to grow.
	 */
	private static final int MIN_OUTPUT_DECIMAL_PRECISION = 38;
	
	public static final byte[][] ACCEPTED_TYPES = { { 4, 6, 8, 10, 11, 12, 17, 60, 107 } };
	
	public Sum()
	{
		super("Sum", ACCEPTED_TYPES, false);
	}

	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
	{
		return new State(context, type, isDistinct());
	}
	
	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }
	
	public static IDataType getOutputType(IDataType[] oDataTypes) {
        // Starts from the type of adding the input to itself, then widens it. A decimal below
        // precision 38 becomes precision 38 at the same scale, so DECIMAL(10,2) sums as
        // DECIMAL(38,2), while precision 0 is left as it is. Any integer type becomes a long with
        // the same scale.
        IDataType dType = Add.getOutputType(new IDataType[] {oDataTypes[0], oDataTypes[0]});
        if (dType instanceof DecimalType) {
            DecimalType decimal = (DecimalType)dType;
            if (decimal.getPrecision() < MIN_OUTPUT_DECIMAL_PRECISION && decimal.getPrecision() != 0) {
                dType = DataTypeFactory.getDecimalType(MIN_OUTPUT_DECIMAL_PRECISION, decimal.getScale());
            }
        } else if(dType instanceof IntegerType) {
            dType = DataTypeFactory.getLongType(dType.getScale());
        }
        return dType;
    }
	
	public static class State extends DistinctSetFunctionState
	{
		/**
		 * Starts as a null value of the input type, is copied from the first non-null input, then
		 * added to.
		 */
		private Value sum;
		
		private int count;
		private int nullCount;

		private SumFormatManager formatManager = new SumFormatManager();
		
		public State()
		{
			super();
		}
		
		public State(XDataContext context, IDataType type, boolean isDistinct)
		{
			super(context, type, isDistinct);
			setType(type);
		}
		
		public void setType(IDataType type)
	    {
			sum = (Value) type.createValue();
	    }

		public long getCount() 
		{
			return count;
		}
		
		protected void iterateImpl(XDataContext context, IValue input)
		{
			Value value = (Value)input;
			count++;
			if (value.isNull()) {
				nullCount++;
				return;
			}
			formatManager.iterateFormat(value);
			// A divide-by-zero input sets the sum's state rather than its number.
			if (value.isDivByZero()) {
				sum.setState(ValueState.DIV_BY_ZERO);
			} else if (sum.isNull()) {
				sum.set(value);
			} else {
				((IAddable)sum).add(value);
			}
		}
		
		/**
		 * Does the very same thing as iterate but with opposite sign.
		 */
		public void remove(XDataContext context, IParameterEvaluator pEvaluator)
		{
			Value input = (Value) pEvaluator.getParameter(context, 0);
			count--;
			if (input.isNull()) {
				nullCount--;
			} else {
				((ISubtractable)sum).subtract(input);
			}
			// Once the window holds no rows or only nulls, the sum goes back to null, so the next
			// iterate copies instead of adding. For example, adding 5 and a null and then removing
			// 5 leaves count 1 and nullCount 1, so the sum is null.
			if (count == nullCount || count == 0) {
				sum.setNull();
			}
		}
		
		protected void getResultImpl(XDataContext context, IValue value)
		{
			// The format is stamped on the running sum before it is copied into the caller's
			// value.
			sum.setFormatId(formatManager.getResultFormat());
			value.copyFrom(sum);
		}
	}
	
	public static class SumFormatManager extends SetFunctionsFormatManager {
		protected FormatId calculateFormatId() {
			FormatService service = FormatService.getInstance();
			return service.formatResult("Sum", getInputFormatIdList());
		}
	}
}
