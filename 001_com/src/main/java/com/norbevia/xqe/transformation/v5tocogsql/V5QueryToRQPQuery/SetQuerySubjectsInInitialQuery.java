/*
 * Records the query subjects referenced under the root RQPQuery, once per tree. Whatever RQPQuery
 * node is visited, apply works on its root, so visiting a subquery has the same effect as visiting
 * the root.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;

/**
 * Stores the query subjects of all bound model identifiers of the root query
 * in its "querySubjects" property.
 */
public class SetQuerySubjectsInInitialQuery extends RQPTransformation
{
    public SetQuerySubjectsInInitialQuery()
    {
        mName = "SetQuerySubjectsInInitialQuery";
        mPassNumbers = new int[] { 22 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RQPQuery rootQuery = ((RQPQuery)node).getRootRQPQuery();

        // The HashSet keeps each query subject once, however many identifiers share it, and
        // identifiers without a query subject are skipped.
        HashSet<IQuerySubject> querySubjects = new HashSet<IQuerySubject>();
        // Look for the multi part id's
        IXQEQueryNode[] multiPartIds = rootQuery.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
        if (multiPartIds != null)
        {
            for (IXQEQueryNode id : multiPartIds)
            {
                V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)id;
                IQuerySubject currentQS = v5BoundID.getQuerySubject();
                if (currentQS != null)
                {
                    querySubjects.add(currentQS);
                }
            }
        }
        
        // The set is stored even when empty, so the property is non-null after apply.
        rootQuery.setPropertyValue("querySubjects", querySubjects);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        final XQETrace xqeTrace = environment.getTrace();
        RQPQuery rqpQuery = (RQPQuery)node;
        RQPQuery initialQuery = rqpQuery.getRootRQPQuery();
        // Because apply always stores a non-null set, only the first candidate in a tree passes;
        // later RQPQuery nodes sharing that root are rejected.
        if (initialQuery.getPropertyValue("querySubjects") == null)
        {
            traceNodeCondition(true, "Property querySubjects will be already set.", xqeTrace);
            return true;
        }
        traceNodeCondition(false, "Property querySubjects is already set.", xqeTrace);
        return false;
    }

}
