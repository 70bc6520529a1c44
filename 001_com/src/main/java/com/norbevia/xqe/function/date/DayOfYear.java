/*
 * Implements day_of_year. It evaluates its single date-like parameter and writes the value's own
 * dayOfYear into an integer output, or null when the input is null. The accepted-types table
 * drives getParameterType, and getResultDataTypeImpl always reports the integer type, whatever the
 * input.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class DayOfYear extends ScalarFunction
{
	/**
	 * Single row for the one parameter; getParameterType returns its first code as the preferred
	 * type.
	 */
	final static public byte[][] ACCEPTED_TYPES = new byte[][] {
		new byte[] {57, 59, 53}};

    public DayOfYear()
    {
        super("DayOfYear", "day_of_year", ACCEPTED_TYPES, true);
    }

    public static IDataType getParameterType(int argNo) {
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException
    {
    	final DateTimeValue input = (DateTimeValue) pEvaluator.getParameter(context, 0);
    	final IntegerValue output = (IntegerValue) outputArg;

        // A null input must set the output null explicitly and return; otherwise the output would
        // keep whatever value it held before.
        if(input.isNull())
        {
        	output.setNull();
        	return;
        }
        
        output.set(input.dayOfYear());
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
