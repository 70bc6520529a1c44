/*
 * Computes the base-10 logarithm of one numeric argument as a double. If the input is not OK, its
 * state is copied to the output instead. Only in the OK case is the value computed by
 * StrictMath.log10 and stored.
 */
package com.norbevia.xqe.function.numeric;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Log10 extends ScalarFunction
{
    public static final byte[][] ACCEPTED_TYPES =
    {
        DataTypeCode.ALL_NUMERIC_TYPES
    };

    public Log10()
    {
        super("Log10", ACCEPTED_TYPES);
    }

    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return Log10.getOutputType(oDataTypes);
    }

    /**
     * The result is always double, whatever the argument types are, so oDataTypes is never read.
     */
    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return DataTypeFactory.getDoubleType();
    }

    public static IDataType getParameterType(int argNo)
    {
        // Reports smallint for every argNo.
        return DataTypeFactory.getSmallintType();
    }

    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
        throws XQERuntimeException
    {
        Value input = (Value)pEvaluator.getParameter(context, 0);

        // A non-OK input passes its state straight to the output, and the logarithm is skipped.
        if (!input.isOK())
        {
            ((Value)outputArg).setState(input.getState());
            return;
        }

        // For example, log10(1000) is 3.0 and log10(0) is negative infinity. A negative input
        // gives NaN.
        double result = StrictMath.log10(input.getDouble());
        ((Value)outputArg).set(result);
    }
}
