package com.norbevia.xqe.data.values;

/**
 * A value from which a single date or time field can be taken, as the EXTRACT function does.
 */
public interface IExtract extends IValue
{
    /**
     * Returns the numeric value of the given field: 1=year, 2=month, 3=day, 4=hour, 5=minute,
     * 6=second with fraction, 7=time zone hour, 8=time zone minute, 9=epoch.
     */
    public double extract(int field);
}
