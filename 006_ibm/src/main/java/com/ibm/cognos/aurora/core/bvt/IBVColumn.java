package com.ibm.cognos.aurora.core.bvt;

import com.ibm.cognos.aurora.api.query.data.IValueIterator;

import java.io.IOException;

/**
 * A column of values of a table, written by appending and read in order (or by row number when it
 * is random access).
 */
public interface IBVColumn
{
    /**
     * When true, readers of this column support get(index).
     */
    boolean isRandomAccess();

    long getRecordCount();

    IBVColumnAppender openAppender() throws IOException;

    IBVColumnReader openReader() throws IOException;

    IValueIterator openIterator() throws IOException;

    /**
     * Replaces the values of this column with those of the source.
     */
    void copyFrom(IBVColumn source) throws IOException;

    void clear() throws IOException;

    /**
     * Frees what the column holds (memory, files).
     */
    void dispose();
}
