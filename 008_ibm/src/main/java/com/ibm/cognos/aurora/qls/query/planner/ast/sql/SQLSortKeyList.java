package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;

/**
 * Sorting
 * 
 * 
 */
public class SQLSortKeyList extends SQLExpression
{
    /**
     * SQLWindow.getOrderBy finds its child by this type code, so the two must match.
     */
    public int getType()
    {
        return 3029;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }
}
