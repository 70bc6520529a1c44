package com.ibm.norbevia.aurora.api.query.queryspec.expression;

/**
 * A function giving one value from its parameters.
 */
public interface IScalarFunction extends IFunction {

	public EFunction getFunctionType();
}
