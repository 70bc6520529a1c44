/*
 * A set-function node whose hierarchy and projected levels come from its first child. Child 0 is
 * the only child reported as projected. The node adds itself to the caller's calculation list
 * whenever that child yields any projected levels.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

/**
 * This class represents the Filter function, which is a set function.
 */
public class V5FilterFunction extends AbstractV5Set {
	
	private static final String FILTER = "filter";
	
	/**
	 * Type name for this node.
	 */
	public static final String NODE_TYPE_NAME = "V5FilterFunction";
	
	public V5FilterFunction()
	{
		// The native name is fixed at construction to the lowercase "filter" keyword.
		setNativeName(FILTER);
	}
	
	@Override
	public boolean isOfCategory(int aCategory) {
		if (aCategory == V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN) {
			return true;
		} else {
			return super.isOfCategory(aCategory);
		}
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN;
	}

	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}

	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		return getFirstChildHierarchyInfo();
	}

	@Override
	public boolean isChildAtIndexProjected(int childIndex)
	{
		// Only index 0 counts as projected; every other index returns false.
		if (childIndex == 0) {
			return true;
		}
		return false;
	}

	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo slicerInfo, List<V5SimpleNode> calcList)
	{
		MDXLevelInfo projectedLevels =
				getChildByIndexHierarchyLevelInfo(0, slicerInfo, calcList);
		// An empty result leaves calcList untouched; otherwise this node is appended to the list
		// the caller passed in.
		if (!projectedLevels.isEmpty()) {
			calcList.add(this);
		}
		return projectedLevels;
	}

}
