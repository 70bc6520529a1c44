/*
 * Rejects an aggregate within-detail clause when any result definition that references its
 * enclosing query is a list. All the work happens in passesNodeCondition, which either throws an
 * unsupported-query exception or returns false. A clause that sits outside a query or query set is
 * accepted.
 */
package com.norbevia.xqe.transformation.v5.validate;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.List;

/**
 * Validate aggregate within detail clause
 */

public final class ValidateWithinDetailClause
    extends Transformation
{

    /**
     * Construct this transformation.
     */

    public ValidateWithinDetailClause()
    {
        mName = "Validate Within Detail Clause."; //$NON-NLS-1$
        // Runs only in pass 12, and only on aggregate within clause nodes.
        mPassNumbers = new int[]{12};
        mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE};
    }

    /**
     * Apply transformation to given node.
     */
    @Override
    public void apply(
        IXQEQueryNode node,
        PlanningEnvironment environment)
    {
        // Nothing to apply.  The error is thrown in passes condition ...

    }

    /**
     * Validate aggregate within detail clause
     */
    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode node,
        PlanningEnvironment environment)
    {
        V5AggregateWithinClause withinClause = (V5AggregateWithinClause)node;
        // Other within-clause subtypes fall outside this check and are left untouched.
        if (withinClause.getWithinClauseType() != V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL)
        {
            return false;
        }

        // reject the clause if any result definition referencing the query is a list

        V5Query query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        // With no enclosing query there are no referencing result definitions to check, so the
        // clause is accepted.
        if (query == null)
        {
            return false;
        }

        V5QuerySet querySet = (V5QuerySet)query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        if (querySet == null)
        {
            return false;
        }

        // The query set supplies the result definitions that reference this query, and the first
        // list among them triggers the exception.
        List<V5QueryResultDefinition> qrds = querySet.getReferencedQRDs(query);
        for (V5QueryResultDefinition qrd : qrds)
        {
            if (qrd.isList())
            {
                XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedWithinDetailInList, node);
                throw new XQEOlapUnsupportedQueryException(message);
            }

        }

        // Valid clauses also return false, so this transformation never alters the tree.
        return false;
    }

}
