package com.ibm.cognos.aurora.core.bvt;

import com.ibm.cognos.aurora.api.model.value.IValue;

import java.io.IOException;

/**
 * Reads the values of a column in order; next throws {@link java.io.EOFException} past the last.
 * A reader of a random-access column also reads the value of a row by number.
 */
public interface IBVColumnReader
{
    /**
     * EOFException after the last value is the normal end signal, not a failure.
     */
    IValue next() throws IOException;

    /**
     * @throws UnsupportedOperationException when the column isn't random access
     */
    IValue get(long index) throws IOException;

    /**
     * Starts again from the first value.
     */
    void reset() throws IOException;

    void close() throws IOException;
}
