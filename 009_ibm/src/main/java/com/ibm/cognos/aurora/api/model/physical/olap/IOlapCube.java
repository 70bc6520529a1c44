package com.ibm.cognos.aurora.api.model.physical.olap;

import com.ibm.cognos.aurora.api.query.provider.dim.ETreeOp;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

/**
 * A cube: its dimensions (one of them the measures, one perhaps time) and when its schema and
 * data last changed.
 */
public interface IOlapCube extends IOlapMetadata
{
    String getCatalogName();

    Date getLastSchemaUpdate();

    Date getLastDataUpdate();

    List<IOlapDimension> getDimensions();

    IOlapDimension findDimension(String dimensionUniqueName);

    /**
     * This is the dimension whose members are the cube's measures.
     */
    IOlapDimension getMeasureDimension();

    /**
     * This may be null, since a cube need not have a time dimension.
     */
    IOlapDimension getTimeDimension();

    /**
     * @return the members related to the member as the tree operations say (itself, its children,
     *         its ancestors, ...).
     */
    List<IOlapMember> fetchMembers(String memberUniqueName, EnumSet<ETreeOp> treeOps);
}
