package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A reference to an object of the same module by its identifier.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "localRefType")
public class LocalRefType
{
    /**
     * Holds the identifier of an object in the same module. Nothing here checks that the object
     * exists.
     */
    protected String ref;

    public String getRef()
    {
        return ref;
    }

    public void setRef(String value)
    {
        ref = value;
    }
}
