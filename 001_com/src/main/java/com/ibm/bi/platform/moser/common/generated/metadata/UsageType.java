package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * How a query item of a module is used: a key, a descriptive attribute or a measure.
 */
@XmlType(name = "usageType")
@XmlEnum
public enum UsageType
{
    @XmlEnumValue("identifier")
    IDENTIFIER("identifier"),
    @XmlEnumValue("attribute")
    ATTRIBUTE("attribute"),
    @XmlEnumValue("fact")
    FACT("fact"),
    /**
     * The utilities here never produce AUTOMATIC; getUsageFromHighLevelDataType returns only the
     * other three.
     */
    @XmlEnumValue("automatic")
    AUTOMATIC("automatic");

    private final String value;

    UsageType(String v)
    {
        value = v;
    }

    /** The name the module JSON uses. */
    public String value()
    {
        return value;
    }

    /**
     * Exact, case-sensitive match on the JSON name; null or unknown text throws
     * IllegalArgumentException.
     */
    public static UsageType fromValue(String v)
    {
        for (UsageType c : values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
