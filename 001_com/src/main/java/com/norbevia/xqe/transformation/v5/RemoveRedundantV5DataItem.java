package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * Remove redundant V5 DataItems.
 *
 */
public final class RemoveRedundantV5DataItem extends Transformation
{
    /**
     * Class constructor
     */
    public RemoveRedundantV5DataItem()
    {
        mName        = "Remove redundant V5 DataItem.";
        mPassNumbers = new int[]{3};
        // Pass 3 only; it handles data items whose detail expression is a plain, non-member
        // parameter.
        mTypes         = new int[]{V5NodeTypeEnum.DATAITEM};
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(
     * 		com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Extract removes the data item but keeps its children in the tree, unlike detach.
        node.extract();                    
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(
     * 		com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
        PlanningEnvironment environment)
    {
        // Data items under a 101009 ancestor are never removed.
        if (null != node.getAncestorOfType(V5NodeTypeEnum.SELECTION))
        {
            return false;
        }
        
        if (null != node.getAncestorOfType(V5NodeTypeEnum.DATAITEM))
        {
            // A data item nested in another data item is kept.
            return false;
        }

        if (0 != node.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false).length)
        {
            // The data item has another data item under it.
            return false;
        }
        
        if (null != node.getAncestorOfType(V5NodeTypeEnum.SUMMARYFILTER))
        {
            // Data items under a summary filter are kept.
            return false;
        }
        
        if (null != node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER))
        {
            // Fetched again with a cast; the outer null check has already shown it exists.
            V5DetailFilter detailFilterNode = (V5DetailFilter) node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
            if (null != detailFilterNode)
            {
                if(detailFilterNode.getPostAutoAggregation())
                {
                    // Data items of a post auto aggregation detail filter are kept.
                    return false;
                }
                // The Boolean property may be absent, so it is checked for null before being
                // unboxed.
                if(null != detailFilterNode.getBooleanPropertyValue("masterDetailDFilter")
                        && detailFilterNode.getBooleanPropertyValue("masterDetailDFilter"))
                {
                    // Data items of a master detail filter are kept.
                    return false;
                }
            }
        }
        
        // Only a data item whose detail expression is a non-member 201024 parameter counts as
        // redundant.
        IXQEQueryNode detailExp = ((V5DataItem)node).getDetailExpression();
        
        if ((detailExp.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER) &&
                (((V5Parameter)detailExp).isMemberParameter() == false))
        {
            return true;
        }
        return false;
    }
}
