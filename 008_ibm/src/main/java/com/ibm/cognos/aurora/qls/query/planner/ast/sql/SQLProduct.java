package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;

/**
 * Joins among sources
 * 
 * 
 */
public class SQLProduct extends SQLQueryNode
{
    /**
     * Join nodes have no properties of their own here; their sources are held as children.
     */
    public int getType()
    {
        return 3021;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }
}
