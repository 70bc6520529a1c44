/*
 * Node for an SQL IN predicate. accept routes to the SQLEmitter overload for this class, and the
 * pattern holds two %s slots: the tested operand before IN and the list after it.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLIn extends SQLAbstractFunction
{
    private static final String FUNCTION_NAME = "In";

    public int getType()
    {
        return QueryNodeTypeEnum.SQLIN;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }

    public String getFunctionName()
    {
        return FUNCTION_NAME;
    }

    public String getPattern()
    {
        return "%s IN %s";
    }
}
