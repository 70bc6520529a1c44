/*
 * Implements the _add_years macro function, which adds a whole number of years to a date or
 * timestamp string and returns the shifted value as a string. executeImpl requires exactly two
 * string arguments and converts the year count into an IntegerValue. It then treats a 10-character
 * first argument as a date and any other length as a timestamp with time zone. Both paths share
 * one two-slot argument array passed to the AddYears scalar function. Conversion failures in
 * either path are turned into macro exceptions by the function node.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.function.ArgumentList;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.function.date.AddYears;
import com.norbevia.xqe.runtree.XDataContext;

public class MFAddYears extends MFAbstractBTFunction{
	public MFAddYears()
    {
        super();
    }
	
	/**
     * Function in the format.
     * 
     * _add_years ( <string>'$YYYY-MM-DD$',
     *     <string>'YEARS' ) 
     *  -- Notes: The first argument may also be a timestamp; a 10 character
     *  value is treated as a date.
     */
	 
	public String getFunctionName()
    {
        return "_add_years";
    }
	
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
        int numArgs = theFunctionNode.getNumberChildren();
        final int numArgsRequired = 2;
        if (numArgs != numArgsRequired) {
            throwErrorNumberOfArguments(numArgs, numArgsRequired);
        }
        
        IValue firstArg;
        IValue secondArg;
        // Get the first argument, is the given date or timestamp
        String inputDateOrTimestamp = null;
        firstArg = theFunctionNode.getParameter(theContext, 0);
        if (firstArg instanceof StringValue) {
            inputDateOrTimestamp = firstArg.toString();
        } else {
        	throwErrorInvalidArgumentType(1, firstArg, "string");
        }
        
        // Get the second argument - the number of years to add to the date
        int  numOfYearsToAdd = 0;
        secondArg = theFunctionNode.getParameter(theContext, 1);
        if (secondArg instanceof StringValue) {
        	// The year count comes from the function node's integer conversion of the second
        	// string; for example '-2' would be passed on as -2 years.
        	numOfYearsToAdd = theFunctionNode.getInteger((StringValue) secondArg);
        } else {
        	throwErrorInvalidArgumentType(2, secondArg, "string");
        }
        IntegerValue numOfYearsValue = DataValueFactory.createIntegerValue();
        numOfYearsValue.set(numOfYearsToAdd);
        IScalarFunction func = new AddYears();
   
        // Prepare the args
        Value[] args = new Value[2];
        // Set up the args list, 
        ArgumentList arguments = new ArgumentList();
        // The argument list wraps args before it is filled; slots 0 and 1 are set in whichever
        // branch runs, just before func.execute.
        arguments.set(args);			
 
        try {
            // add args to the array
            if (inputDateOrTimestamp.length() == 10) {
                // A 10-character value that is not digits in the shape four-two-two, separated by
                // dashes, is rejected here as a string-to-date conversion error rather than tried
                // as a timestamp. For example, 'abcd-ef-gh' fails this check.
                if (!inputDateOrTimestamp.matches("\\d\\d\\d\\d-\\d\\d-\\d\\d")) {
                    throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
                            "string",
                            inputDateOrTimestamp,
                            "date");
                }
                
                DateValue inputDate = DataValueFactory.createDateValue();
                inputDate.set(inputDateOrTimestamp);
        		DateValue outputValue = DataValueFactory.createDateValue();
        		args[0] = inputDate;
        		args[1] = numOfYearsValue;
        		// With a DateValue as the output, the date result is rendered by getString and
        		// carries no time or nanoseconds.
        		func.execute(theContext, arguments, outputValue);
                StringValue resultValue = DataValueFactory.createStringValue();
                resultValue.set(outputValue.getString());
                return resultValue;
                
            } else {
            	TimestampWithTZValue inputDateTimeTZ = DataValueFactory.createTimestampWithTZValue();
            	// Non-10-character input is parsed as a timestamp with time zone by the inherited
            	// helper; that value is what AddYears receives.
            	inputDateTimeTZ =  createTimestampWithTZValueFromString(inputDateOrTimestamp);
                TimestampWithTZValue outputValue = DataValueFactory.createTimestampWithTZValue();
                args[0] = inputDateTimeTZ;
                args[1] = numOfYearsValue;
                func.execute(theContext, arguments, outputValue);
                StringValue resultValue = DataValueFactory.createStringValue();
                // The timestamp result keeps nanoseconds in its string form.
                resultValue.set(outputValue.getStringWithNanoseconds());
                return resultValue;  
            } 
        } catch (ValueConversionException ve) {
            // The format check and any ValueConversionException thrown inside the try are reported
            // through the function node as a macro exception with the localized message.
            throw theFunctionNode.getMacroException(ve.getLocalizedMessage());
        }
    }
}
