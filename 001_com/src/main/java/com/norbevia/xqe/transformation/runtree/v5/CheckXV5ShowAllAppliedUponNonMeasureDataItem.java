package com.norbevia.xqe.transformation.runtree.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.v5.V5ShowAll;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

/**
 * We first check if we have a showall applied to a dataItem that is referencing a measure.
 */
public class CheckXV5ShowAllAppliedUponNonMeasureDataItem extends Transformation {

	/**
	 * Constructor.
	 */
	public CheckXV5ShowAllAppliedUponNonMeasureDataItem() {
		// The node condition and the reason for rejection match the nested-levels check, except
		// that this one tests whether the first set lies in the measures dimension.
		mName = "Identify CogMDXGroups targeted by showall that project measures.";
		mPassNumbers = new int[] 
		{ 14 };
		mTypes = new int[] 
		{ OLAPNodeTypeEnum.COGMDX_GROUP };
	}

	/**
	 * Generate an exception if this transformation is triggered. 
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env) {
		CogMDXGroup cogMDXGroup = (CogMDXGroup) node;
		throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedShowAllOnMeasuresDataItem,
				cogMDXGroup.getRefDataItemProperty());
	}

	/**
	 * This method will return true if the node condition is met.
	 * A showall was applied and its applied on a dataItem projecting measures.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {

		XQETrace trace = env.getTrace();

		CogMDXGroup cogMDXGroup = (CogMDXGroup) node;

		//check that the first set of the group projects measures
		if (!cogMDXGroup.getFirstSetHierarchy().getDimension().isMeasuresDimension()) {
			traceNodeCondition(false, "Target group does not project measures in the first set.", trace);
			return false;
		}

		V5ShowAll showAll = (V5ShowAll) cogMDXGroup.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_SHOW_ALL);
		if (showAll == null) {
			traceNodeCondition(false, "Show all is not applied to this query.", trace);
			return false;
		}

		MDXEdge edge = (MDXEdge) cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		boolean projected = edge != null && edge.isProjectedDescendant(cogMDXGroup);
		if (!projected) {
			traceNodeCondition(false, "The target CogMDXGroup node is not projected on an edge.", trace);
			return false;
		}

		// Only the rule for the enclosing edge counts, so a show all on another edge does not
		// trigger the rejection.
		String showAllDataItemName = showAll.getShowAllRule(edge.getEdgeID()).getDataItemName(); // check this and newLevel dataItem are the same 
		String newLevelDataItemName = cogMDXGroup.getRefDataItemProperty();
		boolean sameLevel = newLevelDataItemName.equals(showAllDataItemName);
		if (!sameLevel) {
			traceNodeCondition(false, "Target group is not referencing the same data item as the show all.", trace);
			return false;
		}

		traceNodeCondition(true, "Show all applied upon a dataItem projecting measures.", trace);
		return true;
	}
}
