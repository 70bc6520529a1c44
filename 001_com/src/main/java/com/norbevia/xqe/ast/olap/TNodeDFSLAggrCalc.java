/*
 * Holds a calculation node whose one required child, at index 0, must be a numeric IIF, a DFSL
 * aggregation or a summary function, and which keeps a list of hierarchies in a node property. The
 * constructor seeds that list, addResolvedHierarchy appends to it, and getResolvedHierarchies
 * returns it.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.metadata.IHierarchy;

import java.util.ArrayList;
import java.util.List;

public class TNodeDFSLAggrCalc
    extends TNodeAbstractMDXNode
{

    public TNodeDFSLAggrCalc()
    {
        super();
        // Seeding an empty list here lets addResolvedHierarchy append without first checking for
        // null.
        setPropertyValue(PROP_HIERARCHIES_LIST, new ArrayList<IHierarchy>());
    }

    public static final String PROP_HIERARCHIES_LIST = "hierarchies";

	@Override
	public int getType() {
		return OLAPNodeTypeEnum.TNODE_DFSL_AGGR_CALC;
	}
    
    @Override
    public boolean isOfCategory(int i_type)
    {
        if (i_type == OLAPNodeTypeEnum.TNODE_DFSL_AGGR_CALC) 
        {
            return true;
        }
        return super.isOfCategory(i_type);
    }

	@Override
	public int getMinimumNumberChildren() {
		return 1;
	}

	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int i_index) {
		if (i_index == 0)
        {
            return new int[]{OLAPNodeTypeEnum.MDX_NUMERIC_IIF, OLAPNodeTypeEnum.TNODE_DFSL_AGGR,
            		OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION};
        }
        // Index 1 and beyond get no allowed categories.
        return new int[]{};
	}
	public void addResolvedHierarchy(IHierarchy i_hierarchy) {
		// The stored list is changed in place, so a list already returned by
		// getResolvedHierarchies also shows the new entry; duplicates are kept.
		List<IHierarchy> temp = (List) getPropertyValue(PROP_HIERARCHIES_LIST);
		temp.add(i_hierarchy);
		setPropertyValue(PROP_HIERARCHIES_LIST, temp);
	
	}
	public List<IHierarchy> getResolvedHierarchies() {
		return (List) getPropertyValue(PROP_HIERARCHIES_LIST);			
	}
	
	
}
