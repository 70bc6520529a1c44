package com.norbevia.xqe.ast.olap;

import java.util.ArrayList;
import java.util.List;

public class TNodeApplyReaggregationToMeasure extends TNodeAbstractMDXNode
{
	private static final String PROPERTY_DETAIL_FILTER_TNODE_LIST = "detailFilterTNodeList";

	public int getType()
	{
		return OLAPNodeTypeEnum.COGMDX_MEMBER_SUMMARYFILTER;
	}
	
	public boolean isOfCategory(int category)
	{
		if (category==OLAPNodeTypeEnum.COGMDX_MEMBER_SUMMARYFILTER)
		{
			return true;
		}
		else
		{
			return super.isOfCategory(category);
		}
	}
	
	/**
	 * @return The minimum number of children required for this node.
	 */
	public int getMinimumNumberChildren()
	{
		return 0;
	}
	
	/**
	 * @param index
	 *            The index of the child.
	 * @return The categories that the node at the given index must belong to.
	 *         If the child at the index can be any node, an empty int array is
	 *         returned.
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int index)
	{
		return new int[] {};
	}
	
	public void registerDetailFilter(TNodeAbstractMDXNode dfTNode)
	{
		// The list is created lazily, so this returns null until the first filter is registered.
		List<TNodeAbstractMDXNode> filterList = getRegisteredDetailFilters();
		if (filterList==null)
		{
			filterList = new ArrayList<TNodeAbstractMDXNode>();
			setPropertyValue(PROPERTY_DETAIL_FILTER_TNODE_LIST, filterList);
		}
		// No duplicate check: registering the same node twice lists it twice.
		filterList.add(dfTNode);
	}

	/**
	 * Returns null, not an empty list, when nothing has been registered, so callers must check for
	 * null.
	 */
	public List<TNodeAbstractMDXNode> getRegisteredDetailFilters()
	{
		if (getPropertyValue(PROPERTY_DETAIL_FILTER_TNODE_LIST)!=null)
		{
			return (List<TNodeAbstractMDXNode>) getPropertyValue(PROPERTY_DETAIL_FILTER_TNODE_LIST);
		}
		return null;
	}
}
