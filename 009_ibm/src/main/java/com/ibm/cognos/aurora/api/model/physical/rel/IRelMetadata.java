package com.ibm.cognos.aurora.api.model.physical.rel;

import com.ibm.cognos.aurora.api.model.physical.IPhysicalMetadata;

/**
 * An object of a relational model.
 */
public interface IRelMetadata extends IPhysicalMetadata
{
    /**
     * This is the model the object belongs to, typed as a relational model.
     */
    IRelModel getRelModel();
}
