/*
 * Container node for a list of sort keys. SQLSort reads it as its second child, and
 * SQLWindow.getOrderBy finds it by this node type.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * Sorting
 * 
 * 
 */
public class SQLSortKeyList extends SQLExpression
{
    public int getType()
    {
        return QueryNodeTypeEnum.SQLSORTKEYLIST;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }
}
