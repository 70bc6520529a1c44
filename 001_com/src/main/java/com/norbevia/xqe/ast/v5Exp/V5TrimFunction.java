/*
 * Represents a trim function node. The trim option (trailing, leading, both or unspecified) and a
 * flag for whether a match character was given are kept as node properties. The output type comes
 * from the Trim helper applied to the children's data types. validateExpression inspects the last
 * child, which is the value being trimmed, and reports an invalid coercion when that child's data
 * type has the metadata subtype.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.function.character.Trim;
import com.norbevia.xqe.transformation.decomposition.ValidateV5Expression;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;

/**
 * V5TrimFunction - Wrapper for trim function for V5 Models
 */
public class V5TrimFunction extends AbstractV5ValueExpression {
	public static final String NODE_TYPE_NAME = "V5TrimFunction";

	public static final String PROP_INTEGER_TRIM = "trim";
	/**
	 * Option codes stored under the "trim" property. getOption returns TRIM_UNSPECIFIED (0) when
	 * the property was never set.
	 */
	public static final int TRIM_UNSPECIFIED = 0;
	public static final int TRIM_TRAILING = 1;
	public static final int TRIM_LEADING = 2;
	public static final int TRIM_BOTH = 3;

	public void setOption(int option) {
		// The value is stored through XQEIntegerPool, and getOption casts it back to Integer.
		setPropertyValue(PROP_INTEGER_TRIM, XQEIntegerPool.getInteger(option));
	}

	public int getOption() {
		Integer val = (Integer) getPropertyValue(PROP_INTEGER_TRIM);
		if (val != null)
			return val.intValue();
		return TRIM_UNSPECIFIED;
	}

	public static final String PROP_BOOLEAN_MATCHCHARSPECIFIED = "matchCharSpecified";

	public void setMatchCharSpecified(boolean val) {
		setPropertyValue(PROP_BOOLEAN_MATCHCHARSPECIFIED, val);
	}

	/**
	 * Reads false when the property is absent.
	 */
	public boolean getMatchCharSpecified() {
		Boolean val = (Boolean) getPropertyValue(PROP_BOOLEAN_MATCHCHARSPECIFIED);
		if (val != null)
			return val.booleanValue();
		return false;
	}

	@Override
	public boolean isOfCategory(int category) {
		if (category == V5ExpNodeTypeEnum.V5_EXP_TRIM_FCN)
			return true;
		return super.isOfCategory(category);
	}

	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_TRIM_FCN;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	@Override
	public IDataType getDataType() {
		return Trim.getOutputType(getChildDataTypes());
	}

	@Override
	public String getName() {
		// The property key "trim" doubles as the function name.
		return PROP_INTEGER_TRIM;
	}

	private static final String STRING = "string";

	/**
	 * Validate Expression. Returns InvalidCoercion if the last child is of
	 * metadata type.
	 */
	@Override
	public ValidateV5Expression.ErrorCode validateExpression(ArrayList<String> parts) {
		DataSubType dataSubType = null;
		V5ExpressionTypeEnum expressionType = null;
	
		int nChilds = getNumberChildren();
		/* 
		 * Trim may have two children; the value being trimmed is checked as the last one
		 */
		IXQEQueryNode child = getChild(nChilds - 1);
		if (child instanceof V5SimpleNode) {
			IDataType dataType = ((V5SimpleNode) child).getDataType();
			// The expression type is only taken from V5SimpleNode children; for any other child it
			// stays null.
			expressionType = V5ExpressionCheck.getExpressionType(child);
			if (dataType != null) {
				dataSubType = dataType.getSubType();
			}
		}

		if (dataSubType == DataSubType.METADATATYPE) {
			V5DataItem v5DataItem = (V5DataItem) getAncestorOfType(V5NodeTypeEnum.DATAITEM);
			// Parts are added in this order: "last" for the argument position, the native name,
			// the enclosing data item's name or "", the expression type name unless it is UNKNOWN,
			// and "string". The list therefore gains four or five entries.
			parts.add("last");
			parts.add(getNativeName());
			if (v5DataItem != null)
				parts.add(v5DataItem.getNameProperty());
			else
				parts.add("");

			if (expressionType != V5ExpressionTypeEnum.UNKNOWN)
				parts.add(expressionType.getExpressionTypeName());
			parts.add(STRING);
			return ValidateV5Expression.ErrorCode.InvalidCoercion;
		}
		return ValidateV5Expression.ErrorCode.OK;
	}

}
