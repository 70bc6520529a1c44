/*
 * Numeric value expression node with its own type code that needs at least two children: child 0
 * of the numeric IIF category and child 1 of the abstract set category. Category checks that don't
 * match its own code defer to the superclass.
 */
package com.norbevia.xqe.ast.olap;

public class TNodeAddCondAggrToDFSLAggrCalc
		extends TNodeAbstractMDXNumericValueExpression {

    public int getType() {
    	return OLAPNodeTypeEnum.TNODE_ADD_COND_AGGR_TO_DFSL_AGGR_CALC;
    }

    @Override
    public boolean isOfCategory(int nodeCategory) {
    	if (nodeCategory == OLAPNodeTypeEnum.TNODE_ADD_COND_AGGR_TO_DFSL_AGGR_CALC) {
    	    return true;
    	}
    	return super.isOfCategory(nodeCategory);
    }
    @Override
    public int getMinimumNumberChildren() {
    	return 2;
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index) {
    	int[] cat;
        switch (index) {
        case 0:
        	cat = new int[]{OLAPNodeTypeEnum.MDX_NUMERIC_IIF};
            break;
        case 1:
        	cat = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
            break;
        // Any other index gets an empty array.
        default:
        	cat = new int[]{};
        	break;
        }
        return cat;
    }
 }
