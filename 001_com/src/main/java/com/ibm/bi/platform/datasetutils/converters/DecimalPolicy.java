package com.ibm.bi.platform.datasetutils.converters;

/**
 * How a decimal type wider than a Parquet file can hold is narrowed (see
 * MetadataUtils.adjustDecimalType).
 */
public enum DecimalPolicy
{
    /**
     * Keep the integer digits and drop fractional digits (values are truncated to the narrower
     * scale).
     */
    LEAST_SIGNIFICANT_DIGITS_REMOVAL,
    /**
     * Keep the scale and drop integer-digit capacity (a value that doesn't fit is rounded to fewer
     * fractional digits, and fails when its integer part alone is too long).
     */
    MOST_SIGNIFICANT_DIGITS_REMOVAL
}
