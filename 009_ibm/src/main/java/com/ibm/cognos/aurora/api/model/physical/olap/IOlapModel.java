package com.ibm.cognos.aurora.api.model.physical.olap;

import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;

import java.util.List;

/**
 * The cubes of a data source.
 */
public interface IOlapModel extends IPhysicalModel
{
    /**
     * These are the data source's cubes, typed for cube models.
     */
    List<IOlapCube> getCubes();
}
