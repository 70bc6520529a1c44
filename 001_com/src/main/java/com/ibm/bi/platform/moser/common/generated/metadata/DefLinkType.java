package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A link in the metadata tree view to an object of the module, under an identifier of its own.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "defLinkType")
public class DefLinkType
{
    /**
     * The link's own identifier. ref names the object it points to.
     */
    protected String identifier;
    /**
     * Holds the identifier of an object in the same module.
     */
    protected String ref;

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String value)
    {
        identifier = value;
    }

    public String getRef()
    {
        return ref;
    }

    public void setRef(String value)
    {
        ref = value;
    }
}
