package com.norbevia.xqe.ast.v5Exp;

/**
 * Tuple node whose native name is always "tuple", whatever name may have been set elsewhere.
 */
public class V5TupleFunction extends AbstractV5Tuple {
	public static final String NODE_TYPE_NAME = "V5TupleFunction";
	public static final String NATIVE_NAME = "tuple";

	@Override
	public boolean isOfCategory(int category) {
		if (category == 201110)
			return true;
		return super.isOfCategory(category);
	}

	@Override
	public int getType() {
		return 201110;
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
