package com.ibm.cognos.aurora.api.query.provider.dim;

/**
 * How a measure's values add up along its dimensions.
 */
public enum EAggregateType
{
    /**
     * UNKNOWN is for measures whose aggregation is not known.
     */
    UNKNOWN,
    SUM,
    COUNT,
    MIN,
    MAX,
    AVG,
    VAR,
    STD,
    DISTINCT_COUNT,
    NONE,
    CALCULATED
}
