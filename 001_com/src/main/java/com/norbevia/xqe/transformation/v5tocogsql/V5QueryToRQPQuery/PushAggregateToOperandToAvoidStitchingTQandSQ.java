package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * Moves an aggregate function wrapping a multiplication or a division down to
 * one of the operands of the arithmetic operator, to avoid stitching placed on
 * top of the SQ or TQ.
 */
public class PushAggregateToOperandToAvoidStitchingTQandSQ extends SplitSummaryQueryToAvoidGeneratingNestedStdAggregates {
    
    /**
     * Runs bottom-up, so aggregates deeper in the tree are pushed before their ancestors are
     * checked.
     */
    public PushAggregateToOperandToAvoidStitchingTQandSQ() {
        mName = "PushAggregateToOperandToAvoidStitchingTQandSQ";
        mPassNumbers = new int[] { 75 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN };
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {
        IXQEQueryNode parent = node.getParent();
        V5ValueExpression valueExpression = (V5ValueExpression) node.getChild(0);
        IXQEQueryNode leftOperand = valueExpression.getChild(0);
        IXQEQueryNode rightOperand = valueExpression.getChild(1);
        // The arithmetic node takes the aggregate's place in the parent, and the detached
        // aggregate is then reinserted above one operand. For example, sum(a*b) becomes sum(a)*b.
        valueExpression.move(parent);
        node.detach();
        /*
         * If valueExpression is a division, the aggregate is placed above the
         * numerator.
         * 
         * If it is a multiplication, the aggregate is placed above the right
         * operand when the left operand already contains an aggregate,
         * otherwise above the left operand.
         */
        if (valueExpression.getSubType() == V5ValueExpression.SUBTYPE_DIVIDE) {
            // For a division, the aggregate always goes over the numerator. The node condition has
            // already rejected numerators that are aggregated.
            leftOperand.insertParent(node);
        } else if (ExpressionAnalyzer.exprOrRefExprHasStandardAggregate(leftOperand)) {
            // For a multiplication, the aggregate goes on whichever side is not already
            // aggregated. The condition rejects the case where both sides are aggregated.
            rightOperand.insertParent(node);
        } else {
            leftOperand.insertParent(node);
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        XQETrace xqeTrace = env.getTrace();
        if (super.passesNodeCondition(node, env)) {
            V5ValueSummaryFunction sf = (V5ValueSummaryFunction) node;
            // Only summary subtypes 1, 2, 3, 4, 6 and 9 are pushed; all other subtypes are
            // rejected.
            switch (sf.getSubType()) {
            case V5AggregateFunctionSubtype.SUBTYPE_AVERAGE:
            case V5AggregateFunctionSubtype.SUBTYPE_COUNT:
            case V5AggregateFunctionSubtype.SUBTYPE_COUNTALL:
            case V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM:
            case V5AggregateFunctionSubtype.SUBTYPE_MINIMUM:
            case V5AggregateFunctionSubtype.SUBTYPE_TOTAL:
                IXQEQueryNode child = node.getChild(0);
                if (child.getType() != V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP) {
                    traceNodeCondition(false, "The V5SummaryFunction is not wrapping a valueExpression.", xqeTrace);
                    return false;
                }
                V5ValueExpression valueExpression = (V5ValueExpression) child;
                // Subtype 4 is handled as multiplication and subtype 3 as division. Addition and
                // other operators are never pushed.
                if (valueExpression.getSubType() != V5ValueExpression.SUBTYPE_MULTIPLY && valueExpression.getSubType() != V5ValueExpression.SUBTYPE_DIVIDE) {
                    traceNodeCondition(false,"The V5SummaryFunction is not wrapping multiply or divide.", xqeTrace);
                    return false;
                }
                IXQEQueryNode leftOperand = valueExpression.getChild(0);
                IXQEQueryNode rightOperand = valueExpression.getChild(1);
                if (valueExpression.getSubType() == V5ValueExpression.SUBTYPE_DIVIDE) {
                    if (ExpressionAnalyzer.exprOrRefExprHasStandardAggregate(leftOperand)) {
                        traceNodeCondition(false,"The numerator is already aggregated.", xqeTrace);
                        return false;
                    }
                    /*
                     * Count the summary functions under the denominator that
                     * are conditional.
                     */
                    List<IXQEQueryNode> summaryFunctionsUnderRightOperand = rightOperand
                            .getDescendantsOfTypesOrdered(new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN }, true);
                    int numberOfAggregatesUnderConditionalClause = 0;
                    for (IXQEQueryNode aggr : summaryFunctionsUnderRightOperand) {
                        /*
                         * the summary function is considered conditional, if a
                         * conditional node is present as the ancestor of the
                         * summary within valueExpression
                         */
                        IXQEQueryNode conditionalNode = ((V5ValueSummaryFunction) aggr).getAncestorOfType(new int[] {
                                V5ExpNodeTypeEnum.V5_EXP_IF_EXP, V5ExpNodeTypeEnum.V5_EXP_CASE_EXP, V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE });
                        // find out if this node is a descendant of its
                        // valueExpression
                        if ((conditionalNode != null) && conditionalNode.isDescendantOfNodeInSubtree(valueExpression, 1)) {
                            numberOfAggregatesUnderConditionalClause++;
                        }
                    }
                    /*
                     * if all the summary functions under the denominator are
                     * conditional then the aggregate is not pushed.
                     */
                    if (numberOfAggregatesUnderConditionalClause == summaryFunctionsUnderRightOperand.size()) {
                        // This path returns false without writing a trace entry, unlike the other
                        // rejections.
                        return false;
                    }
                } else if (ExpressionAnalyzer.exprOrRefExprHasStandardAggregate(leftOperand)
                        && ExpressionAnalyzer.exprOrRefExprHasStandardAggregate(rightOperand)) {
                    traceNodeCondition(false,"The V5SummaryFunction cannot be pushed: both operands are aggregated.", xqeTrace);
                    return false;
                }

                traceNodeCondition(true,"PushAggregateToOperandToAvoidStitchingTQandSQ passes conditions", xqeTrace);
                return true;
            default:
                traceNodeCondition(false, "The V5SummaryFunction cannot be pushed to operand.", xqeTrace);
                return false;
            }

        } else {
            traceNodeCondition(false, "PushAggregateToOperandToAvoidStitchingTQandSQ does not pass conditions", xqeTrace);
        }
        return false;
    }

}
