package com.ibm.cognos.aurora.api.query.provider.dim;

/**
 * How a member adds into its parent: UNKNOWN when it isn't known, ROLLUP when it adds in with its weight.
 */
public enum ERollupType
{
    UNKNOWN,
    /**
     * ROLLUP members add into their parent with their weight.
     */
    ROLLUP
}
