package com.norbevia.xqe.function.numeric;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.NumericFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * SIGN
 */
public class Sign extends NumericFunction
{
    /**
     * ACCEPTED_TYPES
     */
    public static final byte[][] ACCEPTED_TYPES =
    {
        DataTypeCode.ALL_NUMERIC_TYPES
    };

    /**
     * Signature : Sign(Numeric)
     */
    public Sign()
    {
        super("Sign", ACCEPTED_TYPES);
    }

    /**
     * Gets the result DataType
     *
     * @param oDataTypes a DataType[]
     * @return a DataType
     */
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return Sign.getOutputType(oDataTypes);
    }

    /**
     * Associated static method for this particular function.
     * @param oDataTypes a DataType[]
     * @return a DataType
     */
    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        // The result type is integer whatever the input type, because the value is only the sign.
        return DataTypeFactory.getIntegerType();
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
     * Executes the SIGN function.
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
        NumericValue output = (NumericValue)outputArg;

        // A non-OK input, such as null, passes its state on, and no sign value is set.
        if (!input.isOK())
        {
            output.setState(input.getState());
            return;
        }

        // The sign is taken from the NumericValue itself rather than from a double, so non-double
        // numeric inputs are read without first converting them to double.
        int sign = ((NumericValue)input).sign();

        output.set(sign);
    }
}
