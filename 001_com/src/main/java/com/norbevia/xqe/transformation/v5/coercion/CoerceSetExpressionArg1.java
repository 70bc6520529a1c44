/*
 * Coerces the first argument of set functions such as except, filter, head, union, topcount and
 * drilldownmember to a set expression. passesNodeCondition looks only at child 0. For nodes in the
 * descendants category it leaves a member argument alone. It raises an invalid coercion error for
 * a tuple argument and otherwise defers to requiresSetCoercion. apply wraps child 0 with
 * coerceToSetExpression without re-checking it.
 */
package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public class CoerceSetExpressionArg1 extends AbstractCoerceSetExpression {

    /**
     * Pass 6; every listed function type gets the same first-argument treatment.
     */
    public CoerceSetExpressionArg1() {
        mName = "Coerce Set Expression for first member";
        mPassNumbers = new int[] { 6 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_EXCEPT_FCN,
            V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN, V5ExpNodeTypeEnum.V5_EXP_FIRSTFROMSET_FCN,
            V5ExpNodeTypeEnum.V5_EXP_GENERATE_FCN, V5ExpNodeTypeEnum.V5_EXP_HEAD_FCN,
            V5ExpNodeTypeEnum.V5_EXP_HIERARCHIZE_FCN, V5ExpNodeTypeEnum.V5_EXP_INTERSECT_FCN,
            V5ExpNodeTypeEnum.V5_EXP_ITEM_FCN, V5ExpNodeTypeEnum.V5_EXP_NESTEDSET_FCN,
            V5ExpNodeTypeEnum.V5_EXP_ORDER_FCN, V5ExpNodeTypeEnum.V5_EXP_SUBSET_FCN,
            V5ExpNodeTypeEnum.V5_EXP_UNION_FCN, V5ExpNodeTypeEnum.V5_EXP_UNIQUE_FCN,
            V5ExpNodeTypeEnum.V5_EXP_TAIL_FCN, V5ExpNodeTypeEnum.V5_EXP_TOPCOUNT_FCN, V5ExpNodeTypeEnum.V5_EXP_TOPSUM_FCN,
            V5ExpNodeTypeEnum.V5_EXP_TOPPERCENT_FCN, V5ExpNodeTypeEnum.V5_EXP_BOTTOMCOUNT_FCN,
            V5ExpNodeTypeEnum.V5_EXP_BOTTOMSUM_FCN, V5ExpNodeTypeEnum.V5_EXP_BOTTOMPERCENT_FCN,
            V5ExpNodeTypeEnum.V5_EXP_DESCENDANTS_FCN, V5ExpNodeTypeEnum.V5_EXP_DRILLDOWNMEMBER_FCN
        };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
        coerceToSetExpression(node.getChild(0), nodeFactory);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        
        // Child 0 is read without a child-count check, so each registered function must have at
        // least one argument.
        IXQEQueryNode child = node.getChild(0);
                
        // for nodes of this category don't coerce if the arg is a member expression
        if (node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_DESCENDANTS_FCN) && V5ExpressionCheck.isMemberExpression(child)) {
            traceNodeCondition(false, "First child node is a member expression.", trace);
            return false;
        }
        // throw an error if it is a tuple
        if (V5ExpressionCheck.getExpressionType(child) == V5ExpressionTypeEnum.TUPLE) {
            // The tuple check comes before requiresSetCoercion, so a tuple argument is reported as
            // an error instead of being wrapped.
            V5ExpressionCheck.throwInvalidCoercionException(child, V5ExpressionTypeEnum.SET);
        }
        // otherwise see if it requires set coercion
        if (requiresSetCoercion(child)) {
            traceNodeCondition(true, "First child node is not a set expression.", trace);
            return true;
        } else {
            traceNodeCondition(false, "First child node doesn't require set coercion.", trace);
            return false;
        }
    }
}
