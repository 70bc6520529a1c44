/*
 * Maps audit log object type codes to enum constants and back: each constant stores a fixed
 * integer, and a lookup table built once at class load turns integers into constants.
 */
package com.ibm.norbevia.tm1;

import java.util.HashMap;

/**
 * Enumeration of Audit Log Object Types.
 * 
 *
 */
public enum AuditLogObjectType
{
    Unset(0), Application(40), Chore(15), Client(1), Cube(8), Dimension(4), Element(20), Group(
            2), Process(16), Subset(7), View(9);

    private final int m_ID;
    private static HashMap<Integer, AuditLogObjectType> intToEnum;

    static
    {
        intToEnum = new HashMap<Integer, AuditLogObjectType>();
        for (AuditLogObjectType type : AuditLogObjectType.values())
        {
            intToEnum.put(type.getIntValue(), type);
        }
    }

    public static AuditLogObjectType fromInt(int i)
    {
        // Returns null for any unlisted code, such as 3.
        return intToEnum.get(i);
    }

    /**
     * The argument is the audit code, not the Java ordinal; Application is declared second but
     * carries 40.
     */
    private AuditLogObjectType(int ordinal)
    {
        m_ID = ordinal;
    }

    public int getIntValue()
    {
        return m_ID;
    }
}
