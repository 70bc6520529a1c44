/*
 * Removes a report summary node that sits inside an aggregate, a calculated member definition or a
 * report summary expression. The query condition looks for any of those ancestors, and apply then
 * finds the group that the node hangs under and passes both to
 * RemoveNonDetailSets.detachReportSummaryNode.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.summary;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.RemoveNonDetailSets;

/**
 * Summary expressions within the summary context of another summary expression
 * should be dropped from the query.  This is to handle things like a summarized
 * count of a measure:
 *   summary ((count(Daily Sales), data). total())
 */
public final class DropReportSummaryExpressionsWithinReportSummary extends Transformation
{
	public DropReportSummaryExpressionsWithinReportSummary()
	{
		mName = "Remove report summary expression within another report summary expression.";
		mPassNumbers = new int[] {3};
		mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY};
	}

	public void apply(final IXQEQueryNode node, final PlanningEnvironment env)
	{
        // Climbs while the parent is in the group category, so a node under G1 under G2 under X
        // ends with topGroup G2; if the direct parent is not a group, topGroup falls back to that
        // parent rather than the node itself.
        IXQEQueryNode topGroup = node;
        while (topGroup.getParent().isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)) {
            topGroup = topGroup.getParent();
        }
        if (topGroup == node) {
            topGroup = node.getParent();
        }
        RemoveNonDetailSets.detachReportSummaryNode(node, topGroup, env.getNodeFactory());
	}

	public boolean passesQueryCondition(final IXQEQueryNode node, final PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();
		int[] types = {OLAPNodeTypeEnum.COGMDX_AGGREGATE, OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR};
		// True when at least one of the three listed types occurs anywhere above the node; the two
		// trace messages differ only in wording, and the returned status is the same value.
		boolean status = (node.getAncestorOfTypes(types) != null);
	    if (status == false)
		{
			traceQueryCondition(status, "The summary expression is not within another summary expression.", trace);
			return status;
		}
		traceQueryCondition(status, "The summary expression is within another summary expression.", trace);
		return status;
	}
}
