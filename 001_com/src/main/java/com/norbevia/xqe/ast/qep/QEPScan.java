/*
 * Leaf scan node whose cost is all IO, one unit per estimated row, so 500 rows give CPU 0 and IO
 * 500.
 */
package com.norbevia.xqe.ast.qep;

/**
 * Scan operator.
 *
 */
public class QEPScan extends QEPPlan {

    QEPScan() {
        super();
    }

    public int getType() {
        return QEPNodeTypeEnum.QEPSCAN;
    }

    public void computeCosts() {
        this.setCPUCost(0.0);
        this.setIOCost(this.getCardinality());
    }
}
