/*
 * The record for one database catalog in tabular discovery; it carries only the catalog name.
 */
package com.ibm.cognos.aurora.api.query.provider.tabular;

import com.ibm.cognos.aurora.api.query.provider.IMetadataRecord;

/**
 * A discovered database catalog.
 */
public interface ICatalogRecord extends IMetadataRecord
{
    String getCatalogName();
}
