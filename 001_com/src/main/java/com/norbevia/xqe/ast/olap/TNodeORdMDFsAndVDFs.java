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
        return 1108;
    }
    
    @Override
    public boolean isOfCategory(int category) {
    	if (category == 1108) {
    		return true;
    	}
    	return super.isOfCategory(category);
    }
    	
	@Override
	public int getMinimumNumberChildren() {
		// Only child 0 is required.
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
