package com.ibm.cognos.aurora.api.model.physical.rel;

/**
 * Whether a column can hold nulls (as the database's metadata says).
 */
public enum ENullable
{
    NO_NULLS,
    NULLABLE,
    /**
     * Used when the database's metadata doesn't say either way.
     */
    UNKNOWN
}
