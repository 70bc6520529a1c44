package com.ibm.cognos.aurora.api.util;

/**
 * Told when an observed object changes (or ends).
 */
public interface IObserver<T>
{
    /**
     * The changed object is passed in, so one observer can watch several objects.
     */
    void update(T observable);
}
