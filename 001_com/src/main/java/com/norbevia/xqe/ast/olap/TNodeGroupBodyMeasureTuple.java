package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a tuple returned by the BuildTagTuple operation and contains the
 * measure referenced for a group body cell.
 */
public class TNodeGroupBodyMeasureTuple extends TNodeBuildTagTuple {

	/**
	 * Property key under which the hierarchy info of the nested grouping expressions is stored.
	 */
	private static final String PROP_NESTED_HIERINFO = "nestedHierInfo";
	
	@Override
	public int getType() {
		return OLAPNodeTypeEnum.TNODE_GROUPBODY_MEASURE_TUPLE;
	}

    @Override
    public boolean isOfCategory(int i_category)
    {
        if (i_category == OLAPNodeTypeEnum.TNODE_GROUPBODY_MEASURE_TUPLE)
        {
            return true;
        }
        return super.isOfCategory(i_category);
    }

    /**
     * @return the minimum number of children allowed by this category of
     *         nodes.
     */
    @Override
    public int getMinimumNumberChildren()
    {
        return 1;
    }

	/**
	 * @param i_index
	 *            the index.
	 * @throws IndexOutOfBoundsException
	 *             if i_index is negative
	 * @return an array of XQEQueryNode categories that the node at the index is
	 *         allowed to be. Each child node added to a parent node at that
	 *         index must be one of these categories.
	 */
    @Override
	public int[] getRequiredCategoriesForChildAtIndex(int i_index)
	{
		// Every index asks for category 1013, but only child 0 is read, as a calculated member
		// reference.
		return new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
	}
    
    @Override
	protected List<IHierarchy> getHierarchies()
	{
		// Returns the hierarchy referenced by the measure followed by hierarchies
        // projected by the grouping expressions of the aggregation operation

		List<IHierarchy> hierarchies = new ArrayList<IHierarchy>();
		
        // The measure's hierarchy is always first in the list, whether or not nested info is set.
        IHierarchy m = ((MDXCalculatedMemberReference)getChild(0)).getHierarchy();
        hierarchies.add(m);
        
        // With no nested info set, the list holds only the measure's hierarchy.
        MDXHierInfo nestedHierInfo = getNestedHierarchyInfo();
        if (nestedHierInfo != null) {
        	List<IHierarchy> temp = nestedHierInfo.getProjectedHierarchies();
        	for (IHierarchy h : temp) {
	            // The measure's hierarchy is skipped here so it is not listed twice.
	            if (!h.equals(m)) {
					hierarchies.add(h);
	            }
			}
        }
		return hierarchies;
	}
    
	@Override
	public void addHierarchy(IHierarchy i_hierarchy)
	{
		// Hierarchies come only from the measure and the nested info, so adding one directly is an
		// internal error.
		throwInternalError("Unimplemented method");
	}
	
	public void setNestedHierarchyInfo(final MDXHierInfo i_nestedHierInfo) {
		setPropertyValue(PROP_NESTED_HIERINFO, i_nestedHierInfo);
	}
	
	public MDXHierInfo getNestedHierarchyInfo() {
		return (MDXHierInfo)getPropertyValue(PROP_NESTED_HIERINFO);
	}
}
