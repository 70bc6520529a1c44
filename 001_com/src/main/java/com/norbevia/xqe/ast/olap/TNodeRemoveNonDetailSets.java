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
		return 1139;
	}
	
    @Override
	public boolean isOfCategory(int category) {
		if (category == 1139) {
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
		// Only index 0 has a required category.
		if (index == 0) {
			return new int[] { 1021 };
		}
		return new int[] { };
    }
}
