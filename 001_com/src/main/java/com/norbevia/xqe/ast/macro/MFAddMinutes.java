package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.ArgumentList;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.function.date.AddMinutes;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Macro function _add_minutes: adds a whole number of minutes to a timestamp string and returns
 * the result as a string with nanoseconds.
 */
public class MFAddMinutes extends MFAbstractBTFunction{
	
	public MFAddMinutes()
    {
        super();
    }
	
	/**
     * Function in the format.
     * 
     * _add_minutes (
     *      <string>'$YYYY-MM-DDTHH:mm:ss.NNNNNNNNN$',
     *     <string>'MINUTES'
     *  ) 
     *  -- Notes:
     *        
     *  This function will return data in the format of $YYYY-MM-DDTHH:mm:ss.NNNNNNNNN$ 
     *   			so that the caller has all the nanoseconds.
     */
	
	public String getFunctionName()
    {
        return "_add_minutes";
    }
	
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
        int numArgs = theFunctionNode.getNumberChildren();
        final int numArgsRequired = 2;
        if (numArgs != numArgsRequired) {
            // Exactly two arguments are accepted; any other count raises an error before any
            // argument is evaluated.
            throwErrorNumberOfArguments(numArgs, numArgsRequired);
        }
        
        IValue firstArg;
        IValue secondArg;
        // Get the first argument, is the given timestamp 
        String inputTimestamp = null;
        firstArg = theFunctionNode.getParameter(theContext, 0);
        if (firstArg instanceof StringValue) {
        	inputTimestamp = firstArg.toString();
        } else {
        	throwErrorInvalidArgumentType(1, firstArg, "string");
        }
        
        // Get the second argument - the number minutes to add to the timestamp
        int  numOfMinutesToAdd = 0;
        secondArg = theFunctionNode.getParameter(theContext, 1);
        if (secondArg instanceof StringValue) {
        	// The minute count arrives as a string and is parsed to an int by getInteger, so a
        	// fractional count like '1.5' is not accepted here as it is by _add_seconds.
        	numOfMinutesToAdd = theFunctionNode.getInteger((StringValue) secondArg);
        } else {
        	throwErrorInvalidArgumentType(2, secondArg, "string");
        }

        // function to apply
        IScalarFunction func = new AddMinutes();
        // inputAsDateTimeTZ  
        TimestampWithTZValue inputDateTimeTZ = createTimestampWithTZValueFromString(inputTimestamp);
        
        // integer value containing the number of minutes 
        IntegerValue numOfMinutesValue = DataValueFactory.createIntegerValue();
        numOfMinutesValue.set(numOfMinutesToAdd);
        
        // provide value for storage of output datettime

        TimestampWithTZValue outputDateTime = DataValueFactory.createTimestampWithTZValue();

        Value[] args = new Value[2];
        // Set up the args list, 
        ArgumentList arguments = new ArgumentList();
        arguments.set(args);
        
        // add args to the array
        args[0] = inputDateTimeTZ;
        args[1] = numOfMinutesValue;
        
        // The args array is filled after arguments.set(args) and is still seen by the call, so the
        // list holds the array itself rather than a snapshot of its slots at set time.
        func.execute(theContext, arguments, outputDateTime);
      
        StringValue resultValue = DataValueFactory.createStringValue();

        // The result keeps all nine fraction digits, so a caller can feed it back into another
        // _add_* macro without losing nanoseconds.
        resultValue.set(outputDateTime.getStringWithNanoseconds());

        return resultValue;  
    }
}
