/*
 * Decides whether a cross-tab query result definition still needs its referenced ModQuery turned
 * into a V5 query, and then runs that conversion once. passesNodeCondition rejects list QRDs, QRDs
 * already carrying the "modQueryToV5QueryApplied" marker, and QRDs with no referenced ModQuery.
 * apply stores the marker before converting, so a later check on the same node fails at the marker
 * test. The conversion goes to the context-dependent utility when the QRD and ModQuery have a
 * context-dependent set, and to the simple utility otherwise.
 */
package com.norbevia.xqe.transformation.moser.crosstab;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.modquery.ModQuery;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.moser.util.ContextDependentModQueryToV5QueryUtil;
import com.norbevia.xqe.transformation.moser.util.ConvertModQueryToV5QueryUtil;

public final class ConvertCrossTabModQueryToV5Query extends Transformation
{
    /**
     * Registers for a single pass and for query-result-definition nodes; the casts below rely on
     * that node type.
     */
    public ConvertCrossTabModQueryToV5Query(int passNumber)
    {
        mName = "Convert simple XTab ModQuery To V5Query";
        mPassNumbers = new int[] { passNumber };
        mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
    }

    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment environment)
    {
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;

        XQETrace tracer = environment.getTrace();
        // A cross-tab QRD is any QRD that is not a list; list QRDs are handled by the list
        // counterpart of this transformation.
        if (qrd.isList() == true)
        {
            traceQueryCondition(false,"not a CrossTab QRD.",tracer);
            return false;
        }

        ConvertModQueryToV5QueryUtil.ModQueryStatus status = (ConvertModQueryToV5QueryUtil.ModQueryStatus)qrd.getPropertyValue("modQueryToV5QueryApplied");
        // Any non-null status counts as done, whatever its value, so the conversion never runs
        // twice on one node.
        if (status != null)
        {
            traceQueryCondition(false,"Mod Query is converted to V5Query.",tracer);
            return false;
        }
        
        ModQuery modQuery = ConvertModQueryToV5QueryUtil.getReferencedModQuery(qrd);
        if (modQuery != null)
        {
            traceQueryCondition(true,"need to convert CrossTab mod query to V5 query.",tracer);
            return true;
        }

        traceQueryCondition(false,"no Mod Query.",tracer);
        return false;
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5QueryResultDefinition qrd = (V5QueryResultDefinition)node;

        // The marker is set before converting, so even if conversion throws, the node is not
        // picked up again.
        qrd.setPropertyValue("modQueryToV5QueryApplied", ConvertModQueryToV5QueryUtil.ModQueryStatus.MODQUERY_COMPLETE);

        ModQuery modquery = ConvertModQueryToV5QueryUtil.getReferencedModQuery(qrd);

        // Example: a QRD with no context-dependent set takes the simple path on the else branch.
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
