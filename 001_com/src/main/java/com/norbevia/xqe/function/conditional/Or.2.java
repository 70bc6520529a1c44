package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * Three-valued OR: TRUE if either side is TRUE, NULL if the other side is FALSE or NULL while one
 * side is NULL, otherwise FALSE.
 */
public class Or extends BooleanFunction
{
	// for serialVersionUID (java wants this)
	private static final long serialVersionUID = 1L;

    private static final byte[][] ACCEPTED_TYPES =
	{
		{ 51 },
		{ 51 }
	};

	public Or()
	{
		super("Or", ACCEPTED_TYPES);
	}

    /**
     *
     * @param context - context to execute in
     * @param pEvaluator - holder of run time parameters
     * @param outputArg - where to put the result of the function
     * @exception XQERuntimeException - a run time error occurred in the database
     */
	public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException
	{
		BooleanValue input1 = (BooleanValue) pEvaluator.getParameter(context, 0);
		BooleanValue output = (BooleanValue) outputArg;

		if ((!input1.isNull()) && (input1.getBoolean()))
		{
			// First argument is TRUE.
			output.set(true);
		}
		else
		{
			// The second argument is only evaluated when the first is not TRUE, which
			// short-circuits the evaluation.
			BooleanValue input2 = (BooleanValue) pEvaluator.getParameter(context, 1);

			// Here the first is FALSE, so the result is simply the second value.
			if ((!input1.isNull()) && (!input2.isNull()))
			{
				output.set(input2.getBoolean());
			}
			else if (input1.isNull())
			{
				// First argument is NULL.
				if ((!input2.isNull()) && (input2.getBoolean()))
				{
					output.set(true);
				}
				else
				{
					output.setNull();
				}
			}
			else
			{
				// First argument is FALSE and second is NULL.
				output.setNull();
			}
		}
	}
}
