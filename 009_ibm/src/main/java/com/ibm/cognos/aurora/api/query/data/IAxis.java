package com.ibm.cognos.aurora.api.query.data;

/**
 * An axis of a result and its tuples.
 */
public interface IAxis
{
    /**
     * Identifies which axis of the result this is.
     */
    int getAxisID();

    IAxisValue[] getValues();
}
