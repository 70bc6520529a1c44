/*
 * Counts the distinct query subjects that bound model identifiers under the root query refer to,
 * and stores that count on the root as the "numQuerySubjects" property. The node condition passes
 * only while that property is unset, so once apply has stored a value, later checks fail, even
 * when they start from another query node of the same tree.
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
 * Set the number of QuerySubjects in the root query
 *
 */
public class SetNumQuerySubjectsInInitialQuery extends RQPTransformation
{

    public SetNumQuerySubjectsInInitialQuery()
    {
        mName = "SetNumQuerySubjectsInInitialQuery";
        mPassNumbers = new int[] { 15 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
    }

    @Override
    public void apply(IXQEQueryNode pNode, PlanningEnvironment environment)
    {
        RQPQuery rootQuery = ((RQPQuery)pNode).getRootRQPQuery();
        // A set makes a subject reached through several identifiers count once: identifiers bound
        // to A, A and B give 2.
        HashSet<IQuerySubject> querySubjects = new HashSet<IQuerySubject>();

        IXQEQueryNode [] multiPartIds = rootQuery.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);

        // With no result the set stays empty and the property becomes 0.
        if (multiPartIds != null) {
            for(IXQEQueryNode id:multiPartIds){
                V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier)id;
                IQuerySubject currentQS = v5BoundID.getQuerySubject();
                // Identifiers with no query subject are not counted.
                if(currentQS != null){
                    querySubjects.add(currentQS);
                }
            }
        }

        rootQuery.setPropertyValue("numQuerySubjects", querySubjects.size());
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode pNode, PlanningEnvironment environment)
    {
        RQPQuery rootRQPQuery = ((RQPQuery)pNode).getRootRQPQuery();
        XQETrace xqeTrace = environment.getTrace();

        // The root is checked, not pNode, so every query node in the tree sees the same state.
        if(rootRQPQuery.getPropertyValue("numQuerySubjects") == null){

            traceNodeCondition(true, "Property numQuerySubjects will be already set.", xqeTrace);
            return true;
        }else{
            traceNodeCondition(false, "Property numQuerySubjects is already set.", xqeTrace);
            return false;
        }

    }
}
