package com.ibm.cognos.aurora.api.storage.data.tabular;

import java.util.List;

/**
 * A table to create: its name, its identifier in the database, its columns and its unique and
 * primary key columns.
 */
public interface ITableDescriptor
{
    String getName();

    String getIdentifier();

    List<IColumnDescriptor> getColumns();

    IColumnDescriptor getColumn(String name);

    /**
     * Given as column names rather than descriptors; look each one up with getColumn.
     */
    String[] getUniqueColumns();

    String[] getPrimaryKeyColumns();
}
