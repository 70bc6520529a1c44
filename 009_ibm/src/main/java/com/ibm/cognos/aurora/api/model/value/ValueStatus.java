package com.ibm.cognos.aurora.api.model.value;

/**
 * Whether a value holds data: OK, NULL (no data), ERROR (the data could not be computed) or
 * DIV_BY_ZERO (the data is the result of a division by zero).
 */
public enum ValueStatus
{
    /**
     * ValueBase writes the ordinal in binary and the name as text; reordering or renaming the
     * constants breaks stored values.
     */
    OK,
    NULL,
    ERROR,
    DIV_BY_ZERO
}
