/*
 * Converts a nested-loops join plan node into a vectorized nested-loops join runtime node with the
 * plan's join type, join conditions and vector context. Like the merge-join rule, it defines no
 * node condition of its own.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPNestedLoopsJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorNestedLoopsJoin;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * This transformation rule generates an XVectorNestedLoopsJoin runtime operator.
 */
public final class GenerateXVectorNestedLoopsJoin extends RQEVectorTransformation {

    /**
     * Default constructor.
     */
    public GenerateXVectorNestedLoopsJoin() {
        mName = "Generate XVectorNestedLoopsJoin node.";
        mTypes = new int[]{
                   QEPNodeTypeEnum.QEPNESTEDLOOPSJOIN
                 };
    }

    @Override
    public void apply(final IXQEQueryNode node, final IPlanningEnvironment env) {
        
        final IXQENodeFactory nodeFactory = env.getNodeFactory();
        
        final QEPNestedLoopsJoin plan = (QEPNestedLoopsJoin)node;
        
        final XVectorNestedLoopsJoin xJoin = 
            (XVectorNestedLoopsJoin)nodeFactory.createXNode(XNodeTypeEnum.XVECTORNESTEDLOOPSJOIN);

        // The plan's join type is copied as is, so whatever type the plan carries is kept.
        xJoin.setJoinType(plan.getJoinType());
        
        xJoin.setJoins(plan.getJoins());
        
        // Unlike the merge-join and hash semi-join rules, the context is taken from the plan node
        // rather than built new from its column count.
        xJoin.setVectorizationContext(plan.getVectorizationContext());
        
        node.exchange(xJoin, true);
    }
}
