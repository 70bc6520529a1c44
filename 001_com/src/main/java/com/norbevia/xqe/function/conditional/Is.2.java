package com.norbevia.xqe.function.conditional;

import com.norbevia.xqe.data.values.BooleanValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.BooleanFunction;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.runtree.XDataContext;

public class Is extends BooleanFunction {

	private static final long serialVersionUID = 1L;
	private static final byte [][] ACCEPTED_TYPES = {{ 51 }, { 51 }};

	public Is() {
		super("Is", ACCEPTED_TYPES);
	}
    
	/*
	 *  DEFINITION:  IS
	 *  x		y		is(x, y)
	 *  ===================================
	 *  true	true	true
	 *  true	false	false
	 *  true	null	false 
	 *  false	true	false
	 *  false	false	true
	 *  false	null	false
	 *  null	true	false
	 *  null	false	false
	 *  null	null	true
	 */
	public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg)
			throws XQERuntimeException {
		// There is no explicit null check here. The truth table above holds only as far as
		// compareTo returns zero for two nulls and non-zero for a null against a value.
		BooleanValue input1 = (BooleanValue) pEvaluator.getParameter(context, 0);
		BooleanValue input2 = (BooleanValue) pEvaluator.getParameter(context, 1);
        BooleanValue output = (BooleanValue) outputArg;
        
        // Use the compareTo function and answer is true if get zero and false 
        // if get non-zero.
        output.set(input1.compareTo(input2) == 0);
	}

}
