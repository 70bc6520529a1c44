package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Gives each SQL value expression the planning environment (property
 * SQLValueExpression.ENV_IS_SET): the data type of a value expression can depend on the data
 * source the query reads (for instance an integer divide on a source that computes in decimal
 * floating point), which the node finds through the environment.
 */
public final class InjectEnvIntoSQLValueExpression extends RQETransformation
{

    public InjectEnvIntoSQLValueExpression()
    {
        this(SQLBinder.INJECT_ENV_INTO_SQLVALUEEXPRESSION_PASS_NUMBER);
    }

    public InjectEnvIntoSQLValueExpression(int passNumber)
    {
        mName = SQLBinder.INJECT_ENV_INTO_SQLVALUEEXPRESSION;
        mPassNumbers = new int[] { passNumber };
        mTypes = new int[]
        { SQLNodeTypeEnum.SQLVALUEEXPRESSION };
    }

    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        // The property holds the environment itself, not a flag. Once it is non-null,
        // passesNodeCondition turns the node away, so the node is not visited again.
        node.setPropertyValue(SQLValueExpression.ENV_IS_SET, environment);
    }

    /**
     * The environment has not been set yet.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // Only null counts as unset; any value stored under the key stops the pass.
        boolean status = node.getPropertyValue(SQLValueExpression.ENV_IS_SET) == null;
        if (status)
        {
            traceQueryCondition(status, "The environment has not been set.", trace);
        }
        else
        {
            traceQueryCondition(status, "The environment has been set.", trace);
        }
        return status;
    }
}
