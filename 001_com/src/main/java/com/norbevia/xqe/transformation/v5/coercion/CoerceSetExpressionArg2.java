/*
 * Coerces the second argument of two-operand set functions such as except, intersect, union and
 * rolevalue to a set expression. passesNodeCondition rejects nodes with fewer than two children
 * and lets rolevalue keep a member as its second argument. It raises an error for a tuple and
 * otherwise asks requiresSetCoercion. apply then wraps child 1.
 */
package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public class CoerceSetExpressionArg2 extends AbstractCoerceSetExpression {

    /**
     * Pass 6. Several of these types are also registered in CoerceSetExpressionArg1, so for
     * example a union can have both of its arguments wrapped by the two rules.
     */
    public CoerceSetExpressionArg2() {
        mName = "Coerce Set Expression for second member";
        mPassNumbers = new int[] { 6 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_EXCEPT_FCN,
            V5ExpNodeTypeEnum.V5_EXP_GENERATE_FCN,
            V5ExpNodeTypeEnum.V5_EXP_INTERSECT_FCN, V5ExpNodeTypeEnum.V5_EXP_NESTEDSET_FCN,
            V5ExpNodeTypeEnum.V5_EXP_REMAINDERSET_FCN, V5ExpNodeTypeEnum.V5_EXP_UNION_FCN,
            V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN,
            V5ExpNodeTypeEnum.V5_EXP_DRILLDOWNMEMBER_FCN
        };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
        coerceToSetExpression(node.getChild(1), nodeFactory);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        
        // Guards the getChild(1) below; a one-argument call is left unchanged rather than failing.
        if (node.getNumberChildren() < 2) {
            traceNodeCondition(false, "There are less than two child nodes.", trace);
            return false;
        }
        boolean status = false;

        IXQEQueryNode child = node.getChild(1);
        // if it is a rolevalue function then don't coerce if the arg is a member expression
        if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN && V5ExpressionCheck.isMemberExpression(child)) {
            traceNodeCondition(false, "Second child node of a rolevalue function is a member expression.", trace);
            return false;
        }
        // throw an error if it is a tuple
        if (V5ExpressionCheck.getExpressionType(child) == V5ExpressionTypeEnum.TUPLE) {
            // As in the first-argument rule, a tuple is an error rather than something to wrap.
            V5ExpressionCheck.throwInvalidCoercionException(child, V5ExpressionTypeEnum.SET);
        }
        // otherwise see if it requires set coercion
        status = requiresSetCoercion(child);
        if (!status) {
            traceNodeCondition(status, "Second child node doesn't require set coercion.", trace);
        } else {
            traceNodeCondition(status, "Second child nodes is not a set expression.", trace);
        }
        return status;
    }
}
