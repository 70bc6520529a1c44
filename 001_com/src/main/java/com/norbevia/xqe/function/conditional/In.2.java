package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

/**
 * The result is true when the first argument compares equal to any later argument, and false
 * otherwise. It is never set to null.
 */
public class In extends BooleanFunction {

	private static final long serialVersionUID = 1L;
	private static final byte [][] ACCEPTED_TYPES = {
		DataTypeCode.ALL_TYPES,
		DataTypeCode.ALL_TYPES,
	};
	
	public In() {
		super("In", ACCEPTED_TYPES);		
	}
	 
	public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException {
		int nArgs = pEvaluator.getParameterCount();
		BooleanValue output = (BooleanValue) outputArg;
		boolean retval = false;
		IValue input1 = pEvaluator.getParameter(context, 0);
		// The loop stops at the first match, so the remaining arguments are not evaluated. With
		// only one argument the result is false.
		for (int i = 1; i < nArgs; i++) {
			int compare = input1.compareTo(pEvaluator.getParameter(context, i));
			if (compare == 0) {
				retval = true;
				break;
			}
		}
		output.set(retval);
	}
}
