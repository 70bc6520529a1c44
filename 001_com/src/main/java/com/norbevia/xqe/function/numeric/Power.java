/*
 * Raises the first numeric argument to the power of the second and returns a double. Both
 * parameters are evaluated before either state is checked. The first non-OK one, in argument
 * order, decides the output state. Only when both are OK does the format id follow the base, and
 * StrictMath.pow computes the value.
 */
package com.norbevia.xqe.function.numeric;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.NumericFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class Power extends NumericFunction
{
    public static final byte[][] ACCEPTED_TYPES =
    {
        DataTypeCode.ALL_NUMERIC_TYPES,
        DataTypeCode.ALL_NUMERIC_TYPES
    };

    public Power()
    {
        super("Power", ACCEPTED_TYPES);
    }

    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return Power.getOutputType(oDataTypes);
    }

    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return DataTypeFactory.getDoubleType();
    }

    public static IDataType getParameterType(int argNo)
    {
        // Maps the argument position to the first type code accepted there. With two entries in
        // ACCEPTED_TYPES, argNo must be 0 or 1, and any other value throws
        // ArrayIndexOutOfBoundsException.
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
    }

    public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
        throws XQERuntimeException
    {
        Value input1 = (Value)pEvaluator.getParameter(context, 0);
        Value input2 = (Value)pEvaluator.getParameter(context, 1);
        // The base is checked first, so when both inputs are non-OK the output takes the base's
        // state.
        if (!input1.isOK())
        {
            ((Value)outputArg).setState(input1.getState());
            return;
        }
        if (!input2.isOK())
        {
            ((Value)outputArg).setState(input2.getState());
            return;
        }

        // The format id is taken from the base only, never from the exponent.
        setFormatID("Power", input1, (Value)outputArg);

        // For example, pow(2, 10) gives 1024.0, pow(-8, 0.5) gives NaN, and any base to the power
        // 0 gives 1.0.
        double result = StrictMath.pow(input1.getDouble(), input2.getDouble());
        ((Value)outputArg).set(result);
    }
}
