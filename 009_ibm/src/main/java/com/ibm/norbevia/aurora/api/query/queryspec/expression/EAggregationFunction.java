/*
 * Names the aggregation functions a query expression can select, in a fixed declaration order.
 */
package com.ibm.norbevia.aurora.api.query.queryspec.expression;

/**
 * Aggregation functions supported.
 * 
 */

public enum EAggregationFunction {
    None,
    Total,
    Average,
    Min,
    Max,
    Count,
    CountDistinct,
    Median,
    Variance,
    StdDev;
}
