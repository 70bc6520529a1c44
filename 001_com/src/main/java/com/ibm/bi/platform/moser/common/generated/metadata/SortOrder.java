/*
 * Gives the two directions of a sort item, each holding the lowercase string written to XML and
 * JSON.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The direction of a sort item.
 */
@XmlType(name = "sortOrder")
@XmlEnum
public enum SortOrder
{
    @XmlEnumValue("ascending")
    ASCENDING("ascending"),
    @XmlEnumValue("descending")
    DESCENDING("descending");

    private final String value;

    SortOrder(String v)
    {
        value = v;
    }

    /** The name the module JSON uses. */
    public String value()
    {
        return value;
    }

    /**
     * Exact match on that string: "ASCENDING" or null is not found and ends in an
     * IllegalArgumentException carrying the given text.
     */
    public static SortOrder fromValue(String v)
    {
        for (SortOrder c : values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
