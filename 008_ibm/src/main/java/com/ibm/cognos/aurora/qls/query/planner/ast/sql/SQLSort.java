package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;

/**
 * Sorting
 * 
 * 
 */
public class SQLSort extends SQLQueryNode
{
    public int getType()
    {
        return 3027;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }

    public SQLSortKeyList getSortKeyList()
    {
        return (SQLSortKeyList)getChild(1);
    }
}
