package com.norbevia.xqe.bibus.rolap.aggregateAdvisor;

/**
 * Inclusive bounds of the long-valued advisor options.
 */
public enum AggregateAdvisorOptionValueConstraintLong {
	/** Bytes the in-memory aggregates may take. */
	IN_MEMORY_AGGREGATES_LIMIT(AggregateAdvisorOptionName.IN_MEMORY_AGGREGATES_LIMIT, 0L, Long.MAX_VALUE),
	/** Bytes the in-database aggregates may take. */
	IN_DATABASE_AGGREGATES_LIMIT(AggregateAdvisorOptionName.IN_DATABASE_AGGREGATES_LIMIT, 0L, Long.MAX_VALUE),
	/** Milliseconds since the epoch (or since midnight when days of the week are given). */
	START_TIME(AggregateAdvisorOptionName.START_TIME, 0L, Long.MAX_VALUE),
	/**
	 * Same unit as START_TIME. These bounds only reject negative values; nothing here checks that
	 * the end follows the start.
	 */
	END_TIME(AggregateAdvisorOptionName.END_TIME, 0L, Long.MAX_VALUE);

	private final AggregateAdvisorOptionName option;
	private final long minValue;
	private final long maxValue;

	private AggregateAdvisorOptionValueConstraintLong(AggregateAdvisorOptionName theOption, long min, long max) {
		option = theOption;
		minValue = min;
		maxValue = max;
	}

	public long getMinValue() {
		return minValue;
	}

	public long getMaxValue() {
		return maxValue;
	}

	/**
	 * Returns the constraint of the option with the given name, or null if it has none.
	 */
	public static AggregateAdvisorOptionValueConstraintLong getValue(String optionName) {
		// Case-sensitive match on the wire name. Options not listed here return null.
		for (AggregateAdvisorOptionValueConstraintLong constraint : values()) {
			if (constraint.option.toString().equals(optionName)) {
				return constraint;
			}
		}
		return null;
	}
}
