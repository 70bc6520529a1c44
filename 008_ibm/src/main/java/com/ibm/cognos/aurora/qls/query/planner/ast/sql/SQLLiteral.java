/*
 * Holds a constant as a typed IValue together with its IDataType, both kept in the node's property
 * store. The string form of setValue builds its value from the stored data type, so setDataType
 * must be called first.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * Literal values
 * 
 * 
 */
public class SQLLiteral extends SQLExpression
{
    public static final String PROP_OBJECT_VALUE = "value";
    public static final String PROP_OBJECT_DATATYPE = "dataType";

    public int getType()
    {
        return QueryNodeTypeEnum.SQLLITERAL;
    }

    public void accept(SQLEmitter sqlEmitter)
    {
        sqlEmitter.visit(this);
    }

    public IDataType getDataType()
    {
        return (IDataType)getPropertyValue(PROP_OBJECT_DATATYPE);
    }

    public void setDataType(IDataType dataType)
    {
        setPropertyValue(PROP_OBJECT_DATATYPE, dataType);
    }

    /**
     * Asks the current data type for a new empty value and assigns the text to it. A data type
     * must already be set, because getDataType returns whatever was stored under the dataType key.
     */
    public void setValue(String sValue)
    {
        IDataType dataType = getDataType();
        IValue value = dataType.newValue();
        value.assignFrom(sValue);
        setPropertyValue(PROP_OBJECT_VALUE, value);
    }

    /**
     * A null value is ignored and leaves both properties unchanged; otherwise the data type is
     * overwritten with the value's own type so the two stay consistent.
     */
    public void setValue(IValue sValue)
    {
        if(sValue != null){
            setPropertyValue(PROP_OBJECT_VALUE, sValue);
            setPropertyValue(PROP_OBJECT_DATATYPE, sValue.getType());
        }
    }

    public IValue getValue()
    {
        return (IValue)getPropertyValue(PROP_OBJECT_VALUE);
    }
}
