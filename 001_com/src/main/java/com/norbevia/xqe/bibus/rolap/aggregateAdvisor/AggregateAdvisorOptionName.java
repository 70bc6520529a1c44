package com.norbevia.xqe.bibus.rolap.aggregateAdvisor;

/**
 * The options a client may pass with an advisor request. The text of each (toString) is the name
 * sent on the wire and used on the sample client's command line; the value type says how the
 * option's text value is read.
 */
public enum AggregateAdvisorOptionName {
	/**
	 * The value type decides how the text is read. Int and long options may also have bounds in
	 * the constraint enums.
	 */
	INCLUDE_WORKLOAD_INFO("includeWorkloadInfo", boolean.class),
	USE_WORKLOAD_ONLY("useWorkloadOnly", boolean.class),
	USER_DEFINED_AGGREGATES_ONLY("userDefinedAggregatesOnly", boolean.class),
	IN_MEMORY_AGGREGATES_LIMIT("inMemoryAggregatesLimit", long.class),
	IN_DATABASE_AGGREGATES_LIMIT("inDatabaseAggregatesLimit", long.class),
	RUN_TIME_LIMIT("runTimeLimit", int.class),
	START_TIME("startTime", long.class),
	END_TIME("endTime", long.class),
	DAYS_OF_THE_WEEK("daysOfTheWeek", int.class),
	PACKAGE_NAMES("packageNames", String.class),
	REPORT_NAMES("reportNames", String.class),
	USER_NAMES("userNames", String.class),
	REPORT_USAGE("reportUsage", int.class),
	/**
	 * "userID" and "startTime" are also names in AggregateAdvisorPropertyName, so the same text
	 * resolves differently depending on the enum it is looked up in.
	 */
	USER_ID("userID", String.class);

	private final String name;
	private final Class<?> valueType;

	private AggregateAdvisorOptionName(String theName, Class<?> theValueType) {
		name = theName;
		valueType = theValueType;
	}

	public Class<?> getValueType() {
		return valueType;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Returns the option whose name is the given text, or null if none matches.
	 */
	public static AggregateAdvisorOptionName getOption(String text) {
		// Linear, case-sensitive scan. A null text matches nothing and returns null.
		for (AggregateAdvisorOptionName option : values()) {
			if (option.name.equals(text)) {
				return option;
			}
		}
		return null;
	}
}
