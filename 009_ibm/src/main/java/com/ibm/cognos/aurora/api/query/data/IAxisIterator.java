package com.ibm.cognos.aurora.api.query.data;

import java.util.Iterator;

/**
 * Walks the tuples of a result axis; dispose frees what the walk holds.
 */
public interface IAxisIterator extends Iterator<IAxisValue>
{
    /**
     * Call dispose when done, even when the walk stops early.
     */
    void dispose();
}
