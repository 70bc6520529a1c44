/*
 * Member node that wraps one member child and records, for each summary filter ID, the levels that
 * scope that filter. The map starts empty in the constructor and is filled by addSummaryFilterID.
 * That method does not store a level whose first projected hierarchy is already projected by a
 * level stored under the same ID. Projection queries return a match on this node itself, and
 * otherwise pass to the first child once the child categories have been checked.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class TNodeApplySummaryFilterToProjectedMeasure extends TNodeAbstractMDXMember
{
	private static final String PROPERTY_SUMMARY_FILTER_ID_TO_APPLY = "summaryFilterIdToApply";

	public TNodeApplySummaryFilterToProjectedMeasure()
	{
		setPropertyValue(TNodeApplySummaryFilterToProjectedMeasure.PROPERTY_SUMMARY_FILTER_ID_TO_APPLY, new HashMap<Integer, ArrayList<MDXLevelInfo>>());
	}

	public int getType()
	{
		return OLAPNodeTypeEnum.TNODE_APPLY_MEMBER_SUMMARY_FILTER_TO_SET;
	}

	public boolean isOfCategory(int category)
	{
		if (category == OLAPNodeTypeEnum.TNODE_APPLY_MEMBER_SUMMARY_FILTER_TO_SET)
		{
			return true;
		}
		else
		{
			return super.isOfCategory(category);
		}
	}

	public int getMinimumNumberChildren()
	{
		return 1;
	}

	public int[] getRequiredCategoriesForChildAtIndex(int index)
	{
		if(index == 0)
		{
			return new int[] {OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER};
		}
		return new int[]{};
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#isProjectedDescendant(
	 *      com.norbevia.xqe.ast.olap.AbstractMDXNode)
	 */
	public boolean isProjectedDescendant(AbstractMDXNode node)
	{
		// A node counts as its own projected descendant, and this test runs before the category
		// check.
		if(node==this)
		{
			return true;
		}

		throwOnInvalidChildCategories();
		// Otherwise the answer comes from the member child at index 0, whose category was verified
		// just above.
		return ((AbstractMDXMember)getChild(0)).isProjectedDescendant(node);
	}

	/**
	 * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#isProjectedDescendant(java.util.Collection, java.util.Collection)
	 */
	@SuppressWarnings("unchecked")
	public void isProjectedDescendant(Collection<IXQEQueryNode> nodes, Collection<IXQEQueryNode> returnNodes)
	{
		// Matched nodes move from nodes to returnNodes, so the child is searched only while some
		// sought node is still unmatched.
		if(nodes.contains(this))
		{
			returnNodes.add(this);
			nodes.remove(this);
		}
		if(nodes.size()>0)
		{
			throwOnInvalidChildCategories();
			((AbstractMDXNode)this.getChild(0)).isProjectedDescendant(nodes, returnNodes);
		}
	}

	public HashMap<Integer, ArrayList<MDXLevelInfo>> getSummaryFilterIDs()
	{
		return (HashMap<Integer, ArrayList<MDXLevelInfo>>)getPropertyValue(PROPERTY_SUMMARY_FILTER_ID_TO_APPLY);
	}

	public void addSummaryFilterID(Integer sfID, MDXLevelInfo scopedLevel)
	{
		HashMap<Integer, ArrayList<MDXLevelInfo>> sfMap = getSummaryFilterIDs();
		ArrayList<MDXLevelInfo> scopedLevels = sfMap.get(sfID);
		// The first call for an ID creates its list, and a null scopedLevel still registers the ID
		// with an empty list.
		if (scopedLevels == null)
		{
			scopedLevels = new ArrayList<MDXLevelInfo>();
			if (scopedLevel!=null)
			{
				scopedLevels.add(scopedLevel);
			}
			sfMap.put(sfID, scopedLevels);
		}
		//We don't add it if it is already there.
		else if (scopedLevel!=null)
		{
			// Only the first projected hierarchy of the new level is compared against the levels
			// already stored.
			IHierarchy hier = scopedLevel.getHierarchyInfo().getProjectedHierarchy(0);
			boolean bAlreadyDefined = false;
			for (MDXLevelInfo scopeItem : scopedLevels)
			{
				if (scopeItem.getHierarchyInfo().projectsHierarchy(hier))
				{
					bAlreadyDefined = true;
				}
			}

			// Example: ID 5 already holds a level on hierarchy H, and adding another level of H
			// under ID 5 leaves the list unchanged.
			if (!bAlreadyDefined)
			{
				scopedLevels.add(scopedLevel);
			}
		}
	}
}
