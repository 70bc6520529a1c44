package com.syrerio.snmp.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The syntax of a MIB object as written (e.g. "INTEGER", "DisplayString", "RowStatus",
 * "SEQUENCE OF XEntry") with the base SNMP type it comes down to, once resolved through
 * the textual conventions.
 */
public class MibType
{
    /**
     * Each constant is also an index into NAMES, so a new base type needs its name at the same
     * position there.
     */
    public static final int NONE = 0;
    public static final int COUNTER = 1;
    public static final int GAUGE = 2;
    public static final int INTEGER = 3;
    public static final int IPADDRESS = 4;
    public static final int DISPLAYSTRING = 5;
    public static final int OCTETSTRING = 6;
    public static final int OPAQUE = 7;
    public static final int OBJECTID = 8;
    public static final int PHYSADDRESS = 9;
    public static final int BITS = 10;
    public static final int SEQUENCE = 11;
    public static final int SEQUENCEOF = 12;
    public static final int TIMETICKS = 13;
    public static final int DATEANDTIME = 14;
    public static final int COUNTER64 = 15;

    private static final String[] NAMES = {
        "NONE", "Counter32", "Gauge32", "INTEGER", "IpAddress", "DisplayString", "OCTET STRING",
        "Opaque", "OBJECT IDENTIFIER", "PhysAddress", "BITS", "SEQUENCE", "SEQUENCE OF",
        "TimeTicks", "DateAndTime", "Counter64" };

    /** Base types known by name, without a definition in any module. */
    static final Map BUILT_IN = new LinkedHashMap();
    static
    {
        // The loop starts at 1 so "NONE" is never a built-in name; the aliases below map alternate
        // names onto the same base types, e.g. "Unsigned32" to GAUGE.
        for (int i = 1; i < NAMES.length; i++)
            BUILT_IN.put(NAMES[i], Integer.valueOf(i));
        BUILT_IN.put("Counter", Integer.valueOf(COUNTER));
        BUILT_IN.put("Gauge", Integer.valueOf(GAUGE));
        BUILT_IN.put("Unsigned32", Integer.valueOf(GAUGE));
        BUILT_IN.put("Integer32", Integer.valueOf(INTEGER));
        BUILT_IN.put("NetworkAddress", Integer.valueOf(IPADDRESS));
        BUILT_IN.put("MacAddress", Integer.valueOf(PHYSADDRESS));
    }

    /** The syntax as written. */
    String name;

    /** For SEQUENCE OF, the entry type; for a SEQUENCE, unused. */
    String elementType;

    /** Named numbers of an INTEGER or BITS syntax. */
    Map enumerations = new LinkedHashMap();

    /**
     * Stays negative until the syntax is resolved; getTypeEnum reports that as NONE.
     */
    int typeEnum = -1;

    boolean inTable;

    MibType(String name)
    {
        this.name = name;
    }

    /**
     * The base type, one of the constants of this class.
     */
    public int getTypeEnum()
    {
        return typeEnum < 0 ? NONE : typeEnum;
    }

    /**
     * True for a column of a table (an object under a table entry).
     */
    public boolean isInTable()
    {
        return inTable;
    }

    /**
     * The named numbers of the syntax, label to Integer.
     */
    public Map getEnumerations()
    {
        // Returns the map itself, so changes by the caller show in this type.
        return enumerations;
    }

    public String toString()
    {
        return name;
    }

    /**
     * Values out of range, including -1, give "unknown(n)" instead of throwing.
     */
    public static String valToString(int type)
    {
        return type >= 0 && type < NAMES.length ? NAMES[type] : "unknown(" + type + ")";
    }
}
