/*
 * Says whether a sort item puts nulls before or after the other values, keeping "first" and "last"
 * as the strings written to XML and JSON.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Where a sort item puts the nulls.
 */
@XmlType(name = "sortOrderNullPlacement")
@XmlEnum
public enum SortOrderNullPlacement
{
    @XmlEnumValue("first")
    FIRST("first"),
    @XmlEnumValue("last")
    LAST("last");

    private final String value;

    SortOrderNullPlacement(String v)
    {
        value = v;
    }

    /** The name the module JSON uses. */
    public String value()
    {
        return value;
    }

    /**
     * Only the exact lowercase strings match; anything else, including null, throws
     * IllegalArgumentException with that input as its message.
     */
    public static SortOrderNullPlacement fromValue(String v)
    {
        for (SortOrderNullPlacement c : values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
