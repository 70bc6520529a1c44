/*
 * Keeps columns in a list in insertion order, so a column's index is the position at which it was
 * appended.
 */
package com.ibm.bi.platform.datasetutils.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Row schema of flat (tabular) rows, built by appending columns in order. Column names must be
 * unique.
 */
public class TabularRowSchema implements RowSchema
{
    private final List<ColumnMetadata> columns = new ArrayList<ColumnMetadata>();

    public void appendColumn(ColumnMetadata column)
    {
        // Names are compared exactly and case-sensitively in a linear scan, so appending n columns
        // costs about n²/2 comparisons; a duplicate is rejected before the list changes.
        for (ColumnMetadata existing : columns)
        {
            if (existing.getName().equals(column.getName()))
            {
                throw new IllegalArgumentException("Duplicate column name: " + column.getName());
            }
        }
        columns.add(column);
    }

    public int getNumOfColumns()
    {
        return columns.size();
    }

    public ColumnMetadata getColumnMetadata(int index)
    {
        // An index outside 0 to getNumOfColumns() - 1 throws IndexOutOfBoundsException.
        return columns.get(index);
    }

    @Override
    public String toString()
    {
        return columns.toString();
    }
}
