/*
 * Computes the sample variance of numeric inputs as a double. The State keeps the number of rows,
 * the number of nulls, the sum and the sum of squares, so remove can subtract a row that leaves a
 * moving window. getResult divides by one less than the non-null count and takes its display
 * format from a variance format rule over the inputs' formats. StdDevSamp's state extends this
 * one.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class VarSamp extends SetFunction
{
	public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_NUMERIC_TYPES };

	public VarSamp()
	{
		super("VarSamp", "var_samp", ACCEPTED_TYPES, false);
	}

	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
	{
		return new State(type);
	}

	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
	{
		return getOutputType(oDataTypes);
	}
	
	public static IDataType getOutputType(IDataType[] oDataTypes) {
        return DataTypeFactory.getDoubleType();
    }

	public static class State implements ISetFunctionState
	{
		private double sum;
		private double sumOfSquares;
		private int count;
		
		/**
		 * Counted separately so the divisor uses non-null rows only.
		 */
		private int nullCount;
		
		/**
		 * Protected so StdDevSamp's state can swap in its own format manager.
		 */
		protected SetFunctionsFormatManager formatManager = new VarSampFormatManager();
		
		public State()
		{
		    super();
		}
		
		public State(IDataType type)
		{
		    super();
		    sum = 0.0;
		    sumOfSquares = 0.0;
		}

		public long getCount() 
		{
			return count;
		}
		
		public void iterate(XDataContext context, IParameterEvaluator pEvaluator)
		{
		    Value input = (Value)pEvaluator.getParameter(context,0);
		    count++;
		    if (input.isNull()) {
		        nullCount++;
		        return;
		    }
	        // Nulls are counted but add nothing to the sums or to the format manager.
	        sum += input.getDouble();
	        sumOfSquares += input.getDouble() * input.getDouble();
	        formatManager.iterateFormat(input);
		}
		
		public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
		    Value input = (Value)pEvaluator.getParameter(context,0);
		    count--;
		    if (input.isNull()) {
		        nullCount--;
		        return;
		    }
	        // Undoes one iterate call for a row leaving the window; the same value must be passed
	        // back so both sums return to their earlier totals.
	        sum -= input.getDouble();
	        sumOfSquares -= input.getDouble() * input.getDouble();
		}
		
		public void getResult(XDataContext context, IValue iValue)
		{
			Value value = (Value)iValue;
			int nonNullCount = count - nullCount;
			if ((count == 0) || (nonNullCount == 0)) {
                value.setNull();
            } else {
			    // A single value has no sample variance, so the result is null.
			    if (nonNullCount == 1) {
			        value.setNull();
			    } else {
			        // The variance is (sumOfSquares - sum²/n)/(n-1): for 1, 3, 5, a sum of 9 and a
			        // sumOfSquares of 35 give (35 - 27)/2 = 4.
			        double num1 = ((sum * sum) / nonNullCount);	
			        double result = (sumOfSquares - num1) / (nonNullCount - 1);
			        value.set(result);
			    }
			    value.setFormatId(formatManager.getResultFormat());
			}
		}

		public void terminate(XDataContext context)
		{
			// doNotning
		}

	}
	
	public static class VarSampFormatManager extends SetFunctionsFormatManager {
	    
	    protected FormatId calculateFormatId() {
	        FormatService service = FormatService.getInstance();
	        return service.formatResult("Variance",
	                getInputFormatIdList());
	    }
	    
	}

}
