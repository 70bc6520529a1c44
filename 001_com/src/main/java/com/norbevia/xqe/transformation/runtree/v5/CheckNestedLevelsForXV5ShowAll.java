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
 * Checks if a showall is applied to a dataItem whose group is projected on an edge nested
 * under a group of the same hierarchy, and rejects such queries.
 */
public class CheckNestedLevelsForXV5ShowAll extends Transformation {
	/**
	 * Constructor.
	 */
	public CheckNestedLevelsForXV5ShowAll() {
		// The transformation runs only in pass 14 and only for nodes of type 1027;
		// passesNodeCondition casts every such node to CogMDXGroup.
		mName = "Identify CogMDXGroups targeted by showall and nested under the same hierarchy.";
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
		// Reaching apply means the query is rejected, and the message names the group's referenced
		// data item.
		CogMDXGroup cogMDXGroup = (CogMDXGroup) node;
		throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedShowAllOnNestedLevels,
				cogMDXGroup.getRefDataItemProperty());
	}

	/**
	 * This method will return true if the node condition is met.
	 * A showall was applied and its applied on a level which is on the same hierarchy as the dataItem.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {

		XQETrace trace = env.getTrace();

		CogMDXGroup cogMDXGroup = (CogMDXGroup) node;

		//Now check if the group is projected nestedly with several hierachies of the same name 
		if (cogMDXGroup.isNestedLevels()) {
			IXQEQueryNode parent = cogMDXGroup.getParent();
			// The type test is what makes the later cast of the parent to CogMDXGroup valid, and
			// the check runs only when the parent group shares this group's first-set hierarchy.
			if (parent.getType() == OLAPNodeTypeEnum.COGMDX_GROUP &&
					cogMDXGroup.getFirstSetHierarchy().equals(((CogMDXGroup) parent).getFirstSetHierarchy())) {

				V5ShowAll showAll = (V5ShowAll) cogMDXGroup.getAncestorOfType(LocalProcessingNodeTypeEnum.V5_SHOW_ALL);
				if (showAll == null) {
					traceNodeCondition(false, "Show all is not applied to this query.", trace);
					return false;
				}

				// The show-all rule is looked up by the edge ID, so the group must sit under an
				// edge that projects it before that lookup runs.
				MDXEdge edge = (MDXEdge) cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
				boolean projected = edge != null && edge.isProjectedDescendant(cogMDXGroup);
				if (!projected) {
					traceNodeCondition(false, "The target CogMDXGroup node is not projected on an edge.", trace);
					return false;
				}

				// getShowAllRule is assumed to return a rule for this edge; the comparison is
				// called on the group's name, so a null group name fails here while a null rule
				// name simply does not match.
				String showAllDataItemName = showAll.getShowAllRule(edge.getEdgeID()).getDataItemName(); // check this and newLevel dataItem are the same 
				String newLevelDataItemName = cogMDXGroup.getRefDataItemProperty();
				boolean sameLevel = newLevelDataItemName.equals(showAllDataItemName);
				if (!sameLevel) {
					traceNodeCondition(false, "Target group is not referencing the same data item as the show all.",
							trace);
					return false;
				}

				traceNodeCondition(true, "Show all applied upon a dataItem nested under the same hierarchy.", trace);
				return true;
			}
		}
		// This is reached when the group is not nested, or when its parent is not a group on the
		// same hierarchy.
		traceNodeCondition(false, "Target group is not nested under the same hierarchy.", trace);
		return false;
	}
}
