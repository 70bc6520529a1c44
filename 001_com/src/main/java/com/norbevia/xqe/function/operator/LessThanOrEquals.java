/*
 * Tests whether the first value is less than or equal to the second using compareTo, and gives
 * null when either input is null.
 */
package com.norbevia.xqe.function.operator;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ComparisonFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class LessThanOrEquals extends ComparisonFunction 
{
	
	public LessThanOrEquals() 
	{
		super("LessThanOrEquals");
	}

	@Override
	public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException 
	{
		BooleanValue output = (BooleanValue)outputArg;

		IValue input1 = pEvaluator.getParameter(context, 0);
		IValue input2 = pEvaluator.getParameter(context, 1);

		// Equal non-null values give true, and two null inputs still give null.
		if(input1.isNull() || input2.isNull()) 
		{
			output.setNull();
		} else {
			output.set(input1.compareTo(input2) <= 0);
		}
	}
}
