/*
 * Computes the natural logarithm of one numeric argument and returns it as a double. When the
 * input state is not OK, that state is copied to the output instead. Otherwise the format id is
 * set from the input, and the input's double value goes through StrictMath.log.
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

public class Ln extends ScalarFunction
{
    /**
     * Fixed serialization version identifier for this function class.
     */
    private final static long serialVersionUID = 1L;
    public static final byte[][] ACCEPTED_TYPES =
    {
        DataTypeCode.ALL_NUMERIC_TYPES
    };

    public Ln()
    {
        super("Ln", ACCEPTED_TYPES);
    }

    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return Ln.getOutputType(oDataTypes);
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

        // A non-OK input passes its state to the output, and no logarithm or format id is
        // computed.
        if (!input.isOK())
        {
            ((Value)outputArg).setState(input.getState());
            return;
        }
        setFormatID("Ln", input, (Value)outputArg);

        // StrictMath gives the same bits on every platform. For example, log(1) is 0, log(0) is
        // negative infinity, and a negative input gives NaN.
        double result = StrictMath.log(input.getDouble());
        ((Value)outputArg).set(result);
    }
}
