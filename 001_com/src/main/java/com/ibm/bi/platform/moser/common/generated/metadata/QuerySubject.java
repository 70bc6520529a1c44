package com.ibm.bi.platform.moser.common.generated.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A query subject (table) of a module and its items.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "querySubject")
public class QuerySubject
{
    protected String identifier;
    protected String label;
    protected Boolean hidden;
    @XmlElement(name = "item")
    protected List<ItemType> item;
    @XmlElement(name = "queryItem")
    protected List<QueryItem> queryItem;

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String value)
    {
        identifier = value;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String value)
    {
        label = value;
    }

    public Boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(Boolean value)
    {
        hidden = value;
    }

    /** The live list: add to it to add an entry. */
    public List<ItemType> getItem()
    {
        if (item == null)
        {
            item = new ArrayList<ItemType>();
        }
        return item;
    }

    /** The live list: add to it to add an entry. */
    public List<QueryItem> getQueryItem()
    {
        if (queryItem == null)
        {
            queryItem = new ArrayList<QueryItem>();
        }
        return queryItem;
    }
}
