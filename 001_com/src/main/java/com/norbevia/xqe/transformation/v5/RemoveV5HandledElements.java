package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * Remove V5 elements that have already been handled by the V5 rules,
 * among them the detail and summary filters.
 * 
 */
public final class RemoveV5HandledElements extends Transformation
{
    private static final int NBR_NODE_TYPE = 4;

    /**
     * Constructor
     */
    public RemoveV5HandledElements()
    {
        mName        = "Remove V5 property expression node";
        mPassNumbers = new int[]{0};
        // This four-slot array is replaced just below by the five-type array, so the constant does
        // not limit the types.
        mTypes       = new int[NBR_NODE_TYPE];

        int types[] = {V5NodeTypeEnum.SOURCE,
                V5NodeTypeEnum.SELECTION,
                V5NodeTypeEnum.DETAILFILTER,
                V5NodeTypeEnum.SUMMARYFILTER,
                V5NodeTypeEnum.V5_SLICER };

        mTypes = types;       
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(
     * 			com.norbevia.xqe.ast.IXQEQueryNode,
     *      	com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Pass 0 detaches these elements along with their whole subtrees.
        node.detach();
    }
}
