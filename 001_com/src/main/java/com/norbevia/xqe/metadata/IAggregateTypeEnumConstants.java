package com.norbevia.xqe.metadata;

public interface IAggregateTypeEnumConstants
{

	/**
	 * Strings used to define the <code>AggregateTypeEnum</code> values.
	 */
	String STR_CALCULATED = "calculated"; // 'calculated' values
											// - result of a calculation
	String STR_COUNT = "count"; // 'count' - simple count
	/**
	 * These values are compared exactly and case-sensitively by the AggregateTypeEnum lookups.
	 */
	String STR_COUNTDISTINCT = "countDistinct"; // 'countDistinct' - count
												// distinct values.
	String STR_MAXIMUM = "maximum"; // 'maximum' - maximum value.
	String STR_MEDIAN = "median"; // 'median' - median value.
	String STR_MINIMUM = "minimum"; // 'minimum' - minimum value.
	String STR_NONE = "none"; // 'none' - no aggregation rule.
	String STR_UNSUPPORTED = "unsupported"; // 'unsupported' - unsupported
											// aggregation rule.
	String STR_STANDARDDEVIATION = "standardDeviation"; // 'standardDeviation'
														// - standard
														// deviation.
	String STR_VARIANCE = "variance"; // 'variance' - variance.
	String STR_AVERAGE = "average"; // 'average' - average.

	String STR_AUTOMATIC = "automatic";

	/**
	 * UNKNOWN_AGGR and V5_UNKNOWN_AGGR are equal, but MODEL_UNKNOWN_AGGR is lower case.
	 */
	String UNKNOWN_AGGR = "UNKNOWN";

	String V5_UNKNOWN_AGGR = "UNKNOWN"; // We don't know of this one in
									// V5.

	// Used by the metadata model for determining the aggregate type.
	String MODEL_UNKNOWN_AGGR = "unknown";

}
