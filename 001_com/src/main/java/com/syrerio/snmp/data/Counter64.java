package com.syrerio.snmp.data;

/**
 * SNMP Counter64, a 64 bit count that only rises.
 */
public class Counter64 extends LongInput
{
    private static final long serialVersionUID = 1L;

    public Counter64(long value)
    {
        super(value);
    }

    /**
     * No masking, so all 64 bits go on the wire.
     */
    protected long mask()
    {
        return -1L;
    }

    public String toString()
    {
        // Printed unsigned, so 2^63 and above never show as negative.
        return Long.toUnsignedString(value);
    }
}
