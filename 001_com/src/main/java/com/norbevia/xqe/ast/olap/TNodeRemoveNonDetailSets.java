/*
 * Describes a set node with its own type code that wraps a single child set. It needs at least one
 * child, and slot 0 must be an ABSTRACT_MDX_SET. Category matching tries its own code before
 * deferring to TNodeAbstractMDXSet.
 */
package com.norbevia.xqe.ast.olap;

/*
 *  RemoveNonDetailSets (Set)
 *     Expression
 */
public class TNodeRemoveNonDetailSets extends TNodeAbstractMDXSet {
	// ====================================================================
	// Public
	public TNodeRemoveNonDetailSets()
	{
		super();
	}
	
	@Override
	public int getType() {
		return OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS;
	}
	
    @Override
	public boolean isOfCategory(int category) {
		// Only this node's own code is answered here. All other category codes are left to the
		// superclass.
		if (category == OLAPNodeTypeEnum.TNODE_REMOVE_NON_DETAIL_SETS) {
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
			return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
		}
		// Indexes other than 0 get no category requirement.
		return new int[] { };
    }
}
