/*
 * A set-valued node whose type is its own calc-context constant, which needs at least two
 * children, each required to be an MDX set.
 */
package com.norbevia.xqe.ast.olap;

public class TNodeYukonCalculationContext extends TNodeAbstractMDXSet 
{
    @Override
    public int getType() {
        return OLAPNodeTypeEnum.TNODE_YUKON_CALC_CONTEXT;
    }

    @Override
    public boolean isOfCategory(int category) {
        if (category == OLAPNodeTypeEnum.TNODE_YUKON_CALC_CONTEXT )
        {
            return true;
        }
        else
        {
            // Categories other than its own type are answered by the parent class.
            return super.isOfCategory(category);
        }
    }
    
    @Override
    public int getMinimumNumberChildren() {
        return 2;
    }

    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int index) {
        if (index == 0) {
            return new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
        }
        
        if (index == 1) {
            return new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
        }
        
        // Indexes beyond 1, and negative ones, get an empty array.
        return new int[0];
    }

}
