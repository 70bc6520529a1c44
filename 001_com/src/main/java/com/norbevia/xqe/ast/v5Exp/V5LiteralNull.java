/*
 * Describes a null literal node with no data type. It carries an inclusive flag stored under the
 * same property key that V5LiteralValue uses.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.IDataType;

public class V5LiteralNull extends AbstractV5ValueExpression {
	public static final String NODE_TYPE_NAME = "V5LiteralNull";

	public boolean isOfCategory(int category) {
		if (category == AST_V5_LiteralNull)
			return true;
		return super.isOfCategory(category);
	}

	public int getType() {
		return AST_V5_LiteralNull;
	}

	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	/**
	 * Always null, so callers reading this node's type must handle a null result.
	 */
	public IDataType getDataType() {
		return null;
	}

	/**
	 * Passing null throws NullPointerException when booleanValue is called.
	 */
	public void setInclusive(Boolean inclusive) {
		setPropertyValue(V5LiteralValue.PROP_OBJECT_INCLUSIVE, new Boolean(inclusive.booleanValue()));
	}

	/**
	 * Unboxes the stored flag; this class sets no default value for it.
	 */
	public boolean getInclusive() {
		Boolean inclusive = (Boolean) getPropertyValue(V5LiteralValue.PROP_OBJECT_INCLUSIVE);
		return inclusive.booleanValue();
	}
}
