package com.norbevia.xqe.transformation.olap.summaryfilter;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXSummaryFilter;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation needs to be done before transformation
 * ValidateSummaryFilterScope.
 */
public class ValidateSummaryFilterScopeForSingleQueryMasterDetail extends
		Transformation {

	/**
	 * Property
	 */
	public static final String PROP_APPLIED = "ValidateSummaryFilterScopeForSingleMasterDetailQueryApplied";

	/**
	 * Constructor
	 */
	public ValidateSummaryFilterScopeForSingleQueryMasterDetail() {
		mName = "Transform Summary Filters For Sectioned Crosstab queries.";
		mPassNumbers = new int[] { 17 };
		// CogMDXSummaryFilter
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_SUMMARYFILTER };
	}

	/**
	 * A query passes the conditions to run this transformations if it is not
	 * already applied, and if the filter has a scope.
	 */

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {

		boolean status = true;
		XQETrace trace = environment.getTrace();

		/*
		 if node has no scope then there is no need to run this transformation
		 its needs to be run only when scope is present, this is to make sure 
		 that transformation "ValidateSummaryFilterScopeForSingleQueryMasterDetail"
		 effects only the scoped nodes
		 */

		// can only be applied once
		status = (node.getPropertyValue(PROP_APPLIED) != Boolean.TRUE);
		if (!status) {
			traceQueryCondition(status, "This transformation has already been "
					+ "applied.", trace);
			return status;
		}

		//check for presence of Scope in filter
		CogMDXSummaryFilter summaryFilter = (CogMDXSummaryFilter) node;
		List<String> scopedDataItemNames = summaryFilter
				.getScopedDataItemNames();
		// Unscoped filters are skipped, so the master-detail restriction applies only to scoped
		// filters.
		status = (scopedDataItemNames.size() > 0);
		if (!status) {
			traceQueryCondition(status, "The summary filter does not have a "
					+ "scope.", trace);
			return status;
		}

		traceQueryCondition(status, "Query contains a scoped summary filter.",
				trace);

		return status;

	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		// MDXQuery ancestor
		MDXQuery query = (MDXQuery) node
				.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		boolean requiresValidation = (((CogMDXSummaryFilter) node)
				.getBooleanPropertyValue("fromUpgradedVDF") != Boolean.TRUE);

		// Scoped filters are refused in single-query master-detail queries, except those from an
		// upgraded VDF.
		if (requiresValidation && query.isSingleQueryMasterDetail()) {
			List<IXQEQueryNode> context = new ArrayList<IXQEQueryNode>();
			context.add(node);
			XQEMessage msg = new XQEMessage(
					XQEMessageKeys.PLN_UnsupportedSummaryFilterOnSingleQueryMasterDetail,
					context);
			throw new XQEOlapUnsupportedQueryException(msg);
		}
		// Set even when validation is skipped, because ValidateSummaryFilterScope waits for this
		// marker.
		node.setPropertyValue(PROP_APPLIED, Boolean.TRUE);
	}

}
