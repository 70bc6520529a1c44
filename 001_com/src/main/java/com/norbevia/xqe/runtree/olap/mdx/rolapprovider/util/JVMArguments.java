package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util;

import java.util.Arrays;
import java.util.List;

/**
 * Reads tuning values from JVM system properties (-Dname=value) and falls back to the built-in
 * defaults.
 */
public class JVMArguments {

	//
	// Public Interface
	//

	/**
	 * @see #getAutonomicAggregateOptimizeServerTaskInitialDelay
	 */
	private static final String ARGUMENT_NAME_AUTONOMIC_AGGREGATE_OPTIMIZE_SERVER_TASK_INITIAL_DELAY = "autonomicAggregateOptimizeServerTaskInitialDelay";
	/**
	 * Value is in milliseconds: 3600000 ms equals 60 × 60 × 1000, which is one hour.
	 */
	private static final String ARGUMENT_DEFAULT_VALUE_AUTONOMIC_AGGREGATE_OPTIMIZE_SERVER_TASK_INITIAL_DELAY = "3600000"; // 1 hour
	/**
	 * @return long representing time delay in milliseconds for first Autonomic Aggregate Optimize Server Task to execute.
	 */
	public static long getAutonomicAggregateOptimizeServerTaskInitialDelay() {
		return getArgumentValueAsLong(ARGUMENT_NAME_AUTONOMIC_AGGREGATE_OPTIMIZE_SERVER_TASK_INITIAL_DELAY, ARGUMENT_DEFAULT_VALUE_AUTONOMIC_AGGREGATE_OPTIMIZE_SERVER_TASK_INITIAL_DELAY);
	}
	
	/**
	 * @see #getAutonomicAggregateOptimizeServerTaskSubsequentDelay
	 */
	private static final String ARGUMENT_NAME_AUTONOMIC_AGGREGATE_OPTIMIZE_SERVER_TASK_SUBSEQUENT_DELAY = "autonomicAggregateOptimizeServerTaskSubsequentDelay";
	private static final String ARGUMENT_DEFAULT_VALUE_AUTONOMIC_AGGREGATE_OPTIMIZE_SERVER_TASK_SUBSEQUENT_DELAY = "3600000"; // 1 hour
	/**
	 * @return long representing time delay in milliseconds for each subsequent Autonomic Aggregate Optimize Server Task to execute.
	 */
	public static long getAutonomicAggregateOptimizeServerTaskSubsequentDelay() {
		return getArgumentValueAsLong(ARGUMENT_NAME_AUTONOMIC_AGGREGATE_OPTIMIZE_SERVER_TASK_SUBSEQUENT_DELAY, ARGUMENT_DEFAULT_VALUE_AUTONOMIC_AGGREGATE_OPTIMIZE_SERVER_TASK_SUBSEQUENT_DELAY);
	}
	
	/**
	 * @see #getAutonomicLoggingWriteQuerySummaryInfoInterval
	 */
	private static final String ARGUMENT_NAME_AUTONOMIC_LOGGING_WRITE_QUERY_SUMMARY_INFO_INTERVAL = "autonomicLoggingWriteQuerySummaryInfoInterval";
	/**
	 * The value is a count of queries, not a time.
	 */
	private static final String ARGUMENT_DEFAULT_VALUE_AUTONOMIC_LOGGING_WRITE_QUERY_SUMMARY_INFO_INTERVAL = "100";
	/**
	 * @return a value representing the number of queries between each log message that summarizes the current number of executing queries and queries that this servers has processed.
	 */	
	public static int getAutonomicLoggingWriteQuerySummaryInfoInterval() {		
		return getArgumentValueAsInt(ARGUMENT_NAME_AUTONOMIC_LOGGING_WRITE_QUERY_SUMMARY_INFO_INTERVAL, ARGUMENT_DEFAULT_VALUE_AUTONOMIC_LOGGING_WRITE_QUERY_SUMMARY_INFO_INTERVAL);
	}
	
	//
	// Helper Methods
	//
	
	/**
	 * Retrieve the value of the given property from the list of system properties as a string list.
	 * @param argumentName name of the argument to retrieve the value of.
	 * @param argumentValueDelimeter delimeter string used to split argument value.
	 * @return the value of Java system property as a string list.
	 */
	private static List<String> getArgumentValueAsStringList(String argumentName, String argumentValueDelimeter) {
		// A missing property yields "", and splitting that gives a one-element list holding an
		// empty string, not an empty list. The delimiter is a regular expression, so characters
		// such as "|" or "." must be escaped.
		String delimitedString = System.getProperty(argumentName, "");
		String[] stringArray = delimitedString.split(argumentValueDelimeter);
		return Arrays.asList(stringArray);
	}
	
	/**
	 * Retrieve the value of the given property from the list of system properties as a long.
	 * @param argumentName name of the argument to retrieve the value of.
	 * @param argumentDefaultValue default value returned if argumentName could not be found in list of system properties.
	 * @return the value of Java system property as a long.
	 */
	private static long getArgumentValueAsLong(String argumentName, String argumentDefaultValue) {
		String argumentValue = System.getProperty(argumentName, argumentDefaultValue);
		// A property that is set but is not a valid long, including an empty value, throws
		// NumberFormatException. The default is not used as a fallback in that case.
		return Long.parseLong(argumentValue);
	}
	
	/**
	 * Retrieve the value of the given property from the list of system properties as an integer.
	 * @param argumentName name of the argument to retrieve the value of.
	 * @param argumentDefaultValue default value returned if argumentName could not be found in list of system properties.
	 * @return the value of Java system property as a integer.
	 */
	private static int getArgumentValueAsInt(String argumentName, String argumentDefaultValue) {
		String argumentValue = System.getProperty(argumentName, argumentDefaultValue);
		// The same applies here. A non-integer or out-of-range value throws NumberFormatException
		// instead of using the default.
		return Integer.parseInt(argumentValue);
	}
	
}
