/*
 * Rewrites an aggregate that has a FOR clause and sits inside another aggregate within a grouping
 * data item. It becomes a case expression over a row_number partitioned by its FOR items and by
 * the outer aggregate's break items. passesNodeCondition screens each value summary function node
 * first, and apply relies on those checks having held, notably that a FOR clause exists.
 */
package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

// nested Agg(Agg() for) => Agg( case(row_number())

public class RewriteNestedAggrContainingForClauseToAvoidDoubleCounting extends
        RQPTransformation {
    public static final String PROJECTION_ROW_NUMBER = "rowNumber";

    /**
     * Registers the rewrite for pass 96, on value summary function nodes only, walked in bottom-up
     * mode.
     */
    public RewriteNestedAggrContainingForClauseToAvoidDoubleCounting() {
        mName = "RewriteNestedAggregateContainingForClauseToAvoidDoubleCounting";
        mPassNumbers = new int[] { 96 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN };
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        // 1) create row_number expression
        V5AggregateBreakClause aggregateBreakClause = ((V5AggregateFunction) node)
                .getForClause();
        List<IXQEQueryNode> partitionByScope = new ArrayList<IXQEQueryNode>();

        // getForClause is non-null here because passesNodeCondition rejects aggregates without
        // one. Constant break items are skipped because a constant does not split any partition.
        for (IXQEQueryNode breakItem : aggregateBreakClause.getChildren()) {
            // do not add constant grouping items to the partitionBy list
            if (!RQPUtilities.isConstantGroupingItem(breakItem)) {
                partitionByScope.add(breakItem);
            }
        }

        IXQEQueryNode ancestorAggr = node
                .getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
        // The enclosing aggregate's child 1 is read as its break clause when it has more than one
        // child. Its items join the list unless an equal expression is already there, so each key
        // appears once: inner FOR {A, B} and outer {B, C} give partition by A, B, C.
        if (ancestorAggr != null && ancestorAggr.getNumberChildren() > 1) {
            aggregateBreakClause = (V5AggregateBreakClause) ancestorAggr
                    .getChild(1);
            for (IXQEQueryNode breakItem : aggregateBreakClause
                    .getChildren()) {
                boolean isAlreadyInScopeList = false;
                for (IXQEQueryNode scopeItem : partitionByScope) {
                    if (scopeItem.isSameExpression(breakItem, false)) {
                        isAlreadyInScopeList = true;
                        break;
                    }
                }
                if (!isAlreadyInScopeList) {
                    partitionByScope.add(breakItem);
                }
            }
        }
        // The same list serves as both the partition-by and the order-by keys. The case expression
        // wraps a deep copy of node, because node itself is taken out of the tree by the exchange
        // below.
        IXQEQueryNode rowNumberExpr = ExpressionAnalyzer
                .createRowNumberExpr(nodeFactory, partitionByScope,
                        partitionByScope);

        // 2)create case_expression
        IXQEQueryNode caseExpr = ExpressionAnalyzer.createCaseExpression(
                nodeFactory, rowNumberExpr, nodeFactory
                        .deepCopyNode(node));

        // 3)exchange case expression and remove node
        node.exchange(caseExpr);
        node.detach();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment) {
        // Each later check that fails records its reason in the trace before returning false.
        if (!super.passesNodeCondition(node, environment)) {
            return false;
        }

        XQETrace xqeTrace = environment.getTrace();

        V5AggregateFunction aggregate = (V5AggregateFunction) node;
        // The aggregate must lie within a data item, and that data item must be a grouping item.
        RQPDataItem rqpDataItem = (RQPDataItem) node
                .getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
        if (rqpDataItem == null) {
            traceNodeCondition(false, "The aggregate in not under a data item", xqeTrace);
            return false;
        }

        if (!rqpDataItem.isGroupingItem()) {
            traceNodeCondition(false, "The aggregate in not under a grouping item", xqeTrace);
            return false;
        }

        // Aggregates that lie inside some FOR clause are left as they are, so only aggregates that
        // own a FOR clause go on.
        if (aggregate
                .getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) != null) {
            traceNodeCondition(false, "The aggregate is part of a FOR clause.", xqeTrace);
            return false;
        }

        if (aggregate.getForClause() == null) {
            traceNodeCondition(false, "The aggregate does not have a FOR clause.", xqeTrace);
            return false;
        }

        // The nearest enclosing value summary function is the outer aggregate. apply looks up the
        // same ancestor to merge its break items into the partition.
        V5ValueSummaryFunction ancestorAggr = (V5ValueSummaryFunction) aggregate
                .getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
        if (ancestorAggr == null) {
            traceNodeCondition(false, "The aggregate is not nested in another aggregate", xqeTrace);
            return false;
        }

        // not applying the transformation for distinct aggregate or max/min
        if (ancestorAggr.getDistinct()) {
            traceNodeCondition(false, "The transformation is not applicable for a distinct-aggregate.", xqeTrace);
            return false;
        } else if (ancestorAggr.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM
                || ancestorAggr.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_MINIMUM) {
            // MAX and MIN don't get double counted so don't add row_number or
            // do any rewrite
            traceNodeCondition(false, "MAX and MIN don't get double-counted.", xqeTrace);
            return false;
        }

        traceNodeCondition(true, "The aggregate will be rewritten to avoid double-counting.", xqeTrace);

        return true;
    }
}
