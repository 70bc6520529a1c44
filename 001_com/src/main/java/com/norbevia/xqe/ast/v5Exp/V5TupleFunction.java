/*
 * Tuple-function node that answers to its own category and type codes and always reports the
 * native name "tuple" rather than deferring to the superclass.
 */
package com.norbevia.xqe.ast.v5Exp;

public class V5TupleFunction extends AbstractV5Tuple {
	public static final String NODE_TYPE_NAME = "V5TupleFunction";
	public static final String NATIVE_NAME = "tuple";

	@Override
	public boolean isOfCategory(int category) {
		if (category == V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN)
			return true;
		return super.isOfCategory(category);
	}

	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	@Override
	public String getNativeName() {
		return NATIVE_NAME;
	}
}
