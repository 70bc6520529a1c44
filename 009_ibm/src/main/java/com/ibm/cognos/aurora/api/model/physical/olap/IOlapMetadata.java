package com.ibm.cognos.aurora.api.model.physical.olap;

import com.ibm.cognos.aurora.api.model.physical.IPhysicalMetadata;

/**
 * An object of a cube model: its name, caption and unique name as the provider gives them.
 */
public interface IOlapMetadata extends IPhysicalMetadata
{
    /**
     * This is the model the object belongs to, typed as a cube model.
     */
    IOlapModel getOlapModel();

    String getName();

    String getCaption();

    String getUniqueName();
}
