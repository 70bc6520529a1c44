/*
 * Fills in the context of a hierarchy normalization decoration on a group or default-member node
 * that is projected on an edge. The context is the level the node contributes for the decoration's
 * hierarchy, the edge's ordinal within the query, the hierarchy's position among the edge's
 * projected hierarchies, and the edge's non-empty setting. passesNodeCondition admits only
 * decorations of type V5_LISTREPORT_SUMMARY_RULE whose edge ordinal is still -1, leaving other
 * decoration types to other transformations. apply then assigns the edge's real ordinal.
 */
package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPEdgeDecoration;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyNormalizationDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Set OLAPHierarchyNormalizationDecoration context.
 */
public final class SetHierarchyNormalizationDecorationContext extends
		Transformation {
	public SetHierarchyNormalizationDecorationContext() {

		mName = "Set OLAPHierarchyNormalizationDecoration Context.";

		mPassNumbers = new int[] { 30 };

		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.MDX_DEFAULTMEMBER };

	}

	public void apply(IXQEQueryNode aNode, PlanningEnvironment env) {

		OLAPHierarchyNormalizationDecoration decoNode = null;

		// The cast relies on passesNodeCondition having admitted the node; the decoration's
		// hierarchy drives every lookup below.
		decoNode = (OLAPHierarchyNormalizationDecoration) (((AbstractMDXNode) aNode)
				.getOLAPHierarchyDecorationProperty());

		IHierarchy hierarchy = decoNode.getHierarchy();

		ILevel level = null;
		// A default member has no child set, so its lowest referenced level for the hierarchy is
		// used. A group instead takes the level at index 0 that its child set projects for this
		// hierarchy.
		if (aNode.getType() == OLAPNodeTypeEnum.MDX_DEFAULTMEMBER) {

			level = ((MDXDefaultMember) aNode).getLowestReferencedLevel(
					hierarchy);

		} else {

			MDXLevelInfo levelInfo = ((AbstractMDXSet) aNode.getChild(0))
					.getLevelInfo();

			level = levelInfo.getProjectedLevel(hierarchy, 0);

		}

		// The level is appended to the decoration's existing level list rather than replacing it.
		decoNode.getLevelsProperty().add(level);

		// Update the edge ordinal and tuple ordinal
		MDXQuery mdQuerySpec = (MDXQuery) aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// This is the same edge that passesNodeCondition checked projects this node.
		MDXEdge mdEdge = (MDXEdge) aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		int edgeOrdinal = mdQuerySpec.getEdgeOrdinal(mdEdge);
		MDXHierInfo edgeHierInfo = mdEdge.getHierarchyInfo();
		int tupleOrdinal = edgeHierInfo
				.getProjectedHierarchyIndex(hierarchy);

		decoNode.setEdgeOrdinal(edgeOrdinal);
		decoNode.setTupleOrdinal(tupleOrdinal);

		decoNode.setNonEmptyProperty(mdEdge.getMDXNonEmptyProperty());

	}

	public boolean passesNodeCondition(IXQEQueryNode aNode,
			PlanningEnvironment env) {

		XQETrace trace = env.getTrace();

		OLAPEdgeDecoration aDeco = ((AbstractMDXNode) aNode)
				.getOLAPHierarchyDecorationProperty();

		if (aDeco == null) {

			traceNodeCondition(false,
					"The node does not have a hierarchy decoration defined.",
					trace);

			return false;

		}

		if (aDeco.getType() != LocalProcessingNodeTypeEnum.V5_LISTREPORT_SUMMARY_RULE) {

			traceNodeCondition(false,
					"another transformation will perfrom the initialization.",
					trace);

			return false;

		}

		// -1 marks a decoration whose edge ordinal has not been set yet; any other value stops the
		// transformation.
		int edegOrdinal = aDeco.getEdgeOrdinalProperty();

		if (edegOrdinal != -1) {

			traceNodeCondition(false,
					"The related decoration is already updated.", trace);

			return false;

		}

		MDXEdge edge = (MDXEdge) aNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);

		// A node that sits under an edge but is not among its projected descendants gets no
		// context.
		if (edge != null
				&& edge.isProjectedDescendant((AbstractMDXNode) aNode)) {

			traceNodeCondition(true,
					"Need to set context for referred OLAPHierarchyNormalizationDecoration.", trace);

			return true;

		} else {

			traceNodeCondition(false,
					"The node is not projected on an edge.", trace);

			return false;

		}

	}

}
