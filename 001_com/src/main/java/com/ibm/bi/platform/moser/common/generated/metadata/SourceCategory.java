/*
 * Names what an item of a module comes from in its source, such as a column, a level, a hierarchy,
 * a measure or a calculation. Each stored string is the same uppercase text as the constant's
 * name, so value() here equals name(), and for known strings fromValue(s) finds the same constant
 * as valueOf(s).
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * What an item of a module stands for in its source (a column, a level, a calculation, ...).
 */
@XmlType(name = "sourceCategory")
@XmlEnum
public enum SourceCategory
{
    @XmlEnumValue("PROPERTY")
    PROPERTY("PROPERTY"),
    @XmlEnumValue("LEVEL")
    LEVEL("LEVEL"),
    @XmlEnumValue("HIERARCHY_LEVEL")
    HIERARCHY_LEVEL("HIERARCHY_LEVEL"),
    @XmlEnumValue("HIERARCHY_PARENT_CHILD")
    HIERARCHY_PARENT_CHILD("HIERARCHY_PARENT_CHILD"),
    @XmlEnumValue("DIMENSION_REGULAR")
    DIMENSION_REGULAR("DIMENSION_REGULAR"),
    @XmlEnumValue("DIMENSION_MEASURE")
    DIMENSION_MEASURE("DIMENSION_MEASURE"),
    @XmlEnumValue("MEASURE")
    MEASURE("MEASURE"),
    @XmlEnumValue("COLUMN")
    COLUMN("COLUMN"),
    @XmlEnumValue("CALCULATION")
    CALCULATION("CALCULATION"),
    @XmlEnumValue("FOLDER")
    FOLDER("FOLDER"),
    @XmlEnumValue("NAMED_SET")
    NAMED_SET("NAMED_SET"),
    @XmlEnumValue("TABLE")
    TABLE("TABLE"),
    @XmlEnumValue("VARIABLE")
    VARIABLE("VARIABLE");

    private final String value;

    SourceCategory(String v)
    {
        value = v;
    }

    /** The name the module JSON uses. */
    public String value()
    {
        return value;
    }

    /**
     * Matching is case-sensitive, so "column" fails. Unlike valueOf, which throws
     * NullPointerException on null, an unknown or null string here gives an
     * IllegalArgumentException with that string as its message.
     */
    public static SourceCategory fromValue(String v)
    {
        for (SourceCategory c : values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
