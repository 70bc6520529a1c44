/*
 * Arithmetic and string operators as function nodes. The stored sub-type supplies the function
 * name, a format pattern with one %s per operand, and a precedence rank. Because getFunctionName
 * and getPattern read through the sub-type, it must be set before either is called.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.EOperator;
import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLValueExpression extends SQLAbstractFunction
{
    private static final String PROP_ENUM_SUBTYPE = "subType";

    /**
     * Sub-types of functions
     */
    public enum SubType
    {
        /**
         * Precedence ranks are 1 for NEGATE and UNARYPLUS, 2 for MULTIPLY, DIVIDE and SAFE_DIVIDE,
         * and 3 for ADD, SUBTRACT and CONCATENATE. SAFE_DIVIDE uses the same pattern as DIVIDE and
         * differs only in its key.
         */
        NEGATE("Negate", 1, "-%s"), UNARYPLUS("UnaryPlus", 1, "+%s"), MULTIPLY("Multiply", 2, "%s * %s"), DIVIDE("Divide", 2, "%s / %s"), SAFE_DIVIDE(
            "SafeDivide", 2, "%s / %s"), ADD("Add", 3, "%s + %s"), SUBTRACT("Subtract", 3, "%s - %s"), CONCATENATE("Concat", 3, "%s || %s");

        private String key;
        private String pattern;
        private int precedence;

        SubType(String theKey, int thePrecedence, String thePattern)
        {
            key = theKey;
            precedence = thePrecedence;
            pattern = thePattern;
        }

        String key()
        {
            return key;
        }

        public int precedence()
        {
            return precedence;
        }

        public String getPattern()
        {
            return pattern;
        }
    }

    public int getType()
    {
        return QueryNodeTypeEnum.SQLVALUEEXPRESSION;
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
     * Translates a query-spec operator: PLUS becomes ADD and MINUS becomes SUBTRACT. Operators
     * without a case leave the stored sub-type unchanged, so UNARYPLUS and SAFE_DIVIDE can only be
     * set through the SubType overload.
     */
    public void setSubType(EOperator operator)
    {
        switch(operator) {
        case NEGATE:
            setSubType(SubType.NEGATE);
            break;
        case PLUS:
            setSubType(SubType.ADD);
            break;
        case MINUS:
            setSubType(SubType.SUBTRACT);
            break;
        case MULTIPLY:
            setSubType(SubType.MULTIPLY);
            break;
        case DIVIDE:
            setSubType(SubType.DIVIDE);
            break;
        case CONCAT:
            setSubType(SubType.CONCATENATE);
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
