package com.syrerio.virtagent;

/**
 * Thrown by a MIB object behavior to answer a request with an SNMP error status
 * (e.g. 10 wrongValue, 13 resourceUnavailable).
 */
public class SnmpException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * The status number, e.g. 10 for wrongValue; the message only repeats it, so callers should
     * read it from getError.
     */
    private final int error;

    public SnmpException(int error)
    {
        super("SNMP error " + error);
        this.error = error;
    }

    public SnmpException(int error, Throwable cause)
    {
        super("SNMP error " + error, cause);
        this.error = error;
    }

    /**
     * The SNMP error status to answer with.
     */
    public int getError()
    {
        return error;
    }
}
