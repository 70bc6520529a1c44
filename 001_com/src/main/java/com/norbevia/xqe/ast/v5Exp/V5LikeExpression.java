/*
 * Describes a boolean LIKE node whose result type Like.getOutputType computes from the data types
 * of its children. It expects the default varchar type at every parameter index.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.VarcharType;
import com.norbevia.xqe.function.conditional.Like;

public class V5LikeExpression extends AbstractV5BooleanExpression {
	public static final String NODE_TYPE_NAME = "V5LikeExpression";

	public boolean isOfCategory(int category) {
		if (category == AST_V5_LikeExpression)
			return true;
		return super.isOfCategory(category);
	}

	public int getType() {
		return AST_V5_LikeExpression;
	}

	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	/**
	 * Recomputed from the current children on each call; nothing is cached.
	 */
	public IDataType getDataType() {
		IDataType[] args = getChildDataTypes();
		return Like.getOutputType(args);
	}

	public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) {
		return VarcharType.DEFAULTVARCHARTYPE;
	}
}
