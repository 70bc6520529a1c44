/*
 * Declares the string values used for rollup aggregates: one constant named ROLLUP_AGGREGATE, then
 * one name for each aggregate kind, from none and calculated through the statistical ones.
 * Undefined and unknown have names of their own.
 */
package com.norbevia.xqe.ast.v5Exp;

public interface IV5RollupAggregateEnumConstants
{
    /**
     * Unlike the constants below, this one has no _NAME suffix, and its value is not one of the
     * aggregate kind names.
     */
    public static final String ROLLUP_AGGREGATE = "rollupAggregate"; //$NON-NLS-1$
    /**
     * Undefined and unknown are two separate names with different string values, so they must not
     * be merged.
     */
    public static final String UNDEFINED_NAME = "undefined"; //$NON-NLS-1$
    public static final String NONE_NAME = "none"; //$NON-NLS-1$
    public static final String CALCULATED_NAME = "calculated"; //$NON-NLS-1$
    public static final String TOTAL_NAME = "total"; //$NON-NLS-1$
    public static final String COUNT_NAME = "count"; //$NON-NLS-1$
    public static final String COUNT_DISTINCT_NAME = "countDistinct"; //$NON-NLS-1$
    public static final String AVERAGE_NAME = "average"; //$NON-NLS-1$
    public static final String MINIMUM_NAME = "minimum"; //$NON-NLS-1$
    public static final String MAXIMUM_NAME = "maximum"; //$NON-NLS-1$
    public static final String MEDIAN_NAME = "median"; //$NON-NLS-1$
    public static final String VARIANCE_NAME = "variance"; //$NON-NLS-1$
    public static final String STANDARD_DEVIATION_NAME = "standardDeviation"; //$NON-NLS-1$
    public static final String UNKNOWN_NAME = "unknown"; //$NON-NLS-1$

}
