/*
 * Lists the default aggregates a module can give a query item, each tied to the exact string that
 * XML and JSON carry. The @XmlEnumValue and the stored value hold the same text, so value() and
 * fromValue() map both ways. Constant names differ from those strings (COUNT_DISTINCT is
 * "countDistinct"), so Enum.valueOf cannot stand in for fromValue.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The aggregate a module applies to a query item by default.
 */
@XmlType(name = "regularAggregateType")
@XmlEnum
public enum RegularAggregateType
{
    @XmlEnumValue("none")
    NONE("none"),
    @XmlEnumValue("total")
    TOTAL("total"),
    @XmlEnumValue("count")
    COUNT("count"),
    @XmlEnumValue("countDistinct")
    COUNT_DISTINCT("countDistinct"),
    @XmlEnumValue("countNonZero")
    COUNT_NON_ZERO("countNonZero"),
    @XmlEnumValue("average")
    AVERAGE("average"),
    @XmlEnumValue("minimum")
    MINIMUM("minimum"),
    @XmlEnumValue("maximum")
    MAXIMUM("maximum"),
    @XmlEnumValue("median")
    MEDIAN("median"),
    @XmlEnumValue("standardDeviation")
    STANDARD_DEVIATION("standardDeviation"),
    @XmlEnumValue("variance")
    VARIANCE("variance"),
    @XmlEnumValue("calculated")
    CALCULATED("calculated"),
    @XmlEnumValue("automatic")
    AUTOMATIC("automatic");

    private final String value;

    RegularAggregateType(String v)
    {
        value = v;
    }

    /** The name the module JSON uses. */
    public String value()
    {
        return value;
    }

    /**
     * Linear, case-sensitive search: "Total" throws, and null matches no constant, so it also ends
     * in IllegalArgumentException.
     */
    public static RegularAggregateType fromValue(String v)
    {
        for (RegularAggregateType c : values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
