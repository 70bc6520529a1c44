package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DecimalValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.function.ArgumentList;
import com.norbevia.xqe.function.IScalarFunction;
import com.norbevia.xqe.function.date.AddSeconds;
import com.norbevia.xqe.runtree.XDataContext;

import java.math.BigDecimal;

/**
 * Macro function _add_seconds: adds a possibly fractional number of seconds to a timestamp string,
 * e.g. '1.5' adds one and a half seconds.
 */
public class MFAddSeconds extends MFAbstractBTFunction{
	public MFAddSeconds()
    {
        super();
    }
	
	/**
     * Function in the format.
     * 
     * _add_seconds ( <string>'$YYYY-MM-DDTHH:mm:ss.NNNNNNNNN$',
     *     <string>'SECONDS' ) 
     *  -- Notes: The seconds may contain a fraction. The result is returned
     *  with nanoseconds.
     */
	
	public String getFunctionName()
    {
        return "_add_seconds";
    }
	
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
        int numArgs = theFunctionNode.getNumberChildren();
        final int numArgsRequired = 2;
        if (numArgs != numArgsRequired) {
            // Exactly two arguments are accepted; any other count raises an error.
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
        
        // Get the second argument - the number of seconds to add to the timestamp
        BigDecimal fractionOfSecondsToAdd = BigDecimal.ZERO;
        secondArg = theFunctionNode.getParameter(theContext, 1);
        if (secondArg instanceof StringValue) {
        	// BigDecimal keeps the fraction exactly; a string that is not a number makes the
        	// BigDecimal constructor throw NumberFormatException, which is not turned into a macro
        	// error here.
        	fractionOfSecondsToAdd = new BigDecimal(secondArg.toString());
        } else {
        	throwErrorInvalidArgumentType(2, secondArg, "string");
        }

        IScalarFunction func = new AddSeconds();
        // inputAsDateTimeTZ  
        TimestampWithTZValue inputDateTimeTZ = createTimestampWithTZValueFromString(inputTimestamp);
        
        // decimal value containing the number of seconds 
        DecimalValue fractionOfSecondsValue = DataValueFactory.createDecimalValue();
        fractionOfSecondsValue.set(fractionOfSecondsToAdd);
        
        // provide value for storage of output datettime

        TimestampWithTZValue outputDateTime = DataValueFactory.createTimestampWithTZValue();

        // Prepare the args
        Value[] args = new Value[2];
        // Set up the args list, 
        ArgumentList arguments = new ArgumentList();
        arguments.set(args);			
 
        // add args to the array
        args[0] = inputDateTimeTZ;
        args[1] = fractionOfSecondsValue;
        
        func.execute(theContext, arguments, outputDateTime);
      
        StringValue resultValue = DataValueFactory.createStringValue();
        // The result keeps all nine fraction digits, so sub-second amounts added above stay
        // visible.
        resultValue.set(outputDateTime.getStringWithNanoseconds());
        return resultValue;  
    }
}
