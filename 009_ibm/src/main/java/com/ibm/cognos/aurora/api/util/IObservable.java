package com.ibm.cognos.aurora.api.util;

/**
 * An object that tells its observers when it changes (or ends).
 */
public interface IObservable<T>
{
    /**
     * The observer is told of changes through update.
     */
    void addObserver(IObserver<T> observer);

    void deleteObserver(IObserver<T> observer);
}
