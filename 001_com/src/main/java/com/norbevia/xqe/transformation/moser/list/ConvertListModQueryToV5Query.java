/*
 * Decides whether a list query result definition still needs its referenced ModQuery turned into a
 * V5 query, and then runs that conversion once. passesNodeCondition rejects non-list QRDs, QRDs
 * already carrying the "modQueryToV5QueryApplied" marker, and QRDs with no referenced ModQuery.
 * apply stores the marker before converting, so a later check on the same node fails at the marker
 * test. The conversion goes to the context-dependent utility when a context-dependent set is
 * found, and to the simple utility otherwise.
 */
package com.norbevia.xqe.transformation.moser.list;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.modquery.ModQuery;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.moser.util.ContextDependentModQueryToV5QueryUtil;
import com.norbevia.xqe.transformation.moser.util.ConvertModQueryToV5QueryUtil;

public final class ConvertListModQueryToV5Query extends Transformation
{

    /**
     * Registers for a single pass and for query-result-definition nodes; the casts below rely on
     * that node type.
     */
    public ConvertListModQueryToV5Query(int passNumber)
    {
        mName = "Convert List ModQuery To V5Query";
        mPassNumbers = new int[] { passNumber };
        mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
    }

    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment)
    {
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;

        XQETrace tracer = environment.getTrace();
        // Only list QRDs pass here; every other QRD is left to the cross-tab counterpart.
        if (qrd.isList() == false)
        {
            traceQueryCondition(false,"not a list QRD.",tracer);
            return false;
        }

        ConvertModQueryToV5QueryUtil.ModQueryStatus status = (ConvertModQueryToV5QueryUtil.ModQueryStatus)qrd.getPropertyValue("modQueryToV5QueryApplied");
        // Any non-null status means an earlier apply ran on this node, so it is skipped.
        if (status != null)
        {
            traceQueryCondition(false,"Mod Query is converted to V5Query.",tracer);
            return false;
        }
        
        ModQuery modQuery = ConvertModQueryToV5QueryUtil.getReferencedModQuery(qrd);
        if (modQuery != null)
        {
            traceQueryCondition(true,"need to convert list mod query to V5 query.",tracer);
            return true;
        }

        traceQueryCondition(false,"no Mod Query.",tracer);
        return false;
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;

        // The marker goes on first so the node is not converted again, even if the conversion
        // below fails.
        qrd.setPropertyValue("modQueryToV5QueryApplied", ConvertModQueryToV5QueryUtil.ModQueryStatus.MODQUERY_COMPLETE);

        ModQuery modquery = ConvertModQueryToV5QueryUtil.getReferencedModQuery(qrd);

        // The chosen path depends on both the QRD and its ModQuery, not on the ModQuery alone.
        boolean bContextualModQuery = ContextDependentModQueryToV5QueryUtil.hasContextDependentSet(qrd, modquery);

        if (bContextualModQuery)
        {
            ContextDependentModQueryToV5QueryUtil.convertContextDependentModQueryToV5Query(environment, modquery, qrd);
        }
        else
        {
            ConvertModQueryToV5QueryUtil.convertSimpleModQueryToV5Query(environment, modquery, qrd);
        }
    }

}
