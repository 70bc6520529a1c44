/*
 * Root plan node that keeps the query result. Its CPU cost is its input's CPU cost, and its IO
 * cost is the input's IO plus one unit per input row. Vectorization questions pass straight to its
 * single child.
 */
package com.norbevia.xqe.ast.qep;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;

import java.util.List;

/**
 * This operator stores the query's result set. This plan is the
 * root of the tree.
 *
 */
public class QEPStore extends QEPPlan implements IVectorContext {

    public int getType() {
        return QEPNodeTypeEnum.QEPSTORE;
    }

    public void computeCosts() {
        QEPPlan inputPlan = (QEPPlan) this.getChild(0);

        this.setCPUCost(inputPlan.getCPUCost());
        this.setIOCost(inputPlan.getIOCost() + inputPlan.getCardinality());
    }


    /**
     * The child must implement ISQLQueryNode here and IVectorContext below, or the casts fail.
     */
    @Override
    public boolean isVectorizable(List<String> issue) {
        return ((ISQLQueryNode)getChild(0)).isVectorizable(issue);
    }

    @Override
    public XVectorContext getVectorizationContext() {
        return ((IVectorContext)getChild(0)).getVectorizationContext();
    }
}
