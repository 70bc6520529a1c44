package com.ibm.cognos.aurora.api.model.physical.olap;

import java.util.List;

/**
 * A level of a hierarchy, the properties its members have and its members.
 */
public interface IOlapLevel extends IOlapMetadata
{
    IOlapCube getCube();

    IOlapDimension getDimension();

    IOlapHierarchy getHierarchy();

    /**
     * This is the depth of the level within its hierarchy.
     */
    int getLevelNumber();

    long getCardinality();

    List<IOlapMemberProperty> getMemberProperties();

    IOlapMemberProperty findMemberProperty(String propertyUniqueName);

    /**
     * Fetches every member of the level; getCardinality gives how many to expect.
     */
    List<IOlapMember> fetchMembers();
}
