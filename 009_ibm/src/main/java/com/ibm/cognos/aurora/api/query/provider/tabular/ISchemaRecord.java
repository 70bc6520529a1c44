/*
 * One database schema, identified by its catalog name and schema name together, as the tables and
 * columns beneath it are.
 */
package com.ibm.cognos.aurora.api.query.provider.tabular;

import com.ibm.cognos.aurora.api.query.provider.IMetadataRecord;

/**
 * A discovered database schema.
 */
public interface ISchemaRecord extends IMetadataRecord
{
    String getCatalogName();

    String getSchemaName();
}
