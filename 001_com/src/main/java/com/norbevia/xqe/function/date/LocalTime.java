/*
 * Scalar function with no parameters that writes the current system clock reading into its time
 * output. Both getResultDataTypeImpl and the static getOutputType report the time type whatever
 * argument types are passed.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TimeValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class LocalTime extends ScalarFunction {

    public LocalTime() {
        super("LocalTime");
    }

    public void execute(final XDataContext context,
            final IParameterEvaluator pEvaluator, final IValue outputArg) throws XQERuntimeException {
        // The caller supplies the output holder, which must be a TimeValue. The parameter
        // evaluator is never read because the function takes no arguments.
        TimeValue output = (TimeValue) outputArg;
        output.set(System.currentTimeMillis());
    }

    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)  {
        return DataTypeFactory.getTimeType();
    }

    public static IDataType getOutputType(IDataType[] oDataTypes)  {
        return DataTypeFactory.getTimeType();
    }
}
