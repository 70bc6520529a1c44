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

public class Ln extends ScalarFunction {

	private final static long serialVersionUID = 1L;

	public static final byte[][] ACCEPTED_TYPES = { DataTypeCode.ALL_NUMERIC_TYPES };

	public Ln() {
		super("LN", ACCEPTED_TYPES); //$NON-NLS-1$
	}

	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
		return getOutputType(oDataTypes);
	}

	public static IDataType getOutputType(IDataType[] oDataTypes) {
		return DataTypeFactory.getDoubleType();
	}

	public static IDataType getParameterType(int argNo) {
		return DataTypeFactory.getSmallintType();
	}

	public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException {
		Value input = (Value) pEvaluator.getParameter(context, 0);

		// Null in gives null out, and no format is set.
		if (input.isNull()) {
			outputArg.setNull();
			return;
		}

		// The format is set before the value, and only on the non-null path.
		setFormatID("Ln", input, (Value) outputArg);
		// Zero gives negative infinity and negative inputs give NaN, not an error.
		double ln = StrictMath.log(input.getDouble());
		((Value) outputArg).set(ln);
	}

}
