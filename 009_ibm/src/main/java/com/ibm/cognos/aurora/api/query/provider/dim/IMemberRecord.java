/*
 * One member as discoverMembers, discoverHierarchyRootMembers, axis tuples and the slicer return
 * it. It is placed down to its level and reaches its parent only through a unique name and a
 * level.
 */
package com.ibm.cognos.aurora.api.query.provider.dim;

import com.ibm.cognos.aurora.api.query.provider.IMetadataRecord;

/**
 * A discovered member of a hierarchy.
 */
public interface IMemberRecord extends IMetadataRecord
{
    String getCatalogName();

    String getCubeName();

    String getDimensionUniqueName();

    String getHierarchyUniqueName();

    String getLevelUniqueName();

    int getLevelNumber();

    int getDepth();

    String getName();

    String getUniqueName();

    String getCaption();

    String getDescription();

    EMemberType getMemberType();

    ERollupType getRollupType();

    long getChildrenCardinality();

    /**
     * This gives a count of parents, but only one parent unique name is exposed here.
     */
    int getParentCount();

    int getParentLevel();

    String getParentUniqueName();

    long getOrdinal();
}
