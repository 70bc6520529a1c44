/*
 * Holds a hierarchy of a query subject as a JAXB bean with field access: identifier, label, a
 * nullable hidden flag and its levels, each a LocalRefType naming a module object by identifier.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A hierarchy of a query subject, made of its levels.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "itemHierarchy")
public class ItemHierarchy
{
    protected String identifier;
    protected String label;
    protected Boolean hidden;
    /**
     * Each entry is written as its own localRef element, in list order.
     */
    @XmlElement(name = "localRef")
    protected List<LocalRefType> localRef;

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
    public List<LocalRefType> getLocalRef()
    {
        if (localRef == null)
        {
            localRef = new ArrayList<LocalRefType>();
        }
        return localRef;
    }
}
