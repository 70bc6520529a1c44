/*
 * The record type that discoverCatalogs returns, one per catalog, carrying only the catalog name.
 */
package com.ibm.cognos.aurora.api.query.provider.dim;

import com.ibm.cognos.aurora.api.query.provider.IMetadataRecord;

/**
 * A discovered catalog.
 */
public interface ICatalogRecord extends IMetadataRecord
{
    String getCatalogName();
}
