package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.List;

/**
 * This class represents the generic set function, a place holder for a
 * calculation that returns a set.
 */
public class V5GenericSetFunction extends AbstractV5Set {

	/**
	 * Type name for this node.
	 */
	public static final String NODE_TYPE_NAME = "V5GenericSetFunction";

	@Override
	public int getType()
	{
		// No category override here, so this type code is not added to the inherited categories.
		return V5ExpNodeTypeEnum.V5_EXP_GENERIC_SET_FCN;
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

	/**
	 * get generic set is never projected.
	 */
	@Override
	public boolean isChildAtIndexProjected(int childIndex)
	{
		// Neither child is projected, whatever the index.
		return false;
	}

	/**
	 * Adjusts the levels of the first child by the relative level offset
	 * that the query capabilities define for this function.
	 */
	@Override
	public MDXLevelInfo getHierarchyLevelInfo(MDXLevelInfo slicerInfo, List<V5SimpleNode> calcList)
	{
		MDXLevelInfo projectedLevels =
				getChildByIndexHierarchyLevelInfo(0, slicerInfo, calcList);
		if (projectedLevels.isEmpty()) {
			return projectedLevels;
		}

		// The offset is applied to the first projected hierarchy only.
		IHierarchy hierarchy = projectedLevels.getHierarchyInfo().getProjectedHierarchy(0);

		// The capability key is built from the native name, lowercased; for example native name
		// "Foo" gives "udf.set.foo.relativeLevelOffset".
		StringBuilder sb = new StringBuilder("udf.set.");
		sb.append(this.getNativeName().toLowerCase());
		sb.append(".relativeLevelOffset");
		MDXQuery mdxQuery = (MDXQuery)getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// Outside an MDX query ancestor (type 1002) no capabilities can be read, so the levels are
		// returned without an offset.
		if(mdxQuery == null) {
			return projectedLevels;
		}
		Integer relativeLevelOffset = mdxQuery.getCapabilities().getIntegerValue(sb.toString());
		projectedLevels.adjustProjectedLevelsByOffset(hierarchy, relativeLevelOffset);

		return projectedLevels;
	}

}
