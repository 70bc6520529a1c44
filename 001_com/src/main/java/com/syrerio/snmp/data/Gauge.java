package com.syrerio.snmp.data;

/**
 * SNMP Gauge32 (Unsigned32), a value that rises and falls.
 */
public class Gauge extends LongInput
{
    private static final long serialVersionUID = 1L;

    /**
     * Values above 4294967295 are cut to their low 32 bits by getWireValue.
     */
    public Gauge(long value)
    {
        super(value);
    }
}
