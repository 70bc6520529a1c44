/*
 * Holds a table column as a JAXB bean with field access and turns it into JSON for the module.
 * toJSON builds an OrderedJSONObject, so the keys come out in insertion order, name, datatype,
 * nullable, each passed through Table.putIfSet.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

/**
 * A column of a table: its name, data type (as the model writes it) and whether it takes nulls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Column
{
    protected String name;
    protected String datatype;
    protected Boolean nullable;

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public String getDatatype()
    {
        return datatype;
    }

    public void setDatatype(String value)
    {
        datatype = value;
    }

    /**
     * Returns the wrapper Boolean; it is null when never set, so callers unboxing it must check
     * first.
     */
    public Boolean isNullable()
    {
        return nullable;
    }

    public void setNullable(Boolean value)
    {
        nullable = value;
    }

    public JSONObject toJSON()
    {
        JSONObject obj = new OrderedJSONObject();
        Table.putIfSet(obj, "name", name); //$NON-NLS-1$
        Table.putIfSet(obj, "datatype", datatype); //$NON-NLS-1$
        Table.putIfSet(obj, "nullable", nullable); //$NON-NLS-1$
        return obj;
    }
}
