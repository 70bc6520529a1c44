/*
 * Unchecked exception that carries a function name and an argument count, both readable through
 * getters; it sets no message and no cause, so reporting relies on these two fields.
 */
package com.norbevia.xqe.ast.v5Exp_new2.visitor;

public class InvalidFunctionArgumentCountException extends RuntimeException{
	 
	 private static final long serialVersionUID = 1L;

	 private final String functionName;
	 private final int parameterCount;
	 
	 public InvalidFunctionArgumentCountException(String theFunctionName, int theParameterCount){
		 functionName= theFunctionName;
		 parameterCount=theParameterCount;
	 }

	 public String getFunctionName() {
		 return functionName;
	 }

	 public int getParameterCount() {
		 return parameterCount;
	 }

	
}
