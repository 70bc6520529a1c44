package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS.CreateV5QueryForDynamicSQS;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrite aggregates other than MAX/MIN to avoid double counting in some scenarios.
 * 
 */

public class RewriteAggregateToAvoidDoubleCounting extends RQPTransformation {
	/**
	 * Base name for the ROW_NUMBER() projection added to the lowest-level summary query; a unique
	 * suffix is generated when the name is already taken.
	 */
	public static final String PROJECTION_ROW_NUMBER = "rowNumber";

	/**
	 * Runs in pass 96 on nodes of type 201031, the aggregate functions that passesNodeCondition
	 * casts to V5AggregateFunction.
	 */
	public RewriteAggregateToAvoidDoubleCounting() {
		mName = "RewriteAggregateToAvoidDoubleCounting";
		mPassNumbers = new int[] { 96 };
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN };
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		// Get summary query of the node
		int[] types = { RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY };
		// passesNodeCondition returns true only when this ancestor exists, so it is not checked
		// again here.
		RQPQuery queryOfAggregate = (RQPQuery) node.getAncestorOfTypes(types);
		RQPQuery outerQuery = queryOfAggregate.getParentRQPQuery();

		RQPQuery llsq = outerQuery.getLowestLevelSummaryQuery();
		RQPProjectionList projListInLLSQ = llsq.getProjectionList();
		IXQEQueryNode[] diRefsInAggregate = node.getDescendantsOfType(
				RQPNodeTypeEnum.RQPDATAITEMREF, false/*
							 * doNotChildAccessibleNodes
							 */);
		for (IXQEQueryNode diRef : diRefsInAggregate) {
			// The same check is repeated for every reference, so the result is the same on each
			// loop pass and every operand reference goes down one branch.
			if (referToSameSubquery(diRefsInAggregate)) { // then surely
															// referToQueryItems
				RQPDataItemRef aggregateOperand = (RQPDataItemRef) diRef;
				// passesNodeCondition copies higherScopeQueryName onto the operand only for
				// higher-scope (DynamicSQS) expressions, so its presence picks the dynamic
				// variant.
				if (aggregateOperand
						.getPropertyValue("higherScopeQueryName") != null) { // DynamicSQS
					replaceAggregateWithRowNumberCaseExpr(environment,
							outerQuery, aggregateOperand);
				} else { // not DynamicSQS
					replaceAggregateWithRowNumberCaseExpr(environment,
							nodeFactory, llsq, projListInLLSQ, aggregateOperand);
				}
			} else { // not all DataItemRef in node refer to the same RQPQuery,
						// so some refer to a query item
				RQPQuery refQuery = ((RQPDataItemRef) diRef).getQuery();
				// Only references into a query other than the LLSQ or a type 801025 query are
				// rewritten, matching the test in passesNodeCondition.
				if (refQuery != llsq
						&& refQuery.getType() != RQPNodeTypeEnum.RQPTABULARQUERY) { // refQuery
															// is
															// neither
															// the
															// LLSQ
															// nor
															// an
															// inner
															// grouping
															// rqpQuery
					RQPDataItem rqpDataItem = (RQPDataItem) diRef
							.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
					if (rqpDataItem.hasHigherScopeThanValueSetOfReferenceDataItemInParentQuery()) {
						RQPDataItemRef aggregateOperand = (RQPDataItemRef) diRef;

						replaceAggregateWithRowNumberCaseExpr(environment,
								nodeFactory, llsq, projListInLLSQ,
								aggregateOperand);
					}

				}
			}
		}

	}

	// for Dynamic Query Mode
	private void replaceAggregateWithRowNumberCaseExpr(
			PlanningEnvironment environment, RQPQuery outerQuery,
			RQPDataItemRef aggregateOperand) {

		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// prepare PARTITION BY and ORDER BY operands for the ROW_NUMBER()
		// expression
		List<IXQEQueryNode> partitionByOperands = new ArrayList<>();
		List<IXQEQueryNode> orderByOperands = new ArrayList<>();

		RQPDataItem rqpDi = aggregateOperand.getReferencedItem();
		IXQEQueryNode expr = rqpDi.getExpression();
		// Only higher-scope expressions of type 201060 carry the properties read below; any other
		// expression is left unchanged.
		if (expr.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
			return;
		}

		String queryWithHigherScopeName = (String) expr
				.getPropertyValue("higherScopeQueryName");

		// get the list of this type as GC
		@SuppressWarnings("unchecked")
		List<V5DataItem> groupingColumns = (List<V5DataItem>) expr
				.getPropertyValue("gcInHigherScopeQuery");

		// Grouping columns of the higher-scope query become both PARTITION BY and ORDER BY, so row
		// 1 of each group keeps the value and the other rows give null.
		if (groupingColumns != null && groupingColumns.size() > 0) {
			for (V5DataItem gc : groupingColumns) {
				// A separate node is created for each list because one node cannot sit in two
				// parents.
				partitionByOperands.add(CreateV5QueryForDynamicSQS
						.createV5QueryRefItem(nodeFactory, gc,
								queryWithHigherScopeName));
				orderByOperands.add(CreateV5QueryForDynamicSQS
						.createV5QueryRefItem(nodeFactory, gc,
								queryWithHigherScopeName));
			}
		} else {
			// de factor a count distinct, no partion by needed, just order by
			// get the inner beginning from the expression.
			@SuppressWarnings("unchecked")
			List<V5BoundDataItemReference> lowestGroupingLevelColumns = (List<V5BoundDataItemReference>) expr
					.getPropertyValue("lowestGroupingLevelColumns");

			// With neither grouping columns nor lowest-level columns there is nothing to number
			// rows by, so the rewrite is skipped.
			if (lowestGroupingLevelColumns != null
					&& lowestGroupingLevelColumns.size() > 0) {
				orderByOperands.addAll(lowestGroupingLevelColumns);
			} else {
				// nothing to do
				return;
			}
		}

		RQPTabularQuery tabQuery = outerQuery.getDefaultTabularQuery();

		IXQEQueryNode rowNumberExpr = ExpressionAnalyzer.createRowNumberExpr(
				nodeFactory, partitionByOperands, orderByOperands);

		// compose the case expression: case when rowNumber=1 then xxxx end

		IXQEQueryNode caseExpr = ExpressionAnalyzer.createCaseExpression(
				nodeFactory, rowNumberExpr,
				nodeFactory.deepCopyNode(rqpDi.getExpression()));
		// The "_u" suffix is a base name; the generator makes it unique within the tabular query.
		String newProjectionName = RQPNameGenerator
				.generateUniqueRQPDataItemName(tabQuery,
						aggregateOperand.getName() + "_u");

		RQPDataItem newProjection = RQPDataItem.create(environment,
				newProjectionName);
		newProjection.addChild(caseExpr);
		// The new projection holds CASE WHEN row number = 1 THEN value END, so each group's value
		// is counted only once.
		tabQuery.addToProjectionList(environment, newProjection);
		// Mark the tabular query so that it is not collapsed
		tabQuery.setPropertyValue(
				"canNotBeCollapsed", true);

		// Pointing the operand at the new projection makes the aggregate read the deduplicated
		// value and leaves the original expression in place.
		aggregateOperand.setName(newProjection.getName());

	}

	/**
	 * Non-dynamic variant: adds ROW_NUMBER() to the LLSQ and wraps the operand itself in the CASE
	 * expression.
	 */
	private void replaceAggregateWithRowNumberCaseExpr(
			PlanningEnvironment environment, IXQENodeFactory nodeFactory,
			RQPQuery llsq, RQPProjectionList projListInLLSQ,
			RQPDataItemRef aggregateOperand) {
		IXQEQueryNode[] nestedAggregateScope = aggregateOperand.getQuery()
				.getGroupingItems();

		// prepare PARTITION BY and ORDER BY operands for the ROW_NUMBER()
		// expression
		List<IXQEQueryNode> partitionByOperands = new ArrayList<IXQEQueryNode>();
		List<IXQEQueryNode> orderByOperands = new ArrayList<IXQEQueryNode>();
		// With no grouping items, both lists stay empty and ROW_NUMBER() numbers over the whole
		// result.
		if (nestedAggregateScope != null) {
			for (IXQEQueryNode gi : nestedAggregateScope) {
				RQPDataItemSelfRef groupingItem = (RQPDataItemSelfRef) gi;

				for (int i = 0; i < projListInLLSQ.getNumberChildren(); ++i) {
					RQPDataItem projection = (RQPDataItem) projListInLLSQ
							.getChild(i);
					// Each grouping item is matched to the LLSQ projection with the same grouping
					// expression; grouping items with no match add no operand.
					if (RQPSummaryQuery.isSameGroupingColumnExpression(
							groupingItem, projection)) {
						IXQEQueryNode diRefInCaseExpr = nodeFactory
								.deepCopyNode(projection.getChild(0));
						partitionByOperands.add(diRefInCaseExpr);
						// ORDER BY gets its own copy, since one node cannot belong to both lists.
						orderByOperands
								.add(nodeFactory.deepCopyNode(diRefInCaseExpr));
						break;
					}
				} // for
			} // for
		} // if

		// create ROW_NUMBER() expression
		IXQEQueryNode rowNumberExpr = ExpressionAnalyzer.createRowNumberExpr(
				nodeFactory, partitionByOperands, orderByOperands);

		// add the ROW_NUMBER() as a projection to this query
		String rowNumberName = RQPNameGenerator.generateUniqueRQPDataItemName(
				llsq, PROJECTION_ROW_NUMBER);
		RQPDataItem rowNumberProjection = RQPDataItem.create(environment,
				rowNumberName);
		rowNumberProjection.addChild(rowNumberExpr);
		// The projection must be in the LLSQ before the reference below is created to it.
		llsq.addToProjectionList(environment, rowNumberProjection);

		// create a reference to the newly added ROW_NUMBER() projection from
		// within this query
		RQPDataItemRef diRefToRowNumber = RQPDataItemRef.create(environment,
				rowNumberProjection);

		// compose the case expression
		IXQEQueryNode caseExpr = ExpressionAnalyzer.createCaseExpression(
				nodeFactory, diRefToRowNumber,
				nodeFactory.deepCopyNode(aggregateOperand));

		// replace the expression which the aggregate is applied to with the
		// case expression
		aggregateOperand.exchange(caseExpr);

		// now aggregateOperand node has to be detached
		aggregateOperand.detach();
	}

	/**
	 * Return true if all DataItemRef in diRefs refer to the same subquery,
	 * otherwise return false.
	 */
	private boolean referToSameSubquery(IXQEQueryNode[] diRefs) {
		// Compares each pair's query names; an empty or one-element array returns true.
		for (int i = 0; i < diRefs.length; ++i) {
			for (int j = i + 1; j < diRefs.length; ++j) {
				RQPDataItemRef refi = (RQPDataItemRef) diRefs[i];
				RQPDataItemRef refj = (RQPDataItemRef) diRefs[j];
				if (!refi.getQueryName().equals(refj.getQueryName())) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			PlanningEnvironment environment) {
		if (!super.passesNodeCondition(node, environment))
			return false;

		XQETrace xqeTrace = environment.getTrace();

		V5AggregateFunction aggregate = (V5AggregateFunction) node;

		// if this aggregate is part of a DMR prePlan query
		if (aggregate
				.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN) != null) {
			traceNodeCondition(false,
					"The transformation is not applicable for a DMR prePlan query.",
					xqeTrace);

			return false;
		}

		// Dis-allow this optimization for distinct aggregates
		if (aggregate.getDistinct()) {
			traceNodeCondition(false,
					"The transformation is not applicable for this distinct-aggregate.",
					xqeTrace);
			return false;
		}

		// Subtypes 4 and 6 are MAX and MIN, whose result does not change when a row repeats.
		if (aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM
				|| aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_MINIMUM) {
			traceNodeCondition(false,
					"MAX and MIN don't get double-counted.", xqeTrace);
			return false;
		}

		// Get summary query of the node
		int[] types = { RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY };
		RQPQuery queryOfAggregate = (RQPQuery) node.getAncestorOfTypes(types);
		if (queryOfAggregate == null) {
			traceNodeCondition(false, "The aggregate is not in the Summary Query.", xqeTrace);
			return false;
		}

		// For a higher-scope operand, the properties apply reads are copied onto the operand
		// reference, and the LLSQ and scope checks below are not reached.
		if (aggregate.getNumberChildren() > 0) {
			IXQEQueryNode operand = node.getChild(0);
			if (operand.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
				RQPDataItem rqpDi = ((RQPDataItemRef) operand)
						.getReferencedItem();
				IXQEQueryNode expr = rqpDi.getExpression();
				if (expr
						.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {

					// the aggregate is higher scope, the property
					// higherScopeQueryName must be there.

					String higherScopeQueryName = (String) expr
							.getPropertyValue("higherScopeQueryName");
					if (higherScopeQueryName != null) {
						@SuppressWarnings("unchecked")
						List<V5DataItem> gcInHigherScopeQuery = (List<V5DataItem>) expr
								.getPropertyValue("gcInHigherScopeQuery");
						if (gcInHigherScopeQuery != null) {
							operand.setPropertyValue(
									"gcInHigherScopeQuery",
									gcInHigherScopeQuery);
							operand.setPropertyValue(
									"higherScopeQueryName",
									higherScopeQueryName);
							// Grouping columns take priority; lowestGroupingLevelColumns is
							// checked only when there are none.
							return true;
						}

						@SuppressWarnings("unchecked")
						List<V5BoundDataItemReference> lowestLevelGrouping = (List<V5BoundDataItemReference>) expr
								.getPropertyValue("lowestGroupingLevelColumns");
						if (lowestLevelGrouping != null
								&& lowestLevelGrouping.size() > 0) {
							operand.setPropertyValue(
									"lowestGroupingLevelColumns",
									lowestLevelGrouping);
							operand.setPropertyValue(
									"higherScopeQueryName",
									higherScopeQueryName);
							return true;
						}

						// not know, can not be handle.
						return false;
					}

				}

			}

		}

		// {outer query -> {inner query(rqpQuery) -> summary query(llsq)}}
		RQPQuery outerQuery = queryOfAggregate.getParentRQPQuery();
		RQPQuery llsq = outerQuery.getLowestLevelSummaryQuery();
		// An aggregate already in the LLSQ reads rows that are not repeated, so it is not
		// rewritten.
		if (queryOfAggregate == llsq) {
			traceNodeCondition(false, "The aggregate is already in the lowest-level summary query.", xqeTrace);
			return false;
		}

		if (aggregate.getNumberChildren() == 0) {
			return false;
		}

		boolean status = false;

		IXQEQueryNode[] diRefsInAggregate = aggregate.getDescendantsOfType(
				RQPNodeTypeEnum.RQPDATAITEMREF, false/*
							 * doNotChildAccessibleNodes
							 */);
		for (IXQEQueryNode diRef : diRefsInAggregate) {
			RQPQuery refQuery = ((RQPDataItemRef) diRef).getQuery();
			if (refQuery != llsq && refQuery.getType() != RQPNodeTypeEnum.RQPTABULARQUERY) {
				// refQuery is neither the LLSQ nor an inner grouping rqpQuery

				if (referToSameSubquery(diRefsInAggregate)) {
					// Then it must refer to query items not other subsqueries
					// Replace aggregate with case expression using ROW_NUMBER()
					status = true;
					break;
				} else {
					RQPDataItem rqpDataItem = (RQPDataItem) diRef
							.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
					if (rqpDataItem
							.hasHigherScopeThanValueSetOfReferenceDataItemInParentQuery()) {
						status = true;
						break;
					}
				}
			}
		} // for DataItemRef in the aggregate

		if (!status) { // did not find any condition to rewrite the aggregate
			traceNodeCondition(false, "The aggregate does not need to be rewritten.", xqeTrace);
			return false;
		}

		// The final veto comes from RewriteNestedMaxMinSum: the inner aggregate grouping has to be
		// skippable.
		if (!RewriteNestedMaxMinSum
				.innerAggregateGroupingCanBeSkipped((V5AggregateFunction) node)) {
			return false;
		}

		traceNodeCondition(true, "The aggregate will be rewritten to avoid double-counting.", xqeTrace);

		return true;
	}
}
