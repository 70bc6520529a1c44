package com.norbevia.xqe.ast.olap;

public class TNodeAddAggrToDFSLAggrCalc extends TNodeAbstractMDXNumericValueExpression {

    public int getType() {
    	return 1135;
    }

    @Override
    public boolean isOfCategory(int nodeCategory) {
    	if (nodeCategory == 1135) {
    	    return true;
    	}
    	return super.isOfCategory(nodeCategory);
    }
    
    @Override
    public int getMinimumNumberChildren() {
    	// Both children are required; their categories are given below.
    	return 2;
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index) {
    	int[] cat;
        switch (index) {
        case 0:
        	// Child 0 may belong to category 1085 or 1131; child 1 must be 1021.
        	cat = new int[]{1085, 1131};
            break;
        case 1:
        	cat = new int[]{1021};
            break;
        default:
        	cat = new int[]{};
        	break;
        }
        return cat;
    }

}
