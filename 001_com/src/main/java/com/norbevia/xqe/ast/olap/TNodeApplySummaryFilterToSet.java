/*
 * Set node that applies one summary filter ID to its first child set, optionally followed by a
 * nested set and then by any number of opposite-edge sets. The nested-set flag decides how many
 * leading children are fixed: one without it and two with it. Every child after those is treated
 * as an opposite-edge set. The flag should be set before getOppositeEdgeSets or getNestedSet are
 * read, since it shifts the indices they use.
 */
package com.norbevia.xqe.ast.olap;

import java.util.ArrayList;
import java.util.List;

public class TNodeApplySummaryFilterToSet extends TNodeAbstractMDXSet
{
	private static final String PROPERTY_SUMMARY_FILTER_ID_TO_APPLY = "summaryFilterIdToApply";
	private static final String PROPERTY_NESTED_SET = "nestedSet";
	
	public TNodeApplySummaryFilterToSet()
	{
		super();
		// The property starts as an empty list, but setSummaryFilterId replaces it with an
		// Integer. Calling getSummaryFilterId before any set returns null.
		setPropertyValue(PROPERTY_SUMMARY_FILTER_ID_TO_APPLY, new ArrayList<Integer>());
	}
	
	public int getType()
	{
		return OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET;
	}
	
	public boolean isOfCategory(int category)
	{
		if (category == OLAPNodeTypeEnum.TNODE_APPLY_SUMMARY_FILTER_TO_SET)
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

	public void setNestedSet(boolean nestedSet)
	{
		setPropertyValue(PROPERTY_NESTED_SET, nestedSet);
	}
	
	public boolean hasNestedSet()
	{
	    // A flag that was never set reads as false.
	    Boolean value = getBooleanPropertyValue(PROPERTY_NESTED_SET);
	    if (value==null)
	    {
	        return false;
	    }
	    else
	    {
	        return value;
	    }
	}
	
	public boolean hasOppositeEdgeSets()
    {
        // Example: with the nested flag set and 4 children, the minimum is 2, so this returns true
        // and the opposite-edge sets are children 2 and 3.
        return getNumberChildren()>getMinimumNumberChildren();
        
    }

	public int getMinimumNumberChildren()
	{
		if (hasNestedSet())
        {
            return 2;
        }
        else
        {
            return 1;
        }
	}
	
	public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
		// Each child, whatever its index, must be an abstract MDX set, which is what the casts in
		// getOppositeEdgeSets and getNestedSet depend on.
		return new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
    }

	public AbstractMDXSet[] getOppositeEdgeSets()
    {
        throwOnInvalidChildCategories();
        List<AbstractMDXSet> oppositeEdgeSets = new ArrayList<AbstractMDXSet>();
        int numberChildren = getNumberChildren();
        // Indices start after the fixed leading children, so when there are no more children than
        // that the loop runs zero times and an empty array is returned.
        for(int idx=getMinimumNumberChildren(); idx<numberChildren; idx++)
        {
            oppositeEdgeSets.add((AbstractMDXSet)getChild(idx));
        }
        
        AbstractMDXSet[] finalSetArray = new AbstractMDXSet[oppositeEdgeSets.size()];
        finalSetArray = oppositeEdgeSets.toArray(finalSetArray);
        return finalSetArray;
        
    }
	
	public AbstractMDXSet getNestedSet()
	{
	    AbstractMDXSet nestedSet = null;
	    if (hasNestedSet())
        {
	        // The nested set is the second child, and without the flag this method returns null.
	        nestedSet = (AbstractMDXSet)getChild(1);
        }
	    return nestedSet;
	}
}
