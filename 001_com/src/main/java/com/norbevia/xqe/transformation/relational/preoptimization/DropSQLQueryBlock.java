/*
 * Removes a foreign query block that has no name when the nearest query block above it is also
 * foreign. It is registered for pass 20 on query-block nodes, and passesNodeCondition decides
 * which of those nodes apply should extract.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Drops an unnamed foreign SQLQueryBlock that is nested in a foreign
 * SQLQueryBlock.
 */
public final class DropSQLQueryBlock extends RQETransformation
{
    /**
     * Create an instance of DropSQLQueryBlock transformation object
     */
    public DropSQLQueryBlock()
    {
        mName = "Drop SQLQueryBlock node.";
        mPassNumbers = new int[1];
        mPassNumbers[0] = 20;
        // Only SQLQUERYBLOCK nodes are offered to this transformation, which is why the casts in
        // passesNodeCondition hold.
        mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        // No checks are made here; this relies on passesNodeCondition having approved the node
        // first.
        node.extract();
    }

    /**
     * Only drops unnamed foreign SQLQueryBlock nodes under a foreign
     * SQLQueryBlock.
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        SQLQueryBlock qBlock = (SQLQueryBlock)node;
        // At the top of the tree there is no ancestor, so queryBlock is null and the test below
        // keeps the outermost block.
        SQLQueryBlock queryBlock = (SQLQueryBlock)node
            .getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        // Named blocks are kept, so the derived table "D1" named by DecomposeSQLSortWithExpression
        // is never dropped here.
        boolean status = (queryBlock != null && queryBlock.isForeign() &&
                          qBlock.isForeign() && qBlock.getName() == null);
        if (status)
        {
            traceQueryCondition(status, 
                                "The query block is foreign and can be replaced.", 
                                trace);
        }
        else
        {
            // This message is also used when both blocks are foreign but the inner block has a
            // name.
            traceQueryCondition(status, 
                                "The query block is not foreign and cannot be replaced.",
                                trace);
        }
        return status;
    }

}
