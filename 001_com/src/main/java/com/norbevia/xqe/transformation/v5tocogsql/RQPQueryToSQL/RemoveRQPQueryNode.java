/*
 * Extracts query-level RQP nodes (RQPQuery, tabular, summary and footer queries, and subquery
 * lists) in pass 63, one node per call to apply.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * Removes the RQPQuery node and related RQP join nodes from the query tree, keeping their children.
 */
public class RemoveRQPQueryNode extends Transformation
{
    public RemoveRQPQueryNode()
    {
        mName = "Remove RQPQuery Node.";

        mPassNumbers = new int[]
                        {
                            63
                        };

        // A node of any of these five types is extracted; only apply is overridden here, so this
        // class adds no node condition of its own.
        mTypes = new int[]
                        {
                            RQPNodeTypeEnum.RQPQUERY,
                            RQPNodeTypeEnum.RQPTABULARQUERY,
                            RQPNodeTypeEnum.RQPSUMMARYQUERY,
                            RQPNodeTypeEnum.RQPFOOTERQUERY,
                            RQPNodeTypeEnum.RQPSUBQUERYLIST
                        };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        node.extract();
    }
}
