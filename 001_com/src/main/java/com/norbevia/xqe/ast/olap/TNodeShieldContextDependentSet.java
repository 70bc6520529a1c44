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
		return 1105;
	}
	
    @Override
	public boolean isOfCategory(int category) {
		if (category == 1105) {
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
		// Only the first child may be present for validation to pass.
		if (index == 0) {
			return new int[] { 1021 };
		}
		return new int[] { };
    }
}
