/*
 * Marks a numeric value expression node with its own type code and checks the shape of its
 * children. It needs at least two children: child 0 must be a numeric IIF or a DFSL aggregate
 * node, and child 1 must be a set.
 */
package com.norbevia.xqe.ast.olap;

public class TNodeAddAggrToDFSLAggrCalc extends TNodeAbstractMDXNumericValueExpression {

    public int getType() {
    	return OLAPNodeTypeEnum.TNODE_ADD_AGGR_TO_DFSL_AGGR_CALC;
    }

    @Override
    public boolean isOfCategory(int nodeCategory) {
    	if (nodeCategory == OLAPNodeTypeEnum.TNODE_ADD_AGGR_TO_DFSL_AGGR_CALC) {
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
        	cat = new int[]{OLAPNodeTypeEnum.MDX_NUMERIC_IIF, OLAPNodeTypeEnum.TNODE_DFSL_AGGR};
            break;
        case 1:
        	cat = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
            break;
        // Any index past 1 gets an empty array of categories.
        default:
        	cat = new int[]{};
        	break;
        }
        return cat;
    }

}
