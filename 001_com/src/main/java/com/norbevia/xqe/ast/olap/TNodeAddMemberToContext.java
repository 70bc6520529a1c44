package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.metadata.IHierarchy;

/**
 * List of child node are listed as follows:
 *   0. expression to evaluate
 *   1. target_member to be added to context for the evaluation.
 */
public class TNodeAddMemberToContext extends TNodeAbstractMDXNode implements ITNodeAddMemberToContext {

    public int getType()
    {
        return OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT;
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
        if (nodeCategory == OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT)
            return true;
        return super.isOfCategory(nodeCategory);
    }
    
    public int getMinimumNumberChildren() {
    	return 2;
    }
    public int[] getRequiredCategoriesForChildAtIndex(int index) {
    	int[] cat;
        switch (index)
        {
            case 0:
                cat = new int[]{ OLAPNodeTypeEnum.ABSTRACT_MDX_NODE };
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
        // When the added member lies on hierarchy h and does not itself depend on context, the
        // context on h is overridden, so the node does not depend on it.
        if (((AbstractMDXMember)getChild(1)).getHierarchy() == h
                && !((AbstractMDXNode)getChild(1)).isContextDependent(h, dependencyNode))
            return false;
        // Otherwise dependence comes from the evaluated expression in child 0.
        return ((AbstractMDXNode)getChild(0)).isContextDependent(h, dependencyNode);
    }
}
