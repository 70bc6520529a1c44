/*
 * Row-limit node that keeps the limit in a plain field instead of the property store, so it is
 * read only through getRowLimit. The field is null until setRowLimit is called.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * Row limit
 * 
 * 
 */
public class SQLRowLimit extends SQLQueryNode
{
    private IValue nRows;

    public int getType()
    {
        return QueryNodeTypeEnum.SQLROWLIMIT;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }

    public IValue getRowLimit()
    {
        return nRows;
    }

    public void setRowLimit(IValue value)
    {
        nRows = value;
    }
}
