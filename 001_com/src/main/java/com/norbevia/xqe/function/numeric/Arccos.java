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
 * Returns the arc cosine of a numeric argument as a double.
 */
public class Arccos extends ScalarFunction
{
	public Arccos()
	{
		super("ARCCOS", ACCEPTED_TYPES);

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
		return DataTypeFactory.getDoubleType();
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

	@Override
	public void execute(XDataContext dataContext, IParameterEvaluator oParameterEvaluator, IValue output) throws XQERuntimeException
	{
		Value input = (Value) oParameterEvaluator.getParameter(dataContext, 0);
		// Any state other than OK, such as null, is passed straight to the output without
		// computing.
		if (!input.isOK())
		{
			((Value) output).setState(input.getState());
		}
		else
		{
			// StrictMath gives the same result on every platform; inputs outside -1 to 1 give NaN.
			double result = StrictMath.acos(input.getDouble());
			((Value) output).set(result);
		}
	}

	public static final byte[][] ACCEPTED_TYPES =
	{
		DataTypeCode.ALL_NUMERIC_TYPES
	};
}
