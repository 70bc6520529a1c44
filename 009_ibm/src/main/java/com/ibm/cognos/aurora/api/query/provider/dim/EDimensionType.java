package com.ibm.cognos.aurora.api.query.provider.dim;

/**
 * The kind of a cube dimension.
 */
public enum EDimensionType
{
    /**
     * MEASURE is the dimension that holds a cube's measures.
     */
    UNKNOWN,
    REGULAR,
    TIME,
    MEASURE
}
