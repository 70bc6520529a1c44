package com.norbevia.xqe.ast.olap;

/**
 * TNodePushdownAsCustomSet nodes represent 1 set to be pushed down as a custom set.
 * <p>
 * <b>Children:</b>  0: Single MDX Set
 * <p>
 */
public class TNodePushdownAsCustomSet extends TNodeAbstractMDXSet
{

    public TNodePushdownAsCustomSet()
    {
    }

    public int getType()
    {
        return OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMSET;
    }

    public boolean isOfCategory(int typeCategory)
    {
        if (typeCategory == OLAPNodeTypeEnum.TNODE_PUSHDOWN_AS_CUSTOMSET) {
            return true;
        }

        return super.isOfCategory(typeCategory);
    }

    public int getMinimumNumberChildren()
    {
        return 1;
    }

    public int[] getRequiredCategoriesForChildAtIndex(int i)
    {
        // Every child index requires a set, though only one child is expected.
        return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_SET };
    }
}
