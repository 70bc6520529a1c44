/*
 * Plan node that records the partitioning type and degree of parallelism as node properties, with
 * no cost logic of its own.
 */
package com.norbevia.xqe.ast.qep;

import com.norbevia.xqe.runtree.relational.XDistribute;

public class QEPDistribute extends QEPPlan
{
    private static final String PROP_PARTITIONING_TYPE = "partitioningType";
    private static final String PROP_DOP = "dop";

    @Override
    public int getType()
    {
        return QEPNodeTypeEnum.QEPDISTRIBUTE;
    }

    public int getDop()
    {
        // Unboxing throws NullPointerException if the dop property holds null, for example before
        // setDop is called.
        return (Integer)getPropertyValue(PROP_DOP);
    }

    public void setDop(int dop)
    {
        setPropertyValue(PROP_DOP, dop);
    }

    public XDistribute.PartitioningType getPartitioningType()
    {
        return (XDistribute.PartitioningType)getPropertyValue(PROP_PARTITIONING_TYPE);
    }

    public void setPartitioningType(XDistribute.PartitioningType partitioningType)
    {
        setPropertyValue(PROP_PARTITIONING_TYPE, partitioningType);
    }
}
