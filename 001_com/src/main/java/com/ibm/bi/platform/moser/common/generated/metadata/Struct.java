/*
 * Holds a named record whose fields are table items, and writes it as JSON with the same helpers
 * Table uses, so a struct, a multiset and a table come out in one shape.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

/**
 * A struct item: a nested record made of the items listed.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Struct
{
    protected String name;
    protected List<TableItemType> tableItem;

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        name = value;
    }

    /** The live list of the nested items. */
    public List<TableItemType> getTableItem()
    {
        if (tableItem == null)
        {
            tableItem = new ArrayList<TableItemType>();
        }
        return tableItem;
    }

    public JSONObject toJSON()
    {
        // Reads the field directly rather than through getTableItem, so writing never creates the
        // list. A null name or an empty list leaves its key out, giving {} for a new struct.
        JSONObject obj = new OrderedJSONObject();
        Table.putIfSet(obj, "name", name); //$NON-NLS-1$
        Table.putItems(obj, tableItem);
        return obj;
    }
}
