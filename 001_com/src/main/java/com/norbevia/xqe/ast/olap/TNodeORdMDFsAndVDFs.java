/*
 * Describes a query-tree node that reports its own type code and also counts as that code's
 * category, leaving other categories to the inherited detail-filter rules. It needs at least one
 * child, and the first child must be in the MDX_OR category.
 */
package com.norbevia.xqe.ast.olap;

/** 
 * ORdMDFsAndVDFs:
 * 		Filter expressions with detail
 */
public final class TNodeORdMDFsAndVDFs extends TNodeAbstractDetailFilter {
    //======================================================================
    // IQueryNode Members

    public TNodeORdMDFsAndVDFs() {
        super();
    }

    @Override
    public int getType() {
        return OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS;
    }
    
    @Override
    public boolean isOfCategory(int category) {
    	// The node's own code is checked first. Any other category goes to the superclass, so the
    	// node still matches whatever categories TNodeAbstractDetailFilter accepts.
    	if (category == OLAPNodeTypeEnum.TNODE_OR_MDFS_AND_VDFS) {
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
		// An index past 0 gets an empty array, so later children carry no category demand.
		return new int[] { };
	}
}
