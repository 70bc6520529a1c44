/*
 * Turns a hash-join plan node whose join type is SEMI into a vectorized hash semi-join runtime
 * node. The constructor registers the rule for QEPHASHJOIN nodes, and passesNodeCondition narrows
 * that to semi joins and traces the outcome. apply then builds the runtime node and exchanges it
 * for the plan node in the tree.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XJoin;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorHashSemiJoin;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * This transformation rule generates an XVectorHashSemiJoin runtime operator for the QEP equivalent.
 */
public final class GenerateXVectorHashSemiJoin extends RQEVectorTransformation {

    /**
     * Default constructor.
     */
    public GenerateXVectorHashSemiJoin() {
        mName = "Generate XVectorHashSemiJoin node.";
        // Every hash-join plan node is offered to this rule; the semi-join check happens later, in
        // passesNodeCondition.
        mTypes = new int[]{
                   QEPNodeTypeEnum.QEPHASHJOIN
                 };
    }

    @Override
    public void apply(final IXQEQueryNode node, final IPlanningEnvironment env) {
        final QEPJoin joinPlan = (QEPJoin)node;

        final IXQENodeFactory nodeFactory = env.getNodeFactory();

        final XVectorHashSemiJoin xJoin = 
                (XVectorHashSemiJoin)nodeFactory.createXNode(XNodeTypeEnum.XVECTORHASHSEMIJOIN);

        // The join type is set to INNER here rather than copied from the plan, unlike the
        // merge-join and nested-loops rules.
        xJoin.setJoinType(XJoin.JoinType.INNER);
        xJoin.setJoins(joinPlan.getJoins());
        // A fresh vector context is sized from the plan's column count, so the join output gets
        // its own column layout instead of reusing an input's.
        xJoin.setVectorizationContext(new XVectorContext(joinPlan.getNumberColumns()));

        node.exchange(xJoin, true);
    }

    /**
     * @see com.norbevia.xqe.transformation.relational.RQEVectorTransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final IPlanningEnvironment env) {
        final XQETrace trace = env.getTrace();

        QEPJoin joinNode = (QEPJoin)node;
        // Any join type other than SEMI rejects the node, and the trace records which way the
        // check went.
        boolean status = joinNode.getJoinType() == XJoin.JoinType.SEMI;

        if (status) {
            traceQueryCondition(status, "Join plan is a hash semi-join plan.", trace);
        } else {
            traceQueryCondition(status, "Join plan is not a hash semi-join plan.", trace);
        }
        return (status);
    }
}
