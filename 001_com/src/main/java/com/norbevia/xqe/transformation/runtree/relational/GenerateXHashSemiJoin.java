package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XHashSemiJoin;
import com.norbevia.xqe.runtree.relational.XJoin;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation converts a QEPJoin of type SEMI to its run-time counterpart
 * XHashSemiJoin.
 */
public final class GenerateXHashSemiJoin extends Transformation {
    /**
     * Constructs a new GenerateXHashSemiJoin transformation.
     */
    public GenerateXHashSemiJoin() {
        mName = "Generate XHashSemiJoin node.";
        // Runs in pass 4 on the same type 901015 as the hash-join rule, so semi-joins are
        // converted before pass 7.
        mPassNumbers = new int[] { 4 };
        mTypes = new int[] { QEPNodeTypeEnum.QEPHASHJOIN };
    }

    /**
     * Apply the transformation to the "node".
     *
     * @param node the node
     * @param pe   the current planning environment
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment pe) {
        QEPJoin join = (QEPJoin) node;

        IXQENodeFactory factory = pe.getNodeFactory();
        XHashSemiJoin hashSemiJoin = (XHashSemiJoin) factory.createXNode(XNodeTypeEnum.XHASHSEMIJOIN);
        // Join type is forced to INNER; the semi behaviour comes from the XHashSemiJoin class
        // itself.
        hashSemiJoin.setJoinType(XJoin.JoinType.INNER);
        hashSemiJoin.setJoins(join.getJoins());

        // exchange the new node
        node.exchange(hashSemiJoin, true);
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
        QEPJoin join = (QEPJoin) node;

        boolean status;
        String message;

        // Only SEMI joins qualify, which keeps this rule disjoint from the anti-join and generic
        // hash-join rules.
        if (join.getJoinType() == XJoin.JoinType.SEMI) {
            status = true;
            message = "Join plan is a hash semi-join plan.";
        } else {
            status = false;
            message = "Join plan is not a hash semi-join plan.";
        }

        traceQueryCondition(status, message, trace);

        return status;
    }
}
