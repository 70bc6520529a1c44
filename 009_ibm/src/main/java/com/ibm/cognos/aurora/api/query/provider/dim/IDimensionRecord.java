/*
 * One dimension as discoverDimensions returns it, tied to its cube by catalog and cube name. Its
 * unique name is what the hierarchy, level, member and property records give as
 * getDimensionUniqueName.
 */
package com.ibm.cognos.aurora.api.query.provider.dim;

import com.ibm.cognos.aurora.api.query.provider.IMetadataRecord;

/**
 * A discovered dimension of a cube.
 */
public interface IDimensionRecord extends IMetadataRecord
{
    String getCatalogName();

    String getCubeName();

    String getName();

    String getUniqueName();

    String getCaption();

    int getOrdinal();

    long getCardinality();

    EDimensionType getDimensionType();

    String getDefaultHierarchy();
}
