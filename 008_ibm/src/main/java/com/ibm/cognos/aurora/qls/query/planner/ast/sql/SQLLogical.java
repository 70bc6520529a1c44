/*
 * Represents AND, OR and NOT as a function node whose function name and output pattern both come
 * from the stored sub-type. The sub-type therefore has to be set before getFunctionName or
 * getPattern is called. Each pattern has one %s per operand, two for AND and OR and one for NOT.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.EOperator;
import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLLogical extends SQLAbstractFunction
{
    public static final String PROP_ENUM_SUBTYPE = "subType";

    /**
     * Sub-types of functions
     */
    public enum SubType
    {
        AND("And", "%s AND %s"),
        OR("Or", "%s OR %s"),
        NOT("Not", "NOT( %s )");

        /**
         * key is what getFunctionName returns, and pattern is the template returned by getPattern,
         * so changing either changes the emitted text.
         */
        private String key;

        private String pattern;

        SubType(String theKey, String thePattern)
        {
            key = theKey;
            pattern = thePattern;
        }

        String key()
        {
            return key;
        }

        String getPattern()
        {
            return pattern;
        }
    }

    public int getType()
    {
        return QueryNodeTypeEnum.SQLLOGICAL;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }

    public SubType getSubType()
    {
        return (SubType)getPropertyValue(PROP_ENUM_SUBTYPE);
    }

    public void setSubType(SubType subType)
    {
        setPropertyValue(PROP_ENUM_SUBTYPE, subType);
    }

    /**
     * Translates a query-spec operator into a sub-type. Only AND and OR have cases, so any other
     * operator leaves the stored sub-type as it was.
     */
    public void setSubType(EOperator operator)
    {
        switch(operator) {
        case AND:
            setSubType(SubType.AND);
            break;
        case OR:
            setSubType(SubType.OR);
            break;
        }
    }

    @Override
    public String getFunctionName()
    {
        return getSubType().key();
    }

    @Override
    public String getPattern()
    {
        return getSubType().getPattern();
    }
}
