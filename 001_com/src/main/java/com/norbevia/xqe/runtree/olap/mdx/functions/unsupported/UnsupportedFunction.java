/*
 * Defines an MDX function that can never succeed: each call to execute raises interpreter error
 * X01486 with the function's name, whatever the subject or arguments passed.
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.unsupported;

import com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

public class UnsupportedFunction implements Function {

	private static final String UNSUPPORTED_FUNCTION_NAME = "UnsupportedFunction";

	public Class<?> getSubjectType() {
		return null;
	}

	public Class<?>[][] getArguments() {
		return new Class[][]{new Class[] {}};
	}

	public int getMaxNumberOfArguments() {
		// The argument count sets no upper bound, so it is never what stops a call; execute fails
		// regardless.
		return Integer.MAX_VALUE;
	}

	public Class<?> getReturnType() {
		return null;
	}

	public String getName() {
		return UNSUPPORTED_FUNCTION_NAME;
	}

	public final Object execute(Object subject, ParameterFetcher parameterFetcher) throws InterpreterException {
        throw new InterpreterException("X01486", new String[]{getName()});
	}
}
