package com.ibm.norbevia.aurora.api.query.queryspec.expression;

import com.ibm.cognos.aurora.api.model.value.IValue;

/**
 * A constant value in an expression.
 */
public interface ILiteralNode extends IExpression {

	public IValue getValue();

	/**
	 * Replaces the constant; the node is changed in place.
	 */
	public void setValue(IValue value);
}
