/*
 * Tests two values for equality with compareTo, using SQL-style nulls: a null input gives a null
 * result instead of true or false.
 */
package com.norbevia.xqe.function.operator;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.ComparisonFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class Equals extends ComparisonFunction
{
	public Equals() 
	{
		super("Equals");
	} 

	@Override
	public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException 
	{
		BooleanValue output = (BooleanValue)outputArg;

		IValue input1 = pEvaluator.getParameter(context, 0);
		IValue input2 = pEvaluator.getParameter(context, 1);

		// Two nulls also give null, not true, because the null check comes before any comparison.
		if(input1.isNull() || input2.isNull()) 
		{
			output.setNull();
		} else {
			output.set(input1.compareTo(input2) == 0);
		}
	}
}
