package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XIntersect;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation converts a SQLSetOperator node to its XIntersect counterpart.
 */
public final class GenerateXIntersect extends Transformation {
    /**
     * Construct a new GenerateXIntersect transformation.
     */
    public GenerateXIntersect() {
        mName = "Generate XIntersect node.";
        mPassNumbers = new int[] { 7 };
        // Type 301018 covers all set-operator subtypes; the node condition restricts this rule to
        // INTERSECT.
        mTypes = new int[] { SQLNodeTypeEnum.SQLSETOPERATOR };
    }

    /**
     * Apply the transformation to the "node".
     *
     * @param node the node
     * @param pe   the current planning environment
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment pe) {
        IXQENodeFactory factory = pe.getNodeFactory();
        XIntersect xIntersect = (XIntersect) factory.createXNode(XNodeTypeEnum.XINTERSECT);

        SQLSetOperator operator = (SQLSetOperator) node;
        // The ALL flag carries over, so INTERSECT ALL keeps duplicate rows.
        xIntersect.setAll(operator.getAll());

        // exchange the new node
        node.exchange(xIntersect, true);
    }

    /**
     * Determines whether the node "n" meets the condition required
     * to apply this transformation.
     *
     * @param node is the node
     * @param pe   is the current planning environment
     * @return true if the transformation can be applied
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment pe) {
        XQETrace trace = pe.getTrace();
        SQLSetOperator operator = (SQLSetOperator) node;

        boolean status;
        String message;

        if (operator.getSubType() == SQLSetOperator.SubType.INTERSECT) {
            status = true;
            message = "Node is an INTERSECT set operator.";
        } else {
            status = false;
            message = "Node is not an INTERSECT set operator.";
        }

        traceQueryCondition(status, message, trace);

        return status;
    }
}
