package com.ibm.norbevia.aurora.api.query.queryspec.expression;

/**
 * An operator (arithmetic, comparison, logical) applied to its parameters.
 */
public interface IOperator extends IFunction {

	/**
	 * Its operands are the function's parameters.
	 */
	public EOperator getOperatorType();
}
