/*
 * Computes the population variance of numeric inputs as a double. The State keeps the number of
 * rows, the number of nulls, the sum and the sum of squares, so each row costs constant work and
 * remove can subtract a row for a moving window. getResult derives the variance from these numbers
 * and takes its display format from a variance format rule over the inputs' formats. StdDevPop's
 * state extends this one.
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

public class VarPop extends SetFunction
{
	public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_NUMERIC_TYPES };

	public VarPop()
	{
		super("VarPop", "var_pop", ACCEPTED_TYPES, false);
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
		/**
		 * Running totals are kept as doubles whatever the input type, read through getDouble.
		 */
		private double sum;
		private double sumOfSquares;
		private int count;
		
		/**
		 * Counted separately so getResult can divide by the number of non-null rows only.
		 */
		private int nullCount;

	    /**
	     * Protected so StdDevPop's state can swap in its own format manager.
	     */
	    protected SetFunctionsFormatManager formatManager = new VarPopFormatManager();
	    		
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
		    sum += input.getDouble();
		    sumOfSquares += input.getDouble() * input.getDouble();
		    // Only non-null inputs reach the format manager; remove does not take a format back
		    // out.
		    formatManager.iterateFormat(input);
		}
		
		public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
		    Value input = (Value)pEvaluator.getParameter(context,0);
		    count--;
		    if (input.isNull()) {
		        nullCount--;
		        return;
		    }
	        sum -= input.getDouble();
	        sumOfSquares -= input.getDouble() * input.getDouble();
		}
		
		public void getResult(XDataContext context, IValue iValue)
		{
			Value value = (Value)iValue;
			int nonNullCount = count - nullCount;
			// No rows, or only nulls, give a null result with no format set.
			if ((count == 0) || (nonNullCount == 0)) {
			    value.setNull();
			} else {
    			// A single value has zero spread. Otherwise the variance is (sumOfSquares -
    			// sum²/n)/n: for 1, 3, 5, a sum of 9 and a sumOfSquares of 35 give (35 - 27)/3 =
    			// 8/3.
    			if (nonNullCount == 1) {
    		        value.set(0);
    		    } else {
    		        double num1 = ((sum * sum) / nonNullCount);	
    		        double result = (sumOfSquares - num1) / nonNullCount;
    		        value.set(result);
    		    }
    			value.setFormatId(formatManager.getResultFormat());
			}
		}

		public void terminate(XDataContext context)
		{
			// doNothing
		}  
	}
	
    public static class VarPopFormatManager extends SetFunctionsFormatManager {
        
        protected FormatId calculateFormatId() {
            FormatService service = FormatService.getInstance();
            return service.formatResult("Variance",
                    getInputFormatIdList());
        }
        
    }
}
