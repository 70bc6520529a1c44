/*
 * Computes the hyperbolic tangent of one numeric argument as a double. A non-OK input has its
 * state copied to the output instead. Otherwise StrictMath.tanh computes the value, and no format
 * id is set.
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

public class Tanhyp extends ScalarFunction
{
    public static final byte[][] ACCEPTED_TYPES =
    {
        DataTypeCode.ALL_NUMERIC_TYPES
    };

    public Tanhyp()
    {
        // The name is registered in upper case as TANHYP.
        super("TANHYP", ACCEPTED_TYPES);
    }

    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return Tanhyp.getOutputType(oDataTypes);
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

    /**
     * Executes the TANHYP function.
     *
     * @param context an XDataContext
     * @param pEvaluator an IParameterEvaluator
     * @param outputArg an IValue
     * @throws XQERuntimeException
     */
    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
        throws XQERuntimeException
    {
        Value input = (Value)pEvaluator.getParameter(context, 0);

        // A non-OK input passes its state to the output, and no value is computed.
        if (!input.isOK())
        {
            ((Value)outputArg).setState(input.getState());
            return;
        }

        // The result always lies within [-1, 1], and tanh(0) is 0.0. For inputs of magnitude 22 or
        // more, the result is exactly plus or minus 1.0.
        double result = StrictMath.tanh(input.getDouble());
        ((Value)outputArg).set(result);
    }
}
