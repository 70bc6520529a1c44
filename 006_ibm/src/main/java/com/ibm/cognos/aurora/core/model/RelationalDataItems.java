/*
 * Reads the table and column names behind a data item whose physical metadata is a relational
 * column. Any other metadata, or none, ends in an XQERuntimeException that names the data item.
 */
package com.ibm.cognos.aurora.core.model;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalMetadata;
import com.ibm.cognos.aurora.api.model.physical.rel.IRelColumn;
import com.ibm.cognos.aurora.core.expert.exception.XQERuntimeException;

/**
 * The table and column a data item of a relational source reads.
 */
public final class RelationalDataItems
{
    private RelationalDataItems()
    {
    }

    private static IRelColumn getColumn(IDataItem dataItem)
    {
        IPhysicalMetadata md = dataItem.getPhysicalMetadata();
        // instanceof is false for null, so a data item with no physical metadata takes this path
        // too.
        if (!(md instanceof IRelColumn))
        {
            throw new XQERuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam,
                "Data item is not a relational column: " + dataItem.getName());
        }
        return (IRelColumn) md;
    }

    public static String getTableName(IDataItem dataItem)
    {
        // Goes through the column's own table, so the table name always matches the column that
        // getColumnName would read.
        return getColumn(dataItem).getTable().getTableName();
    }

    public static String getColumnName(IDataItem dataItem)
    {
        return getColumn(dataItem).getColumnName();
    }
}
