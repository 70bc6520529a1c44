/*
 * Set-function node that takes its hierarchy from its first child, and only that first child is
 * projected. getHierarchyLevelInfo returns the level info computed for child 0. It also records
 * this node in fncs when that info is not empty, so callers gather the functions that contribute
 * projected levels. The arguments are typed by position as member, integer, integer.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.MemberType;

import java.util.List;

public class V5SubsetFunction extends AbstractV5Set {
	public static final String NODE_TYPE_NAME = "V5SubsetFunction";

	@Override
	public boolean isOfCategory(int category) {
		if (category == V5ExpNodeTypeEnum.V5_EXP_SUBSET_FCN)
			return true;
		return super.isOfCategory(category);
	}

	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_SUBSET_FCN;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	@Override
	public MDXHierInfo getHierarchyInfo() {
		return getFirstChildHierarchyInfo();
	}

	@Override
	public boolean isChildAtIndexProjected(int index) {
		boolean isProjected = false;
		if (index == 0) {
			isProjected = true;
		}
		return isProjected;
	}

	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo forHierarchy, List<V5SimpleNode> fncs) {
		MDXLevelInfo set = getChildByIndexHierarchyLevelInfo(0, forHierarchy, fncs);
		if (!set.isEmpty()) {
			fncs.add(this);
		}
		return set;
	}

	/**
	 * Expected types for children 0 to 2 in order. In getDataTypeOfV5ParameterChildAtIndex, an
	 * index of 3 or more throws ArrayIndexOutOfBoundsException.
	 */
	private static final IDataType ARG_DATA_TYPE[] = { MemberType.MEMBERTYPE, IntegerType.INTEGERTYPE,
			IntegerType.INTEGERTYPE };

	/**
	 * Return the Data Type for the child
	 * 
	 * @param index
	 *            Index of the child expression being checkaked
	 * @return Dat type of the request child
	 */

	@Override
	public IDataType getDataTypeOfV5ParameterChildAtIndex(int index) {
		return ARG_DATA_TYPE[index];
	}

}
