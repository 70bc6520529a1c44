package com.ibm.cognos.aurora.core.bvt;

import com.ibm.cognos.aurora.api.model.value.IValue;

import java.io.IOException;

/**
 * Adds values at the end of a column.
 */
public interface IBVColumnAppender
{
    void append(IValue value) throws IOException;

    /**
     * Values may be buffered until close, so close before relying on what readers see.
     */
    void close() throws IOException;
}
