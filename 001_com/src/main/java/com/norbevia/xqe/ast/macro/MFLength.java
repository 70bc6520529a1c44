/*
 * Returns the character count of a string argument as a string value, or, when the argument is an
 * array, an array holding the count of each element. executeImpl checks the argument count and
 * evaluates the single argument. It sends either the whole value or each array element through
 * doLength, which checks the type and does the counting.
 */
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

public class MFLength extends MFAbstractFunction
{

	@Override
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode)
	{
		// Exactly one argument is accepted; any other count is reported through the shared
		// argument-count error.
		int numArgs = theFunctionNode.getNumberChildren();
		if( numArgs != 1 )
		{
			throwErrorNumberOfArguments(numArgs, 1);
		}
		
		IValue arg=theFunctionNode.getParameter(theContext,0);
		
		// Array branch: each element is measured in order, so an input of "ab" and "xyz" yields
		// the strings "2" and "3".
		if (arg instanceof ArrayValue) {
			ArrayValue inputArray = (ArrayValue)arg;
			Value[] inputValues = inputArray.getValues();
			ArrayList<StringValue> outValues = new ArrayList<StringValue>();
			for (IValue v : inputValues) {
				StringValue outV = doLength(v);
				outValues.add(outV);
			}
			int outLen = outValues.size();
			// The result type is a string array sized to the number of outputs, which always
			// equals the input element count.
			ArrayType dType = DataTypeFactory.getArrayType(DataTypeFactory.getStringType(), outLen);
			ArrayValue outputArray = DataValueFactory.createArrayValue(dType);
			outputArray.set(outValues.toArray(new StringValue[outLen]));
			return outputArray;
		} else {
			return doLength(arg);			
		}
	}
	


	protected StringValue doLength(IValue v)
	{
		if (!(v instanceof StringValue))
		{
			throwErrorInvalidArgumentType(1, v, "string");
		}
				
		String stringValue = v.toString();
		StringValue outputVal = DataValueFactory.createStringValue();
		// The count is String.length(), so it counts UTF-16 code units, and an empty string gives
		// "0".
		outputVal.set(String.valueOf(stringValue.length()));
		return outputVal;
	}

	@Override
	public String getFunctionName()
	{
		return "length";
	}

}
