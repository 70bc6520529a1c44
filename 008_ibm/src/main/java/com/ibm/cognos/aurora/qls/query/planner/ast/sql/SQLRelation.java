package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * All identifiers like database, catalog etc that make up the FROM part of SQL Query Tree
 * 
 * 
 */
public class SQLRelation extends SQLIdentifier
{
    public int getType()
    {
        return QueryNodeTypeEnum.SQLRELATION;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }
}
