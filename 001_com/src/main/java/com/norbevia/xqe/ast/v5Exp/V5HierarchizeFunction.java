package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

/**
 * This class represents the Hierarchize function, which is a set function.
 */
public class V5HierarchizeFunction extends AbstractV5Set {
	
	/**
	 * Type name for this node.
	 */
	public static final String NODE_TYPE_NAME = "V5HierarchizeFunction";

	/**
	 * Property name for a Boolean flag that indicates post order.
	 */
	public static final String PROP_BOOLEAN_POST = "post";

	@Override
	public boolean isOfCategory(int aCategory) {
		// The node's own type code also counts as one of its categories.
		if (aCategory == V5ExpNodeTypeEnum.V5_EXP_HIERARCHIZE_FCN) {
			return true;
		} else {
			return super.isOfCategory(aCategory);
		}
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_HIERARCHIZE_FCN;
	}

	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

	/**
	 * Set the boolean flag that indicates post order if the
	 * optional parameter is used.
	 *
	 * @param post true if POST is used; false if PRE is used
	 */
	public void setAll(boolean post)
	{
		setPropertyValue(PROP_BOOLEAN_POST, post);
	}
	
	public boolean getPost()
	{
		// An unset flag reads as false, meaning pre-order.
		Boolean result = (Boolean)getPropertyValue(PROP_BOOLEAN_POST);
		if (result != null) {
			return result.booleanValue();
			}
			
		return false;
	}

	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		return getFirstChildHierarchyInfo();
	}

	@Override
	public boolean isChildAtIndexProjected(int childIndex)
	{
		// Only the set argument is projected.
		if (childIndex == 0) {
			return true;
		}
		return false;
	}

	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo slicerInfo, List<V5SimpleNode> calcList)
	{
		// Reordering keeps the same levels, so the argument's levels pass through.
		MDXLevelInfo projectedLevels =
				getChildByIndexHierarchyLevelInfo(0, slicerInfo, calcList);

		return projectedLevels;
	}

}
