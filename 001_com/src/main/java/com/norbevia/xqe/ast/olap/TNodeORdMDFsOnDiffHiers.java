/*
 * Describes a query-tree node like the one above, but it reports a type code of its own and sits
 * under the detail-filter base. At least one child is needed, and slot 0 must hold an MDX_OR node.
 * The category check accepts its own code before deferring upward.
 */
package com.norbevia.xqe.ast.olap;

/** 
 * ORdMDFsOnDiffHiers:
 * 		Filter expressions with detail on different hierarchies
 */
public final class TNodeORdMDFsOnDiffHiers extends TNodeAbstractDetailFilter {
    //======================================================================
    // IQueryNode Members

    public TNodeORdMDFsOnDiffHiers() {
        super();
    }

    @Override
    public int getType() {
        return OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS;
    }
    
    @Override
    public boolean isOfCategory(int category) {
    	// A matching code returns at once. Other codes fall through to TNodeAbstractDetailFilter's
    	// categories.
    	if (category == OLAPNodeTypeEnum.TNODE_OR_MDFS_ON_DIFF_HIERS) {
    		return true;
    	}
    	return super.isOfCategory(category);
    }
    	
	@Override
	public int getMinimumNumberChildren() {
		return 1;
	}
	
	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		if (index == 0) {
			return new int[] { OLAPNodeTypeEnum.MDX_OR };
		}
		// An empty array for indexes 1 and up leaves any extra children unconstrained.
		return new int[] { };
	}
}
