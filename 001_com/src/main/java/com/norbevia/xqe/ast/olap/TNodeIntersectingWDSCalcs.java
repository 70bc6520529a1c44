package com.norbevia.xqe.ast.olap;

/**
 * This node corresponds to a IntersectingWDSCalcs function that is
 * defined in the xqe-mdx.cogtmpl template of the
 * com.norbevia.ext.v6.server/com.norbevia.ext.v6.server.odf.jar
 * plugin.
 */
public final class TNodeIntersectingWDSCalcs
    extends TNodeAbstractMDXNumericValueExpression
{
    /**
     * The minimum number of children
     */
    
    private static final int MIN_NUM_CHILDREN = 4;
    
    /**
     * The index for the reference to the first intersecting 
     * WDS calculation.
     */
    
    private static final int FIRST_INT_WDS_CALC_REF_CHILD_INDEX = 2;
    
    /**
     * The index for the expression of the first intersecting 
     * WDS calculation.
     */
    
    private static final int FIRST_INT_WDS_CALC_EXPR_CHILD_INDEX = 3;
    
    @Override
    public int getType()
    {
        return OLAPNodeTypeEnum.TNODE_INTERSECTING_WDS_CALCS;
    }
    
    @Override
    public boolean isOfCategory(int i_type)
    {
        if (i_type == OLAPNodeTypeEnum.TNODE_INTERSECTING_WDS_CALCS) 
        {
            return true;
        }
        return super.isOfCategory(i_type);
    }

    /**
     * @return the minimum number of children allowed by
     *         this category of nodes.
     */
    
    @Override  
    public int getMinimumNumberChildren()
    {
        // Four children are the two leading operands plus at least one reference-expression pair.
        return MIN_NUM_CHILDREN;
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
        // Children 0 and 1 are fixed leading operands; after them, children come in pairs, a
        // reference at even indexes and an expression at odd ones.
        if ((i_index == 0)||(i_index == 1))
        {
            return new int[]{ OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION };
        }
        // For example, index 4 asks for a reference (1013) and index 5 for an expression (1088),
        // matching the first pair at 2 and 3.
        if ((i_index % 2) == 0)
        {
            return new int[]{ OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
        }
        return new int[]{ OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION };
    }
    
    /**
     * Returns the MDXCalculatedMemberReference for the 
     * FirstIntersectingWDSCalcReference.
     */
    
    public MDXCalculatedMemberReference getFirstIntWDSCalcRef()
    {
        // Child categories are checked first so the cast to a calculated member reference cannot
        // fail on a misbuilt node.
        throwOnInvalidChildCategories();
        return (MDXCalculatedMemberReference)getChild(FIRST_INT_WDS_CALC_REF_CHILD_INDEX);
    }
    
    /**
     * Returns the expression for the 
     * FirstIntersectingWDSCalcExpression.
     */
    
    public AbstractMDXNumericValueFunction getFirstIntWDSCalcExpr()
    {
        // Child 3 is always the expression paired with the reference at child 2.
        throwOnInvalidChildCategories();
        return (AbstractMDXNumericValueFunction)getChild(FIRST_INT_WDS_CALC_EXPR_CHILD_INDEX);
    }
}
