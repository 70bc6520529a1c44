package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.metadata.IHierarchy;

import java.util.List;

/**
 * <p>
 * This class represents a summary filter whose condition is an IN expression.
 * It can record the hierarchies the filter correlates on.
 * </p>
 */
public final class CogMDXMemberSummaryFilter extends CogMDXSummaryFilter {
	/**
	 * Uses the same property name as CogMDXIn, but stores the caller's list as given rather than
	 * building one.
	 */
	private static final String DO_CORRELATE = "doCorrelate";

	@Override
	public int getType() {
		return OLAPNodeTypeEnum.COGMDX_MEMBER_SUMMARYFILTER;
	}

	@Override
	public boolean isOfCategory(final int category) {
		if (category == OLAPNodeTypeEnum.COGMDX_MEMBER_SUMMARYFILTER) {
			return true;
		} else {
			return super.isOfCategory(category);
		}
	}

	@Override
	public int getMinimumNumberChildren() {
		return 1;
	}

	@Override
	public int[] getRequiredCategoriesForChildAtIndex(final int index) {
		final int required[];

		// The single child must be an IN expression (category 1029); other indexes accept nothing.
		if (index == 0) {
			// only an IN expression can be a child.
			required = new int[] { OLAPNodeTypeEnum.COGMDX_IN };
		} else {
			// don't allow anything else.
			required = new int[0];
		}

		return required;
	}

	/**
	 * Correlated hierarchies are hierarchies that the filter correlates on.
	 * 
	 * @param hierarchySet
	 *            List<IHierarchy>
	 */
	public void addCorrelatedHierarchies(List<IHierarchy> hierarchySet) {
		// A null list leaves any earlier stored list in place; a non-null list replaces it.
		if (hierarchySet != null) {
			setPropertyValue(DO_CORRELATE, hierarchySet);
		}
	}
	
	public boolean doCorrelate(final IHierarchy hierarchy)
	{		
		@SuppressWarnings("unchecked")
		List<IHierarchy> hierachyList = (List<IHierarchy>) this.getPropertyValue(DO_CORRELATE);
		if (hierachyList == null || hierachyList.isEmpty())
		{
			return false;
		}
		else
		{
			return hierachyList.contains(hierarchy);
		}
	}
	
    /** Returns the hierarchies the filter correlates on
     * 
     * @return List<IHierarchy>
     */
	
	public List<IHierarchy> getCorrelatedHierarchies()
	{    	
		@SuppressWarnings("unchecked")
		List<IHierarchy> hierachyList = (List<IHierarchy>) this.getPropertyValue(DO_CORRELATE);
		// Null when addCorrelatedHierarchies was never given a list.
		return hierachyList;
	}
}
