package com.ibm.cognos.aurora.api.query.data;

/**
 * Walks the data points (cells) of a result.
 */
public interface IDataPointIterator
{
    boolean hasNext();

    IDataPoint next();

    /**
     * Call close when done, even when not every point was read.
     */
    void close();
}
