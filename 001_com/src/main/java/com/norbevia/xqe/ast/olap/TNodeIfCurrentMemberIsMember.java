package com.norbevia.xqe.ast.olap;

/**
 * Represents a IfCurrentMemberIsMember function for OLAP on OLAP queries.
 * Corresponds to IfCurrentMemberIsMember, an internal function as defined in
 * the xqe-mdx.cogtmpl template of the
 * com.norbevia.ext.v6.server/com.norbevia.ext.v6.server.odf.jar plugin.
 */
public final class TNodeIfCurrentMemberIsMember
    extends TNodeAbstractMDXNumericValueExpression
{
    /**
     * The valid number of children.
     */

    private static final int VALID_NUM_ARGS = 3;

    @Override
    public int getType()
    {
        return OLAPNodeTypeEnum.TNODE_IF_CURRENTMEMBER_IS_MEMBER;
    }

    @Override
    public boolean isOfCategory(int i_type)
    {
        if (i_type == OLAPNodeTypeEnum.TNODE_IF_CURRENTMEMBER_IS_MEMBER)
        {
            return true;
        }
        return super.isOfCategory(i_type);
    }

    // XQE node interface methods

    /**
     * Returns the minimum number of children that must be added to this node.
     * 
     * @return the minimum number of children allowed by this category of nodes.
     */
    @Override
    public int getMinimumNumberChildren()
    {
        // Exactly three operands are expected: a value at index 0 and two alternative results
        // after it.
        return VALID_NUM_ARGS;
    }

    /**
     * Returns the required node categories for the child at the specified
     * index.
     * 
     * @param i_index the index in the parent of the child that will be added.
     *            The valid values for this parameter are from zero up to,
     *            but not including, the value returned from
     *            getMaximumNumberChildren().
     * @throws IndexOutOfBoundsException if i_index is negative.
     * 
     * @return an array of XQEQueryNode categories that the node at the index is
     *         allowed to be. Each child node added to a parent node at that
     *         index must be one of these categories. Note: at least one node
     *         must be added to this category of node. No categories can also be
     *         returned if added nodes have no supported categories from this.
     */
    @Override
    public int[] getRequiredCategoriesForChildAtIndex(int i_index)
    {
        // Index 0 must be of category 1022; indexes 1 and 2 each accept 1062 or 1089, and higher
        // indexes get no categories.
        if (i_index == 0)
        {
            return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER };
        }
        else if ((i_index == 1) || (i_index == 2))
        {
            return new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION,
            		OLAPNodeTypeEnum.MDX_NULL };
        }

        return new int[] {};
    }
}
