package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPHashJoin;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XHashJoin;
import com.norbevia.xqe.runtree.relational.XJoin;
import com.norbevia.xqe.trace.XQETrace;

/**
 * GenerateXHashJoin transformation
 */
public final class GenerateXHashJoin extends Transformation {
    /**
     * Construct a new GenerateXHashJoin transformation.
     */
    public GenerateXHashJoin() {
        mName = "Generate XHashJoin node.";
        mPassNumbers = new int[] { 7 };
        // Shares type 901015 with the anti- and semi-join rules, which run in pass 4; the
        // condition below excludes those join types.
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
        IXQENodeFactory factory = pe.getNodeFactory();
        QEPHashJoin qJoin = (QEPHashJoin) node;
        XHashJoin hashJoin = (XHashJoin) factory.createXNode(XNodeTypeEnum.XHASHJOIN);
        // The runtime node keeps the join type of the plan node, including outer joins.
        hashJoin.setJoinType(((QEPJoin) node).getJoinType());
        hashJoin.setJoins(qJoin.getJoins());

        // exchange the new node
        node.exchange(hashJoin, true);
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
        boolean status = false;
        String message;

        QEPJoin qJoin = (QEPJoin) node;
        XJoin.JoinType joinType = qJoin.getJoinType();

        // Rejecting ANTI and SEMI keeps this rule disjoint from GenerateXHashAntiJoin and
        // GenerateXHashSemiJoin.
        status = joinType != XJoin.JoinType.ANTI &&
                 joinType != XJoin.JoinType.SEMI;

        if (status)
            message = "Join plan is not a hash anti-join or hash semi-join plan.";
        else
            message = "Join plan is a hash anti-join or hash semi-join plan.";

        traceQueryCondition(status, message, trace);

        return status;
    }
}
