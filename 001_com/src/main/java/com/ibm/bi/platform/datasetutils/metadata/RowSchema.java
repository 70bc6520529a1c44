package com.ibm.bi.platform.datasetutils.metadata;

/**
 * The columns of a dataset row, by position (0-based).
 */
public interface RowSchema
{
    int getNumOfColumns();

    /**
     * The index runs from 0 to getNumOfColumns() - 1.
     */
    ColumnMetadata getColumnMetadata(int index);
}
