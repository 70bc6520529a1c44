package com.ibm.cognos.aurora.api.query;

/**
 * Work that can be told to stop.
 */
public interface ICancelable
{
    void cancel();
}
