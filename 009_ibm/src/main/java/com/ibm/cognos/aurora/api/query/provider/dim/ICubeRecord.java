/*
 * One cube as discoverCubes returns it. Its catalog and cube names are the pair that the other dim
 * records, queries and openCellAccessor use to name this cube.
 */
package com.ibm.cognos.aurora.api.query.provider.dim;

import com.ibm.cognos.aurora.api.query.provider.IMetadataRecord;
import java.util.Date;

/**
 * A discovered cube.
 */
public interface ICubeRecord extends IMetadataRecord
{
    String getCatalogName();

    String getCubeName();

    String getCaption();

    String getMeasureDimension();

    String getTimeDimension();

    Date getLastSchemaUpdate();

    Date getLastDataUpdate();
}
