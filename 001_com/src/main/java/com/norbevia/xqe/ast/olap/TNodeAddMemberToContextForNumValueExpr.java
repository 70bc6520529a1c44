package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.metadata.IHierarchy;

/**
 * List of child node are listed as follows:
 *   0. mdx value expression.
 *   1. target_member to be added to context for numvalueexpression evaluation.
 */
public class TNodeAddMemberToContextForNumValueExpr extends TNodeAbstractMDXNumericValueExpression implements ITNodeAddMemberToContext {

    public int getType()
    {
        return OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT_FOR_NUM_VALUE_EXPR;
    }

    /**
     * Returns true if the node is of the declared category or superclass of
     * the category.
     * 
     * @param nodeCategory
     *            The node category.
     */
    public boolean isOfCategory(int nodeCategory)
    {
    	if (nodeCategory == OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT_FOR_NUM_VALUE_EXPR) {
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
            	cat = new int[]{ OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION };
                break;
            case 1:
                cat = new int[]{ OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER };
                break;
            default:
                cat = new int[]{};
                break;
        }
        return cat;
    }

    @Override
    public boolean isContextDependent(IHierarchy h, AbstractMDXNode dependencyNode)
    {
        // A member on h that does not depend on context overrides the context on h, so the node is
        // independent of it.
        if (((AbstractMDXMember)getChild(1)).getHierarchy() == h
                && !((AbstractMDXNode)getChild(1)).isContextDependent(h, dependencyNode))
            return false;
        // Otherwise the result follows the value expression in child 0.
        return ((AbstractMDXNode)getChild(0)).isContextDependent(h, dependencyNode);
    }

}
