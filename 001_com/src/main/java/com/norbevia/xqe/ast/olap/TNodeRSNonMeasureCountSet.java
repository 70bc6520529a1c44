/*
 * Describes a set node with its own type code. It needs at least two children, and the first two
 * must both be ABSTRACT_MDX_SET nodes. Category checks accept the node's own code and otherwise
 * use those of TNodeAbstractMDXSet.
 */
package com.norbevia.xqe.ast.olap;

public class TNodeRSNonMeasureCountSet extends TNodeAbstractMDXSet {

    //======================================================================
    // IQueryNode Members

    public TNodeRSNonMeasureCountSet() {
        super();
    }

    @Override
	public int getType() {
        return OLAPNodeTypeEnum.TNODE_RS_NON_MEASURE_COUNT_SET;
    }

    @Override
	public boolean isOfCategory(int category) {
		if (category == OLAPNodeTypeEnum.TNODE_RS_NON_MEASURE_COUNT_SET) {
			return true;
		}
		return super.isOfCategory(category);
	}
	
	@Override
	public int getMinimumNumberChildren() {
		// Two is the floor, matching the two constrained child slots checked below.
		return 2;
	}

	
	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {

	        // For example, index 0 or 1 returns ABSTRACT_MDX_SET, while index 2 returns an empty
	        // array, so a third child has no requirement.
	        if ( index == 0 || index == 1)
	            return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
	        
	        return new int[] { };
	}

}
