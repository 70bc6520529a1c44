/*
 * Sort node whose second child (index 1) is the SQLSortKeyList holding the sort keys.
 * getSortKeyList casts that child, so it must exist and be of that type.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * Sorting
 * 
 * 
 */
public class SQLSort extends SQLQueryNode
{
    public int getType()
    {
        return QueryNodeTypeEnum.SQLSORT;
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
