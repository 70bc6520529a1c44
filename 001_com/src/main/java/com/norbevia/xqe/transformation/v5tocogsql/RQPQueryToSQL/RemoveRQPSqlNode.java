/*
 * Extracts each RQPSql node from the query tree in pass 69; RQPSql is also the node type that
 * ProcessNativeSQLInCTEGovernor is registered for, in pass 64.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

public class RemoveRQPSqlNode extends Transformation
{
    public RemoveRQPSqlNode()
    {
        mName = "Remove RQPSql Node.";

        mPassNumbers = new int[]
                        {
                            69
                        };

        mTypes = new int[]
                        {
                            RQPNodeTypeEnum.RQPSQL,
                        };
    }

    /**
     * No node condition is defined in this class; every node handed to apply is extracted.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        node.extract();
    }
}
