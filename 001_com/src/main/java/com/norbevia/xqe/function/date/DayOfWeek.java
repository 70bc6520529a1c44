/*
 * Implements day_of_week. It returns the weekday number of a date-like value, renumbered so that a
 * chosen week-start day counts as day 1. execute evaluates both parameters, gives null if either
 * is null, and otherwise shifts the value from dayOfWeek by the week start. The result is always
 * an integer.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class DayOfWeek extends ScalarFunction
{
	/**
	 * One row per parameter: the first row holds the codes accepted for the date argument, the
	 * second those for the week-start argument. getParameterType returns the first code of a row
	 * as that parameter's type.
	 */
	final static public byte[][] ACCEPTED_TYPES = new byte[][] {
		new byte[] {57, 59, 53},
		new byte[] {4, 6, 8}};

    public DayOfWeek()
    {
        super("DayOfWeek", "day_of_week", ACCEPTED_TYPES, true);
    }

    public static IDataType getParameterType(int argNo) {
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException
    {
    	final DateTimeValue input = (DateTimeValue) pEvaluator.getParameter(context, 0);
    	final Value input2 = (Value) pEvaluator.getParameter(context, 1);
    	final IntegerValue output = (IntegerValue) outputArg;

        if(input.isNull() || input2.isNull())
        {
        	output.setNull();
        	return;
        }
        
        int dow = input.dayOfWeek();
        
        // Read as an integer whatever the argument's accepted type; a start of 1 leaves the value
        // unchanged.
        int beginningOfWeek = input2.getInteger();
        
        if(beginningOfWeek != 1) // shift so that beginningOfWeek becomes day 1
        {
        	// Example: a dayOfWeek of 1 with a start of 3 gives 1 - 2 = -1, which wraps to 6; a
        	// dayOfWeek of 5 with a start of 3 gives 3. A single +7 keeps the result in 1..7 only
        	// when both inputs are in 1..7.
        	dow -= (beginningOfWeek - 1);
        	if(dow < 1)
        		dow += 7;
        }
        
        output.set(dow);
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes) 
    {
        return DataTypeFactory.getIntegerType();
    }
}
