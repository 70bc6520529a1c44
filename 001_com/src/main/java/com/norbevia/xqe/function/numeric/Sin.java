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
 * SIN
 */
public class Sin extends ScalarFunction
{
    /**
     * ACCEPTED_TYPES
     */
    public static final byte[][] ACCEPTED_TYPES =
    {
        DataTypeCode.ALL_NUMERIC_TYPES
    };

    /**
     * Signature : Sin(Numeric)
     */
    public Sin()
    {
        // The function is registered under the upper-case name "SIN".
        super("SIN", ACCEPTED_TYPES);
    }

    /**
     * Gets the result DataType
     *
     * @param oDataTypes a DataType[]
     * @return a DataType
     */
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return Sin.getOutputType(oDataTypes);
    }

    /**
     * Associated static method for this particular function.
     * @param oDataTypes a DataType[]
     * @return a DataType
     */
    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        return DataTypeFactory.getDoubleType();
    }

    /**
     * Returns the datatype needed for a given parameter.
     * Use argNo (parameter number) to figure the particular need
     *
     * @param argNo an int
     * @return a DataType
     */
    public static IDataType getParameterType(int argNo)
    {
        return DataTypeFactory.getSmallintType();
    }

    /**
     * Executes the SIN function.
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

        // A non-OK input passes its state to the output and skips the computation.
        if (!input.isOK())
        {
            ((Value)outputArg).setState(input.getState());
            return;
        }

        // StrictMath.sin takes radians, so 1.5707963 (pi/2) gives close to 1.0; an infinite or NaN
        // input gives NaN.
        double result = StrictMath.sin(input.getDouble());
        ((Value)outputArg).set(result);
    }
}
