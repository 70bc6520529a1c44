/*
 * Turns a single timestamp string into the string form of the last timestamp of its month. The
 * inherited helper parses the string into a timestamp-with-time-zone value, which becomes the
 * first entry of the argument list handed to the LastOfMonth scalar function. That function fills
 * outputDateTime, which is then rendered with nanoseconds and returned as a string value. Any
 * argument count other than one is reported as an argument-count error.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.ArgumentList;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.function.date.LastOfMonth;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Returns the last timestamp of the month (with nanoseconds) from a single timestamp of an unspecified format.
 *
 */
public class MFLastOfMonth extends MFAbstractBTFunction {

	@Override
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
		IValue theValue;
		final int MIN_NUM_ARGS = 1;
		int numArgs = theFunctionNode.getNumberChildren();
		String inputTimestamp;
	
		if (numArgs == MIN_NUM_ARGS) {
			// single argument: the timestamp string
			inputTimestamp = null;
			theValue = theFunctionNode.getParameter(theContext, 0);
			if (theValue instanceof StringValue) {
				inputTimestamp = theValue.toString();
			} else {
				throwErrorInvalidArgumentType(1, theValue, "string");
			}
			
			// calculate the timestamp
			IScalarFunction func = new LastOfMonth();
			
			
			TimestampWithTZValue inputDateTimeTZ = createTimestampWithTZValueFromString(inputTimestamp);
	        
			TimestampWithTZValue outputDateTime = DataValueFactory.createTimestampWithTZValue();
	        Value[] args = new Value[2];
	        ArgumentList arguments = new ArgumentList();
	        arguments.set(args);
	        args[0] = inputDateTimeTZ;
			// outputDateTime is created empty and holds the answer only after execute returns, so
			// it must not be read before this call.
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
		return "_last_of_month";
	}

}
