package com.ibm.cognos.aurora.api.query.provider.tabular;

import com.ibm.cognos.aurora.api.query.provider.IMetadataRecord;

/**
 * A discovered column of a table's primary key.
 */
public interface IPrimaryKeyRecord extends IMetadataRecord
{
    String getCatalogName();

    String getSchemaName();

    String getTableName();

    String getColumnName();

    /**
     * The position of the column within a primary key of several columns.
     */
    short getKeySequenceNumber();

    String getPKName();
}
