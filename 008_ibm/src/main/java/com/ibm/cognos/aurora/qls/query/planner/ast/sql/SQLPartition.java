/*
 * Node for the PARTITION BY part of a window. It adds only its node type, which
 * SQLWindow.getPartitionBy matches when it scans its children.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLPartition extends SQLExpression
{
    public int getType()
    {
        return QueryNodeTypeEnum.SQLPARTITION;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }
}
