package com.norbevia.xqe.transformation.v5tocogsql.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.AvoidDoubleCountingOfDetAttribute;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ExpressionAnalyzer;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RewriteDistinctAggregateOfGroupingColumnInTermsOfLLSQ;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/*
 * 
You are given the statement: aggregate ( distinct #DistinctOperand# ) 

Considering the scope G of the statement, the distinct aggregate is rewritten 
in terms of a case statement over a row number: 

aggregate ( distinct VB ) 
=> 
aggregate ( 
CASESTMT ( 
ROW_NUMBER () over ( partition by G , VB order by G , VB ) ... 
VB 
) ) 

For MAX and MIN the distinct is simply dropped. 
 * 
 */

public class RewriteDistinctAggregateInTermsOfLowestScope extends
        RQPTransformation {

    public RewriteDistinctAggregateInTermsOfLowestScope() {
        mName = "RewriteDistinctAggregateInTermsOfLowestScope";
        mPassNumbers = new int[] { 72 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN };
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        V5AggregateFunction aggregate = (V5AggregateFunction) node;
        // Subtypes 4 and 6 are treated as MAX and MIN here; clearing the distinct flag is the
        // whole rewrite for them, since duplicates cannot change their result.
        if ((aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM) || (aggregate.getSubType() == V5AggregateFunctionSubtype.SUBTYPE_MINIMUM)) {
            // MAX and MIN are not affected by duplicates
            aggregate.setDistinct(false);
            return;
        }
        // The aggregate scope becomes the partition-by list; a null scope leaves it empty, so the
        // row number is partitioned by the operand alone.
        IXQEQueryNode[] aggregateScope = ExpressionAnalyzer
                .getAggregateScope(aggregate);
        List<IXQEQueryNode> partitionByOperands = new ArrayList<IXQEQueryNode>();
        if (aggregateScope != null) {
            for (IXQEQueryNode groupingColumn : aggregateScope) {
                // Grouping columns are unwound to their underlying expressions before copying so
                // the partition is stated in terms the tabular query can evaluate.
                IXQEQueryNode groupingColumnExpr = AvoidDoubleCountingOfDetAttribute
                        .getUnwoundGroupingColumExpression(environment,
                                groupingColumn);
                // Don't add constants items since they don't change partition
                if (groupingColumnExpr.getType() != V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE) {
                    partitionByOperands.add(environment.getNodeFactory()
                            .deepCopyNode(groupingColumnExpr));
                }
            }
        }

        replaceWithCaseExprInTQ(aggregate, partitionByOperands, environment);
        // Marking the aggregate records that this rewrite has run, separately from the distinct
        // flag cleared later.
        aggregate.setRewriteDistinctTransformationIsApplied(true);
    }

    private void replaceWithCaseExprInTQ(V5AggregateFunction aggregate,
            List<IXQEQueryNode> partitionByOperands,
            PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // 0) replace the references in the aggregate operand with their expressions
        replaceRefsInAggregateOperandWithExpressions(aggregate, nodeFactory);

        // 1) create row_number_expression
        IXQEQueryNode aggregateOperand = aggregate.getChild(0);
        List<IXQEQueryNode> partitionByOrder = new ArrayList<IXQEQueryNode>();
        partitionByOrder.addAll(partitionByOperands);
        // The operand is appended last, so each distinct operand value within a scope group gets
        // its own partition; for example, with G = (region) and VB = product, rows (east, bike),
        // (east, bike) and (east, car) number 1, 2 and 1.
        partitionByOrder.add(aggregateOperand);

        // The same list serves as both partition and order, so ordering inside a partition only
        // has to be deterministic and does not affect the value that is kept.
        IXQEQueryNode rowNumberExpr = ExpressionAnalyzer.createRowNumberExpr(
                nodeFactory, partitionByOrder, partitionByOrder);

        // 2) create case_expression
        IXQEQueryNode caseExpr = ExpressionAnalyzer.createCaseExpression(
                nodeFactory, rowNumberExpr, nodeFactory
                        .deepCopyNode(aggregateOperand));

        // 3) add row_number_expression and case_expression to TQ and change the reference to the
        // aggregate operand to be that of the case_expression

        RQPQuery tabQuery = RQPNode.getRQPQuery(aggregate).getParentRQPQuery()
                .getDefaultTabularQuery();
        // mark the TQ so that it is not collapsed
        tabQuery.setPropertyValue("canNotBeCollapsed", true);
        // The distinct flag must be cleared before the exchange, otherwise the node keeps passing
        // the distinct check and the rewrite is applied again.
        aggregate.setDistinct(false); // avoid to apply the transformation again !

        // exchange the case expression

        RQPQuery parentQuery = RQPQuery.getRQPQuery(aggregate);

        // When the aggregate already lives in the tabular query, the case expression replaces the
        // operand in place and no new data item is needed.
        if(parentQuery == tabQuery){
            aggregateOperand.exchange(caseExpr);
            return;
        } else {
            // get the data item that contains the aggregate that we are currently 
            // working on.
            RQPDataItem parent = (RQPDataItem) aggregate.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
            String preferredName = parent.getName() + "_d";

            // The case expression becomes a projection of the tabular query named after the
            // enclosing data item with "_d" appended, and the aggregate then points to it through
            // a reference.
            RQPDataItem rqpDataItemCaseExpr = tabQuery.getRQPDataItem(environment, caseExpr, preferredName);
            rqpDataItemCaseExpr.setIsRowNumberExpr();
            rqpDataItemCaseExpr.setIsRowNumberForDistinct();
            // The case expression is detached after the data item is built from it, so the node is
            // not left attached to two places.
            caseExpr.detach();
            
            RQPDataItemRef refToCaseExpr = RQPDataItemRef.create(environment, tabQuery.getName(), rqpDataItemCaseExpr.getName());
           
            aggregateOperand.exchange(refToCaseExpr);
        }
    }

    // For aggregate(distinct expr), where expr is a reference to a data item
    // which is itself an expression, replace expr with the network of data item
    // expressions.  eg:
    // select sum(distinct bike_brand_name + bike_brand_name) from great_bikes
    // ->
    // select sum(distinct BIKE_BRAND + BIKE_BRAND) from great_bikes
    private void replaceRefsInAggregateOperandWithExpressions(
            V5AggregateFunction aggregate, IXQENodeFactory nodeFactory) {
        // Step1: get child 0 of aggregate
        IXQEQueryNode aggregateOperand = aggregate.getChild(0);
        // Step2: get the ref to DI(s) in this aggregate
        IXQEQueryNode[] listRefs = aggregateOperand
                .getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);
        // Every reference to a data item is replaced by a deep copy of that item's expression;
        // only one level is expanded, because the copied expressions are not searched again.
        for (IXQEQueryNode ref : listRefs) {
            RQPDataItemRef diRef = (RQPDataItemRef) ref;
            // follow the reference to the DI and get the expression
            RQPDataItem di = diRef.getReferencedItem();
            IXQEQueryNode expression = nodeFactory.deepCopyNode(di
                    .getExpression());
            // exchange the expression with the ref
            diRef.exchange(expression);
        }
    }

    /**
     * Despite its name, this returns true only when the aggregate is under a data item that is not
     * a grouping item; it returns false when there is no data item.
     */
    private boolean isFromGroupingItem(IXQEQueryNode aggregate) {
        RQPDataItem rqpDataItem = (RQPDataItem) aggregate
                .getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);

        return (rqpDataItem != null && !rqpDataItem.isGroupingItem());
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment) {
        if (!super.passesNodeCondition(node, environment)) {
            return false;
        } else {

            XQETrace xqeTrace = environment.getTrace();
            V5AggregateFunction aggregate = (V5AggregateFunction) node;

            // The convertToRowNumberSyntax property forces the rewrite and skips every other check
            // below, including the distinct check.
            if(node.getPropertyValue("convertToRowNumberSyntax") != null){
                traceNodeCondition(true, "The transformation must be applied to ensure valid sql to be pushed to the database.", xqeTrace);
                return true;
            }
            if (aggregate.getAvoidRewritingDistinctAggregate()) {
                traceNodeCondition(false, "The transformation must not be applied to this aggregate node.", xqeTrace);
                return false;
            }

            if (!RewriteDistinctAggregateOfGroupingColumnInTermsOfLLSQ
                    .isAggregateSupportedForDistinct(aggregate)) {
                traceNodeCondition(false, "The transformation is applicable only to MAX,MIN,SUM,AVG,COUNT.", xqeTrace);
                return false;
            }

            if (!aggregate.getDistinct()) {
                traceNodeCondition(false, "The transformation is applicable only to distinct aggregate.", xqeTrace);
                return false;
            }

            RQPQuery queryOfAggregate = RQPNode.getRQPQuery(aggregate);

            // check that there is a LLSQ
            RQPQuery lowestLevelSummaryQuery = queryOfAggregate.getLowestLevelSummaryQuery();
            if (lowestLevelSummaryQuery == null) {
                traceNodeCondition(false, "The transformation is not applicable if no lowest summary query can be found.", xqeTrace);
                return false;
            }

            RQPQuery parentRQPQuery = queryOfAggregate.getParentRQPQuery();

            // Summary filters in the parent query block the rewrite; moving the operand into the
            // tabular query would change what those filters see.
            if (parentRQPQuery != null
                    && parentRQPQuery.getSummaryFilterList() != null
                    && parentRQPQuery.getSummaryFilterList()
                            .getNumberChildren() > 0) {
                traceNodeCondition(false, "The transformation is not applied because there are summary filters.", xqeTrace);
                return false;
            }

            // for distinct aggregate in the lowest summary query => don't apply
            // the transformation
            if (queryOfAggregate == lowestLevelSummaryQuery) {
                //  the transformation is not applicable as the distinct aggregate is in the lowest summary query
                if( isFromGroupingItem(aggregate)){
                    traceNodeCondition(false, "The transformation is not applicable as the distinct aggregate is in the lowest summary query.", xqeTrace);
                    return false;
                }
            }

            
            // if there is any reference to some DIs different than the
            // default TQ => don't apply the transformation
            // for ex:
            // RefA_first_quantity(sum(distinct RefA_1_first_quantity)
            // RefA_1_first_quantity =>
            // RefB_first_quantity(RefB_first_quantity) =>
            // RefB_second_quantity(RefB_second_quantity)
            // no more than one step

            IXQEQueryNode[] diRefs = node.getChild(0).getDescendantsOfType(
                    RQPNodeTypeEnum.RQPDATAITEMREF, true);
            for (IXQEQueryNode xqeNode : diRefs) {
                RQPDataItemRef diRef = (RQPDataItemRef) xqeNode;
                // Type 801025 is the tabular query type tested elsewhere in this class; every
                // reference in the operand must point into such a query, so the operand can be
                // expanded with one step by replaceRefsInAggregateOperandWithExpressions.
                if (diRef.getQuery().getType() != RQPNodeTypeEnum.RQPTABULARQUERY) {
                    traceNodeCondition(false, "The transformation is not applicable as the distinct aggregate is not in terms of TQ0.", xqeTrace);
                    return false;
                }
            }

            if (RQPUtilities.hasStandardAggregateInExpression(node.getChild(0))) {
                traceNodeCondition(false, "The transformation is not applicable if aggregates are present in the expression.", xqeTrace);
                return false;
            }

            if (RewriteDistinctAggregateOfGroupingColumnInTermsOfLLSQ
                    .aggregateOperandIsGroupingColumn(lowestLevelSummaryQuery,
                            aggregate)) {
                traceNodeCondition(false, "The transformation is not applied to grouping columns.", xqeTrace);
                return false;
            }

            // if one of the aggregate scope reference another summary query AND
            // the summary query reference tabular query => the
            // transformation may lead to circular reference => don't apply the
            // transformation
            IXQEQueryNode[] aggregateScope = ExpressionAnalyzer
                    .getAggregateScope(aggregate);

            if (aggregateScope != null) {
                for (IXQEQueryNode groupingColumn : aggregateScope) {
                    IXQEQueryNode currentGroupingColumnExpression = groupingColumn;
                    // A self reference is replaced by its expression, so the references it carries
                    // are checked as well.
                    if (groupingColumn.getType() == RQPNodeTypeEnum.RQPDATAITEMSELFREF) {
                        currentGroupingColumnExpression = ((RQPDataItemSelfRef) groupingColumn)
                                .getExpression();
                    }
                    List<RQPDataItemRef> refs = ExpressionAnalyzer
                            .getAllReferences(currentGroupingColumnExpression);
                    for (RQPDataItemRef rqpDataItemRef : refs) {
                        RQPQuery summaryQuery = rqpDataItemRef.getQuery();
                        List<RQPDataItemRef> refInSQ = ExpressionAnalyzer
                                .getAllReferences(summaryQuery);
                        for (RQPDataItemRef rqpDataItemRefInSummaryQuery : refInSQ) {
                            RQPQuery referencedQuery = rqpDataItemRefInSummaryQuery.getQuery();
                            // The scan stops at the first reference found in a summary query that
                            // points to a tabular query, because moving the case expression into
                            // the tabular query could create a cycle.
                            if(referencedQuery.getType() == RQPNodeTypeEnum.RQPTABULARQUERY){
                                String failReason = "One of the aggregate scope references another summary query AND "
                                    + "the summary query reference tabular query which may cause a circular reference.";
                                traceNodeCondition(false, failReason, xqeTrace);
                                return false;
                            }
                        }
                    }
                }
            }
            traceNodeCondition(true, "The transformation is applicable.", xqeTrace);
            return true;
        }
    }
}
