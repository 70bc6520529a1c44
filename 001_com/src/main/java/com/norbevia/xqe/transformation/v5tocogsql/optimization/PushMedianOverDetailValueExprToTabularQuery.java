package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * This transformation pushes the median(expr) in the summary query to the
 * default tabular query of the parent query. The summary's operand is then
 * pointed at the newly created tabular dataitem.
 * <p>
 * Pass Numbers: 73 <br>
 * Type: RQPQuery <br>
 * Mode: TOP DOWN FAST
 * </p>
 */
public class PushMedianOverDetailValueExprToTabularQuery extends RQPTransformation {

	public PushMedianOverDetailValueExprToTabularQuery() {
		mName = "PushMedianOverDetailValueInFooterExprToTabularQuery";
		mPassNumbers = new int[] { 73 };
		mTypes = new int[] { RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY };
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	/**
	 * Applies the rewrite. For each instance of median(expr) in the summary
	 * query, it,
	 * 1. Creates a new dataitem in tabular query with the expr.
	 * 2. Rewrites the summary to reference the new tabular dataitem.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		final RQPQuery rqpQuery = (RQPQuery) node;
		final RQPProjectionList projList = rqpQuery.getProjectionList();
		final RQPTabularQuery tabQuery = rqpQuery.getParentRQPQuery().getDefaultTabularQuery();

		// collect the items first, then rewrite them
		List<IXQEQueryNode> footerItemsToRewrite = new ArrayList<IXQEQueryNode>();
		// Collecting first keeps the projection list unchanged while it is walked; the rewrite
		// changes the summaries inside these children.
		for (IXQEQueryNode child : projList.getChildren()) {
			RQPDataItem di = (RQPDataItem) child;
			if (containsMedianOverDetailValue(di, tabQuery))
				footerItemsToRewrite.add(child);
		}

		for (IXQEQueryNode child : footerItemsToRewrite) {
			// The new item takes the summary item's name, so each footer item gets a tabular item
			// of the same name; two footer items with equal names would collide in the tabular
			// query.
			RQPDataItem newTabItem = pushAggregateToTabularQuery(environment, tabQuery, rqpQuery, (RQPDataItem) child);
			// Only runs for items that passed containsMedianOverDetailValue, so child 0 is the
			// summary with subtype 5 whose operand is a data item reference.
			rewriteFooterExpression(environment, (V5ValueSummaryFunction) child.getChild(0), newTabItem.getName());
		}

		// Keep the tabular query from being collapsed.
		tabQuery.setPropertyValue("canNotBeCollapsed", true);
	}

	/**
	 * Rewrites the summary in the footer expression: changes its subtype and
	 * points its operand at the tabular dataitem.
	 * 
	 * @param tabItemName
	 *            name of the tabular dataitem
	 */
	private void rewriteFooterExpression(PlanningEnvironment environment, V5ValueSummaryFunction medianExpr,
			String tabItemName) {

		// Subtype 5 is what containsMedianOverDetailValue matches; changing it means a rewritten
		// summary no longer passes that check, so later visits do not push it a second time.
		medianExpr.setSubType(V5AggregateFunctionSubtype.SUBTYPE_MINIMUM);
		RQPDataItemRef operand = (RQPDataItemRef) medianExpr.getChild(0);
		operand.setName(tabItemName);
	}

	/**
	 * Creates a new dataitem in the tabular query with the aggregateProjection.
	 * @return the newly created dataitem(belongs to tabular query).
	 */
	public static RQPDataItem pushAggregateToTabularQuery(	PlanningEnvironment environment, 
															RQPTabularQuery tabQuery,
															RQPQuery queryOfAggregate, 
															RQPDataItem aggregateProjection) {

		RQPDataItem newDataItem = tabQuery.createRQPDataItem(environment, aggregateProjection.getName());
		IXQEQueryNode clonedExp = environment.getNodeFactory().deepCopyNode(aggregateProjection.getExpression());
		newDataItem.addChild(clonedExp);
		
		// inject the for clause.
		IXQEQueryNode[] aggregates = clonedExp.getDescendantsOfTypes(new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN },
								true);
		
		// Aggregates that already carry a for clause keep it; only the missing ones get the
		// summary query's group-by list.
		for (IXQEQueryNode aggr : aggregates) {
			V5AggregateFunction aggregate = (V5AggregateFunction) aggr;
			if (aggregate.getForClause() == null) {
				RewriteSummariesAsWindowedAggregates.addForClause(environment, aggregate,
						queryOfAggregate.getGroupByList());
			}
		}

		// Copying the expression first means the references inside the new item still name items
		// of the tabular query; they are expanded here.
		replaceReferencesToSubQuery(environment,tabQuery, newDataItem);
		
		return newDataItem;
	}

	/**
	 * Replaces each reference (in the rqpDataItem) to another dataitem of the
	 * subquery with a copy of that dataitem's expression.
	 */
	public static void replaceReferencesToSubQuery(PlanningEnvironment environment, RQPQuery subQuery, RQPDataItem rqpDataItem) {
		IXQEQueryNode[] diRefs = rqpDataItem.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
		for(IXQEQueryNode ref : diRefs){
			RQPDataItemRef operandRef = (RQPDataItemRef) ref;
			RQPDataItem operandItem = subQuery.getRQPDataItemByName(operandRef.getName());
			// Skipping the item itself avoids pasting its own expression into itself when a
			// reference shares the new item's name, which it does since it copies the summary
			// item's name.
			if (operandItem != null && operandItem != rqpDataItem)
				operandRef.exchange(environment.getNodeFactory().deepCopyNode(operandItem.getExpression()));
		}
	}

	/**
	 * Checks if the projection is median over detail value.
	 * @return true if projection.expression is median over a reference to the
	 *         given tabular query. False otherwise.
	 */
	private boolean containsMedianOverDetailValue(RQPDataItem projection, RQPTabularQuery tabQuery) {
		// Grouping items are never medians to push, even when their expression would match.
		if (projection.isGroupingItem())
			return false;

		IXQEQueryNode expression = projection.getExpression();

		if (!ExpressionAnalyzer.isStandardAggregate(expression))
			return false;

		V5ValueSummaryFunction aggregate = (V5ValueSummaryFunction) expression;
		if (aggregate.getSubType() != V5AggregateFunctionSubtype.SUBTYPE_MEDIAN)
			return false;

		IXQEQueryNode operand = aggregate.getChild(0);
		if (operand.getType() != RQPNodeTypeEnum.RQPDATAITEMREF)
			return false;

		RQPDataItemRef diRef = (RQPDataItemRef) operand;
		// A median over a reference into any other query is left alone; only the parent's default
		// tabular query holds the detail values.
		if (diRef.getQuery() == tabQuery)
			return true;

		return false;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		final XQETrace xqeTrace = environment.getTrace();

		final RQPQuery rqpQuery = (RQPQuery) node;
		// The default summary query of the parent is excluded, so only other summary queries are
		// rewritten.
		if (rqpQuery == rqpQuery.getParentRQPQuery().getDefaultSummaryQuery()) {
			traceNodeCondition(false, "The summary query is the default summary query.", xqeTrace);
			return false;
		}
		final RQPProjectionList projList = rqpQuery.getProjectionList();
		if (projList != null) {
			final RQPTabularQuery tabQuery = rqpQuery.getParentRQPQuery().getDefaultTabularQuery();

			for (IXQEQueryNode child : projList.getChildren()) {
				RQPDataItem dataItem = (RQPDataItem) child;
				if (containsMedianOverDetailValue(dataItem, tabQuery)) {
					traceNodeCondition(true, "The summary query contains median over detail values.", xqeTrace);
					return true;
				}
			}
		}
		traceNodeCondition(false, "The summary query does not contain median over detail values.", xqeTrace);
		return false;
	}
}
