/*
 * Plan node whose cost is all IO, equal to its row estimate; it reads its query items from its own
 * "queryItems" property instead of from its first child.
 */
package com.norbevia.xqe.ast.qep;

import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

public class QEPParameterMapper extends QEPPlan {

    QEPParameterMapper() {
        super();
    }

    public int getType() {
        return QEPNodeTypeEnum.QEPPARAMETERMAPPER;
    }

    public void computeCosts() {
        this.setCPUCost(0.0);
        this.setIOCost(this.getCardinality());
    }

    public SQLQueryItemList getQueryItemList() {
        return (SQLQueryItemList) getPropertyValue("queryItems");
    }
}
