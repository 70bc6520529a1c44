package com.norbevia.xqe.ast.olap;

/**
 * Represents a MergeIntersectingWDS function for OLAP on OLAP queries.
 * Corresponds to MergeIntersectingWDS, an internal function as defined in
 * the xqe-mdx.cogtmpl template of the
 * com.norbevia.ext.v6.server/com.norbevia.ext.v6.server.odf.jar plugin.
 */
public final class TNodeMergeIntersectingWDS
    extends TNodeAbstractMDXNumericValueExpression
{

    @Override
    public int getType()
    {
        return OLAPNodeTypeEnum.TNODE_MERGE_INTERSECTING_WDS;
    }
    
    @Override
    public boolean isOfCategory(int i_type)
    {
        if (i_type == OLAPNodeTypeEnum.TNODE_MERGE_INTERSECTING_WDS) 
        {
            return true;
        }
        return super.isOfCategory(i_type);
    }

    // XQE node interface methods

    /**
     * @return the minimum number of children allowed by
     *         this category of nodes.
     */
    
    @Override  
    public int getMinimumNumberChildren()
    {
        // Both operands are required: a value of category 1062 and an expression of category 1088.
        return 2;
    }

    /**
     * Returns the required node categories for the child
     * at the specified index.
     * 
     * @param i_index  the index in the parent of the child that
     *                 will be added.  The valid values for this 
     *                 parameter are from zero up to the value
     *                 returned from getMaximumNumberChildren().
     *                 
     * @throws IndexOutOfBoundsException if i_index is
     *                                   negative.
     * 
     * @return an array of XQEQueryNode categories that the node at the index
     *         is allowed to be.  Each child node added to a parent node
     *         at that index must be one of these categories.
     *         Note:  at least one node must be added to this category of
     *         node.  No categories can also be returned if added nodes
     *         have no supported categories from this.
     */
    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int i_index)
    {
        if (i_index == 0)
        {
            return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION };
        }
        
        if (i_index == 1)
        {
            return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION };
        }
        
        // Indexes past 1 get no categories, so no further children are accepted.
        return new int[0];
    }
}
