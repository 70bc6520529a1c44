/*
 * Implements the current_time scalar function. It reads no parameters and fills the
 * caller-supplied output with the execution time held by the data context. The output is cast to a
 * time-with-time-zone value, so it must have been allocated with the type that
 * getResultDataTypeImpl reports.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TimeWithTZValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class CurrentTime extends ScalarFunction
{
    public CurrentTime()
    {
        super("CurrentTime", "current_time");
    }
    
    @Override
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException
    {
        final TimeWithTZValue output = (TimeWithTZValue) outputArg;
        // copyFrom overwrites the whole output with the context's execution time, so no field left
        // over from an earlier row survives.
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
        // The value comes from the context and not from any argument, so argument nullability is
        // ignored and the result is never null.
        return false;
    }
    
    /**
     * Static so the result type can be found without an instance; the argument types are not
     * consulted.
     */
    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return DataTypeFactory.getTimeWithTZType();
    }
}
