package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Alias;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * ReplaceV5Alias - Replace a V5Alias node with SQLAlias when the last RQP
 * level transformation has occured; leaving the sql segments of the query with
 * possibly dangling V5Aliases
 * 
 */
public final class ReplaceV5Alias extends RQPTransformation
{
    /**
     * Default Constructor.
     */
    public ReplaceV5Alias()
    {
        mName = "Replace V5Alias node with SQLAlias node.";
        mPassNumbers = new int[] {
            44
        };
        mTypes = new int[] {
            V5ExpNodeTypeEnum.V5_EXP_ALIAS
        };
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // The new SQL alias keeps only the V5 alias name. Passing true to exchange carries the
        // original node's children over to it.
        SQLAlias alias = (SQLAlias) nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
        alias.setName(((V5Alias)node).getAlias());
        node.exchange(alias, true);
    }
}
