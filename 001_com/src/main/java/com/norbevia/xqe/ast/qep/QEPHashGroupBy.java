package com.norbevia.xqe.ast.qep;

/**
 * Group by plan that groups its input rows using a hash table, so the input
 * does not need to be sorted.
 */
public class QEPHashGroupBy extends QEPGroupBy
{
    QEPHashGroupBy()
    {
        // uses the default constructor of the base class
    }

    @Override
    public int getType()
    {
        return QEPNodeTypeEnum.QEPHASHGROUPBY;
    }

    @Override
    public void computeCosts()
    {
        QEPPlan plan = (QEPPlan) getChild(0);
        // The cost is the same pass-through of the input's cost as in QEPGroupBy.
        setCPUCost(plan.getCPUCost());
        setIOCost(plan.getIOCost());
    }
}
