package com.norbevia.xqe.ast.olap;

/**
 * TNodeProjProperty nodes represent projected properties in an MDX Query.
 * <p>
 * <b>Children:</b> 0: MDXSet - Set of members to project properties on 
 *                  1: proj prop child 1
 *                  ... ...
 *                  N: proj prop child N
 */
public class TNodeProjProperty extends TNodeAbstractMDXSet
{    
    public int getType()
    {
        return OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY;
    }

    public boolean isOfCategory(int typeCategory)
    {
        if (typeCategory == OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY) {
            return true;
        }
        return super.isOfCategory(typeCategory);
    }

    public int getMinimumNumberChildren()
    {
        return 2;
    }

    public int[] getRequiredCategoriesForChildAtIndex(int i)
    {
        int[] result = null;
        // Child 0 is the member set (1021); every later child is a projected property (1025), and
        // at least one is required.
        if (i == 0) {
            result = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
        }
        else {
            result = new int[] { OLAPNodeTypeEnum.MDX_BASE_PROPERTY };
        }

        return result;
    }
}
