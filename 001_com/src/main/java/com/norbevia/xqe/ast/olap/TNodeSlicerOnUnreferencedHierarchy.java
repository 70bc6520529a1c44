package com.norbevia.xqe.ast.olap;

/**
 * Slicer variant of type 1097; children rules come from TNodeAbstractSlicer.
 */
public final class TNodeSlicerOnUnreferencedHierarchy extends TNodeAbstractSlicer {
	//======================================================================
    // IQueryNode Members

    public TNodeSlicerOnUnreferencedHierarchy() {
        super();
    }

    @Override
    public int getType() {
        return 1097;
    }

    @Override
    public boolean isOfCategory(int category) {
    	if (category == 1097) {
    		return true;
    	}
    	return super.isOfCategory(category);
    }
}
