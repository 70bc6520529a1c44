package com.ibm.cognos.aurora.api.model.physical;

/**
 * The kinds of physical model: cubes or tables.
 */
public enum EPhysicalModelType
{
    /**
     * This is chosen when a factory creates a model, and getType reports it back.
     */
    OLAP,
    RELATIONAL
}
