package com.ibm.cognos.aurora.api.model.physical;

/**
 * Makes empty physical models of a kind.
 */
public interface IPhysicalModelFactory
{
    /**
     * Returns an empty model of the kind; its objects are made through createMetadata.
     */
    IPhysicalModel create(EPhysicalModelType type);
}
