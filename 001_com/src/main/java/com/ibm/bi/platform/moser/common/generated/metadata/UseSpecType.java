/*
 * Lists the kinds of source a module's use spec can name: another module, a package, a database, a
 * file, a dataset, an lwOLAP source or a report. Each kind holds the string stored in XML and
 * JSON.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The kind of source a use spec of a module names.
 */
@XmlType(name = "useSpecType")
@XmlEnum
public enum UseSpecType
{
    @XmlEnumValue("module")
    MODULE("module"),
    @XmlEnumValue("package")
    PACKAGE("package"),
    @XmlEnumValue("database")
    DATABASE("database"),
    @XmlEnumValue("file")
    FILE("file"),
    @XmlEnumValue("dataset")
    DATASET("dataset"),
    @XmlEnumValue("lwOLAP")
    LW_OLAP("lwOLAP"),
    @XmlEnumValue("report")
    REPORT("report");

    private final String value;

    UseSpecType(String v)
    {
        value = v;
    }

    /** The name the module JSON uses. */
    public String value()
    {
        return value;
    }

    /**
     * The string for LW_OLAP is "lwOLAP", not its constant name, so parse with this method rather
     * than valueOf. Matching is exact, and unknown or null input throws IllegalArgumentException.
     */
    public static UseSpecType fromValue(String v)
    {
        for (UseSpecType c : values())
        {
            if (c.value.equals(v))
            {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
