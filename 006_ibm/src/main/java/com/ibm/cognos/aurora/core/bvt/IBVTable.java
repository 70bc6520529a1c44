package com.ibm.cognos.aurora.core.bvt;

import java.io.IOException;
import java.util.List;

/**
 * A table of columns of the same length.
 */
public interface IBVTable
{
    /**
     * @return a new empty column, added as the last column.
     * @throws java.io.UncheckedIOException when the column's storage can't be made
     */
    IBVColumn newColumn();

    /**
     * Removes the column and frees it.
     */
    void dropColumn(IBVColumn column);

    List<IBVColumn> getColumns();

    /**
     * Columns may differ in length while being filled, so this may not match every column.
     */
    long getRowCount();

    /**
     * @return a reader of the rows (one value of each column, in column order).
     */
    IBVTableReader openReader() throws IOException;

    /**
     * Frees every column; the table isn't to be used afterwards.
     */
    void dispose();
}
