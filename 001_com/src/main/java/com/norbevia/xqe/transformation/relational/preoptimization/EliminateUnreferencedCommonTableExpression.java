/*
 * Detaches a named query block that sits directly under a WITH node once its reference count
 * reaches zero. passesNodeCondition checks this and traces the result, while apply does no checks
 * of its own and relies on that check having accepted the node.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Removes a named common table expression of a WITH clause that is no longer
 * referenced. Only applied for BigSQL.
 */
public class EliminateUnreferencedCommonTableExpression extends RQETransformation
{
    
    /**
     * Default constructor
     */
    public EliminateUnreferencedCommonTableExpression()
    {
        mName = "Eliminate unreference common table expression.";
        mPassNumbers = new int[] {
                3
        };
        // Only query block nodes are offered to this transformation, which is what makes the
        // unchecked cast to SQLQueryBlock below valid.
        mTypes = new int[] {
            SQLNodeTypeEnum.SQLQUERYBLOCK
        };
    }

    // Assume node is a query block
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        // Detaching takes the block and its whole subtree out of the WITH node; no references need
        // rewriting because the reference count was checked to be zero.
        node.detach();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();


        SQLQueryBlock qBlock = (SQLQueryBlock)node;
        // Short-circuiting examines the parent, name and count only when isBigSQL is true; for
        // example, a named block under WITH with a reference count of 1 yields false.
        boolean status = environment.isBigSQL() &&
                         qBlock.getParent().getType() == SQLNodeTypeEnum.SQLWITH &&
                         qBlock.getName() != null &&
                         qBlock.getReferenceCount() == 0;

        if (status)
        {
            traceQueryCondition(status, "Common table expression can be removed.", trace);
        }
        else
        {
            traceQueryCondition(status, "Common table expression cannot be removed.", trace);
        }

        return status;
    }
}
