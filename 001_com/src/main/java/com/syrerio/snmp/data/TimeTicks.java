package com.syrerio.snmp.data;

/**
 * SNMP TimeTicks, hundredths of a second.
 */
public class TimeTicks extends LongInput
{
    private static final long serialVersionUID = 1L;

    /**
     * One tick is 1/100 s, so 6000 ticks are one minute. Only the low 32 bits go on the wire.
     */
    public TimeTicks(long value)
    {
        super(value);
    }
}
