/*
 * Describes a query-tree node whose hierarchy info and level info both come from its child at
 * index 1. Per ARG_DATA_TYPE, it takes an integer parameter at index 0 and a member parameter at
 * index 1.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.MemberType;

import java.util.List;

public class V5LastPeriodsFunction extends AbstractV5Set {
	public static final String NODE_TYPE_NAME = "V5LastPeriodsFunction";

	public boolean isOfCategory(int category) {
		if (category == AST_V5_LastPeriodsFunction)
			return true;
		return super.isOfCategory(category);
	}

	public int getType() {
		return AST_V5_LastPeriodsFunction;
	}

	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	public MDXHierInfo getHierarchyInfo() {
		return getSecondChildHierarchyInfo();
	}

	/**
	 * Reports no child as projected, whatever the index.
	 */
	public boolean isChildAtIndexProjected(int i) {
		return false;
	}

	/**
	 * Starts from child 1's level info. When that info is non-empty and child 1 is an integer
	 * literal equal to 0, the projected levels of the first projected hierarchy are cleared, so a
	 * literal 0 gives level info with no projected levels. Any other integer leaves the info
	 * unchanged.
	 */
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
		MDXLevelInfo levelInfo = getChildByIndexHierarchyLevelInfo(1, forHierarchy, fncs);
		if (!levelInfo.isEmpty() && getNumberChildren() >= 2 && getChild(1).getType() == AST_V5_LiteralValue) {
			V5LiteralValue literal = (V5LiteralValue) getChild(1);
			if (literal.getDataType().isInteger()) {
				int idx = literal.getValue().getInteger();
				if (idx == 0)
					levelInfo.clearProjectedLevels(levelInfo.getHierarchyInfo().getProjectedHierarchy(0));
			}
		}
		return levelInfo;
	}

	/**
	 * Index 0 expects an integer and index 1 a member; any other index passed to the getter below
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static final IDataType[] ARG_DATA_TYPE = { IntegerType.INTEGERTYPE, MemberType.MEMBERTYPE };

	public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) {
		return ARG_DATA_TYPE[index];
	}
}
