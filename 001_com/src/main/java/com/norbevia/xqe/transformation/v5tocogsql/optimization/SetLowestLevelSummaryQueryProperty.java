/*
 * Records which query is a root query's lowest-level summary query, but only for a root whose
 * subqueries are all non-fact queries, and then copies that summary query's grouping columns into
 * each analytic subquery. passesNodeCondition rejects a root that has no subqueries, has any fact
 * subquery, or already has the property stored. apply stores the result of
 * getLowestLevelSummaryQuery through setLowestLevelSummaryQueryProperty, the value that
 * getLowestLevelSummaryQueryProperty returns afterwards.
 */
package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.List;

public class SetLowestLevelSummaryQueryProperty extends RQPTransformation
{
    public SetLowestLevelSummaryQueryProperty()
    {
        mName = "Set Lowest level summary query property"; //$NON-NLS-1$
        mPassNumbers = new int[] {71};
        mTypes = new int[] {RQPNodeTypeEnum.RQPQUERY};
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        // The inherited condition must hold before any of the query-specific checks run.
        if (!super.passesNodeCondition(node, planningEnvironment))
            return false;

        XQETrace xqeTrace = planningEnvironment.getTrace();

        RQPQuery rootQuery = (RQPQuery)node;

        IXQEQueryNode subqueryList = rootQuery.getSubqueryList();
        if (subqueryList == null || subqueryList.getNumberChildren() == 0) {
            traceNodeCondition(false, "Subquery list is null or empty.", xqeTrace);
            return false;
        }

        // The subquery list is checked for null above, before this loop walks its children.
        IXQEQueryNode[] subQueries = subqueryList.getChildren();

        for (IXQEQueryNode subQuery : subQueries)
        {
            RQPQuery rqpSubQuery = (RQPQuery)subQuery;
            // One fact subquery is enough to reject the root; with three subqueries where only the
            // second is a fact query, the loop returns false on the second.
            if (rqpSubQuery.isFactQuery()) {
                traceNodeCondition(false, "The root query is the root of multi-fact queries", xqeTrace);
                return false;
            }
        }

        RQPQuery lowestLevelSQ = rootQuery.getLowestLevelSummaryQueryProperty();
        // Returning false once the property is set keeps the transformation from storing it again
        // and from copying the grouping columns into the analytic subqueries a second time.
        if (lowestLevelSQ != null) {
            traceNodeCondition(false, "The isLowestLevelSummaryQuery property is already set.", xqeTrace);
            return false;
        }

        traceNodeCondition(true, "The isLowestLevelSummaryQuery property will be set for a RQPSummaryQuery.", xqeTrace);
        return true;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        RQPQuery rootQuery = (RQPQuery)node;

        RQPQuery lowestLevelSummaryQuery = rootQuery.getLowestLevelSummaryQuery();

        rootQuery.setLowestLevelSummaryQueryProperty(lowestLevelSummaryQuery);

        // Distinct is forced only when the root reports isRelalionalSubqueryForFirstAndLast;
        // otherwise the distinct flag is left unchanged.
        if (rootQuery.isRelalionalSubqueryForFirstAndLast()) {
            rootQuery.setDistinct(true);
        }

        IXQEQueryNode[] subQueries = rootQuery.getSubqueryList().getChildren();
        for (IXQEQueryNode subQuery : subQueries)
        {
            RQPQuery rqpSubQuery = (RQPQuery)subQuery;

            // Only analytic subqueries get the columns. Each projection marked as a grouping
            // column in the lowest-level summary query yields a new data item with the same name,
            // with the properties copied and a deep copy of the expression as its child, so the
            // two queries share no expression nodes.
            if (rqpSubQuery.isAnalyticSubquery()) {
                List<RQPDataItem> groupingColumns = lowestLevelSummaryQuery.getProjectionsMarkedAsGroupingColumns();
                for(RQPDataItem item : groupingColumns) {
                    RQPDataItem newItem = rqpSubQuery.createRQPDataItem(planningEnvironment, item.getName());
                    newItem.copyPropertiesFrom(item);
                    newItem.addChild(planningEnvironment.getNodeFactory().deepCopyNode(item.getExpression()));
                }
            }
        }
    }
}
