/*
 * Maps audit log owner codes 0 to 2 to enum constants and back, using a static table filled from
 * values() when the class loads.
 */
package com.ibm.norbevia.tm1;

import java.util.HashMap;

/**
 * Enumeration of Audit Log owner types.
 * 
 *
 */
public enum AuditLogOwnerType
{
    Unset(0), User(1), ChoreOwner(2);

    private final int m_ID;
    private static HashMap<Integer, AuditLogOwnerType> intToEnum;

    static
    {
        intToEnum = new HashMap<Integer, AuditLogOwnerType>();
        for (AuditLogOwnerType type : AuditLogOwnerType.values())
        {
            intToEnum.put(type.getIntValue(), type);
        }
    }

    public static AuditLogOwnerType fromInt(int i)
    {
        // Returns null for any code outside 0, 1 and 2, such as 5.
        return intToEnum.get(i);
    }

    private AuditLogOwnerType(int ordinal)
    {
        m_ID = ordinal;
    }

    public int getIntValue()
    {
        return m_ID;
    }
}
