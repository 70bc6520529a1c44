/*
 * A node that yields a hierarchy value: its data type is always the hierarchy type, and it always
 * counts as an OLAP construct. Its hierarchy comes from the first child. Its projected levels are
 * reduced to just the first projected hierarchy of the child's result. Its metadata is that
 * hierarchy only when exactly one hierarchy is projected.
 */
package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.data.types.HierarchyType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMetadata;

import java.util.List;

/**
 * This class represents the hierarchy function, which returns a hierarchy.
 */
public class V5HierarchyFunction extends V5SimpleNode
{
	/**
	 * Type name for this node.
	 */
	public static final String NODE_TYPE_NAME = "V5HierarchyFunction";

	@Override
	public int getType()
	{
		return V5ExpNodeTypeEnum.V5_EXP_HIERARCHY_FCN;
	}

	@Override
	public boolean isOfCategory(int aCategory) {
		if (aCategory == V5ExpNodeTypeEnum.V5_EXP_HIERARCHY_FCN) {
			return true;
		} else {
			return super.isOfCategory(aCategory);
		}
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
		// A new MDXLevelInfo replaces the child's result and holds only the first projected
		// hierarchy, so any levels and extra hierarchies are dropped. An empty result is returned
		// as it is.
		if (!projectedLevels.isEmpty()) {
			IHierarchy hierarchy = projectedLevels.getHierarchyInfo().getProjectedHierarchy(0);
			projectedLevels = new MDXLevelInfo();
			projectedLevels.addProjectedHierarchy(hierarchy);
		}
		return projectedLevels;
	}

	@Override
	public IDataType getDataType()
	{
		return HierarchyType.HIERARCHYTYPE;
	}

	/**
	 * Always an OLAP construct.
	 */
	@Override
	public boolean isOLAPConstruct()
	{
		return true;
	}

	@Override
	public IMetadata getMetadata()
	{
		MDXHierInfo hierInfo = getHierarchyInfo();
		// With zero or several projected hierarchies no single hierarchy is chosen, so null is
		// returned and callers must handle it.
		if (hierInfo.getNumProjectedHierarchies() == 1) {
			return hierInfo.getProjectedHierarchy(0);
		} else {
			return null;
		}
	}

}
