package com.norbevia.xqe.ast.qep;

/**
 * The QEPNestedLoopsJoin plan executes the inner input once for each row from
 * the outer input.
 */
@SuppressWarnings("serial")
public class QEPNestedLoopsJoin extends QEPJoin
{
    QEPNestedLoopsJoin()
    {
        // uses the default constructor of the base class
    }

    @Override
    public int getType()
    {
        return QEPNodeTypeEnum.QEPNESTEDLOOPSJOIN;
    }

    @Override
    public void computeCosts()
    {
        QEPPlan outerPlan = (QEPPlan) getChild(0);
        QEPPlan innerPlan = (QEPPlan) getChild(1);
        double nRows = outerPlan.getCardinality();
        
        // This is the same cost model as the cross join: the inner plan is re-run once per outer
        // row.
        setCPUCost(outerPlan.getCPUCost() + nRows * innerPlan.getCPUCost());
        setIOCost(outerPlan.getIOCost() + nRows * innerPlan.getIOCost());
    }
}
