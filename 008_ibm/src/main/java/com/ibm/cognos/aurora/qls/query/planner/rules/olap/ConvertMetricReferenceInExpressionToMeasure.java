/*
 * Rewrites a category-metric expression node that points at a metric into an MDX base member
 * flagged as a measure. It runs in planning pass 1. passesNodeCondition accepts only nodes tied to
 * an OLAP data source whose model node is a metric, and records each outcome in the planning
 * trace. apply relies on that screening: it reads the measure's unique name from the metric's
 * physical metadata and exchanges the new node in for the original.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMeasure;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ICategoryMetricNode;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseMember;

@Deprecated
public class ConvertMetricReferenceInExpressionToMeasure extends OLAPQueryRule {

	public ConvertMetricReferenceInExpressionToMeasure() {
		mName = "Convert a metric reference to an MDX measure";	
		mPassNumbers = new int[] { 1 };
		mTypes = new int[] { QueryNodeTypeEnum.CATEGORY_METRIC };
	}	
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();		
		
		if (!hasOLAPDataSource(node)) {
			traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
			return false;
		}
	
		// The cast assumes the rule is only offered nodes of the type listed in mTypes, which the
		// constructor limits to CATEGORY_METRIC.
		ICategoryMetricNode metricNode = (ICategoryMetricNode)node;
		if (metricNode.getNode().isMetric()) {
			traceNodeCondition(true, "A metric needs to be converted to an MDX measure.", trace);
			return true;
		}
		
		traceNodeCondition(false, "The node does not reference a metric.", trace);
		return false;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		
		ICategoryMetricNode metricNode = (ICategoryMetricNode)node;

		XQENodeFactory nodeFactory = environment.getNodeFactory();
		// The physical metadata is cast to IOlapMeasure, so apply depends on passesNodeCondition
		// having confirmed a metric on an OLAP source; a non-measure would fail here with
		// ClassCastException.
		IOlapMeasure measureMetadata = (IOlapMeasure)metricNode.getNode().getDataItem().getPhysicalMetadata();
		String mun = measureMetadata.getUniqueName();
		BaseMember baseMember = (BaseMember)nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_MEMBER, node);
		baseMember.setMemberUniqueName(mun);
		baseMember.setMeasure(true);
		
		// exchange puts the base member where the metric node stood, so the surrounding expression
		// now holds an MDX measure reference in the same position.
		node.exchange(baseMember);
	}

}
