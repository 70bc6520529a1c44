/*
 * Lists the data type families of a query item, each tied to the lowercase string that both JAXB,
 * through @XmlEnumValue, and value() use; fromValue maps such a string back to its constant.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The data type family of a query item of a module, as the modelling service shows it.
 */
@XmlType(name = "highLevelDataType")
@XmlEnum
public enum HighLevelDataType
{
    @XmlEnumValue("string")
    STRING("string"),
    @XmlEnumValue("integer")
    INTEGER("integer"),
    @XmlEnumValue("decimal")
    DECIMAL("decimal"),
    @XmlEnumValue("date")
    DATE("date"),
    @XmlEnumValue("time")
    TIME("time"),
    @XmlEnumValue("datetime")
    DATETIME("datetime"),
    @XmlEnumValue("interval")
    INTERVAL("interval"),
    @XmlEnumValue("boolean")
    BOOLEAN("boolean"),
    @XmlEnumValue("binary")
    BINARY("binary"),
    @XmlEnumValue("unknown")
    UNKNOWN("unknown");

    private final String value;

    HighLevelDataType(String v)
    {
        value = v;
    }

    /** The name the module JSON uses. */
    public String value()
    {
        return value;
    }

    /**
     * Linear search over the ten constants with an exact, case-sensitive match: "decimal" gives
     * DECIMAL, while "Decimal" or any unmatched string throws IllegalArgumentException with that
     * string as message; null throws too, since equals(null) is false.
     */
    public static HighLevelDataType fromValue(String v)
    {
        for (HighLevelDataType c : values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
