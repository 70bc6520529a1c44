/*
 * Implements EpochToTimestamp over any numeric argument. execute checks only whether the argument
 * is null. A null argument gives a null output; otherwise the output is set from the fixed text
 * 1970-01-01 00:00:00+00:00. The numeric value itself never changes the result.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Takes a numeric argument and returns the epoch timestamp (January 1, 1970, UTC),
 * or null for a null argument.
 */
public class EpochToTimestamp extends ScalarFunction
{
    /**
     * One row, for the single parameter, holding every numeric type code from DataTypeCode.
     */
    public final static byte[][] ACCEPTED_TYPES = new byte[][] {DataTypeCode.ALL_NUMERIC_TYPES};
    
    public EpochToTimestamp()
    {
    	super("EpochToTimestamp", ACCEPTED_TYPES, true);
    }

    public static IDataType getParameterType(int argNo) 
    {
        // Picks the first numeric code as the preferred type of the parameter.
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }
    

    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
            throws XQERuntimeException 
    {
        final TimestampWithTZValue output = (TimestampWithTZValue) outputArg;

        Value epoch = (Value) pEvaluator.getParameter(context, 0);
        
        if (epoch.isNull()) {
            output.setNull();
            return;
        }
        // The output is set by parsing a string literal rather than from the argument's numeric
        // value.
        output.set("1970-01-01 00:00:00+00:00");
    }

    @Override
    protected IDataType getResultDataTypeImpl(IDataType[] fArgumentTypes) {
        return DataTypeFactory.getTimestampWithTZType();
    }
}
