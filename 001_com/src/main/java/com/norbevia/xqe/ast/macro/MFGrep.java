/*
 * Filters an array down to the string elements that match a pattern. The first argument is parsed
 * once into an MFPatternMatch. Each array element that is a StringValue is then tested with
 * passesPattern and kept in its original order, and all other elements are dropped without error.
 * Matches come back as a new string-typed array whose declared size equals the match count.
 * Exactly two arguments are required, the pattern first and the array second.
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

/**
 * The grep(pattern, array) function looks through the array, and returns an array with just the string elements
 * that match the pattern. The pattern is parsed and matched by MFPatternMatch.
 *
 */
public class MFGrep extends MFAbstractFunction {

	@Override
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
		IValue theValue;
		final int MIN_NUM_ARGS = 2;
		int numArgs = theFunctionNode.getNumberChildren();
		MFPatternMatch patternMatcher;
		String pattern = null;
 
		if (numArgs == MIN_NUM_ARGS) {
			// get pattern
			patternMatcher = new MFPatternMatch();
			theValue = theFunctionNode.getParameter(theContext, 0);
			if(theValue instanceof StringValue) {
				pattern = theValue.toString();
				patternMatcher.parsePattern(pattern);
			} else {
				throwErrorInvalidArgumentType(1, theValue, "string");
			}
			
			// get array of values
			theValue = theFunctionNode.getParameter(theContext, 1);
			if(theValue instanceof ArrayValue) {
				Value[] valueArray = ((ArrayValue) theValue).getValues();
				ArrayList<Value> resultArray = new ArrayList<Value>();
				
				for (Value value : valueArray) {
					if (value instanceof StringValue) {
						String valueStr = value.toString();
						// For example, the elements 'a', 5, 'b' yield at most 'a' and 'b', and the
						// number 5 is never tested.
						if (patternMatcher.passesPattern(valueStr)) {
							resultArray.add(value);
						}						
					}
				}
				ArrayType dType = DataTypeFactory.getArrayType(DataTypeFactory.getStringType(), resultArray.size());
				ArrayValue outputVal = DataValueFactory.createArrayValue(dType);
				StringValue[] typedArray = new StringValue[0];
				// Only StringValue elements enter resultArray, so copying into a StringValue array
				// meets no mismatched element. With no matches the result is an empty array of
				// declared size 0.
				outputVal.set(resultArray.toArray(typedArray));
				return outputVal;					
			} else {
				throwErrorInvalidArgumentType(2, theValue, "array");
			}		
		} else {
			throwErrorNumberOfArguments(numArgs, MIN_NUM_ARGS);
		}

		return null;
	}

	@Override
	public String getFunctionName() {
		return "grep";
	}

}
