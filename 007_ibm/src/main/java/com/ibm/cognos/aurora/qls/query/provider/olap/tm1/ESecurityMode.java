package com.ibm.cognos.aurora.qls.query.provider.olap.tm1;

import com.ibm.norbevia.tm1.SecurityMode;

/**
 * Enum which represents the possible security modes that TM1 servers can have. 
 * 
 */

public enum ESecurityMode
{
    
    /**
     * Constants are declared in ascending server-value order, so each ordinal equals its TM1
     * server value (0 to 6); keep that order when adding modes.
     */
    TM1_SECURITY_MODE_UNKNOWN(0),
    TM1_SECURITY_MODE_BASIC(1),
    TM1_SECURITY_MODE_MIXED(2),
    TM1_SECURITY_MODE_WIA(3),
    TM1_SECURITY_MODE_CAM(4),
    TM1_SECURITY_MODE_MIXED_CAM(5),
    TM1_SECURITY_MODE_DISTRIBUTED(6);

    /**
     * 
     * @param theTM1Value TM1 server value.
     */
    ESecurityMode(int theTM1Value)
    {
        tm1ServerValue = theTM1Value;
    }

    /**
     * @return TM1 server value.
     */
    public int toTM1Type()
    {
        return tm1ServerValue;
    }

    /**
     * True for WIA, Mixed, CAM and Mixed CAM only; Unknown, Basic and Distributed return false.
     */
    public boolean hasTM1Security()
    {
        // Uses equals on the enum constant, which for enums is the same as an identity check.
        return equals(TM1_SECURITY_MODE_MIXED_CAM)
                || equals(TM1_SECURITY_MODE_CAM)
                || equals(TM1_SECURITY_MODE_WIA)
                || equals(TM1_SECURITY_MODE_MIXED);
    }
    /**
     * @return true if the server might be in WIA mode after a logon, this would
     * have to be a runtime determination, for a non CAM only connection.
     */
    public boolean mightRequireWIA()
    {
        return equals(TM1_SECURITY_MODE_WIA)
                || equals(TM1_SECURITY_MODE_MIXED);
    }
    /**
     * @return true if the server is in Mixed mode.
     */
    public boolean isMixedMode()
    {
        return equals(TM1_SECURITY_MODE_MIXED);
    }
    /**
     * Gets the TM1Security mode object whose ordinal matches the given value.
     * 
     * @param ordinal ordinal of the security mode.
     * @return the corresponding ESecurityMode object.
     */
    public static ESecurityMode valueOf(int ordinal)
    {
        // Looks up by ordinal rather than by the stored server value, so it relies on the
        // declaration order above.
        for (ESecurityMode e : ESecurityMode.values())
        {
            if (e.ordinal() == ordinal)
            {
                return e;
            }

        }
        // An unmatched value such as 9 produces the message "INVALID_TM1_SECURITY_MODE (9)".
        StringBuffer buffer = new StringBuffer("INVALID_TM1_SECURITY_MODE ");
        buffer.append('(');
        buffer.append(ordinal);
        buffer.append(')');

        throw new IllegalArgumentException(buffer.toString());
    }

    /**
     * @param tm1SecMode the configuration security mode of the server
     * @return the enumeration that corresponds to the configuration security mode
     */
    public static ESecurityMode valueOf(SecurityMode tm1SecMode)
    {
        // Any SecurityMode constant without a case here maps to UNKNOWN instead of throwing.
        // Because Java switches on an enum, a null argument throws NullPointerException.
        switch (tm1SecMode)
        {
            case Basic:
                return TM1_SECURITY_MODE_BASIC;
            case CAM:
                return TM1_SECURITY_MODE_CAM;
            case Distributed:
                return TM1_SECURITY_MODE_DISTRIBUTED;
            case Mixed:
                return TM1_SECURITY_MODE_MIXED;
            case WIA:
                return TM1_SECURITY_MODE_WIA;
            default:
                return TM1_SECURITY_MODE_UNKNOWN;
        }
    }
    /** Value on the TM1 server. */
    private final int tm1ServerValue;
}
