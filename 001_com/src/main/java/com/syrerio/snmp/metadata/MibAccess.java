package com.syrerio.snmp.metadata;

/**
 * Access levels of MIB objects (the ACCESS / MAX-ACCESS clause).
 */
public final class MibAccess
{
    /**
     * The values are indexes into NAMES, so the constants and the names must stay in the same
     * order.
     */
    public static final int NOT_ACCESSIBLE = 0;
    public static final int ACCESSIBLE_FOR_NOTIFY = 1;
    public static final int READ_ONLY = 2;
    public static final int READ_WRITE = 3;
    public static final int READ_CREATE = 4;
    public static final int WRITE_ONLY = 5;

    private static final String[] NAMES = {
        "not-accessible", "accessible-for-notify", "read-only", "read-write", "read-create", "write-only" };

    private MibAccess()
    {
    }

    public static boolean allowsRead(int access)
    {
        // not-accessible and accessible-for-notify are neither readable nor writable here.
        // write-only is writable but not readable.
        return access == READ_ONLY || access == READ_WRITE || access == READ_CREATE;
    }

    public static boolean allowsWrite(int access)
    {
        return access == READ_WRITE || access == READ_CREATE || access == WRITE_ONLY;
    }

    /**
     * @return the access level named in a MIB, or -1 if the name is not one
     */
    public static int valueOf(String name)
    {
        // The match is case-sensitive, as names are written in a MIB.
        for (int i = 0; i < NAMES.length; i++)
            if (NAMES[i].equals(name))
                return i;
        return -1;
    }

    public static String valToString(int access)
    {
        return access >= 0 && access < NAMES.length ? NAMES[access] : "unknown";
    }
}
