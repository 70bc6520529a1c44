/*
 * Computes the square root of one numeric argument as a double. The format id is set from the
 * input first. A non-OK input state is then copied to the output. Otherwise StrictMath.sqrt
 * computes the value.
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

public class Sqrt extends ScalarFunction
{
    public static final byte[][] ACCEPTED_TYPES =
    {
        DataTypeCode.ALL_NUMERIC_TYPES
    };

    public Sqrt()
    {
        super("Sqrt", ACCEPTED_TYPES);
    }

    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return Sqrt.getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        // The result is always double, whatever the argument types are, so oDataTypes is never
        // read.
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
        // This runs before the state check, so the output carries the format id even when the
        // input is not OK.
        setFormatID("Sqrt", input, (Value)outputArg);

        // A non-OK input passes its state to the output, and no root is computed.
        if (!input.isOK())
        {
            ((Value)outputArg).setState(input.getState());
            return;
        }

        // For example, sqrt(16) gives 4.0 and a negative input gives NaN. sqrt(-0.0) gives -0.0.
        double result = StrictMath.sqrt(input.getDouble());
        ((Value)outputArg).set(result);
    }
}
