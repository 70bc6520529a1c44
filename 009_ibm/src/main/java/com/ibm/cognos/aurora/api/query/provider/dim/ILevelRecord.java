/*
 * One level as discoverLevels returns it, placed by catalog, cube, dimension and hierarchy unique
 * names. Its unique name and number are what the measure, member and property records refer to.
 */
package com.ibm.cognos.aurora.api.query.provider.dim;

import com.ibm.cognos.aurora.api.query.provider.IMetadataRecord;

/**
 * A discovered level of a hierarchy.
 */
public interface ILevelRecord extends IMetadataRecord
{
    String getCatalogName();

    String getCubeName();

    String getDimensionUniqueName();

    String getHierarchyUniqueName();

    String getName();

    String getUniqueName();

    String getCaption();

    int getLevelNumber();

    long getCardinality();
}
