/*
 * Turns an axis spec on an OLAP source into an MDX edge node in pass 5. When the SUPPRESS_MISSING
 * option is true, the edge gets the "nonEmpty" property. When SUPPRESS_TUPLES is set, the axis is
 * swapped for an except function whose child is a set of tuples built from the suppressed members,
 * and the edge is then inserted above that except. Otherwise the axis is exchanged for the edge
 * directly.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.cognos.aurora.api.query.queryspec.IAxisSpecification;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseMember;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXTuple;
import com.ibm.cognos.aurora.qls.query.queryspec.AxisSpecification;

public class ConvertAxisToMDXEdge extends OLAPQueryRule
{

	public ConvertAxisToMDXEdge()
	{
		mName = "Convert a QuerySpec Axis to a MDX edge.";
		mPassNumbers = new int[] { 5 };
		mTypes = new int[] { QueryNodeTypeEnum.AXISSPEC };

	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		if (node.getType() == QueryNodeTypeEnum.AXISSPEC)
		{
			if (!hasOLAPDataSource(node))
			{
				traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
				return false;
			}

			traceNodeCondition(true, "AxisSpecification needs to be converted to a MDXEdge.", trace);
			return true;
		}
		traceNodeCondition(false, "Node is not of type AxisSpecification", trace);
		return false;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQENodeFactory nodeFactory = environment.getNodeFactory();

		IXQEQueryNode mdxEdgeNode = nodeFactory.createNode(QueryNodeTypeEnum.MDX_EDGE, node);

		AxisSpecification axisSpec = (AxisSpecification) node;

		Boolean suppressMissing = (Boolean) axisSpec.getOption(IAxisSpecification.AxisOption.SUPPRESS_MISSING);
		// A null option and a false option both leave the edge without the nonEmpty property.
		if (suppressMissing != null && suppressMissing)
		{
			mdxEdgeNode.setPropertyValue("nonEmpty", suppressMissing);
		}

		IMember[][] suppressedTuples = (IMember[][]) axisSpec.getOption(IAxisSpecification.AxisOption.SUPPRESS_TUPLES);
		// Each inner member array becomes one tuple. Options [[a, b], [c]] give a set of the
		// tuples (a, b) and (c).
		if (suppressedTuples != null)
		{
			IXQEQueryNode exceptFunction = nodeFactory.createNode(QueryNodeTypeEnum.MDX_EXCEPT);
			// The except function takes the axis's place, so the edge created above ends up
			// wrapping the except rather than the axis itself.
			node.exchange(exceptFunction, true);
			IXQEQueryNode exceptSet = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
			exceptFunction.addChild(exceptSet);
			for (IMember[] tuple : suppressedTuples)
			{
				MDXTuple mdxTuple = (MDXTuple) nodeFactory.createNode(QueryNodeTypeEnum.MDX_TUPLE, node);
				for (IMember member : tuple)
				{
					String mun = member.getUniqueName();
					BaseMember baseMember = (BaseMember) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER, node);
					baseMember.setMemberUniqueName(mun);
					// Flags members of values hierarchies as measures, in the same way that
					// constructContextTuple does.
					baseMember.setMeasure(member.getHierarchy().isValues());
					mdxTuple.addChild(baseMember);
				}
				exceptSet.addChild(mdxTuple);
			}
			// Putting the edge above the except makes the edge the top node of the result.
			exceptFunction.insertParent(mdxEdgeNode);
		}
		else
		{
			node.exchange(mdxEdgeNode, true);
		}
	}
}
