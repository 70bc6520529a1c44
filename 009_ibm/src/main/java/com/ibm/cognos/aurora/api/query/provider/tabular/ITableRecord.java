/*
 * One table or view, placed by catalog and schema name. Column and key records refer back to it
 * through the same three names.
 */
package com.ibm.cognos.aurora.api.query.provider.tabular;

import com.ibm.cognos.aurora.api.query.provider.IMetadataRecord;

/**
 * A discovered table or view.
 */
public interface ITableRecord extends IMetadataRecord
{
    String getCatalogName();

    String getSchemaName();

    String getTableName();

    String getTableType();

    String getRemarks();
}
