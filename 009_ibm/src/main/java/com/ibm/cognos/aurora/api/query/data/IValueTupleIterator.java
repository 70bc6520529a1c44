package com.ibm.cognos.aurora.api.query.data;

import com.ibm.cognos.aurora.api.model.value.IValue;

/**
 * Walks rows of values; reset starts again from the first row.
 */
public interface IValueTupleIterator
{
    boolean hasNext();

    IValue[] next();

    /**
     * Starts the walk again from the first row.
     */
    void reset();

    void close();
}
