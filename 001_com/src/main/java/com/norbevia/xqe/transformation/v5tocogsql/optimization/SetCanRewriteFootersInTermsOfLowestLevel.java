package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Marks a query whose footers can be rewritten as windowed aggregates over the
 * lowest level summary query. The query must not contain analytic functions
 * outside of aggregates, must not be referenced in an ORDER BY clause of an
 * olap aggregate, must only contain decomposable aggregates and must not get
 * data from the default tabular query. A summary filter query qualifies when
 * it references another subquery that can be rewritten.
 */
public class SetCanRewriteFootersInTermsOfLowestLevel extends RQPTransformation {

    /**
     * With BOTTOM_UP, subqueries are evaluated before the queries that reference them, which the
     * summary filter check depends on.
     */
    public SetCanRewriteFootersInTermsOfLowestLevel() {
        mName = "Set property canRewriteAsWindowedAggregates";
        mPassNumbers = new int[]{94};
        mTypes = new int[]{RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY, RQPNodeTypeEnum.RQPQUERY};
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        RQPQuery rqpQuery = (RQPQuery) node;

        rqpQuery.setCanRewriteAsWindowedAggregates(true);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        RQPQuery rqpQuery = (RQPQuery) node;
        XQETrace xqeTrace = environment.getTrace();

        // Once the property is set, even to false, the query is not evaluated again.
        if (rqpQuery.hasPropertyCanRewriteAsWindowedAggregates()) {
            traceNodeCondition(false, "The property CanRewriteAsWindowedAggregates is already set to this query.", xqeTrace);
            return false;
        }

        // Summary filter queries qualify only through their subqueries. The other checks apply
        // only to the remaining query types.
        if (rqpQuery.getType() == RQPNodeTypeEnum.RQPQUERY) {
            // Does not apply if the query is a summary filter and has no 
            // subqueries that can be rewritten in terms of the lowest level 
            // summary query.
            if (!hasSubqueriesWithCanRewriteAsWindowedAggregtesOn(rqpQuery)) {
                traceNodeCondition(false, "There exists one subquery that cannot be rewritten in terms of lowest level.", xqeTrace);
                return false;
            }
        } else {
            // Condition 1: Does not apply if the query contains analytic function that are not nested in aggregates
            if (queryContainsAnalyticFunctionsThatCanNotBeRewritten(rqpQuery)) {
                traceNodeCondition(false, "The query contains analytic functions that can not be rewritten in olap form.", xqeTrace);
                return false;
            }

            // Condition 2: Does not apply if the query is referenced in an order by clause of an aggregate
            if (isReferencedInOrderByClause(rqpQuery)) {
                traceNodeCondition(false, "The query is referenced in an ORDER BY clause of another olap aggregate.", xqeTrace);
                return false;
            }

            //Only apply to decomposable aggregates
            if (hasNonDecomposableAggregates(rqpQuery)) {
                return false;
            }

            //Does not apply if data comes from the default tabular query
            RQPQuery tabQuery = rqpQuery.getParentRQPQuery().getDefaultTabularQuery();
            if (rqpQuery.getsDataFromSubquery(tabQuery)) {
                traceNodeCondition(false, "Data comes from detail query. Potential to double count.", xqeTrace);
                return false;
            }

        }
        traceNodeCondition(true, "Footers can be rewritten as windowed aggregates over lowest level summary query.", xqeTrace);
        return true;
    }

    private boolean hasNonDecomposableAggregates(RQPQuery rqpQuery) {

        // The same three child list types are scanned in each helper. Lists that are absent are
        // skipped.
        int[] listsToCheck = new int[]{RQPNodeTypeEnum.RQPPROJECTIONLIST, RQPNodeTypeEnum.RQPDETAILFILTERLIST, RQPNodeTypeEnum.RQPSUMMARYFILTERLIST};
        for (int i = 0; i < listsToCheck.length; i++) {
            IXQEQueryNode listChild = rqpQuery.getFirstChildByType(listsToCheck[i]);
            if (listChild != null) {
                IXQEQueryNode[] aggregates = listChild.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false);
                for (IXQEQueryNode aggregate : aggregates) {
                    // A single aggregate that cannot be decomposed disqualifies the whole query,
                    // because it cannot be rebuilt from lower-level partial results.
                    if (!((V5ValueSummaryFunction) aggregate).isDecomposable())
                        return true;
                }
            }
        }

        return false;
    }

    private boolean isReferencedInOrderByClause(RQPQuery rqpQuery) {

        RQPQuery parentQuery = rqpQuery.getParentRQPQuery();
        IXQEQueryNode[] nodes = parentQuery.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
        for (IXQEQueryNode node : nodes) {
            RQPDataItemRef ref = (RQPDataItemRef) node;
            // The match is by object identity, so only references to this exact query instance
            // count.
            if (ref.getQuery() == rqpQuery) {
                // Any reference under an ancestor of type 301020 disqualifies the query. Its
                // position inside that ancestor is not checked.
                IXQEQueryNode orderItem = ref.getAncestorOfType(SQLNodeTypeEnum.SQLSORTKEY);
                if (orderItem != null)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as one reference points to a query that already allows windowed
     * rewrite, other than the lowest level summary query.
     */
    private boolean hasSubqueriesWithCanRewriteAsWindowedAggregtesOn(RQPQuery rqpQuery) {

        RQPQuery lowestLevelSQ = rqpQuery.getLowestLevelSummaryQuery();

        // Without a lowest level summary query there is nothing to rewrite in terms of, so the
        // filter query never qualifies.
        if (lowestLevelSQ == null)
            return false;

        int[] listsToCheck = new int[]{RQPNodeTypeEnum.RQPPROJECTIONLIST, RQPNodeTypeEnum.RQPDETAILFILTERLIST, RQPNodeTypeEnum.RQPSUMMARYFILTERLIST};
        for (int i = 0; i < listsToCheck.length; i++) {
            IXQEQueryNode listChild = rqpQuery.getFirstChildByType(listsToCheck[i]);
            if (listChild != null) {
                IXQEQueryNode[] dataItemRefs = listChild.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, false);
                for (int j = 0; j < dataItemRefs.length; j++) {
                    RQPDataItemRef dataItemRef = (RQPDataItemRef) dataItemRefs[j];
                    if (dataItemRef.getQuery() != lowestLevelSQ) {
                        if (dataItemRef.getQuery().getCanRewriteAsWindowedAggregates()) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    boolean queryContainsAnalyticFunctionsThatCanNotBeRewritten(RQPQuery rqpQuery) {

        int[] listsToCheck = new int[]{RQPNodeTypeEnum.RQPPROJECTIONLIST, RQPNodeTypeEnum.RQPDETAILFILTERLIST, RQPNodeTypeEnum.RQPSUMMARYFILTERLIST};
        for (int i = 0; i < listsToCheck.length; i++) {
            IXQEQueryNode listChild = rqpQuery.getFirstChildByType(listsToCheck[i]);
            if (listChild != null) {
                int[] aggregateTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN};
                IXQEQueryNode[] aggregates = listChild.getDescendantsOfTypes(aggregateTypes, false);
                for (IXQEQueryNode aggregate : aggregates) {
                    // Only functions of these two types nested under a type 201031 aggregate are
                    // allowed. One that is not nested there disqualifies the query.
                    if (aggregate.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) == null)
                        return true;
                }
            }
        }

        return false;
    }
}
