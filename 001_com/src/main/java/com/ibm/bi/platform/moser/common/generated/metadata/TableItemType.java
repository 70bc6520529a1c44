/*
 * Wraps one table item that may be a column, a multiset or a struct, and writes it as JSON under a
 * key naming its kind. Multisets and structs hold further items, so writing recurses through
 * Table.putItems back into this class until the nesting ends.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

/**
 * One item of a table: a column, a multiset or a struct; the one that is set is written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TableItemType
{
    protected Column column;
    protected Multiset multiset;
    protected Struct struct;

    public Column getColumn()
    {
        return column;
    }

    public void setColumn(Column value)
    {
        column = value;
    }

    public Multiset getMultiset()
    {
        return multiset;
    }

    public void setMultiset(Multiset value)
    {
        multiset = value;
    }

    public Struct getStruct()
    {
        return struct;
    }

    public void setStruct(Struct value)
    {
        struct = value;
    }

    public JSONObject toJSON()
    {
        JSONObject obj = new OrderedJSONObject();
        // Each field that is set is written, in the order column, multiset, struct. With none set
        // the result is {}, and with two set both keys appear.
        if (column != null)
        {
            obj.put("column", column.toJSON()); //$NON-NLS-1$
        }
        if (multiset != null)
        {
            obj.put("multiset", multiset.toJSON()); //$NON-NLS-1$
        }
        if (struct != null)
        {
            obj.put("struct", struct.toJSON()); //$NON-NLS-1$
        }
        return obj;
    }
}
