/*
 * Holds a folder of the module's metadata tree view as a JAXB bean with field access: identifier,
 * label, a nullable hidden flag and its entries, each a FolderItemType holding a reference, a
 * nested folder or a link, so folders nest to any depth.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A folder of the metadata tree view a module shows its users.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "folderType")
public class FolderType
{
    protected String identifier;
    protected String label;
    protected Boolean hidden;
    /**
     * Each list entry is written as its own folderItem element.
     */
    @XmlElement(name = "folderItem")
    protected List<FolderItemType> folderItem;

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

    /**
     * Null when never set, so unboxing it can throw NullPointerException.
     */
    public Boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(Boolean value)
    {
        hidden = value;
    }

    /** The live list: add to it to add an entry. */
    public List<FolderItemType> getFolderItem()
    {
        if (folderItem == null)
        {
            folderItem = new ArrayList<FolderItemType>();
        }
        return folderItem;
    }
}
