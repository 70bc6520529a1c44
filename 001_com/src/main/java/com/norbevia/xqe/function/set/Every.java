/*
 * Decides whether every input in the set is true. It counts all rows and the true rows, and the
 * result is true when the two counts match. An empty set gives 0 equal to 0, so it returns true.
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

public class Every extends SetFunction {
	//define accept type
	public static final byte[][] ACCEPTED_TYPES = {
        {   51 }};
	
	public Every() {
		super("Every", ACCEPTED_TYPES, false);
	}

	public ISetFunctionState initialize(XDataContext context, IParameterEvaluator pEvaluator, IDataType type) {
		return new State();
	}

	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
	{
		return getOutputType(oDataTypes);
	}
	
	public static IDataType getOutputType(IDataType[] oDataTypes)
	{
		return DataTypeFactory.getBooleanType();
	}

	public static class State implements ISetFunctionState {
		
		//define internal data fields
		private int trueCount = 0;
		/**
		 * The total number of rows, compared against trueCount when the result is read.
		 */
		private int count = 0;
		
		public long getCount() {
			return count;
		}

		public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
			// Parameter 0 is read as a boolean for each row.
			Value value = (Value) pEvaluator.getParameter(context, 0);
			count++;
			if (value.getBoolean( ) )
				trueCount ++;
		}

		public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
			// Removal lowers the total, and lowers trueCount too when the removed row was true.
			Value value = (Value) pEvaluator.getParameter(context, 0);
			// The removed row's parameter is evaluated again here, so it must give the same
			// boolean it gave when that row was iterated.
			count--;
			if (value.getBoolean( ) )
				trueCount --;
		}

		//set result boolean value
		public void getResult(XDataContext context, IValue value) {
			((Value)value).set( count == trueCount);
		}
		
		/**
		 * There is nothing to release, because the state holds only two counters.
		 */
		public void terminate(XDataContext context) {}
		
		
	}

}
