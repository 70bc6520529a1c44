package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XHashAntiJoin;
import com.norbevia.xqe.runtree.relational.XJoin;
import com.norbevia.xqe.trace.XQETrace;

/**
 * GenerateXHashAntiJoin transformation
 */
public final class GenerateXHashAntiJoin extends Transformation {
    /**
     * Constructs a new GenerateXHashAntiJoin transformation.
     */
    public GenerateXHashAntiJoin() {
        mName = "Generate XHashAntiJoin node.";
        // Runs in pass 4, ahead of GenerateXHashJoin in pass 7. Both match type 901015, so
        // anti-joins are converted before the general rule sees them.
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
        XHashAntiJoin hashAntiJoin = (XHashAntiJoin) factory.createXNode(XNodeTypeEnum.XHASHANTIJOIN);
        // Join type is forced to INNER on the runtime node; the anti semantics come from the
        // XHashAntiJoin class itself.
        hashAntiJoin.setJoinType(XJoin.JoinType.INNER);
        hashAntiJoin.setJoins(join.getJoins());

        // exchange the new node
        node.exchange(hashAntiJoin, true);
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

        // Only ANTI joins qualify. GenerateXHashJoin rejects the same type, so each join matches
        // just one of the two rules.
        if (join.getJoinType() == XJoin.JoinType.ANTI) {
            status = true;
            message = "Join plan is a hash anti-join plan.";
        } else {
            status = false;
            message = "Join plan is not a hash anti-join plan.";
        }

        traceQueryCondition(status, message, trace);

        return status;
    }
}
