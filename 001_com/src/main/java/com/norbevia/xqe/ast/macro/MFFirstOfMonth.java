/*
 * Turns a single timestamp string into the string form of the timestamp at the start of its month.
 * The string is parsed into a timestamp-with-time-zone value by the inherited helper, passed as
 * the only argument to the FirstOfMonth scalar function, and the result is rendered with
 * nanoseconds and wrapped as a string value. Any argument count other than one is reported as an
 * argument-count error.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.ArgumentList;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.function.date.FirstOfMonth;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Returns the beginning timestamp of the month (with nanoseconds) from a single timestamp of an unspecified format.
 *
 */
public class MFFirstOfMonth extends MFAbstractBTFunction {

	@Override
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
		IValue theValue;
		final int MIN_NUM_ARGS = 1;
		int numArgs = theFunctionNode.getNumberChildren();
		String inputTimestamp;

		if (numArgs == 1) {
			// single argument: the timestamp string
			inputTimestamp = null;
			theValue = theFunctionNode.getParameter(theContext, 0);
			if (theValue instanceof StringValue) {
				inputTimestamp = theValue.toString();
			} else {
				throwErrorInvalidArgumentType(1, theValue, "string");
			}
			
			// calculate the timestamp
			IScalarFunction func = new FirstOfMonth();
			
			// Parsing of the unspecified input format is left to the inherited helper, and its
			// result becomes the scalar function's only argument.
			TimestampWithTZValue inputDateTimeTZ = createTimestampWithTZValueFromString(inputTimestamp);
			
			TimestampWithTZValue outputDateTime = DataValueFactory.createTimestampWithTZValue();
			Value[] args = new Value[1];
			ArgumentList arguments = new ArgumentList();
			arguments.set(args);
			args[0] = inputDateTimeTZ;
			// The scalar function writes its result into outputDateTime rather than returning it,
			// so that value is read only after this call.
			func.execute(theContext, arguments, outputDateTime);
			StringValue resultValue = DataValueFactory.createStringValue();
			resultValue.set(outputDateTime.getStringWithNanoseconds());
			return resultValue;		
	

		} else {
			throwErrorNumberOfArguments(numArgs, MIN_NUM_ARGS);
		}
		
		return null;
	}
	
	@Override
	public String getFunctionName() {
		return "_first_of_month";
	}

}
