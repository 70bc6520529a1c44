package com.ibm.cognos.aurora.core.bvt;

import com.ibm.cognos.aurora.api.model.value.IValue;

import java.io.IOException;

/**
 * Reads the rows of a table in order.
 */
public interface IBVTableReader
{
    /**
     * Past the last row, expect the column readers' EOFException.
     */
    IValue[] nextRow() throws IOException;

    void reset() throws IOException;

    void close() throws IOException;
}
