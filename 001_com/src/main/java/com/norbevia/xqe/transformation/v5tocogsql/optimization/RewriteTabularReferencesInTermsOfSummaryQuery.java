package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.PushDetailExpressionToTabularQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

/**
 * Rewrites projection-list references to tabular queries as references to items added to a summary
 * query the projection already reads from, so those expressions are computed once on the summary
 * side.
 */
public class RewriteTabularReferencesInTermsOfSummaryQuery extends RQPTransformation {

    public RewriteTabularReferencesInTermsOfSummaryQuery() {
        mName = "RewriteTabularReferencesInTermsAggregateSummaryQuery";
        mPassNumbers = new int[] { 90 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPSUMMARYQUERY };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        if (!super.passesNodeCondition(node, environment)) {
            return false;
        }

        // The cast relies on mTypes limiting candidates to type 801024, the type handled as
        // RQPSummaryQuery elsewhere in this file.
        RQPSummaryQuery summaryQuery = (RQPSummaryQuery) node;
        
        // The lowest level summary query is excluded here, although apply may still use it as the
        // target when another query references it.
        if(summaryQuery.isLowestLevelSummaryQuery()){
            return false;
        }

		/* Tabular references can be rewritten in terms of the summary query when:
		 * - all summary references point to the same subquery,
		 * - the reference is not inside a grouping data item and does not reference a measure,
		 * - an enclosing aggregate also references a summarized query.
		 * */
        IXQEQueryNode[] dataItemRefs = node.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);

        boolean tabularQuery = false;
        String subqueryName = null;
        // A single pass records the one summary subquery name and checks every tabular reference.
        // Any reference that breaks a rule rejects the whole node, so no partial rewrite is
        // attempted.
        for (IXQEQueryNode dir : dataItemRefs) {
            RQPDataItemRef dataItemRef = (RQPDataItemRef) dir;
            String name = dataItemRef.getQueryName();
            RQPQuery refQuery = dataItemRef.getQuery();
            if (refQuery.isSummarizedQuery() || refQuery.isSubqueryForSummaryFilters()) {
                // Names are compared, not query objects. Two summary references with the same
                // query name count as one subquery.
                if (subqueryName != null && !subqueryName.equals(name)) {
                    return false;
                }
                subqueryName = name;
            } else{
                tabularQuery = true;
                IXQEQueryNode dataItem = dataItemRef.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
                // References inside a grouping data item cannot be rewritten
                if (dataItem != null) {
                    RQPDataItem di = (RQPDataItem) dataItem;
                    if (di.isGroupingItem()) {
                        return false;
                    }
                }

                // References to measures cannot be rewritten
                if( RQPUtilities.dataItemReferencesAMeasure(dataItemRef) ){
                    return false;
                }
                // Find the nearest enclosing aggregate or data item
                int[] ancestorTypes = new int[] {
                    V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
                    V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,
                    V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN,
                    SQLNodeTypeEnum.SQLAGGREGATE,
                    RQPNodeTypeEnum.RQPDATAITEM
                };
                IXQEQueryNode aggregate = dataItemRef.getAncestorOfTypes(ancestorTypes);
                // When the nearest match is a data item, the reference is not inside an aggregate
                // and is allowed. Otherwise the enclosing aggregate must also read from a summary
                // query. A reference with neither ancestor is not rewritten.
                if (aggregate == null) {
                    return false;
                }
                if (!(aggregate instanceof RQPDataItem)) {
                    // The enclosing aggregate must also reference a summarized query
                    boolean refersToSummaryQuery = false;
                    IXQEQueryNode[] aggregateDataItemRefs = aggregate.getDescendantsOfType(
                            RQPNodeTypeEnum.RQPDATAITEMREF, false);
                    for (IXQEQueryNode adir : aggregateDataItemRefs) {
                        RQPDataItemRef aggregateDataItemRef = (RQPDataItemRef) adir;
                        RQPQuery aggregateRefQuery = aggregateDataItemRef.getQuery();
                        if (aggregateRefQuery.isSummarizedQuery() || aggregateRefQuery.isSubqueryForSummaryFilters()) {
                            refersToSummaryQuery = true;
                        }
                    }
                    if (!refersToSummaryQuery) {
                        return false;
                    }
                }
            }
        }

        // At least one summary reference and at least one tabular reference are required. A
        // projection with only one kind has nothing to rewrite.
        if(subqueryName != null && tabularQuery)
            return true;

        return false;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        IXQEQueryNode projectionList = ((RQPQuery) node).getProjectionList();

        IXQEQueryNode[] dataItemRefs = projectionList.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);

		/* Find the summary query referenced from the projection list,
		 * preferring the lowest level summary query.
		 */
        RQPQuery summaryQuery = null;
        // The last non-tabular query seen wins unless a lowest level summary query appears, which
        // stops the scan. If none is found, summaryQuery stays null and the loop below fails on
        // the first tabular reference.
        for (IXQEQueryNode dir : dataItemRefs) {
            RQPDataItemRef dataItemRef = (RQPDataItemRef) dir;
            RQPQuery refQuery = dataItemRef.getQuery();
            if (!refQuery.isTabularQuery()) {
                summaryQuery = refQuery;
                if (refQuery.getType() == RQPNodeTypeEnum.RQPSUMMARYQUERY && ((RQPSummaryQuery) refQuery).isLowestLevelSummaryQuery()) {
                    break;
                }
            }
        }

        // Attempt to rewrite the expressions of the tabular query in terms of the summary query.
        for (IXQEQueryNode dir : dataItemRefs) {
            RQPDataItemRef dataItemRef = (RQPDataItemRef) dir;
            RQPQuery refQuery = dataItemRef.getQuery();
            if (refQuery.isTabularQuery()) {

                // Add the referenced expression to the summary query projection list
                RQPDataItem dataItem = dataItemRef.getReferencedItem();
                IXQEQueryNode expression = dataItem.getExpression();

                // The name comes from the summary query, so the same expression added twice can
                // map to an existing item instead of a duplicate.
                String preferredName = RQPSummaryQuery.getDataItemName(summaryQuery, expression);

                RQPDataItem newRQPDataItem = summaryQuery.getRQPDataItem(environment, expression, preferredName);
                RQPDataItemRef newDIRef = RQPDataItemRef.create(environment, newRQPDataItem);

                // The old reference is replaced in place. Later steps read only newRQPDataItem,
                // not dataItemRef.
                dataItemRef.exchange(newDIRef);

                // Push the new detail expression down to the tabular query where possible
                IXQEQueryNode newExpression = newRQPDataItem.getChild(0);
                PushDetailExpressionToTabularQuery transformation = new PushDetailExpressionToTabularQuery();
                // Only a bare model identifier is pushed down. A compound expression stays in the
                // summary query as added.
                if (newExpression instanceof V5BoundModelIdentifier) {
                    if (transformation.passesNodeCondition(newExpression, environment)) {
                        transformation.apply(newExpression, environment);
                    }
                }
                // A new item missing from the group-by list would be neither grouped nor
                // aggregated. The lowest level query groups by it, and higher levels aggregate it
                // instead.
                if (summaryQuery.getGroupByList() != null
                        && summaryQuery instanceof RQPSummaryQuery
                        && ((RQPSummaryQuery) summaryQuery).getGroupingItem(newRQPDataItem.getName()) == null) {

                    if (((RQPSummaryQuery) summaryQuery).isLowestLevelSummaryQuery()) {
                        RQPDataItemSelfRef selfRef = RQPDataItemSelfRef.create(environment, newRQPDataItem.getName());
                        summaryQuery.addToGroupByList(environment, selfRef);
                    } else {
                    	// Higher level summary queries take the minimum of the expression
                        applyMINToExpression(environment, newRQPDataItem.getChild(0));
                    }
                }
            }
        }

        // If we have nested subqueries for summaries, we need to call our method recursively here
        if (summaryQuery.getType() == RQPNodeTypeEnum.RQPQUERY) {
            // Recursion repeats the rewrite on the nested summary filter subquery, using its own
            // projection list and its own choice of summary query.
            if (summaryQuery.isSubqueryForSummaryFilters())
                apply(summaryQuery, environment);
        }
    }

    private static void applyMINToExpression(PlanningEnvironment environment, IXQEQueryNode expr) {

        // Wrap the expression in a minimum aggregate
        V5ValueSummaryFunction summaryFunction = (V5ValueSummaryFunction) environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
        int v5AggregateFunctionSubtypeCode = RQPUtilities.convertAggregateNameToV5AggregateFunctionSubtype("minimum");
        summaryFunction.setSubType(v5AggregateFunctionSubtypeCode);
        // insertParent puts the summary function between expr and its old parent, so expr becomes
        // the argument of minimum.
        expr.insertParent(summaryFunction);
    }
}
