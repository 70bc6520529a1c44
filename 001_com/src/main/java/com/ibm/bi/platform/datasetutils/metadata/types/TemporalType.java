/*
 * Adds a time zone flag to Type and checks on construction that the kind is DATE, TIME or
 * TIMESTAMP and that a DATE carries no zone.
 */
package com.ibm.bi.platform.datasetutils.metadata.types;

/**
 * DATE, TIME or TIMESTAMP type; times and timestamps may carry a time zone (offset).
 */
public class TemporalType extends Type
{
    private final boolean timeZone;

    public TemporalType(EIntrinsicType intrinsicType, boolean timeZone)
    {
        super(intrinsicType);
        if (intrinsicType != EIntrinsicType.DATE && intrinsicType != EIntrinsicType.TIME
                && intrinsicType != EIntrinsicType.TIMESTAMP)
        {
            throw new IllegalArgumentException("Not a temporal type: " + intrinsicType);
        }
        if (timeZone && intrinsicType == EIntrinsicType.DATE)
        {
            throw new IllegalArgumentException("A date has no time zone");
        }
        this.timeZone = timeZone;
    }

    public boolean hasTimeZone()
    {
        return timeZone;
    }

    @Override
    public boolean equals(Object other)
    {
        // super.equals has already matched the exact class, so the cast can't fail; TIME and TIME
        // WITH TIME ZONE differ only in this flag.
        return super.equals(other) && ((TemporalType) other).timeZone == timeZone;
    }

    @Override
    public int hashCode()
    {
        // Types that differ only in the flag get hash codes one apart, so they spread into
        // different hash buckets.
        return 31 * super.hashCode() + (timeZone ? 1 : 0);
    }

    @Override
    public String toString()
    {
        return timeZone ? super.toString() + " WITH TIME ZONE" : super.toString();
    }
}
