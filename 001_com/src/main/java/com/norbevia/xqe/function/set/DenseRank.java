package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * 
 * <p>Execution Algorithm</p>
 * <p>
 * To calculate dense rank following information is calculated during execution: <br>
 * 1. Incrementing rank value only when there is a change in distinct  rows, as evaluated
 * by relative rankCompute parameters.<br>
 * 2. Counting rows, so that an empty set yields null.
 * At end of execution result value is calculated on the basis above information.
 * 
 */
public class DenseRank extends SetFunction 
{
	public static final byte[][] ACCEPTED_TYPES = {DataTypeCode.ALL_TYPES, DataTypeCode.ALL_TYPES };
	
	public DenseRank() 
	{
		super("DenseRank", "dense_rank", ACCEPTED_TYPES, false, 0);
	}
	
	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type)
	{
		return new State();
	}
	
	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
	{
		return getOutputType(oDataTypes);
	}
	
	public static IDataType getOutputType(IDataType[] oDataTypes)
	{
		return DataTypeFactory.getIntegerType();
	}
	
	public boolean isAggregate() 
	{
		return false;
	}

	public boolean isTwoPass() 
	{
		return false;
	}	
	
	/**
	 * Single pass; the boolean parameter must be true exactly when a row differs from the previous
	 * row in sorted order.
	 */
	public static class State implements ISetFunctionState
	{
		// number of rows processed
		private int count = 0;
		// rank value
		private int rank = 1;
		
		public long getCount() 
		{
			return count;
		}

		
		public void iterate(XDataContext context, IParameterEvaluator pEvaluator) 
		{
			//iterate depending upon the boolean result.
			BooleanValue value = (BooleanValue) pEvaluator.getParameter(context, 0);
			// Ties leave the rank unchanged, so ranks have no gaps: values 3,3,5 give ranks 1,1,2.
			if( value.getBoolean( ) )
				rank++;
			// No of rows processed
			count ++;
		}

		public void remove(XDataContext context, IParameterEvaluator pEvaluator) 
		{	
			throw new UnsupportedOperationException( );
		}

		public void getResult(XDataContext context, IValue value) 
		{			
			// No rows seen gives null rather than rank 1.
			if( count <= 0 ) 
				value.setNull( );
			else
				((IntegerValue) value).set(rank);
		}
		
		public void terminate(XDataContext context) {}
	}	
}
