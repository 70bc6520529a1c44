/*
 * Supplies the constant e as the MDX E function. The function takes no arguments. On each call it
 * builds a fresh double Value holding Math.E with the default number format, and wraps that Value
 * in a Block bound to the fetcher's interpreter context.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.math;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

/**
 * Returns the E constant. 
 * <br>Syntax: E
 * <br>Returns: 2.7182818284590452354
 */
public class E implements Function {
	
	private static final String E_FUNCTION_NAME = "E";

	public Class<?> getSubjectType() {
		return null;
	}

	public Class<?>[][] getArguments() {
		// The single signature is an empty array, which declares that E takes no arguments.
		return new Class[][] { new Class[] {}  };
	}
	
	public int getMaxNumberOfArguments() {
		return Integer.MAX_VALUE;
	}

	public Class<?> getReturnType() {
		return Double.class;
	}

	public String getName() {
		return E_FUNCTION_NAME;
	}
	
	/**
	 * The subject is not used, and no parameter is fetched; the fetcher only supplies the
	 * interpreter context that the returned Block needs.
	 */
	public Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {
		InterpreterContext interpreterContext = parameterFetcher.getInterpreterContext();
		Value v = DataValueFactory.createDoubleValue();
		v.set(Math.E);
		// There is no operand to derive a format from, so the default number format is used.
		v.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);

		return new Block(interpreterContext, v);
	}
	
}
