// Stand-in for IBM XCI's com.ibm.xml.xci.type.TypeRegistry (not served by Maven Central): the XML
// Schema built-in types the callers name, each standing for the matching Saxon item type.
package com.ibm.xml.xci.type;

import com.ibm.xml.xci.internal.XsType;
import com.ibm.xml.xml4j.api.s1.xs.XSTypeDefinition;

import net.sf.saxon.s9api.ItemType;

public class TypeRegistry {

    public static final XSTypeDefinition XSSTRING = new XsType("string", ItemType.STRING);
    public static final XSTypeDefinition XSSHORT = new XsType("short", ItemType.SHORT);
    public static final XSTypeDefinition XSINTEGER = new XsType("integer", ItemType.INTEGER);
    public static final XSTypeDefinition XSLONG = new XsType("long", ItemType.LONG);
    public static final XSTypeDefinition XSFLOAT = new XsType("float", ItemType.FLOAT);
    public static final XSTypeDefinition XSDOUBLE = new XsType("double", ItemType.DOUBLE);
    public static final XSTypeDefinition XSDECIMAL = new XsType("decimal", ItemType.DECIMAL);
    public static final XSTypeDefinition XSBOOLEAN = new XsType("boolean", ItemType.BOOLEAN);
    public static final XSTypeDefinition XSDATE = new XsType("date", ItemType.DATE);
    public static final XSTypeDefinition XSTIME = new XsType("time", ItemType.TIME);
    public static final XSTypeDefinition XSDATETIME = new XsType("dateTime", ItemType.DATE_TIME);
    public static final XSTypeDefinition XSGYEAR = new XsType("gYear", ItemType.G_YEAR);
    public static final XSTypeDefinition XSGMONTH = new XsType("gMonth", ItemType.G_MONTH);
    public static final XSTypeDefinition XSGYEARMONTH = new XsType("gYearMonth", ItemType.G_YEAR_MONTH);
    public static final XSTypeDefinition XSGDAY = new XsType("gDay", ItemType.G_DAY);
    public static final XSTypeDefinition XSDURATION = new XsType("duration", ItemType.DURATION);
    public static final XSTypeDefinition XSUNTYPED = new XsType("untyped", ItemType.ANY_ITEM);

    public TypeRegistry() {
    }
}
