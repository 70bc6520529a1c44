/*
 * Describes a member node taking a member at index 0 and an integer at index 1; both its hierarchy
 * info and its level info are read from the member child.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.MemberType;

import java.util.List;

public class V5LeadFunction extends AbstractV5Member {
	public static final String NODE_TYPE_NAME = "V5LeadFunction";

	public boolean isOfCategory(int category) {
		if (category == AST_V5_LeadFunction)
			return true;
		return super.isOfCategory(category);
	}

	public int getType() {
		return AST_V5_LeadFunction;
	}

	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	public MDXHierInfo getHierarchyInfo() {
		return getFirstChildHierarchyInfo();
	}

	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
		// Level info is read from child 0, the member, as is the hierarchy.
		return getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
	}

	/**
	 * Parameter types by child index: member at 0, integer at 1.
	 */
	private static final IDataType[] ARG_DATA_TYPE = { MemberType.MEMBERTYPE, IntegerType.INTEGERTYPE };

	/**
	 * The array is read directly, so an index other than 0 or 1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) {
		return ARG_DATA_TYPE[index];

	}
}
