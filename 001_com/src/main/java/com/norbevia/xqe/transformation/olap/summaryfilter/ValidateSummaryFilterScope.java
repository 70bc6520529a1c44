package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXReportSummaryExpr;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation validates the CogMDXSummaryFilter scope. This
 * transformation makes sure that the summary filter scope is correctly
 * specified. An exception is thrown if the summary filter scope is specified on
 * item not present in the query. A summary filter scoped to a simple property
 * item of a group has that item substituted with the reference data item name
 * of the group. The number of edges with scope is stored into the
 * CogMDXSummaryFilter node.
 */
public final class ValidateSummaryFilterScope extends Transformation {

	/**
	 * Property
	 */
	public static final String PROP_APPLIED = "ValidateSummaryFilterScopeApplied";

	// Constructor
	public ValidateSummaryFilterScope() {
		mName = "Validate Summary Filter Scope.";
		mPassNumbers = new int[] { 17 };
		// CogMDXSummaryFilter
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER };
	}

	/**
	 * This method validates the scope of summary filter specified on the source
	 * query. The scope has to be on the item projected on the edge. If the item
	 * is a detail that is not grouped and the default scope is not detail then
	 * an exception is thrown. Otherwise the number of scoped edges is set into
	 * the CogMDXSummaryFilter node.
	 * 
	 * @param node
	 *            CogMDXSummaryFilter node on AST which has to be MDX
	 * @param environment
	 *            PlanningEnvironment passed by visitor
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// Names are copied into a local list because matched names are removed from it while the
		// filter's own list may be rewritten.
		CogMDXSummaryFilter summaryFilter = (CogMDXSummaryFilter) node;

		// no validation must be done on VDF that have been upgraded.
		boolean validationRequired = (summaryFilter
				.getBooleanPropertyValue("fromUpgradedVDF") != Boolean.TRUE);

		// create non grouped scoped data item names and scoped data item names
		List<String> scopedDataItemNames = new ArrayList<String>();
		List<String> nonGroupedDataItemNames = new ArrayList<String>();
		scopedDataItemNames.addAll(summaryFilter.getScopedDataItemNames());

		// RSAPI dataset ancestor
		RSAPIDataset dataset = (RSAPIDataset) summaryFilter
				.getAncestorOfType(RSAPINodeTypeEnum.DATASET);

		// Exact match on "detail"; any other default scope makes non-grouped scope items an error
		// when validation is required.
		boolean scopeToDetails = summaryFilter.getDefaultScopeName()
				.equals("detail");

		// MDXQuery ancestor
		IXQEQueryNode mdxQueryNode = node
				.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

		// MDXEdge children
		IXQEQueryNode[] edgeNodes = mdxQueryNode
				.getChildrenOfType(OLAPNodeTypeEnum.MDX_EDGE);

		// edges projecting nothing or only measures cannot be scoped
		int numberOfScopableEdges = edgeNodes.length;
		for (IXQEQueryNode edge : edgeNodes) {
			MDXHierInfo hierInfo = ((MDXEdge) edge).getHierarchyInfo();

			if (hierInfo.getNumProjectedHierarchies() == 0) {
				numberOfScopableEdges--;
			} else if (hierInfo.getNumProjectedHierarchies() == 1) {
				IHierarchy hierarchy = hierInfo.getProjectedHierarchy(0);
				if (hierarchy.getDimension().isMeasuresDimension()) {
					numberOfScopableEdges--;
				}
			}
		}

		// validate scope data items
		int numberOfEdgesWithScope = 0;

		for (RSAPIEdge edge : dataset.getEdges()) {
			List<String> scopesOnEdge = new ArrayList<String>();

			for (RSAPIEdgeRowset rowset : edge.getRowsets()) {
				RSAPIDataItem refDataItem = rowset.getRefDataItem();
				// A rowset without a reference data item is an ungrouped detail; only its first
				// matching item is recorded.
				if (refDataItem == null) {
					// non grouped case
					for (RSAPIDataItem dataItem : rowset.getDataItems()) {
						if (scopedDataItemNames.contains(dataItem.getName())) {
							// move item to non grouped data items list
							nonGroupedDataItemNames.add(dataItem.getName());
							break;
						}
					}
				} else {
					// base case
					String refDataItemName = refDataItem.getName();
					boolean foundScope = scopedDataItemNames
							.contains(refDataItemName);
					if (!foundScope) {
						// ref data item not used for scoping.
						// Check if group has scope that is simple property.
						// (in which case we change the scope to ref data item)
						for (RSAPIDataItem dataItem : rowset.getDataItems()) {
							if (scopedDataItemNames.contains(dataItem
									.getName())) {
								// found scope
								if (dataItem.getPropertyName() != null) {
									// simple property in group:
									// substitute scope with ref data item
									summaryFilter
											.replaceScopedDateItemName(
													dataItem.getName(),
													refDataItemName);
									scopedDataItemNames.remove(dataItem
											.getName());
									// The property item itself is validated; the reference
									// item name is what gets recorded.
									refDataItem = dataItem;
									foundScope = true;
									break;
								} else {
									nonGroupedDataItemNames.add(dataItem
											.getName());
								}
								break;
							}
						}
					}

					if (foundScope) {
						// validate scope on group/subgroup
						if (validationRequired) {
							validateScopeDataItem(node, dataset, refDataItem);
						}

						// remove scope from lists and keep for
						// CogMDXSummaryFilter object
						scopedDataItemNames.remove(refDataItemName);
						// Removing from both lists means an item matched as grouped on one rowset
						// is not later reported as non-grouped.
						nonGroupedDataItemNames.remove(refDataItemName);
						scopesOnEdge.add(refDataItemName);
					}
				}
			}

			// At most one scope per edge is allowed, unless validation is skipped.
			if (validationRequired && scopesOnEdge.size() > 1) {
				// error case multiple scopes on same edge
				StringBuilder sb = new StringBuilder();
				XQEMessage.appendQuotedItemList(sb, scopesOnEdge);
				XQEMessage msg = new XQEMessage(
						XQEMessageKeys.PLN_UnsuppMultSummFilterScopesOnSingleEdge,
						sb.toString(), node);
				throw new XQEOlapUnsupportedQueryException(msg);
			}

			// count edges with scope, up to the number of scopable edges
			if (scopesOnEdge.size() > 0
					&& numberOfEdgesWithScope < numberOfScopableEdges) {
				numberOfEdgesWithScope++;
			}
		}

		// With detail default scope, non-grouped items are just dropped from scope; otherwise they
		// are an error.
		if (nonGroupedDataItemNames.size() > 0) {
			// handle this case depending on defaultScope
			if (scopeToDetails) {
				// default scope is detail: non grouped scope items are
				// removed from the list
				for (String scopeItem : nonGroupedDataItemNames) {
					scopedDataItemNames.remove(scopeItem);
				}
			} else {
				// default scope is not detail
				if (validationRequired) {
					// make an exception for this case
					StringBuilder sb = new StringBuilder();
					XQEMessage.appendQuotedItemList(sb, nonGroupedDataItemNames);
					XQEMessage msg = new XQEMessage(
							XQEMessageKeys.PLN_UnsupportedSummaryFilterScopeOnNonGroupedItem,
							sb.toString(), node);
					throw new XQEOlapUnsupportedQueryException(msg);
				}
			}
		}

		// Whatever remains matched no rowset item on any edge, so it is not projected by the
		// query.
		if (validationRequired && scopedDataItemNames.size() > 0) {
			// scoped item not used in query
			StringBuilder sb = new StringBuilder();
			XQEMessage.appendQuotedItemList(sb, scopedDataItemNames);
			XQEMessage msg = new XQEMessage(
					XQEMessageKeys.PLN_UnsuppSummFilterScopesNotProj,
					sb.toString(), node);
			throw new XQEOlapUnsupportedQueryException(msg);
		}

		// update summaryFilter object (number of edges used for scope)
		summaryFilter.setNumberOfScopedEdges(numberOfEdgesWithScope);
		node.setPropertyValue(PROP_APPLIED, Boolean.TRUE);
	}

	/*
	 * Validate that the specified scope data item is not a calculation and
	 * does not project measures.
	 */
	private void validateScopeDataItem(IXQEQueryNode filter,
			RSAPIDataset dataset, RSAPIDataItem dataItem) {
		// descendants of the CogMDXGroup category
		for (IXQEQueryNode groupNode : dataset.getDescendantsOfCategory(
				OLAPNodeTypeEnum.COGMDX_GROUP, false)) {

			// scope on calculated measure check (need to check all
			// summaries, may be in use from same group expression)
			if (groupNode.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) {
				// CogMDXReportSummaryExpr descendants
				IXQEQueryNode[] summaryNodes = groupNode
						.getDescendantsOfType(
								OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR, false);
				for (IXQEQueryNode sum : summaryNodes) {
					if (((CogMDXReportSummaryExpr) sum)
							.isACalculatedMemberReference()) {
						MDXCalculatedMemberReference ref = (MDXCalculatedMemberReference) sum
								.getChild(0).getChild(0).getChild(0);
						if (ref.getDefinition().getV5Caption().equals(
								dataItem.getName())) {
							XQEMessage msg = new XQEMessage(
									XQEMessageKeys.PLN_UnsupportedSummaryFilterScopeToCalc,
									XQEMessage.quoteItem(dataItem.getName()),
									filter);
							throw new XQEOlapUnsupportedQueryException(msg);
						}
					}
				}
			}

			// Every node of the group category is cast to CogMDXGroup, including the type checked
			// above.
			CogMDXGroup group = (CogMDXGroup) groupNode;
			String refDataItem = group.getRefDataItemProperty();
			if (refDataItem != null && refDataItem.equals(dataItem.getName())) {
				group.throwOnInvalidChildCategories();

				// calculation check
				AbstractMDXNode child = (AbstractMDXNode) group.getChild(0);
				MDXLevelInfo levelInfo = child.getLevelInfo();
				MDXHierInfo hierInfo = levelInfo.getHierarchyInfo();
				IHierarchy hier = hierInfo.getProjectedHierarchy(0);

				// A group whose projected levels are all calculated counts as a calculation; a
				// group with no projected levels passes this check.
				if ((levelInfo.getNumProjectedLevels(hier) > 0)
						&& (levelInfo.getProjectedLevelsSkipCalculation(hier)
								.size() == 0)) {
					XQEMessage msg = new XQEMessage(
							XQEMessageKeys.PLN_UnsupportedSummaryFilterScopeToCalc,
							XQEMessage.quoteItem(dataItem.getName()), filter);
					throw new XQEOlapUnsupportedQueryException(msg);
				}
				// scope on measure check
				if (hierInfo.projectsMeasures()) {
					XQEMessage msg = new XQEMessage(
							XQEMessageKeys.PLN_UnsuppSummFilterScopeOnMeas,
							XQEMessage.quoteItem(dataItem.getName()), filter);
					throw new XQEOlapUnsupportedQueryException(msg);
				}
				// Only the first group whose reference item matches is checked.
				break;
			}
		}
	}

	/**
	 * This method checks if summary filter needs to be validated. The
	 * validation is done only if the CogMDXSummaryFilter has scope, the
	 * ValidateSummaryFilterScopeForSingleQueryMasterDetail transformation has
	 * been applied, the node is inside an MDXQuery and the PROP_APPLIED
	 * property has not been set.
	 * 
	 * @param node
	 *            CogMDXSummaryFilter node on AST
	 * @param environment
	 *            the planning environment.
	 * @return <code>true</code> if the the transformation can be applied to the
	 *         <code> node</code>, otherwise return <code>false</code>.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();

		// the transformation has already been applied
		if (node.getPropertyValue(PROP_APPLIED) == Boolean.TRUE) {
			traceNodeCondition(false,
					"The transformation has already been applied to the target node.",
					trace);
			return false;
		}
		CogMDXSummaryFilter summaryFilter = (CogMDXSummaryFilter) node;
		List<String> scopedDataItemNames = summaryFilter
				.getScopedDataItemNames();
		if (scopedDataItemNames.size() == 0) {
			traceNodeCondition(false,
					"The target CogMDXSummaryFilter node does not have any "
							+ "scoping defined.", trace);
			return false;
		}

		// Ordering rule: this runs only after the single-query master-detail check has marked the
		// node.
		boolean singleQueryMasterDetail = node
				.getPropertyValue(ValidateSummaryFilterScopeForSingleQueryMasterDetail.PROP_APPLIED) == Boolean.TRUE;

		if (!singleQueryMasterDetail) {
			traceNodeCondition(
					false,
					"ValidateSummaryFilterScopeForSingleQueryMasterDetail has not been applied yet.",
					trace);
			return false;
		}

		// The summary filter must be inside an MDXQuery
		IXQEQueryNode mdxQueryNode = node
				.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if (mdxQueryNode == null) {
			traceNodeCondition(false,
					"The target CogMDXSummaryFilter node is not a descendant of an "
							+ "MDXQuery node.", trace);
			return false;
		}

		traceNodeCondition(true,
				"The transformation can be applied to the target node.", trace);
		return true;
	}
}
