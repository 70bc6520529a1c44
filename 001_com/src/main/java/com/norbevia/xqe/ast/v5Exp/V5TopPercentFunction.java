/*
 * Top-percent set node that passes hierarchy information straight through from its first child,
 * and only that child counts as projected. getHierarchyLevelInfo asks child 0 for its level info
 * and adds this node to the shared fncs list only if the result is not empty. The expected
 * argument types are member, integer and measure.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.MeasureType;
import com.norbevia.xqe.data.types.MemberType;

import java.util.List;

public class V5TopPercentFunction extends AbstractV5Set {
	public static final String NODE_TYPE_NAME = "V5TopPercentFunction";

	@Override
	public boolean isOfCategory(int category) {
		if (category == V5ExpNodeTypeEnum.V5_EXP_TOPPERCENT_FCN)
			return true;
		return super.isOfCategory(category);
	}

	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_TOPPERCENT_FCN;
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
	 * Types indexed by child position. The lookup below does no bounds check, so index 3 or more
	 * raises ArrayIndexOutOfBoundsException.
	 */
	private static final IDataType ARG_DATA_TYPE[] = { MemberType.MEMBERTYPE, IntegerType.INTEGERTYPE, MeasureType.MEASURETYPE };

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
