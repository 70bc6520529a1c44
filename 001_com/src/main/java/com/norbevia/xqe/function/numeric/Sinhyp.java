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
 * SINHyperbolic
 */
public class Sinhyp extends ScalarFunction
{
    public static final byte[][] ACCEPTED_TYPES =
    {
        DataTypeCode.ALL_NUMERIC_TYPES
    };

    /**
     * Signature : Sinhyp(Numeric)
     */
    public Sinhyp()
    {
        // The function is registered under the upper-case name "SINHYP".
        super("SINHYP", ACCEPTED_TYPES);
    }

    /**
     * Gets the result DataType
     *
     * @param oDataTypes a DataType[]
     * @return a DataType
     */
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return Sinhyp.getOutputType(oDataTypes);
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
     * Executes the SINHYP function.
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

        // StrictMath.sinh grows quickly and overflows to infinity for large inputs, for example
        // 1000 gives Infinity.
        double result = StrictMath.sinh(input.getDouble());
        ((Value)outputArg).set(result);
    }
}
