/*
 * Wraps the expression under a value function in a tuple function node when requiresTupleCoercion
 * says the value function needs it. The pass number comes from the constructor. apply first
 * descends through any chain of DATAITEM nodes, so the new tuple node goes in around the
 * underlying expression, below the data items.
 */
package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public final class CoerceTuplesForValueExpression extends AbstractCoerceValueExpression {

    public CoerceTuplesForValueExpression(final int passNumber) {
        mName = "Coerce Tuples for Value Expressions";
        mPassNumbers = new int[] {
            passNumber
        };
        mTypes = new int[1];
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        IXQEQueryNode exprNode = node.getChild(0);

        // Follows each DATAITEM's first child; for example value function, DATAITEM, DATAITEM,
        // expr becomes value function, DATAITEM, DATAITEM, tuple, expr.
        while (exprNode.getType() == V5NodeTypeEnum.DATAITEM) {
            exprNode = exprNode.getChild(0);
        }

        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode v5Tuple = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN);
        exprNode.insertParent(v5Tuple);

    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();

        // requiresTupleCoercion is asked about the value function node itself, not about its
        // argument.
        boolean status = requiresTupleCoercion(node);

        if (status) {
            traceNodeCondition(status, "This value expression requires tuple coercion.", trace);
        } else {
            traceNodeCondition(status, "This value expression does not require tuple coercion.", trace);
        }

        return status;
    }

}
