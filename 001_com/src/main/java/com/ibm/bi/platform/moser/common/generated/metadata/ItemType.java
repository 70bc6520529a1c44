package com.ibm.bi.platform.moser.common.generated.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One item of a query subject or of a folder in it: a query item, a folder, a hierarchy or a named set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "itemType")
public class ItemType
{
    /**
     * Nothing here stops more than one of the four from being set.
     */
    protected QueryItem queryItem;
    /**
     * This is ItemType.Folder, not FolderType. It holds query subject items, not entries of the
     * tree view.
     */
    protected ItemType.Folder folder;
    protected ItemHierarchy itemHierarchy;
    protected NamedSet namedSet;

    public QueryItem getQueryItem()
    {
        return queryItem;
    }

    public void setQueryItem(QueryItem value)
    {
        queryItem = value;
    }

    public ItemType.Folder getFolder()
    {
        return folder;
    }

    public void setFolder(ItemType.Folder value)
    {
        folder = value;
    }

    public ItemHierarchy getItemHierarchy()
    {
        return itemHierarchy;
    }

    public void setItemHierarchy(ItemHierarchy value)
    {
        itemHierarchy = value;
    }

    public NamedSet getNamedSet()
    {
        return namedSet;
    }

    public void setNamedSet(NamedSet value)
    {
        namedSet = value;
    }

    /**
     * A folder of items inside a query subject.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Folder
    {
        protected String identifier;
        protected String label;
        /**
         * Items can hold folders again, so the nesting has no fixed depth.
         */
        @XmlElement(name = "item")
        protected List<ItemType> item;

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

        /** The live list: add to it to add an entry. */
        public List<ItemType> getItem()
        {
            // The list is created on first access, so callers can add to it directly.
            if (item == null)
            {
                item = new ArrayList<ItemType>();
            }
            return item;
        }
    }
}
