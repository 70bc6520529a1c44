/*
 * One measure as discoverMeasures returns it, placed down to dimension, hierarchy and level like a
 * member. It also carries a value data type and an aggregate type.
 */
package com.ibm.cognos.aurora.api.query.provider.dim;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.query.provider.IMetadataRecord;

/**
 * A discovered measure of a cube.
 */
public interface IMeasureRecord extends IMetadataRecord
{
    String getCatalogName();

    String getCubeName();

    String getDimensionUniqueName();

    String getHierarchyUniqueName();

    String getLevelUniqueName();

    int getLevelNumber();

    String getName();

    String getUniqueName();

    String getCaption();

    IDataType getDataType();

    /**
     * Any EAggregateType may come back here, including UNKNOWN and NONE.
     */
    EAggregateType getAggregateType();
}
