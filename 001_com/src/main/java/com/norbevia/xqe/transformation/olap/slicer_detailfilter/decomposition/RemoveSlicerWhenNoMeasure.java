/*
 * Detaches a slicer node from an MDX query during pass 9 when nothing in the query depends on it.
 * passesNodeCondition keeps the slicer in three cases: the data source type is "BW" and an edge
 * has the non-empty property set, the query projects measures, or context-dependent
 * value-expression hierarchy info is present. Otherwise apply removes the node.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Set;

public final class RemoveSlicerWhenNoMeasure extends Transformation {

	public RemoveSlicerWhenNoMeasure() {
		mName = "Remove Slicer When No Measure.";
		mPassNumbers = new int[]{9};
		mTypes = new int[]{
				OLAPNodeTypeEnum.TNODE_SLICER_ON_PROJECTED_HIERARCHY,
				OLAPNodeTypeEnum.TNODE_SLICER_ON_UNREFERENCED_HIERARCHY,
				OLAPNodeTypeEnum.TNODE_SLICER_ON_REFERENCED_HIERARCHY
		};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		node.detach();
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();

		// Invalid child categories raise an error here instead of returning false, and a missing
		// MDXQuery ancestor is reported through throwInternalError.
		node.throwOnInvalidChildCategories();

		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if (mdxQuery == null) {
			node.throwInternalError("Internal Error.");
		}
		// For this data source type, a single edge with the non-empty property is enough to keep
		// the slicer.
		if (mdxQuery.getDataSourceType().equals("BW")) {
			IXQEQueryNode[] mdxEdges = mdxQuery.getEdges();
			for (int idx = 0; idx < mdxEdges.length; idx++) {
				MDXEdge mdxEdge = (MDXEdge)mdxEdges[idx];
				if (mdxEdge.getMDXNonEmptyProperty()) {
					traceNodeCondition(false, "The provider type is SAP with NON EMPTY enabled on an edge.", trace);
					return false;
				}
			}
		}

		if (mdxQuery.getHierarchyInfo().projectsMeasures()) {
			// if measures are projected then a measure can be picked from the axis
			traceNodeCondition(false, "The ancestor MDXQuery node projects the measures dimension.", trace);
			return false;
		}

		// if measures are not projected but the query uses other dimensions that we can filter on without having measure then
		// dont prune the query.
		Set<MDXHierInfo> veHierInfo = mdxQuery.getContextDependentValueExpressionHierarchyInfo(mdxQuery);
		// Any hierarchy info returned for context-dependent value expressions keeps the slicer;
		// only an empty set lets it be removed.
		if (!veHierInfo.isEmpty()) {
			traceNodeCondition(false, "The ancestor MDXQuery contains a value expression dependent on the slicer.", trace);
			return false;
		}

		traceNodeCondition(true, "The slicer can be removed as no values are dependent on it.", trace);
		return true;
	}
}
