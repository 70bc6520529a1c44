package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * This transformation sets the scope of a CogMDXSummaryFilter node. The
 * transformation is applied only when the context item is CogMDXSummaryFilter.
 * The scope is set only if the CogMDXSummaryFilter does not have scope already
 * set. The scoped levels are the detail levels on the edges of the MDX query.
 */
public final class SetSummaryFilterScope extends Transformation {
	// Constructor
	public SetSummaryFilterScope() {
		mName = "Set Summary Filter Scope.";
		mPassNumbers = new int[] { 17 };
		// CogMDXSummaryFilter
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER };
	}

	// Method: apply
	/**
	 * This method sets the scope of a CogMDXSummaryFilter node.
	 * 
	 * @param node
	 *            CogMDXSummaryFilter node on AST.
	 * @param environment
	 *            the planning environment.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		// MDXQuery ancestor
		MDXQuery queryNode = (MDXQuery) node
				.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// Relies on passesNodeCondition having checked that every projected detail set has a group
		// or nest ancestor with a non-empty refDataItem; without that check the ancestor below
		// could be null.
		MDXEdge[] edges = queryNode.getEdges();
		for (int i = 0; i < edges.length; i++) {

			// projected detail or fake detail sets
			AbstractMDXSet[] sets = SFUtil.getProjectedDetails(edges[i]);
			for (AbstractMDXSet set : sets) {
				// CogMDXGroup or CogMDXNest ancestor
				IXQEQueryNode ancestor = set
						.getAncestorOfTypes(new int[] {
								OLAPNodeTypeEnum.COGMDX_GROUP,
								OLAPNodeTypeEnum.COGMDX_NEST });
				// Each projected detail set adds its group's refDataItem, so an edge with several
				// detail sets contributes several scoped names.
				String refDataItemName = (String) ancestor
						.getPropertyValue("refDataItem");

				// add in the detail level to the scope
				((CogMDXSummaryFilter) node)
						.addScopedDateItemName(refDataItemName);
			}
		}

	}

	// Method: passesNodeCondition
	/**
	 * This method checks if the CogMDXSummaryFilter node has scope. If the scope
	 * is not specified then transformation can be applied. For this
	 * transformation the default scope must be detail and the query must
	 * project details.
	 * 
	 * @param node
	 *            CogMDXSummaryFilter node on AST.
	 * @return <code>true</code> if the the transformation can be applied to the
	 *         <code> node</code>, otherwise return <code>false</code>.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {

		XQETrace trace = environment.getTrace();

		CogMDXSummaryFilter summaryFilter = (CogMDXSummaryFilter) node;

		// If CogMDXSummaryFilter has scope, do not apply this transformation
		List<String> scopedDataItemNames = summaryFilter
				.getScopedDataItemNames();
		// A filter that already has scope is left alone; this also keeps the transformation from
		// applying twice, because apply always adds at least one name.
		if (scopedDataItemNames.size() > 0) {
			// has scope
			traceNodeCondition(false,
					"The target CogMDXSummaryFilter node has scope defined.",
					trace);
			return false;
		}
		// don't apply to for_report summary filters, nothing to scope to
		if (summaryFilter.getDefaultScopeName().compareTo("detail") != 0) {
			traceNodeCondition(false,
					"The target CogMDXSummaryFilter node does not have for_detail scope. The default scope is for_report.",
					trace);
			return false;
		}

		// make sure all the details are grouped or nested for scope
		MDXQuery queryNode = (MDXQuery) node
				.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		MDXEdge[] edges = queryNode.getEdges();
		boolean projectsDetails = false;
		for (int i = 0; i < edges.length; i++) {

			// get detail sets
			AbstractMDXSet[] sets = SFUtil.getProjectedDetails(edges[i]);
			// One edge with projected details is enough to apply; edges without details are
			// skipped but still checked below.
			if (sets.length != 0) {
				projectsDetails = true;
			}

			for (AbstractMDXSet set : sets) {
				// each projected detail set must be under a group or nest with
				// the refDataItem property set
				IXQEQueryNode ancestor = set
						.getAncestorOfTypes(new int[] {
								OLAPNodeTypeEnum.COGMDX_GROUP,
								OLAPNodeTypeEnum.COGMDX_NEST });
				// A missing group or nest parent is an internal error rather than a failed
				// condition, because apply would otherwise dereference it.
				if (ancestor == null) {
					set
							.throwInternalError("Unabled to locate CogMDXGroup/Nest parent "
									+ "for detail set.");
				}
				String refDataItemName = (String) ancestor
						.getPropertyValue("refDataItem");
				if (refDataItemName == null || refDataItemName.length() == 0) {
					node
							.throwInternalError("The refDataItem property has not been set "
									+ "on the detail CogMDXGroup/Nest nodes that project hierarchy "
									+ set.getHierarchyInfo()
											.getProjectedHierarchy(0)
											.getUniqueName());
				}
			}
		}
		// With no projected details, apply would add nothing and the filter would stay unscoped,
		// so the transformation is refused.
		if (!projectsDetails) {
			traceNodeCondition(false,
					"The edges of the MDXQuery do not project any details.",
					trace);
			return false;
		}

		traceNodeCondition(true,
				"The transformation can be applied to the target node.", trace);
		return true;

	}
}
