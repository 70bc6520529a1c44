package com.norbevia.xqe.ast.olap;

public class TNodeAddCondAggrToDFSLAggrCalc
		extends TNodeAbstractMDXNumericValueExpression {

    public int getType() {
    	return 1134;
    }

    @Override
    public boolean isOfCategory(int nodeCategory) {
    	if (nodeCategory == 1134) {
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
        	// Unlike the unconditional variant, child 0 here is restricted to 1085.
        	cat = new int[]{1085};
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
