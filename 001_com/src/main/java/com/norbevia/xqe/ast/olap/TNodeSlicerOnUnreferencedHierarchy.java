/*
 * Describes a final slicer node that only sets its own type code and category. It inherits child
 * counts and child requirements unchanged from TNodeAbstractSlicer.
 */
package com.norbevia.xqe.ast.olap;

public final class TNodeSlicerOnUnreferencedHierarchy extends TNodeAbstractSlicer {
	//======================================================================
    // IQueryNode Members

    public TNodeSlicerOnUnreferencedHierarchy() {
        super();
    }

    @Override
    public int getType() {
        return OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY;
    }

    @Override
    public boolean isOfCategory(int category) {
    	// This node's own code matches here. Other codes use TNodeAbstractSlicer's category rules.
    	if (category == OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY) {
    		return true;
    	}
    	return super.isOfCategory(category);
    }
}
