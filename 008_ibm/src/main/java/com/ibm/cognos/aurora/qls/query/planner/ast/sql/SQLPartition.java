package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;

public class SQLPartition extends SQLExpression
{
    /**
     * SQLWindow.getPartitionBy finds its child by this type code, so the two must match.
     */
    public int getType()
    {
        return 3020;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }
}
