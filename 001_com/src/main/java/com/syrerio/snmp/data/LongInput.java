package com.syrerio.snmp.data;

import java.io.Serializable;

/**
 * Base of the SNMP application types that carry an unsigned whole number
 * (Counter, Gauge, TimeTicks, Counter64).
 */
public abstract class LongInput implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected long value;

    protected LongInput(long value)
    {
        this.value = value;
    }

    public long getValue()
    {
        return value;
    }

    public void setValue(long value)
    {
        this.value = value;
    }

    /**
     * Largest value the type holds on the wire; larger values wrap.
     */
    protected long mask()
    {
        return 0xFFFFFFFFL;
    }

    /**
     * The value as sent on the wire.
     */
    public long getWireValue()
    {
        // For the 32-bit types, 4294967296 (2^32) goes out as 0 and -1 goes out as 4294967295.
        return value & mask();
    }

    public boolean equals(Object o)
    {
        // The class must match exactly, so a Counter and a Gauge holding the same number are not
        // equal.
        return o != null && o.getClass() == getClass() && ((LongInput) o).value == value;
    }

    public int hashCode()
    {
        // Built from the stored value only, which keeps it consistent with equals.
        return (int) (value ^ (value >>> 32));
    }

    public String toString()
    {
        return Long.toString(value);
    }
}
