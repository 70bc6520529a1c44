/*
 * Detaches the query result definitions that a query set reports as unreferenced, at most once per
 * query set. A flag on the query set records that the removal has run. passesNodeCondition passes
 * only while the flag is unset, and apply sets it after detaching, so later visits to the same
 * query set change nothing.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Remove all unreferenced QRDs from V5 Tree
 *
 */
public final class RemoveUnreferencedQRDs extends Transformation
{
    /**
     * Class constructor
     */
    public RemoveUnreferencedQRDs(int passNumber)
    {
        mName          = "Remove unreferenced QRDs";
        mPassNumbers   = new int[]{passNumber};
        mTypes         = new int[]{V5NodeTypeEnum.QUERYSET};
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(
     * 		com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
        PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        V5QuerySet queryset = (V5QuerySet) node;
        // The flag is read from the query set node itself, so it holds for every later visit to
        // that node.
        boolean unreferencedQRDsRemoved = queryset.getUnreferencedQRDsRemoved();
        
        /* Unreferenced QRDs have not already been removed.
         */
        boolean passesCondition = (unreferencedQRDsRemoved == false);
        if (passesCondition)
        {
            traceQueryCondition(passesCondition, "Unreferenced QRDs not yet removed.", trace);
        }
        else
        {
            traceQueryCondition(passesCondition, "Unreferenced QRDs already removed.", trace);
        }

        return passesCondition;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(
     * 			com.norbevia.xqe.ast.IXQEQueryNode,
     *      	com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5QuerySet queryset = (V5QuerySet) node;
        // The query set decides which definitions count as unreferenced; this loop only detaches
        // them.
        for (V5QueryResultDefinition tmpQRD : queryset.getUnreferencedQRDs())
        {
            tmpQRD.detach();
        }
        // Setting the flag marks the work as done. Without it, the condition would keep passing
        // and the rule would run again on the same query set.
        queryset.setUnreferencedQRDsRemoved();
    }
}
