/*
 * Projection node whose second child (index 1) is the SQLValueList of output columns. The column
 * count is that list's number of children, so the child must exist and be of that type when either
 * getter is called.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * Pruning columns
 * 
 * 
 */
public class SQLProject extends SQLQueryNode
{
    public int getType()
    {
        return QueryNodeTypeEnum.SQLPROJECT;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }

    public SQLValueList getOutputList()
    {
        return (SQLValueList)getChild(1);
    }

    public int getNumberColumns()
    {
        return getOutputList().getNumberChildren();
    }
}
