package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Coerces only the first argument of the listed function node types into a set.
 */
public class CoerceSetExpressionArg1 extends AbstractCoerceSetExpression {

    public CoerceSetExpressionArg1() {
        mName = "Coerce Set Expression for first member";
        mPassNumbers = new int[] { 6 };
        mTypes = new int[] { 201064,
            201066, 201043,
            201070, 201071,
            201072, 201074,
            201076, 201087,
            201091, 201104,
            201111, 201112,
            201105, 201106, 201108,
            201107, 201047,
            201049, 201048,
            201062, 201149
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
        
        IXQEQueryNode child = node.getChild(0);
                
        // for nodes of this category don't coerce if the arg is a member expression
        if (node.isOfCategory(201062) && V5ExpressionCheck.isMemberExpression(child)) {
            traceNodeCondition(false, "First child node is a member expression.", trace);
            return false;
        }
        // throw an error if it is a tuple
        if (V5ExpressionCheck.getExpressionType(child) == V5ExpressionTypeEnum.TUPLE) {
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
