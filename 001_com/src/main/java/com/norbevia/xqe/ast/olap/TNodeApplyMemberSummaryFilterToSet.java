/*
 * Tree node that holds one summary filter ID for the set beneath it and needs at least one child.
 * Its type and its extra category come from a single constant, and any other category check goes
 * to the parent class. The ID lives in the inherited property map.
 */
package com.norbevia.xqe.ast.olap;

import java.util.ArrayList;

public class TNodeApplyMemberSummaryFilterToSet extends TNodeAbstractMDXSet
{
	private static final String PROPERTY_SUMMARY_FILTER_ID_TO_APPLY = "summaryFilterIdToApply";
	
	public TNodeApplyMemberSummaryFilterToSet()
	{
		// The property starts as an empty list, but setSummaryFilterId replaces it with an
		// Integer. Calling getSummaryFilterId before any set returns null.
		setPropertyValue(PROPERTY_SUMMARY_FILTER_ID_TO_APPLY, new ArrayList<Integer>());	
	}
	
	public int getType()
	{
		return OLAPNodeTypeEnum.MDX_RIGHT;
	}
	
	public boolean isOfCategory(int category)
	{
		if (category == OLAPNodeTypeEnum.MDX_RIGHT)
		{
			return true;
		}
		else
		{
			return super.isOfCategory(category);
		}
	}
	
	public void setSummaryFilterId(Integer id)
	{
		setPropertyValue(PROPERTY_SUMMARY_FILTER_ID_TO_APPLY, id);
	}
		
	public Integer getSummaryFilterId()
    {
		Object value = getPropertyValue(PROPERTY_SUMMARY_FILTER_ID_TO_APPLY);
		return value instanceof Integer ? (Integer) value : null;
    }
	
	public int getMinimumNumberChildren()
	{
		return 1;
	}
	
	/**
	 * Every index, including ones past the first, must be an abstract MDX set, unlike the detail
	 * filter nodes that leave later children unconstrained.
	 */
	public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
         return new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
    }
}
