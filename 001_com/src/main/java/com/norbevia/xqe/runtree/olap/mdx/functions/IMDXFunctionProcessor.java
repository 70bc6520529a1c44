package com.norbevia.xqe.runtree.olap.mdx.functions;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;

/**
 * The IMDXFunctionProcessor interface specifies the protocol for a 'function processor'
 * object to deal with incoming parameters and calculate an return result.
 * 
 *
 */
public interface IMDXFunctionProcessor {
	/**
	 * Inform the function processor of the code for the function being invoked.
	 * Function processors that handle multiple functions use the function code
	 * to handle lookup and setup.  Function processors that only handle one
	 * type of function can ignore the function code.
	 * 
	 * @param functionCode            The function code for the function being invoked
	 * @param expectedArgumentCount   The number of arguments expected
	 */
	public abstract void setFunctionCode(int functionCode, int expectedArgumentCount);

	/**
	 * Think of this as a 'prepare for next parameter' method.  This method will
	 * be called repeatedly with each parameter.  The 'prepared parameter' is
	 * returned to the caller and is passed back as the parameter to the next
	 * 'addParameter' call, such that a chain of parameter objects is constructed
	 * and passed to a final call to '<code>getResult()</code>.'
	 * 
	 * @param inContext            The interpreter context
	 * @param parameter            The actual parameter to prepare
	 * @return                     The 'prepared parameter.'  Normally this is a different
	 *                             object than was passed in; the function processor can decide
	 *                             how to keep track of the parameter data.
	 */
	public abstract Object addParameter(InterpreterContext inContext, Object parameter);

	/**
	 * Ask the function processor to calculate the result based on the parameters previously
	 * handed into the processor.  The return value is the function calculation.
	 * 
	 * @param inContext
	 */
	public abstract Object getResult(InterpreterContext inContext);
}
