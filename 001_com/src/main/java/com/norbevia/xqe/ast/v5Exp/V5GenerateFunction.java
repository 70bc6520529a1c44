package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;

import java.util.List;

/**
 * This class represents the Generate function, which is a Set function.
 */
public class V5GenerateFunction extends AbstractV5Set {
	
	/**
	 * Type name for this node.
	 */
	public static final String NODE_TYPE_NAME = "V5GenerateFunction";

	/**
	 * Property name for a Boolean flag that indicates whether the ALL
	 * qualifier was used.
	 */
	public static final String PROP_BOOLEAN_ALL = "all";


	/**
	 * Set the boolean flag that indicates whether the ALL qualifier was used.
	 *
	 * @param allFlag true if ALL was used
	 */
	public void setAll(boolean allFlag)
	{
		// An unset flag reads as false in getAll.
		setPropertyValue(PROP_BOOLEAN_ALL, allFlag);
	}

	/**
	 * Get the boolean flag that indicates whether the ALL qualifier was used.
	 */
	public boolean getAll()
	{
		Boolean result = (Boolean)getPropertyValue(PROP_BOOLEAN_ALL);
		if (result != null) {
			return result.booleanValue();
		}

		return false;
	}

	@Override
	public boolean isOfCategory(int aCategory) {
		// The node's own type code also counts as one of its categories.
		if (aCategory == V5ExpNodeTypeEnum.V5_EXP_GENERATE_FCN) {
			return true;
		} else {
			return super.isOfCategory(aCategory);
		}
	}

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_GENERATE_FCN;
	}

	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

	@Override
	public MDXHierInfo getHierarchyInfo()
	{
		// The result takes the second argument's hierarchy, since that expression yields the
		// output members.
		return this.getSecondChildHierarchyInfo();
	}

	@Override
	public boolean isChildAtIndexProjected(int childIndex)
	{
		// Only the second child, the generating expression, is projected.
		if (childIndex == 1) {
			return true;
		}
		return false;
	}

	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo slicerInfo, List<V5SimpleNode> calcList)
	{
		// The first set's levels become the context for the second child; when they are empty, the
		// slicer info is used instead.
		MDXLevelInfo projectedLevels =
				getChildByIndexHierarchyLevelInfo(0, slicerInfo, calcList);
		if (projectedLevels.isEmpty()) {
			return getChildByIndexHierarchyLevelInfo(1, slicerInfo, calcList);
		}
		return getChildByIndexHierarchyLevelInfo(1, projectedLevels, calcList);
	}

}
