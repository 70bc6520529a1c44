package com.ibm.cognos.aurora.api.query.provider.dim;

/**
 * Walks the tuples of a result axis; each tuple is one member per dimension of the axis.
 */
public interface IAxisIterator
{
    boolean hasNext();

    /**
     * One member per dimension of the axis.
     */
    IMemberRecord[] next();

    void close();
}
