package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One entry of a folder of the metadata tree view: a reference, a nested folder or a link.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "folderItemType")
public class FolderItemType
{
    /**
     * Nothing here stops more than one of ref, folder and defLink from being set.
     */
    protected String ref;
    /**
     * A folder can hold folders, so the tree has no fixed depth.
     */
    protected FolderType folder;
    protected DefLinkType defLink;

    public String getRef()
    {
        return ref;
    }

    public void setRef(String value)
    {
        ref = value;
    }

    public FolderType getFolder()
    {
        return folder;
    }

    public void setFolder(FolderType value)
    {
        folder = value;
    }

    public DefLinkType getDefLink()
    {
        return defLink;
    }

    public void setDefLink(DefLinkType value)
    {
        defLink = value;
    }
}
