package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.metadata.IHierarchy;

/**
 * List of child node are listed as follows:
 *   0. mdx set expression
 *   1. target_member to be added to context for set_expression evaluation.
 */
public class TNodeAddMemberToContextForSet
		extends TNodeAbstractMDXSet implements ITNodeAddMemberToContext {

    public int getType() {
    	return OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT_FOR_SET;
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
        if (nodeCategory == OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT_FOR_SET)
            return true;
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
                cat = new int[]{ OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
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
        // The member in child 1 replaces the context on its own hierarchy, so h gives no
        // dependence when that member is fixed.
        if (((AbstractMDXMember)getChild(1)).getHierarchy() == h
                && !((AbstractMDXNode)getChild(1)).isContextDependent(h, dependencyNode))
            return false;
        // Otherwise dependence comes from the set expression in child 0.
        return ((AbstractMDXNode)getChild(0)).isContextDependent(h, dependencyNode);
    }
}
