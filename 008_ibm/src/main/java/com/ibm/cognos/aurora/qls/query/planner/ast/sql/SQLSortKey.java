/*
 * One sort key, with its direction and null placement stored as properties. Both getters fill in a
 * default when nothing was stored, ascending and UNSPECIFIED, so neither returns null.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLSortKey extends SQLExpression
{
    public static final String PROPERTY_BOOLEAN_IS_ASCENDING = "isAscending";
    public static final String PROPERTY_ENUM_NULL_ORDERING = "nullOrdering";

    public static final String PROPERTY_ENUM_NULL_ORDERING_IN_WINDOWS_AGGREGATE = "nullOrderingInWindowsAggregate";
    public static final String PROPERTY_GENERATED_BY_TRANSFORMATION = "isGenerated";
    
    public enum NullOrdering
    {
        UNSPECIFIED, NULLS_FIRST, NULLS_LAST
    }

    public int getType()
    {
        return QueryNodeTypeEnum.SQLSORTKEY;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }

    public void setAscending(boolean ascending)
    {
        setPropertyValue(PROPERTY_BOOLEAN_IS_ASCENDING, ascending);
    }

    /**
     * A missing property counts as ascending, so a key that was never set sorts ascending, and
     * only an explicit setAscending(false) makes it descending.
     */
    public boolean isAscending()
    {
        Boolean pValue = getBooleanPropertyValue(PROPERTY_BOOLEAN_IS_ASCENDING);
        if(pValue == null)
            return true;
        
        return pValue.booleanValue();
    }

    public NullOrdering getNullOrder()
    {
        // When no ordering was stored, UNSPECIFIED is returned in place of null.
        NullOrdering pValue = (NullOrdering)getPropertyValue(PROPERTY_ENUM_NULL_ORDERING);
        if(pValue == null)
            return NullOrdering.UNSPECIFIED;
        
        return pValue;
    }

    public void setNullOrder(NullOrdering theNullOrder)
    {
        setPropertyValue(PROPERTY_ENUM_NULL_ORDERING, theNullOrder);
    }
}
