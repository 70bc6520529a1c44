/*
 * Exposes a cube dimension's cube, ordinal, cardinality and dimension type, whether it is the
 * measure or time dimension, and its hierarchies, found by unique name or taken as the default.
 */
package com.ibm.cognos.aurora.api.model.physical.olap;

import com.ibm.cognos.aurora.api.query.provider.dim.EDimensionType;

import java.util.List;

/**
 * A dimension of a cube and its hierarchies.
 */
public interface IOlapDimension extends IOlapMetadata
{
    IOlapCube getCube();

    int getOrdinal();

    long getCardinality();

    EDimensionType getDimensionType();

    boolean isMeasureDimension();

    boolean isTimeDimension();

    List<IOlapHierarchy> getHierarchies();

    IOlapHierarchy findHierarchy(String hierarchyUniqueName);

    IOlapHierarchy getDefaultHierarchy();
}
