/*
 * Converts merge-join plan nodes into vectorized merge-join runtime nodes, copying the join type,
 * the join conditions and the null ordering from the plan. The class overrides no node condition,
 * so it adds no check of its own on which merge joins it converts.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPMergeJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorMergeJoin;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

/**
 * This transformation rule generates an XVectorMergeJoin runtime operator for the QEP equivalent.
 */
public final class GenerateXVectorMergeJoin extends RQEVectorTransformation {

    /**
     * Default constructor.
     */
    public GenerateXVectorMergeJoin() {
        mName = "Generate XVectorMergeJoin node.";
        mTypes = new int[]{
                   QEPNodeTypeEnum.QEPMERGEJOIN
                 };
    }

    @Override
    public void apply(final IXQEQueryNode node, final IPlanningEnvironment env) {
        
        final IXQENodeFactory nodeFactory = env.getNodeFactory();
        
        final QEPMergeJoin plan = (QEPMergeJoin)node;

        final XVectorMergeJoin xJoin = 
            (XVectorMergeJoin)nodeFactory.createXNode(XNodeTypeEnum.XVECTORMERGEJOIN);
        
        xJoin.setJoinType(plan.getJoinType());
        xJoin.setJoins(plan.getJoins());
        // The null ordering is carried over so that the runtime join orders nulls as the plan
        // specifies.
        xJoin.setNullOrdering(plan.getNullOrdering());
        // As in the hash semi-join rule, a new context is sized from the plan's column count.
        xJoin.setVectorizationContext(new XVectorContext(plan.getNumberColumns()));

        node.exchange(xJoin, true);
    }
}
