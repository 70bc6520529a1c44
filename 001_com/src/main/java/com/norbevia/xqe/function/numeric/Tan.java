/*
 * Computes the tangent of one numeric argument, taken in radians, and returns a double. A non-OK
 * input has its state copied to the output instead. Otherwise the double value of the input goes
 * through StrictMath.tan, and no format id is set.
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

/**
 * TAN
 */
public class Tan extends ScalarFunction
{
    /**
     * One entry means the function takes exactly one argument, of any numeric type.
     */
    public static final byte[][] ACCEPTED_TYPES =
    {
        DataTypeCode.ALL_NUMERIC_TYPES
    };

    /**
     * Signature : Tan(Numeric)
     */
    public Tan()
    {
        // The name is registered in upper case as TAN.
        super("TAN", ACCEPTED_TYPES);
    }

    /**
     * Gets the result DataType
     *
     * @param oDataTypes a DataType[]
     * @return a DataType
     */
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return Tan.getOutputType(oDataTypes);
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

    /**
     * Executes the TAN function.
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

        // A non-OK input passes its state to the output, and the tangent is skipped.
        if (!input.isOK())
        {
            ((Value)outputArg).setState(input.getState());
            return;
        }

        // The input is in radians. For example, tan(0) is 0.0 and tan(PI/4) comes out very close
        // to 1. Near odd multiples of PI/2 the result grows very large instead of failing.
        double result = StrictMath.tan(input.getDouble());
        ((Value)outputArg).set(result);
    }
}
