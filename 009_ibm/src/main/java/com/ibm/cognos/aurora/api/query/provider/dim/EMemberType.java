package com.ibm.cognos.aurora.api.query.provider.dim;

/**
 * The kind of a dimension member.
 */
public enum EMemberType
{
    UNKNOWN,
    REGULAR,
    /**
     * ALL is the member that spans the whole hierarchy.
     */
    ALL,
    MEASURE,
    FORMULA
}
