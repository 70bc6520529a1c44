/*
 * Implements fractional_seconds_between. It combines each operand's milliseconds and nanoseconds
 * into one long count and subtracts the second from the first. A null operand gives null. The
 * result is declared long, whatever the argument types.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class FractionalSecondsBetween extends ScalarFunction
{
	/**
	 * Both parameters accept the same five codes; the first code in each row is the preferred
	 * type.
	 */
	final static public byte[][] ACCEPTED_TYPES = new byte[][] {
		new byte[] {14, 58, 52, 59, 53},
		new byte[] {14, 58, 52, 59, 53}};

    public FractionalSecondsBetween()
    {
        super("FractionalSecondsBetween", "fractional_seconds_between", ACCEPTED_TYPES);
    }

    public static IDataType getParameterType(int argNo) {
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    @Override
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue outputArg) throws XQERuntimeException
    {
        final DateTimeValue op1 = (DateTimeValue) evaluator.getParameter(context, 0);
        final DateTimeValue op2 = (DateTimeValue) evaluator.getParameter(context, 1);

        if(op1.isNull() || op2.isNull())
        {
            outputArg.setNull();
        }
        else
        {
        	// Each value is milliseconds × 1,000,000 + nanoseconds. For example, 1,500 ms with 250
        	// ns gives 1,500,000,250. The multiplication wraps silently once the magnitude in
        	// milliseconds passes about 9.22 × 10^12.
        	long v1 = op1.getMilliseconds() * 1000000L + op1.getNanoseconds();
        	long v2 = op2.getMilliseconds() * 1000000L + op2.getNanoseconds();
        	
        	((Value)outputArg).set(v1 - v2);
        }
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes) 
    {
        return DataTypeFactory.getLongType();
    }
}
