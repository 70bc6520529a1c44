package com.syrerio.snmp.data;

/**
 * SNMP Counter32, a count that only rises and wraps at 2^32.
 */
public class Counter extends LongInput
{
    private static final long serialVersionUID = 1L;

    /**
     * The full long is kept; getWireValue sends only the low 32 bits.
     */
    public Counter(long value)
    {
        super(value);
    }
}
