/*
 * Gathers every tuple-category and calculated-member-reference child of a report summary node into
 * one new set placed as its first child, then marks the summary ready for removal. It runs in pass
 * 22 on report summary nodes, and only after no report summary expression remains below the node
 * and at least one such child exists.
 */
package com.norbevia.xqe.transformation.olap.summary;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXReportSummary;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public final class WrapSummaryTuplesInSet extends Transformation
{

	public WrapSummaryTuplesInSet()
	{
		super();
		mName = "Wrap summary tuples in set.";

		mPassNumbers = new int[] { 22 };
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Wrapping every tuple and member children into a set
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		IXQEQueryNode set = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
		// Index 0 puts the new, still empty set ahead of the children that stay on the summary.
		node.addChild(set, 0);

		for (IXQEQueryNode child : node.getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE))
		{
			child.move(set);
		}

		for (IXQEQueryNode child : node.getChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE))
		{
			child.move(set);
		}

		((CogMDXReportSummary) node).setReadyForRemoval(true);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;

		// Defers the wrap while any report summary expression remains below the summary.
		status = node.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR, false).size() == 0;
		if (!status)
		{
			traceNodeCondition(status, "The Report summary expressions are not completed yet.", trace);
			return status;
		}

		// Without this check, apply would add an empty set and still mark the summary for removal.
		status = node.getChildrenOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE).length > 0 || node.getChildrenOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE).length > 0;
		if (!status)
		{
			traceNodeCondition(status, "The Report summary does not have tuple or member children.", trace);
			return status;
		}

		traceNodeCondition(status, "The Report summary has tuple or member children.", trace);
		return status;
	}
}
