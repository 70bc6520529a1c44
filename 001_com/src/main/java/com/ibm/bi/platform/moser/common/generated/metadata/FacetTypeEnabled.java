package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Whether the member list (facet) of an item is on, off or left to the service.
 */
@XmlType(name = "facetTypeEnabled")
@XmlEnum
public enum FacetTypeEnabled
{
    @XmlEnumValue("automatic")
    AUTOMATIC("automatic"),
    @XmlEnumValue("false")
    FALSE("false"),
    @XmlEnumValue("true")
    TRUE("true");

    private final String value;

    FacetTypeEnabled(String v)
    {
        value = v;
    }

    /** The name the module JSON uses. */
    public String value()
    {
        return value;
    }

    /**
     * The match is exact and case-sensitive. Any other string throws IllegalArgumentException with
     * that string as its message. null throws too, with a null message.
     */
    public static FacetTypeEnabled fromValue(String v)
    {
        for (FacetTypeEnabled c : values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
