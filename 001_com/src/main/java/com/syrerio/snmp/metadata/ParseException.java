package com.syrerio.snmp.metadata;

/**
 * Thrown when a MIB module cannot be parsed; the message gives the line.
 */
public class ParseException extends Exception
{
    /**
     * Fixed serial version; change it only if the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    public ParseException(String message)
    {
        super(message);
    }
}
