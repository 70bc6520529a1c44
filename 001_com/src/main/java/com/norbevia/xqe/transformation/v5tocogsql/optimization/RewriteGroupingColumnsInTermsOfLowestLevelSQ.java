package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * Replaces the expression of a group-by self reference with a reference to an equal projection of
 * the lowest-level summary query, so grouping reuses that query's result.
 */
public class RewriteGroupingColumnsInTermsOfLowestLevelSQ extends
        RQPTransformation {

    public RewriteGroupingColumnsInTermsOfLowestLevelSQ() {
        mName = "RewriteGroupingColumnsInTermsOfLowestLevelSQ";
        mPassNumbers = new int[] { 89 };
        mTypes = new int[] { RQPNodeTypeEnum.RQPDATAITEMSELFREF };
    }

    /**
     * condition 1: the self reference is in a group-by list condition
     * 2: grouping item is not from a default summary query that is being split
     * condition 3: grouping item is not in the LLSQ condition 4: a LLSQ exists
     * condition 5: LLSQ has no reference to the query that owns the grouping item
     * condition 6: LLSQ has projection with equal to grouping item expression.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment) {
        // EXIT HERE IF DEFAULT IMPL DETERMINES TRANSFORM IS NOT APPLICABLE
        if (!super.passesNodeCondition(node, environment)) {
            return false;
        }

        XQETrace xqeTrace = environment.getTrace();

        // condition: the self reference is in a group-by list
        if (node.getParent().getType() != RQPNodeTypeEnum.RQPGROUPBYLIST) {
            traceNodeCondition(false,"The self reference is not in the context of a group-by list.", xqeTrace);
            return false;
        }

        RQPQuery queryOfGroupingColumn = RQPNode.getRQPQuery(node);

        // condition: grouping item is from default summary query that should be split
        if (((RQPSummaryQuery) queryOfGroupingColumn).getBooleanPropertyValue("beingSplit") != null) {
        	traceNodeCondition(false, "The grouping column belongs to the default summary query that has been split.",
                xqeTrace);
            return false;
        }
        // condition: grouping item is in the LLSQ
        if (queryOfGroupingColumn == queryOfGroupingColumn
                .getLowestLevelSummaryQuery()) {
            traceNodeCondition(false, "The grouping column is already in the lowest level summary query.",
                    xqeTrace);
            return false;
        }

        RQPQuery lowestLevelSQ = queryOfGroupingColumn
                .getLowestLevelSummaryQuery();
        if(lowestLevelSQ == null){
            traceNodeCondition(false, "No lowest summary query for rewrite.",
                    xqeTrace);
            return false;
        }

        // condition: 5 LLSQ has a reference to the query that owns the grouping item
        if (lowestLevelSQ.hasReferencesToQuery(queryOfGroupingColumn)) {
            traceNodeCondition(false, "The lowest level summarey query has references to the grouping query.",
                    xqeTrace);
            return false;
        }

        // condition: LLSQ has projection with equal to grouping item expression
        if (lowestLevelSQ
                .getProjectionWithSameExprAsTheGroupingExpression(((RQPDataItemSelfRef) node)
                        .getExpression()) == null) {
            traceNodeCondition(false, "The lowest level summary query doesn't have any expression"
                    + "equal to the grouping item expression.",
                    xqeTrace);
            return false;
        }

        traceNodeCondition(true, "The grouping column will be rewritten in terms of the lowest-level summary query.",
                xqeTrace);
        return true;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
        RQPQuery lowestLevelSQ = rqpQuery.getLowestLevelSummaryQuery();

        RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef) node;
        IXQEQueryNode groupingItemExpr = selfRef.getExpression();
        RQPDataItem projItem = lowestLevelSQ
                .getProjectionWithSameExprAsTheGroupingExpression(groupingItemExpr);
        // The lookup is repeated here because the tree may have changed since the condition ran;
        // when no match is found, the node stays unchanged.
        if (projItem != null) {
            RQPDataItemRef dataItemRef = RQPDataItemRef
                    .create(environment, lowestLevelSQ.getName(), projItem
                            .getName());
            groupingItemExpr.exchange(dataItemRef);
        }
    }
}
