package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.ArrayList;

/**
 * The function searches forward for a given substring in the string (or in each string of an array),
 * optionally from a start position, and returns the 0 based position of the substring found, -1 if not found.
 */
public class MFIndex extends MFAbstractFunction {

	@Override
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
		final int MIN_NUM_ARGS = 2;
		final int MAX_NUM_ARGS = 3;
		Integer position = null;
		StringValue posArg;
		
		int numArgs = theFunctionNode.getNumberChildren();

		if (!(numArgs >= MIN_NUM_ARGS && numArgs <= MAX_NUM_ARGS)) {
			throwErrorNumberOfArguments(numArgs, MIN_NUM_ARGS, MAX_NUM_ARGS);
		}
		
		IValue charArg = theFunctionNode.getParameter(theContext, 1);
		if (!(charArg instanceof StringValue)) {
			throwErrorInvalidArgumentType(2, charArg, "string");
		}
		String substr = charArg.toString();

		if (numArgs == MAX_NUM_ARGS) {
			IValue posArgValue = theFunctionNode.getParameter(theContext, 2);
			if (!(posArgValue instanceof StringValue)) {
				throwErrorInvalidArgumentType(3, posArgValue, "string");
			}
			posArg = (StringValue)posArgValue;
			// The start position is given as a string and turned into an int by getInteger.
			int pos = theFunctionNode.getInteger(posArg);
			position = new Integer(pos);
		}
		
		IValue inVal = theFunctionNode.getParameter(theContext, 0);
		
		if(inVal instanceof ArrayValue) {
			ArrayValue inputArray = (ArrayValue)inVal;
			Value[] inputValues = inputArray.getValues();
			ArrayList<StringValue> outValues = new ArrayList<StringValue>();
			// Each element keeps its place in the result; an element that is not a string throws
			// rather than being skipped.
			for (IValue v :inputValues) {
				StringValue outV = doIndex(v, substr, position);
				outValues.add(outV);
			}
			int outLen = outValues.size();
			ArrayType dType = DataTypeFactory.getArrayType(DataTypeFactory.getStringType(), outLen);
			ArrayValue outputArray = DataValueFactory.createArrayValue(dType);
			outputArray.set(outValues.toArray(new StringValue[outLen]));
			return outputArray;
		}
		return doIndex(inVal, substr, position);
	}

	/**
	 * Method doIndex
	 * Takes an input string value, gets the underlying string, uses String.indexOf to
	 * find the substring and returns the position in a new StringValue.
	 *
	 * @param v   single instance of input string value
	 * @param substr    Substring to find
	 * @param position  starting position
	 *
	 * @return    Returns string with index of substr, -1 if not found
	 */
	protected StringValue doIndex(IValue v, String substr, Integer position) {
		int idx;

		if (!(v instanceof StringValue)) {
			throwErrorInvalidArgumentType(1, v, "string");
		}

		String text = v.toString();
		StringValue outputVal = DataValueFactory.createStringValue();

		if (position == null) {
			idx = text.indexOf(substr);
			// The index is returned as a string such as "3", not as a number.
			outputVal.set(String.valueOf(idx));
		}
		else {
			int pos = position.intValue();
			// String.indexOf treats a negative start as 0 and a start past the end as not found,
			// so it returns -1 there.
			idx = text.indexOf(substr, pos);
			outputVal.set(String.valueOf(idx));
		}
		return outputVal;
	}

	@Override
	public String getFunctionName() {
		return "index";
	}

}
