package com.norbevia.xqe.function.numeric;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.NumericFunction;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Implements the ccl string ASCII function. Returns 8-bit ASCII code value of a hexadecimal byte value as a string.
 *
 */
public class Ascii extends NumericFunction
{
    public static final byte[][] ACCEPTED_TYPES =
    { DataTypeCode.ALL_NUMERIC_TYPES };
    
	/**
	 * Instantiates the class based upon the name and valid parameter types
	 */
	public Ascii()
	{
		super("Ascii", ACCEPTED_TYPES);
	}

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
    {
        return getOutputType(oDataTypes);
    }
    
    /**
     * Retrieves the output type given an input type code
     * @param oDataTypes the input data type
     * @return the output type
     */
    public static IDataType getOutputType(IDataType[] oDataTypes)
    {
        // A non-numeric argument yields no result type.
        if (oDataTypes[0].isNumeric())  // input may be string
        {
            return DataTypeFactory.getStringType();
        }
        return null;
    }
    
    /**
     * Retrieves the parameter type code
     * @param argNo the virtual argument number.
     * @return the data type code
     */
    public static IDataType getParameterType(int argNo)
    {
    	return DataTypeFactory.getSmallintType();
    }
    
    /**
	 * Evaluate the ASCII function returns 8 bit ascii code value of a hexadecimal byte value as a string
	 * input Hexadecimal byte value to be converted into ascii code
	 * output 8 bit ascii value represented by input
	 */
	@Override
	public void execute(XDataContext dataContext, IParameterEvaluator oParameterEvaluator, IValue output) throws XQERuntimeException
	{ 
		IValue input = oParameterEvaluator.getParameter(dataContext, 0);

		// A null input gives a null result before any type check.
		if (input.isNull())
		{
		    output.setNull();
		}
		else
		{
			if (input.getDataType().isNumeric())
			{
				// Copying through an integer first drops any fractional part, so the string holds
				// whole digits only; for example 65.7 becomes "65".
				IntegerValue temp = DataValueFactory.createIntegerValue();
				StringValue out = (StringValue)output;
				temp.copyFrom(input);
				out.copyFrom(temp);
			}
			else
			{
			    // Non-numeric input at run time is rejected with an error rather than converted.
			    throw new XQERuntimeException(XQEMessageKeys.EXE_InvalidAsciiArgumentType);
			}
		}
	}
	
}
