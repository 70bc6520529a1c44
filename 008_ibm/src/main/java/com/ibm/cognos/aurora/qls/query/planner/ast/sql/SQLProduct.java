/*
 * Query node for joins among sources. It adds only its node type code and an accept method that
 * routes emission to the SQLEmitter overload for this class.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * Joins among sources
 * 
 * 
 */
public class SQLProduct extends SQLQueryNode
{
    public int getType()
    {
        return QueryNodeTypeEnum.SQLPRODUCT;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }
}
