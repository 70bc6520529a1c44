package com.norbevia.xqe.ast.olap;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a multidimensional set that needs to be detail filtered by the given detail
 * filter expressions.
 */
public class TNodeApplyORdMDFsOnDiffHiersToSet extends TNodeAbstractMDXSet
{
	private static final String PROPERTY_DETAIL_FILTER_IDS_TO_APPLY = "detailFilterIdsToApply";
	
	/**
	 * Creates a new instance of TNodeApplyORdMDFsOnDiffHiersToSet.
	 * 
	 */
	public TNodeApplyORdMDFsOnDiffHiersToSet()
	{
		super();
		// The list is created up front so addDetailFilterId and getDetailFilterIds can cast and
		// use it without a null check.
		setPropertyValue(PROPERTY_DETAIL_FILTER_IDS_TO_APPLY, new ArrayList<Integer>());
	}

    /**
     * @see com.norbevia.xqe.ast.IXQETypedNode#getType()
     */
	public int getType()
	{
		return OLAPNodeTypeEnum.TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET;
	}
	
    /**
     * @see com.norbevia.xqe.ast.IXQETypedNode#isOfCategory(int)
     */
	public boolean isOfCategory(int category)
	{
		if (category == OLAPNodeTypeEnum.TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET)
		{
			return true;
		}
		else
		{
			return super.isOfCategory(category);
		}
	}
	
	/**
	 * Add detail filter that will later need to be applied to the child nodes
	 * of this node.
	 * 
	 * @param id
	 *            The Integer ID that references a detail filter that will later
	 *            need to be applied to the child nodes of this node.
	 */
	public void addDetailFilterId(Integer id)
	{
		List<Integer> ids  = (List<Integer>)getPropertyValue(PROPERTY_DETAIL_FILTER_IDS_TO_APPLY);
		// Duplicate IDs are dropped, so each filter is listed once however often it is added.
		if(!ids.contains(id))
		{
			ids.add(id);
		}
		// The list is changed in place, so storing it again only keeps the property pointing at
		// the same object.
		setPropertyValue(PROPERTY_DETAIL_FILTER_IDS_TO_APPLY, ids);
	}
	
	/**
	 * Returns the list of detail filter IDs that need to be applied to the child nodes
	 * of this node
	 * 
	 * @return The list of detail filter IDs that need to be applied to the child
	 *         nodes of this node
	 */
	public List<Integer> getDetailFilterIds()
    {
        return (List<Integer>)getPropertyValue(PROPERTY_DETAIL_FILTER_IDS_TO_APPLY);
    }
	
	/**
	 * @return The minimum number of children required for this node.
	 */
	public int getMinimumNumberChildren()
	{
		return 1;
	}

    /**
     * @see com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode#getRequiredCategoriesForChildAtIndex(int)
     */
	public int[] getRequiredCategoriesForChildAtIndex(int index)
	{
		if(index==0)
		{
			// Only the first child has a required category; any further children are
			// unconstrained.
			return new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
		}
		return new int[]{};
	}
}
