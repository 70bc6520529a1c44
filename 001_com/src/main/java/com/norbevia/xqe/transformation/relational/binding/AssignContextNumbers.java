package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.query.engine.BasePlanningEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Assigns a context number to each subquery node, along with the context
 * number of its enclosing subquery, if any.
 */
public final class AssignContextNumbers extends RQETransformation
{

    public AssignContextNumbers()
    {
        this(0);
    }

    public AssignContextNumbers(int passNumber)
    {
        mName = "Assign context numbers to subquery nodes.";
        mPassNumbers = new int[] { passNumber };
        // Top-down order numbers an enclosing subquery before the ones inside it, so the parent's
        // number is already set when a nested subquery reads it.
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
        mTypes = new int[]
        { SQLNodeTypeEnum.SQLSUBQUERY };
    }

    /**
     * Assign the Context No.
     * 
     * @param node
     *            is the node to transform.
     */
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        SQLSubQuery subQuery = (SQLSubQuery)node;
        BasePlanningEnvironment benv = (BasePlanningEnvironment)environment;
        // Numbers come from a shared counter on the environment, so they are unique across the
        // plan and start above 0.
        int contextNo = benv.incrementAndGetContextNo();
        subQuery.setContextNo(contextNo);
        // Assign parent context no
        SQLSubQuery parentSubQuery = (SQLSubQuery)subQuery.getAncestorOfType(SQLNodeTypeEnum.SQLSUBQUERY);
        // An outermost subquery keeps its default parent context number.
        if (parentSubQuery != null)
        {
            subQuery.setParentContextNo(parentSubQuery.getContextNo());
        }
    }

    /**
     * Has not been bound.
     * 
     * @param node
     *            is the node to transform.
     * @return boolean containing result.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // A context number of 0 means not yet assigned; apply always sets a non-zero value, so
        // each subquery is numbered only once.
        boolean status = (((SQLSubQuery) node).getContextNo() == 0);

        if (status)
        {
            traceQueryCondition(status, "Relation has not been bound.", trace);
        }
        else
        {
            traceQueryCondition(status, "Relation has been bound.", trace);
        }
        return status;
    }
}
