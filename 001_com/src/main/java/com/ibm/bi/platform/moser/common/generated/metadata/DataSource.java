/*
 * Holds a module data source as a JAXB bean with field access and writes it, with its tables, as
 * ordered JSON. getTable creates the list on first call and hands out that same list, so callers
 * add tables by adding to it. The JSON key order is name, description, cmDataSource, schema, then
 * table, which differs from the field order.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

/**
 * A data source of a module: the content-store data source it connects through, the schema, and
 * its tables.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSource
{
    protected String name;
    protected String schema;
    protected String description;
    protected String cmDataSource;
    protected List<Table> table;

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    public String getSchema()
    {
        return schema;
    }

    public void setSchema(String value)
    {
        schema = value;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String value)
    {
        description = value;
    }

    public String getCmDataSource()
    {
        return cmDataSource;
    }

    public void setCmDataSource(String value)
    {
        cmDataSource = value;
    }

    /** The live list of tables. */
    public List<Table> getTable()
    {
        // Created on first call: a new object, or one read with no tables, keeps null here until
        // then.
        if (table == null)
        {
            table = new ArrayList<Table>();
        }
        return table;
    }

    public JSONObject toJSON()
    {
        JSONObject obj = new OrderedJSONObject();
        Table.putIfSet(obj, "name", name); //$NON-NLS-1$
        Table.putIfSet(obj, "description", description); //$NON-NLS-1$
        Table.putIfSet(obj, "cmDataSource", cmDataSource); //$NON-NLS-1$
        Table.putIfSet(obj, "schema", schema); //$NON-NLS-1$
        // Reads the field rather than calling getTable, so serializing never creates an empty
        // list, and the table key is left out when the list is null or empty.
        if (table != null && !table.isEmpty())
        {
            JSONArray arr = new JSONArray();
            for (Table t : table)
            {
                // Each table serializes itself through Table.toJSON, and the array keeps the list
                // order.
                arr.add(t.toJSON());
            }
            obj.put("table", arr); //$NON-NLS-1$
        }
        return obj;
    }
}
