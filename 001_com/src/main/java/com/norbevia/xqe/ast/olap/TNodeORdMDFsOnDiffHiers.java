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
        return 1107;
    }
    
    @Override
    public boolean isOfCategory(int category) {
    	if (category == 1107) {
    		return true;
    	}
    	return super.isOfCategory(category);
    }
    	
	@Override
	public int getMinimumNumberChildren() {
		// One child, of category 1111, is required.
		return 1;
	}
	
	@Override
	public int[] getRequiredCategoriesForChildAtIndex(int index) {
		if (index == 0) {
			return new int[] { 1111 };
		}
		return new int[] { };
	}
}
