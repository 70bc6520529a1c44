/*
 * One hierarchy as discoverHierarchies returns it, placed by catalog, cube and dimension unique
 * name. Its unique name is what the level, measure, member and property records give as
 * getHierarchyUniqueName.
 */
package com.ibm.cognos.aurora.api.query.provider.dim;

import com.ibm.cognos.aurora.api.query.provider.IMetadataRecord;

/**
 * A discovered hierarchy of a dimension.
 */
public interface IHierarchyRecord extends IMetadataRecord
{
    String getCatalogName();

    String getCubeName();

    String getDimensionUniqueName();

    String getName();

    String getUniqueName();

    String getCaption();

    int getOrdinal();

    long getCardinality();

    /**
     * The default and all members come back as plain strings, not member records.
     */
    String getDefaultMember();

    String getAllMember();

    int getStructure();

    boolean isParentChild();

    boolean isRagged();

    boolean isBalanced();
}
