/*
 * A member-function node that takes both its hierarchy and its projected levels straight from its
 * first child, without adjustment.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

/**
 * This class represents the FirstSibling function, which is a member function.
 */
public class V5FirstSiblingFunction extends AbstractV5Member {
	
	/**
	 * Type name for this node.
	 */
	public static final String NODE_TYPE_NAME = "V5FirstSiblingFunction";
	
	@Override
	public boolean isOfCategory(int aCategory) {
		if (aCategory == V5ExpNodeTypeEnum.V5_EXP_FIRSTSIBLING_FCN) {
			return true;
		} else {
			return super.isOfCategory(aCategory);
		}
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_FIRSTSIBLING_FCN;
	}

	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		return getFirstChildHierarchyInfo();
	}

	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo slicerInfo, List<V5SimpleNode> calcList)
	{
		// Levels from child 0 are returned as they are, whether empty or not. No offset is
		// applied, and this method adds nothing to calcList.
		MDXLevelInfo projectedLevels =
				getChildByIndexHierarchyLevelInfo(0, slicerInfo, calcList);
		return projectedLevels;
	}

}
