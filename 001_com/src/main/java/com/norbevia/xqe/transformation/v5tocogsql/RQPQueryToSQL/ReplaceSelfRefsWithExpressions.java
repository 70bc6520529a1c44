/*
 * In pass 44, each self-reference to a data item outside a sort scope is replaced with a deep copy
 * of the expression of the same-named projection in the enclosing RQP query.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * Replaces the data item self referencing nodes with copies of the actual
 * expressions.
 */
public class ReplaceSelfRefsWithExpressions extends RQPTransformation
{
    public ReplaceSelfRefsWithExpressions()
    {
        mName = "Replace RQPDataItemSelfRef nodes with actual expressions.";
        mPassNumbers = new int[] { 44 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPDATAITEMSELFREF };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef)node;
        RQPQuery rqpQuery = RQPNode.getRQPQuery(selfRef);
        // The projection found by name is cast to RQPDataItem, so the name must match a data item
        // projection of this query.
        RQPNode projection = rqpQuery.findProjection(selfRef.getName());
        IXQEQueryNode replacementNode = null;


        RQPDataItem dataItem = (RQPDataItem) projection;
        // Copying rather than moving leaves the projection's own expression in place, and each
        // self-reference gets a separate subtree.
        replacementNode = environment.getNodeFactory().deepCopyNode(dataItem.getExpression());

        node.exchange(replacementNode);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        if (super.passesNodeCondition(node, environment) == false)
        {
            return false;
        }

        RQPDataItemSelfRef dataItemSelfRef = (RQPDataItemSelfRef)node;
        if (dataItemSelfRef.isWithinSortScope())
        {
            return false;
        }

        return true;
    }
}
