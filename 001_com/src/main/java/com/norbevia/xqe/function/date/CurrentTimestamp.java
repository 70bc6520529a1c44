/*
 * Implements the current_timestamp scalar function. It works like current_time but copies the
 * context's execution time into a timestamp-with-time-zone output. getResultDataTypeImpl delegates
 * to the static getOutputType, so the type reported to the caller and the cast in execute always
 * agree.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class CurrentTimestamp extends ScalarFunction
{
    public CurrentTimestamp()
    {
        super("CurrentTimestamp", "current_timestamp");
    }
    
    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException
    {
        final TimestampWithTZValue output = (TimestampWithTZValue) outputArg;
        // No parameter is evaluated; the output's whole value is replaced by the context's
        // execution time.
        output.copyFrom(context.getExecutionTime());
    }
    
    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }

    @Override
    public boolean isNullable(boolean[] argNullable)
    {
        // The result depends only on the context, so it is declared non-nullable whatever the
        // argument flags say.
        return false;
    }
    
    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return DataTypeFactory.getTimestampWithTZType();
    }
}
