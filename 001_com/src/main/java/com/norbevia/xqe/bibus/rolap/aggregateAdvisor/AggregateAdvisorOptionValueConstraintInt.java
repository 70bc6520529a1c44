package com.norbevia.xqe.bibus.rolap.aggregateAdvisor;

/**
 * Inclusive bounds of the int-valued advisor options.
 */
public enum AggregateAdvisorOptionValueConstraintInt {
	/** Minutes the advisor may run. */
	RUN_TIME_LIMIT(AggregateAdvisorOptionName.RUN_TIME_LIMIT, 1, Integer.MAX_VALUE),
	/** Bit mask of the days of the week, one bit a day. */
	DAYS_OF_THE_WEEK(AggregateAdvisorOptionName.DAYS_OF_THE_WEEK, 0, 0x7F),
	/** The number of most-run reports to analyze. */
	REPORT_USAGE(AggregateAdvisorOptionName.REPORT_USAGE, 0, Integer.MAX_VALUE);

	/**
	 * Bounds are looked up through this option's wire name.
	 */
	private final AggregateAdvisorOptionName option;
	private final int minValue;
	private final int maxValue;

	private AggregateAdvisorOptionValueConstraintInt(AggregateAdvisorOptionName theOption, int min, int max) {
		option = theOption;
		minValue = min;
		maxValue = max;
	}

	/**
	 * For DAYS_OF_THE_WEEK the maximum 0x7F = 127 sets all seven day bits.
	 */
	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	/**
	 * Returns the constraint of the option with the given name, or null if it has none.
	 */
	public static AggregateAdvisorOptionValueConstraintInt getValue(String optionName) {
		// Case-sensitive match on the wire name. Only the three options above have int bounds; any
		// other name gives null, meaning unbounded.
		for (AggregateAdvisorOptionValueConstraintInt constraint : values()) {
			if (constraint.option.toString().equals(optionName)) {
				return constraint;
			}
		}
		return null;
	}
}
