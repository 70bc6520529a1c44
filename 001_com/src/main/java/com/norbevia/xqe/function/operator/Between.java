/*
 * Tests whether the first argument lies within the inclusive range given by the second and third
 * arguments, returning null when any input is null.
 */
package com.norbevia.xqe.function.operator;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class Between extends BooleanFunction
{
	public static final byte [][] ACCEPTED_TYPES=
	{
		DataTypeCode.ALL_TYPES,
		DataTypeCode.ALL_TYPES,
		DataTypeCode.ALL_TYPES
	};

	public Between() 
	{
		super("Between", ACCEPTED_TYPES);
	}

	/**
	 * Checks the tested value against each bound but never compares the two bounds with each
	 * other.
	 */
	public boolean validArgumentTypesImpl(IDataType[] fArgumentTypes) 
	{
		if ((DataTypeComparator.isComparableTo(fArgumentTypes[0], fArgumentTypes[1])) &&
				(DataTypeComparator.isComparableTo(fArgumentTypes[0], fArgumentTypes[2])))
		{
			return true;
		}
		return false;
	}

	@Override
	public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException
	{
		BooleanValue output = (BooleanValue)outputArg;

		IValue input1 = pEvaluator.getParameter(context, 0);
		IValue input2 = pEvaluator.getParameter(context, 1);
		IValue input3 = pEvaluator.getParameter(context, 2);

		if(input1.isNull() || input2.isNull() || input3.isNull()) 
		{
			output.setNull();
		} else {
			// Both ends are inclusive and the order of the bounds matters: 5 between 1 and 10 is
			// true, but 5 between 10 and 1 is false because 5 >= 10 fails.
			output.set(input1.compareTo(input2) >= 0 && input1.compareTo(input3) <=0);
		}
	}
}
