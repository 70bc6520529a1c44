/*
 * Unchecked exception that records which function and which parameter position failed a type
 * check, with the list of data types that position accepts; it sets no message or cause.
 */
package com.norbevia.xqe.ast.v5Exp_new2.visitor;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

import java.util.List;

public class InvalidFunctionParameterTypeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String functionName;
	private final int parameterPosition;
	private final List<FDSDataTypeEnum> expectedDataTypes;
	/**
	 * This is the only mutable field and it starts true; a handler can call
	 * setLoggingAllowed(false) on the instance before passing it on.
	 */
	private boolean loggingAllowed = true;

	public InvalidFunctionParameterTypeException(String theFunctionName,
			int theParameterPosition, List<FDSDataTypeEnum> theExpectedDataTypes) {
		functionName = theFunctionName;
		parameterPosition = theParameterPosition;
		// The list is stored by reference, so later changes by the caller show through
		// getExpectedDataTypes.
		expectedDataTypes = theExpectedDataTypes;
	}

	public String getFunctionName() {
		return functionName;
	}

	public int getParameterPosition() {
		return parameterPosition;
	}

	public List<FDSDataTypeEnum> getExpectedDataTypes() {
		return expectedDataTypes;
	}

	public boolean isLoggingAllowed() {
		return loggingAllowed;
	}

	public void setLoggingAllowed(boolean loggingAllowed) {
		this.loggingAllowed = loggingAllowed;
	}

}
