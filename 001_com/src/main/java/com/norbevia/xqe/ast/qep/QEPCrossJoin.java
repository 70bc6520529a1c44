package com.norbevia.xqe.ast.qep;

/**
 * The QEPCrossJoin plan creates the cross product of two inputs.  Each row from the
 * outer input is paired with each row from the inner input.
 */
@SuppressWarnings("serial")
public class QEPCrossJoin extends QEPJoin
{
    QEPCrossJoin()
    {
        // uses the default constructor of the base class
    }

    @Override
    public int getType()
    {
        // This type id must match the one QEPNodeFactory maps to QEPCrossJoin and the one
        // QEPJoin.isVectorizable accepts.
        return QEPNodeTypeEnum.QEPCROSSJOIN;
    }

    @Override
    public void computeCosts()
    {
        QEPPlan outerPlan = (QEPPlan) getChild(0);
        QEPPlan innerPlan = (QEPPlan) getChild(1);
        double nRows = outerPlan.getCardinality();

        // The inner plan is charged once per outer row, e.g. 10 outer rows with inner CPU cost 5
        // add 50.
        setCPUCost(outerPlan.getCPUCost() + nRows * innerPlan.getCPUCost());
        setIOCost(outerPlan.getIOCost() + nRows * innerPlan.getIOCost());
    }
}
