package com.norbevia.xqe.function.set;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * This function will return the first value of the input column.
 * It will require a single pass over the data.
 */
public class FirstValue extends SetFunction {
	//Define accepted types
	public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_TYPES };

	public FirstValue() {
		super("FirstValue", "first_value", ACCEPTED_TYPES, false);
	}

	public ISetFunctionState initialize(XDataContext context,
			IParameterEvaluator pEvaluator, IDataType type) {
		return new State(context, type);
	}

	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
		return getOutputType(oDataTypes);
	}

	public static IDataType getOutputType(IDataType[] oDataTypes) {
		return oDataTypes[0];
	}

	/**
	 * Keeps a copy of the first row's value; later rows only raise the count.
	 */
	private static class State implements ISetFunctionState {
		
		//Define the state and counter
		private IValue firstValue;
		private int count;

		State(XDataContext context, IDataType dType) {
			this.count = 0;
			// Created with the local collator, so string comparisons on the result follow the
			// context's collation.
			this.firstValue = dType.createValue(context.getLocalCollator());
		}

		public long getCount() {
			return this.count;
		}

		public void iterate(XDataContext context, IParameterEvaluator pEvaluator) {
			
			//on the first value read, iterate was never called before
			//so store it as the first.
			Value input = (Value) pEvaluator.getParameter(context, 0);
			// The post-increment makes the first call see zero. After a remove brings the count
			// back to zero, the next row overwrites the first value.
			if (this.count++ == 0) {			
				this.firstValue.copyFrom(input);
			}	
		}

		public void remove(XDataContext context, IParameterEvaluator pEvaluator) {
			this.count--;
		}

		//set the result
		public void getResult(XDataContext context, IValue value) {			
			// When no rows have been seen, this returns the freshly created, unset value.
			value.copyFrom(this.firstValue);
		}

		public void terminate(XDataContext context) {}

	}

}
