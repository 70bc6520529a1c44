package com.ibm.bi.platform.moser.common.generated.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

/**
 * A table of a data source and its items (columns, multisets and structs).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Table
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

    /** The live list of the table's items. */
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
        JSONObject obj = new OrderedJSONObject();
        putIfSet(obj, "name", name); //$NON-NLS-1$
        putItems(obj, tableItem);
        return obj;
    }

    /**
     * Leaves the key out rather than writing a JSON null; Multiset and Struct use it too.
     */
    static void putIfSet(JSONObject obj, String key, Object value)
    {
        if (value != null)
        {
            obj.put(key, value);
        }
    }

    /** Items that are null (nothing to describe) are left out. */
    static void putItems(JSONObject obj, List<TableItemType> items)
    {
        // A null list and an empty list both write no key, so an empty list never appears as [].
        if (items == null || items.isEmpty())
        {
            return;
        }
        JSONArray arr = new JSONArray();
        for (TableItemType item : items)
        {
            // A list holding only nulls still writes an empty array, e.g. [null, null] gives
            // "tableItem":[].
            if (item != null)
            {
                arr.add(item.toJSON());
            }
        }
        obj.put("tableItem", arr); //$NON-NLS-1$
    }
}
