package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.query.queryspec.IAxisSpecification;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.model.QueryHierarchyOLAP;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCalculatedMemberDefinition;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCalculatedMemberReference;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXQuery;

/**
 * Turns an axis marked Aggregate into one calculated member per selection that summarizes that
 * selection.
 */
public class ConvertAxisAggregateOptionToCalculatedMember extends CreateMDXCalculatedMember
{
	public ConvertAxisAggregateOptionToCalculatedMember()
	{
		mName = "Converts an Axis Aggregate option into a Calculated Member.";
		mPassNumbers = new int[] { 2 };
		mTypes = new int[] { QueryNodeTypeEnum.AXISSPEC };
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		if (!super.passesNodeCondition(node, environment))
		{
			return false;
		}

		XQETrace trace = environment.getTrace();

		IAxisSpecification axis = (IAxisSpecification) node;
		// The option may be absent (null) or false; both skip the rule.
		if (axis.getOption(IAxisSpecification.AxisOption.AGGREGATE) != null && (Boolean) axis.getOption(IAxisSpecification.AxisOption.AGGREGATE))
		{
			traceNodeCondition(true, "AxisSpecification selection needs to be converted to a Calculated member.", trace);
			return true;
		}
		traceNodeCondition(false, "Axis option \"Aggregate\" not set.", trace);
		return false;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQENodeFactory nodeFactory = environment.getNodeFactory();

		// Get all selection spec nodes and for each one create a calculated member for the hierarchy.
		IXQEQueryNode[] setSpecs = node.getDescendantsOfType(QueryNodeTypeEnum.SETSPEC, false);
		for (IXQEQueryNode setSpec : setSpecs)
		{
			for (IXQEQueryNode selectionSpec : setSpec.getDescendantsOfType(QueryNodeTypeEnum.SELECTIONSPEC, false))
			{
				// This copy stays in the set and will refer to the calculated member.
				IXQEQueryNode selectionSpecCopy = nodeFactory.copyNode(selectionSpec);

				// Calculated member definitions must sit in the enclosing MDX query, not on the
				// axis.
				MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(QueryNodeTypeEnum.MDX_QUERY);

				// create the calculated member for the selection's hierarchy
				MDXCalculatedMemberReference calcMemberReference = createCalculatedMember(nodeFactory,
						((QueryHierarchyOLAP) selectionSpec.getPropertyValue("hierarchy")).getOLAPHierarchy(), mdxQuery);
				MDXCalculatedMemberDefinition calcMemberDefinition = calcMemberReference.getDefinition();
				IXQEQueryNode mdxSummaryFunction = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SUMMARY_FUNCTION);

				// the definition summarizes the original selection
				calcMemberDefinition.addChild(mdxSummaryFunction);

				// move the original selection under the summary function
				selectionSpec.move(mdxSummaryFunction);

				// put the definition first in the query and reference it from the copied selection
				mdxQuery.addChild(calcMemberDefinition, 0);
				setSpec.addChild(selectionSpecCopy);
				selectionSpecCopy.addChild(calcMemberReference);
			}
		}
		((IAxisSpecification) node).setOption(IAxisSpecification.AxisOption.AGGREGATE, false);
	}
}
