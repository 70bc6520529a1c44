/*
 * Scalar function with no parameters that writes System.currentTimeMillis, milliseconds since the
 * epoch, into a timestamp output. The instance result-type hook delegates to the static
 * getOutputType, so both report the timestamp type.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TimestampValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class LocalTimestamp extends ScalarFunction {

    public LocalTimestamp() {
        super("LocalTimestamp");
    }

    public void execute(final XDataContext context,
            final IParameterEvaluator pEvaluator, final IValue outputArg) throws XQERuntimeException {
        // The output holder passed in by the caller must be a TimestampValue, or this cast throws
        // ClassCastException.
        TimestampValue output = (TimestampValue) outputArg;
        output.set(System.currentTimeMillis());
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
        return getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes)  {
        return DataTypeFactory.getTimestampType();
    }
}
