package com.ibm.cognos.aurora.api.query.data;

import com.ibm.cognos.aurora.api.model.value.IValue;

/**
 * Walks a list of values; reset starts again from the first.
 */
public interface IValueIterator
{
    boolean hasNext();

    IValue next();

    /**
     * Starts the walk again from the first value.
     */
    void reset();

    void close();
}
