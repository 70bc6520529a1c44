/*
 * Describes a set node with its own type code that wraps exactly one required child set. Slot 0
 * must be an ABSTRACT_MDX_SET, and the minimum child count is one. Category queries accept the
 * node's own code and then defer to TNodeAbstractMDXSet, so it also counts as a general MDX set.
 */
package com.norbevia.xqe.ast.olap;

//====================================================================
// TNodeShieldContextDependentSet (ShieldContextDependentSet)
//     ShieldContextDependentSet (Set)
//     Expression
//

public class TNodeShieldContextDependentSet extends TNodeAbstractMDXSet {
	// ====================================================================
	// Public
	public TNodeShieldContextDependentSet()
	{
		super();
	}
	
	@Override
	public int getType() {
		return OLAPNodeTypeEnum.TNODE_SHIELD_CONTEXT_DEPENDENT_SET;
	}
	
    @Override
	public boolean isOfCategory(int category) {
		// Its own code returns true directly. Every other code is settled by the inherited
		// categories.
		if (category == OLAPNodeTypeEnum.TNODE_SHIELD_CONTEXT_DEPENDENT_SET) {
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
		// An empty array for any index beyond 0 means further children face no category check.
		return new int[] { };
    }
}
