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
        return 1191;
    }

    public boolean isOfCategory(int typeCategory)
    {
        if (typeCategory == 1191) {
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
        return new int[] { 1021 };
    }
}
