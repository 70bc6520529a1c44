/*
 * Counts the rows handed to it without reading any parameter, and gives the total as a long. Each
 * iterate adds one and each remove takes one away, so the state can track a set of rows that grows
 * and shrinks.
 */
package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.LongValue;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class CountStar extends SetFunction 
{
	/**
	 * There is one parameter slot, and it accepts any data type, because only the number of calls
	 * matters.
	 */
	public static final byte[][] ACCEPTED_TYPES = {DataTypeCode.ALL_TYPES};
	
	public CountStar()
	{
		super("CountStar", ACCEPTED_TYPES, false, 0);
	}
	
	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
	{
		return new State();
	}	
	
	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
	{
		return getOutputType(oDataTypes);
	}
	
	/**
	 * The input types are ignored, so the result is a long whatever is being counted.
	 */
	public static IDataType getOutputType(IDataType[] oDataTypes)
	{
		return DataTypeFactory.getLongType();
	}
		
	public static class State implements ISetFunctionState
	{
		private int count = 0;
		
		public long getCount() 
		{
			return count;
		}

		public void iterate(XDataContext context, IParameterEvaluator pEvaluator) 
		{
			// Nulls are counted as well, because the parameter is never evaluated.
			count++;
		}

		public void remove(XDataContext context, IParameterEvaluator pEvaluator) 
		{	
			// This undoes one iterate: three iterates and then one remove leave a count of 1.
			count--;
		}

		public void getResult(XDataContext context, IValue value) 
		{			
			// A new long is built and its contents are copied into the caller's value, so the
			// caller never holds this state's own object.
			LongValue result = DataValueFactory.createLongValue();
			result.set(count);
			value.copyFrom(result);
		}
		
		public void terminate(XDataContext context) {}
	}
}
