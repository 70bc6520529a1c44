/*
 * Comma-separated list of expressions with an optional alias list stored as a property. Alias
 * entries are looked up by the same index as the column, so entry i names column i.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

import java.util.List;

/**
 * Comma separated expression list
 * 
 * 
 */
public class SQLValueList extends SQLExpression
{
    public static final String PROP_ALIAS_LIST = "aliases";

    public int getType()
    {
        return QueryNodeTypeEnum.SQLVALUELIST;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }

    public void setAliasList(List<SQLAlias> nameList)
    {
        setPropertyValue(PROP_ALIAS_LIST, nameList);
    }

    @SuppressWarnings("unchecked")
    public List<SQLAlias> getAliasList()
    {
        return (List<SQLAlias>)getPropertyValue(PROP_ALIAS_LIST);
    }

    /**
     * Returns null when no alias list was set or when the entry at this column is null. columnNo
     * must be below the alias list's size, because List.get throws otherwise; for example, column
     * 3 of a two-alias list throws.
     */
    public String getAlias(int columnNo)
    {
        List<SQLAlias> aliasList = getAliasList();
        
        if(aliasList == null){
            return null;
        }
        
        SQLAlias alias = aliasList.get(columnNo);

        if(alias != null) {

            return alias.getName();
        }

        return null;
    }
}
