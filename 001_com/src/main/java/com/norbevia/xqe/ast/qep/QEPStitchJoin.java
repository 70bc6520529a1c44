/*
 * Join node that sums both inputs' costs and adds one IO unit per row of each input; an outer IO
 * of 5 with 10 rows and an inner IO of 3 with 4 rows give an IO of 22.
 */
package com.norbevia.xqe.ast.qep;

/**
 * [Stitch] Join operator.
 *
 */
public class QEPStitchJoin extends QEPJoin {

    QEPStitchJoin() {
        super();
    }

    public int getType() {
        return QEPNodeTypeEnum.QEPSTITCHJOIN;
    }

    public void computeCosts() {
        QEPPlan outerPlan = (QEPPlan) this.getChild(0);
        QEPPlan innerPlan = (QEPPlan) this.getChild(1);

        this.setCPUCost(outerPlan.getCPUCost() + innerPlan.getCPUCost());
        this.setIOCost(outerPlan.getIOCost() + innerPlan.getIOCost() + outerPlan.getCardinality() + 
                            innerPlan.getCardinality());
    }
}
