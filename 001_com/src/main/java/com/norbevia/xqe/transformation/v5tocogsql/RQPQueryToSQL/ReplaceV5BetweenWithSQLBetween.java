package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * The class ReplaceV5BetweenWithSQLBetween This transformation converts v5
 * between expression to sql between expression. The basic structure or ast
 * structure supported by this transformation can in place be used by the sql
 * between expression. But the pass number and the node type has to be replace
 * with the appropriate type.
 * 
 */
public class ReplaceV5BetweenWithSQLBetween extends RQPTransformation
{
    /**
     * ReplaceV5BetweenWithSQLBetween - default constructor. Sets mName, mPassNumbers
     * and mTypes variable.
     */
    public ReplaceV5BetweenWithSQLBetween()
    {
        mName = "Replace V5Between node with SQLBetween node.";
        mPassNumbers = new int[] {
            44
        };
        mTypes = new int[] {
            V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP
        };
    }

    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // The V5 between node's three operands are reused in place by the SQL between node,
        // because exchange is called with true to keep the children.
        IXQEQueryNode sqlBetween = nodeFactory.createNode(SQLNodeTypeEnum.SQLBETWEEN);
        node.exchange(sqlBetween, true);
    }

    /*
     * Checks to see if the node exchange is feasible.
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {
        XQETrace xqeTrace = environment.getTrace();

        // Exactly three operands are required, the tested value and the two bounds. Any other
        // count leaves the node unconverted.
        if (node.getNumberChildren() != 3)
        {
            traceNodeCondition(false, "The V5BetweenExpression does not have the required number of operands.", xqeTrace);
            return false;
        }
        traceNodeCondition(true, "The V5BetweenExpression node can be replaced.", xqeTrace);
        return true;
    }
}
