/*
 * A member-function node that takes its hierarchy from its first child and reports that child's
 * projected levels shifted by an offset of 1 within a hierarchy.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.List;

/**
 * This class represents the FirstChild function, which is a member function.
 */
public class V5FirstChildFunction extends AbstractV5Member {
	
	/**
	 * Type name for this node.
	 */
	public static final String NODE_TYPE_NAME = "V5FirstChildFunction";
	
	@Override
	public boolean isOfCategory(int aCategory) {
		if (aCategory == V5ExpNodeTypeEnum.V5_EXP_FIRSTCHILD_FCN) {
			return true;
		} else {
			return super.isOfCategory(aCategory);
		}
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_FIRSTCHILD_FCN;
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
		MDXLevelInfo projectedLevels =
				getChildByIndexHierarchyLevelInfo(0, slicerInfo, calcList);
		// An empty projection is returned unchanged, so no hierarchy lookup is done for it.
		if (projectedLevels.isEmpty()) {
			return projectedLevels;
		}
		
		// The hierarchy is read from the caller's slicerInfo, not from the child's result, and the
		// offset of 1 is applied to projectedLevels in place.
		IHierarchy hierarchy = slicerInfo.getHierarchyInfo().getProjectedHierarchy(0);
		projectedLevels.adjustProjectedLevelsByOffset(hierarchy, 1);
		return projectedLevels;
	}

}
