/*
 * One entry of a FROM clause. It holds its name and an optional list of derived column names as
 * node properties.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

import java.util.List;

/**
 * This node represents an element of the From clause
 * 
 * 
 */
public class SQLRangeVar extends SQLQueryNode
{
    public static final String PROP_STRING_NAME = "name";
    public static final String PROP_OBJECT_DERIVED_COLUMN_LIST = "derivedColumnList";

    public int getType()
    {
        return QueryNodeTypeEnum.SQLRANGEVAR;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }

    public void setName(String name)
    {
        setPropertyValue(PROP_STRING_NAME, name);
    }

    public String getName()
    {
        return (String)getPropertyValue(PROP_STRING_NAME);
    }

    /**
     * A null list is ignored, so a list set earlier stays in place and cannot be cleared through
     * this method. getDerivedColumnList returns null when no list was ever set.
     */
    public void setDerivedColumnList(List<String> columnNameList)
    {
        if(columnNameList != null) {
            setPropertyValue(PROP_OBJECT_DERIVED_COLUMN_LIST, columnNameList);
        }
    }

    public List<String> getDerivedColumnList()
    {
        return (List<String>)getPropertyValue(PROP_OBJECT_DERIVED_COLUMN_LIST);
    }

}
