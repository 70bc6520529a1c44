/*
 * Exposes a level member's cube, hierarchy, level, parent unique name, ordinal and children
 * cardinality.
 */
package com.ibm.cognos.aurora.api.model.physical.olap;

/**
 * A member of a level.
 */
public interface IOlapMember extends IOlapMetadata
{
    IOlapCube getCube();

    IOlapHierarchy getHierarchy();

    IOlapLevel getLevel();

    String getParentUniqueName();

    long getOrdinal();

    long getChildrenCardinality();
}
