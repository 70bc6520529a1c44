/*
 * Turns a detail filter that contains an aggregate into a summary filter on its enclosing RQP
 * query, running in pass 27 over detail filter nodes. passesNodeCondition admits only filters that
 * hold an aggregate and whose parent is a detail filter list or that have no parent. apply asks
 * CopyV5FiltersToRQPQuery to build the summary filter, then gives each aggregate in that summary
 * filter a break clause if it lacks a for clause, and finally detaches the original detail filter.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5SummaryFilter;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.CopyV5FiltersToRQPQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

public class ConvertDetailFilterToSummaryFilter extends RQPTransformation {
    public ConvertDetailFilterToSummaryFilter(){
        mName = "ConvertDetailFilterToSummaryFilter";
        mPassNumbers = new int[]{27};
        mTypes = new int[]{V5NodeTypeEnum.DETAILFILTER};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment){
        // Convert the v5 detail filter to a v5 summary filter
        RQPQuery rootQuery = (RQPQuery)node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        // The conversion inserts a summary filter under rootQuery, and the next step finds it by
        // an ordered search from that root.
        CopyV5FiltersToRQPQuery.convertToSummaryFilter(environment, rootQuery, (V5DetailFilter)node, false);

        // Get reference to newly inserted v5 summary filter
        V5SummaryFilter summaryFilter = (V5SummaryFilter)rootQuery.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.SUMMARYFILTER, true);
        // Each node returned is cast to V5AggregateFunction in the loop below, so every aggregate
        // node found here must be an aggregate function, or the cast fails.
        IXQEQueryNode[] aggregates = ExpressionAnalyzer.getAggregateNodes(summaryFilter);
        for (IXQEQueryNode aggregate : aggregates) {
            // If the aggregate function does not have a break clause on it create one
            IXQEQueryNode forClause = ((V5AggregateFunction)aggregate).getForClause();
            if (forClause == null) {
                // A new break clause is created only when the aggregate has no for clause and is
                // appended as its child; existing for clauses are left as they are.
                V5AggregateBreakClause v5BreakClause = (V5AggregateBreakClause)environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
                aggregate.addChild(v5BreakClause);
            }
        }

        // Detach the original detail filter
        node.detach();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace xqeTrace = environment.getTrace();
        IXQEQueryNode parent = node.getParent();
        // A node with no parent passes this check; only a parent of a type other than a detail
        // filter list rejects it.
        if ((parent != null) && (parent.getType() != RQPNodeTypeEnum.RQPDETAILFILTERLIST)) {
            traceNodeCondition(false, "The detail filter is not under rqp query.", xqeTrace);
            return false;
        }
        // Detail filters without an aggregate stay detail filters, since only aggregates need the
        // summary form.
        if (!RQPUtilities.hasAggregateInExpression(node)) {
            traceNodeCondition(false, "The detail filter doesn't contain summary function.", xqeTrace); 
            return false;
        }
        return true;
    }

}
