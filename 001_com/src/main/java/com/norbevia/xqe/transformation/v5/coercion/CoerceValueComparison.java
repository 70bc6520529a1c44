/*
 * Coerces the operands of a comparison to value expressions when the comparison compares values.
 * The pass number comes from the constructor. passesNodeCondition rejects comparisons without
 * exactly two children, and those in a query that is both tabular and relational-style. It then
 * classifies the rest: non-equality comparisons always compare values. '=' and '<>' compare values
 * only when either side is a VALUE or the left side is a MEMBER or TUPLE. apply checks each side
 * with requiresValueCoercion and wraps only those that need it.
 */
package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public final class CoerceValueComparison extends AbstractCoerceValueExpression {
    
    public CoerceValueComparison(int passNumber) {
        mName = "Coerce Value Comparisons";
        mPassNumbers = new int[] {
                passNumber
        };
        mTypes = new int[] {
            V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP,
        };
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {  
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
        if (requiresValueCoercion(node.getChild(0))) {
            coerceToValueExpression(node.getChild(0), nodeFactory);
        }
        if (requiresValueCoercion(node.getChild(1))) {
            coerceToValueExpression(node.getChild(1), nodeFactory);
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        boolean status = true;
        
        // A wrong child count sets status false but does not return; the status guard below then
        // skips every child access.
        if(node.getNumberChildren() != 2) {
            status = false;
            traceNodeCondition(status, "The comparison doesn't have two children.", trace);
        }
        
        // Both isTabular and isRelStyle must hold for rejection; a comparison with no enclosing
        // query is not rejected here.
        V5Query query =  (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        if(query != null && query.isTabular() && query.isRelStyle()) {
            traceNodeCondition(status, "The comparison is in a relational query.", trace);
            status = false;
        }

        if(status) {
            boolean valueComparison = true;
            V5ComparisonExpression comparisonNode = (V5ComparisonExpression)node;
            // Any other subtype, such as '<', keeps valueComparison true and goes straight to the
            // coercion test.
            if(comparisonNode.getSubType() == V5ComparisonExpression.SUBTYPE_EQUAL || 
               comparisonNode.getSubType() == V5ComparisonExpression.SUBTYPE_NOTEQUAL) {
                IXQEQueryNode lhsNode = node.getChild(0);
                V5ExpressionTypeEnum lhsExprType = V5ExpressionCheck.getExpressionType(lhsNode);
                
                IXQEQueryNode rhsNode = node.getChild(1);
                V5ExpressionTypeEnum rhsExprType = V5ExpressionCheck.getExpressionType(rhsNode);
                  
                if (lhsExprType == V5ExpressionTypeEnum.VALUE || rhsExprType == V5ExpressionTypeEnum.VALUE) {
                    valueComparison = true;
                } else {
                    // without a value on either side, only a member or tuple on the left compares values
                    valueComparison = (lhsExprType==V5ExpressionTypeEnum.MEMBER
                                    || lhsExprType==V5ExpressionTypeEnum.TUPLE);
                }
            }
            
            if (valueComparison) {
                // Short-circuits on the left side; apply tests each side again on its own.
                status = (requiresValueCoercion(node.getChild(0)) || requiresValueCoercion(node.getChild(1)));
                if (status) {
                    traceNodeCondition(status, "One of the children is not a value expression.", trace);
                } else {
                    traceNodeCondition(status, "Both children are value expressions.", trace);
                }
            }
            else {
                status = false;
                traceNodeCondition(status, "The comparison is not comparing values.", trace);
            }
        }
        
        return status;
    }
}
