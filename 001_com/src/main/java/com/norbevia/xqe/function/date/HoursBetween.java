/*
 * Implements hours_between. It converts each operand's milliseconds to whole hours separately,
 * then subtracts the second count from the first. A null operand gives null; otherwise the result
 * is a long.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public class HoursBetween extends ScalarFunction
{
	/**
	 * Both parameters accept the same five codes; the first code in a row is the preferred type.
	 */
	final static public byte[][] ACCEPTED_TYPES = new byte[][] {
		new byte[] {14, 58, 52, 59, 53},
		new byte[] {14, 58, 52, 59, 53}};

	public HoursBetween()
	{
		super("HoursBetween", "hours_between", ACCEPTED_TYPES);
	}

	public static IDataType getParameterType(int argNo) {
		return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][0]);
	}

	@Override
	public void execute(XDataContext context, IParameterEvaluator evaluator, IValue outputArg) throws XQERuntimeException
	{
		final DateTimeValue op1 = (DateTimeValue) evaluator.getParameter(context, 0);
		final DateTimeValue op2 = (DateTimeValue) evaluator.getParameter(context, 1);

		if(op1.isNull() || op2.isNull())
		{
			outputArg.setNull();
		}
		else
		{
			// Each side is truncated to whole hours before subtracting, so 7,199,999 ms and
			// 3,600,001 ms both become 1 and give 0. Truncation runs toward zero, so negative
			// millisecond values round up rather than down.
			long dif = op1.getMilliseconds() / 60L / 60L / 1000L - op2.getMilliseconds() / 60L / 60L / 1000L;
			((Value)outputArg).set(dif);
		}
	}

	@Override
	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
	{
		return getOutputType(oDataTypes);
	}

	public static IDataType getOutputType(IDataType[] oDataTypes) 
	{
		return DataTypeFactory.getLongType();
	}
}
