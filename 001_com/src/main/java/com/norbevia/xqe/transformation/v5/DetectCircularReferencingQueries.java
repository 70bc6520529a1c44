/*
 * Walks the chain of queries reachable from each query result definition's query through sub-query
 * references. It throws a runtime exception when the loop detection chain refuses a query name or
 * a referenced query does not exist. passesNodeCondition accepts every query set. apply drives the
 * walk with one LoopDetectionChain shared across all QRDs and marks the set with loopChecked once
 * no exception was thrown.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.LoopDetectionChain;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Set;

public final class DetectCircularReferencingQueries extends Transformation
{
    /**
     * Constructor for DetectCircularReferencingQueries.
     */
    public DetectCircularReferencingQueries(final int passNumber)
    {
        mName = "Detect Circular Referencing Queries";
        mPassNumbers = new int[] { passNumber };
        mTypes = new int[] { V5NodeTypeEnum.QUERYSET };
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
        mMode = QTEAbstractTransformation.Mode.INDEXED;
    }
    
    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode       queryNode,
                                             final PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        traceNodeCondition(true, "Always apply.", trace);
        return true;
    }

    /**
     * Detects Loops in a queryset (if they exist).
     * Throw an exception if a loop is detected. 
     * 
     * @param query a query.
     * @param ldc the loop detection chain.
     * @param querySet the current querySet.
     * @param environment the planning environment.
     */
    public void checkCircularReference(final V5Query query,
                                       final LoopDetectionChain ldc, 
                                       final V5QuerySet querySet, 
                                       final PlanningEnvironment environment)
    {
        // When push returns false, the chain's serialized contents go into the loop error; for A
        // referencing B referencing A, the walk pushes A, B and then A again.
        if (!ldc.push(query.getV5QueryName()))
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_LoopInQuery,
                                          ldc.serialize());
        }

        Set<String> refQueries = query.getSubQueryNames(environment);
        for (String refQuery : refQueries)
        {
            // Null or empty names are skipped. Any other name that the query set cannot resolve
            // aborts planning, reporting both the referencing and the referenced query name.
            if (refQuery != null && !refQuery.isEmpty())
            {
                V5Query subQuery = querySet.getV5Query(refQuery);
                if (subQuery == null)
                {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidQueryRef, 
                                                  new Object[]{query.getV5QueryName(), refQuery});
                }
                checkCircularReference(subQuery, ldc, querySet, environment);
            }
        }
        // Popping after all children keeps the chain equal to the current path. So a query reached
        // through two separate branches, as when A refers to B and C and both refer to D, is
        // pushed and popped once per branch.
        ldc.pop();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void apply(IXQEQueryNode aNode, PlanningEnvironment environment)
    {
        V5QuerySet querySet = (V5QuerySet)aNode;
        IXQEQueryNode[] qrds = querySet.getDescendantsOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION, true);
        LoopDetectionChain ldc = new LoopDetectionChain();
        for (IXQEQueryNode current : qrds)
        {
            V5QueryResultDefinition qrd = (V5QueryResultDefinition)current;
            V5Query query = qrd.getV5Query();
            // the QRD may have no query
            if (query != null)
            {
                checkCircularReference(query, ldc, querySet, environment);
            }
        }
        querySet.setPropertyValue("loopChecked", Boolean.TRUE);
    }
}
