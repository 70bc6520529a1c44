/*
 * Hash join plan that stores, as a property defaulting to false, whether its build table is free
 * of duplicates. Its IO cost charges the inner input once per block of outer rows.
 */
package com.norbevia.xqe.ast.qep;

public class QEPHashJoin extends QEPJoin
{
    private static final int MAX_ROWS_IN_HASH_TABLE = 1000;
    
    protected static final String PROP_BOOLEAN_NO_DUPLICATES_IN_BUILD_TABLE = "noDuplicatesInBuildTable";
    
    QEPHashJoin()
    {
        // uses the default constructor of the base class
    }

    @Override
    public int getType()
    {
        return QEPNodeTypeEnum.QEPHASHJOIN;
    }

    public void setNoDuplicatesInBuildTable(boolean flag)
    {
        setPropertyValue(PROP_BOOLEAN_NO_DUPLICATES_IN_BUILD_TABLE, flag);
    }
    
    public boolean getNoDuplicatesInBuildTable()
    {
        return getBooleanPropertyValue(PROP_BOOLEAN_NO_DUPLICATES_IN_BUILD_TABLE, Boolean.FALSE);
    }
    
    @Override
    public void computeCosts()
    {
        QEPPlan outerPlan = (QEPPlan) getChild(0);
        QEPPlan innerPlan = (QEPPlan) getChild(1);
        setCPUCost(outerPlan.getCPUCost() + innerPlan.getCPUCost());
        // Example: outer cardinality 5000, outer IO 10 and inner IO 4 give IO cost 10 + 4 * (5000
        // / 1000) = 30, while CPU cost is just the sum of both inputs.
        setIOCost(outerPlan.getIOCost() + (innerPlan.getIOCost() * (outerPlan.getCardinality()/MAX_ROWS_IN_HASH_TABLE)));
    }
}
