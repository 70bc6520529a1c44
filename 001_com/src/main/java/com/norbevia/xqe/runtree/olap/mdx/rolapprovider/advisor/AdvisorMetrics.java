package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Collects elapsed times for named advisor tasks plus two coverage figures, and renders them as a
 * trace report. Times are logged in milliseconds and reported in seconds.
 */
public class AdvisorMetrics {

    public AdvisorMetrics() {
        super();
        taskTime = new HashMap<String, AdvisorEvent>();
    }

    /**
     * Identifier of metric (time) for total advisor run.
     * This is the root node in the hierarchy.
     */
    public static final String TOTAL_ADVISOR_RUN = "TotalAdvisorRun";

    /**
     * Identifier of metric (time) for getting fact cardinality.
     */
    public static final String GET_FACT_CARDINALITY = "getFactCardinality";

    /**
     * Identifier of metric (time) for getting slice size.
     */
    public static final String GET_SLICE_CARDINALITY = "getSliceCardinality";

    /**
     * Identifier of metric (time) for getting level cardinality.
     */
    public static final String GET_LEVEL_CARDINALITY = "getLevelCardinality";

    /**
     * Identifier of metric (time) for setup of sampling.
     */
    public static final String SETUP_SAMPLING = "SetupSampling";

    /**
     * Identifier of metric (time) for user defined aggregates strategy.
     */
    public static final String USER_DEFINED_AGGREGATES_STRATEGY = "UserDefinedAggregatesStrategy";

    /**
     * Identifier of metric (time) for last aggregate loaded strategy.
     */
    public static final String LAST_AGGREGATE_LOAD_STRATEGY = "LastAggregateLoadStrategy";

    /**
     * Identifier of metric (time) for all autonomic strategies.
     * This is an internal node.
     */
    public static final String AUTONOMIC_STRATEGY = "AutonomicStrategy";

    /**
     * Identifier of metric (time) for all workload based strategies.
     * This is an internal node.
     */
    public static final String WORKLOAD_BASED_STRATEGY = "WorkloadBasedStrategy";

    /**
     * Identifier of metric (time) for upper slices strategy.
     * This is an internal node.
     */
    public static final String MODEL_BASED_UPPER_SLICES_STRATEGY = "ModelBasedUpperSlicesStrategy";

    /**
     * Identifier of metric (time) for lower slices strategy.
     * This is an internal node.
     */
    public static final String MODEL_BASED_LOWER_SLICES_STRATEGY = "ModelBasedLowerSlicesStrategy";

    /**
     * Identifier of metric (time) for consolidate aggregates strategy.
     */
    public static final String CONSOLIDATE_AGGREGATES_STRATEGY = "ConsolidateAggregatesStrategy";

    /**
     * Identifier of metric (time) for adding dimension slices to candidates list.
     */
    public static final String DEEP_SLICES_CONSIDER_DIMENSION_SLICES = "considerDimensionSlices";

    /**
     * Identifier of metric (time) for adding hierarchy slices to candidates list.
     */
    public static final String DEEP_SLICES_CONSIDER_HIERARCHY_SLICES = "considerHierarchySlices";

    /**
     * Identifier of metric (time) for adding uncovered additive aggregates to candidates list.
     */
    public static final String DEEP_SLICES_CONSIDER_UNCOVERED_AGGREGATES = "considerUncoveredAdditiveAggregates";

    /**
     * Identifier of metric (time) for generalizing candidate aggregates.
     */
    public static final String DEEP_SLICES_GENERALIZE_CANDIDATE_AGGREGATES = "generalizeCandidateAggregates";

    /**
     * Identifier of metric (time) for stacking aggregates.
     */
    public static final String DEEP_SLICES_STACK_AGGREGATES = "recommendStackedAggregates";

    /**
     * Number of milliseconds in a second.
     */
    public static final double THOUSAND = 1000.0;


    /**
     * Logs the elapsed time of a timed task.
     * @param eventName name of timed task (see this class for list of available names).
     * @param time elapsed time in milliseconds.
     */
    public void logEvent(String eventName, long time) {
        // One entry per event name; repeated logs of the same name accumulate in the same
        // AdvisorEvent rather than replacing it.
        AdvisorEvent advisorEvent = taskTime.get(eventName);
        if (advisorEvent == null) {
            advisorEvent = new AdvisorEvent();
            taskTime.put(eventName, advisorEvent);
        }
        advisorEvent.log(time);
    }

    /**
     * Retrieves the number of logged events of a timed task.
     * @param event name of timed task (see this class for list of available names).
     * @return event count.
     */
    public int getEventCount(String event) {
        // An unknown name is answered with a fresh AdvisorEvent that is not stored, so querying
        // never adds entries to the map.
        AdvisorEvent advisorEvent = taskTime.get(event);
        if (advisorEvent == null) {
            advisorEvent = new AdvisorEvent();
        }
        return advisorEvent.getCount();
    }

    /**
     * Retrieves the elapsed time of a timed task.
     * @param event name of timed task (see this class for list of available names).
     * @return elapsed time of all logged events in seconds.
     */
    public double getEventTimeInSeconds(String event) {
        // Unlogged tasks report the time of an empty AdvisorEvent instead of failing, which lets
        // the report sum phases that never ran.
        AdvisorEvent advisorEvent = taskTime.get(event);
        if (advisorEvent == null) {
            advisorEvent = new AdvisorEvent();
        }
        // Converts milliseconds to seconds, for example 2500 ms gives 2.5.
        double seconds = advisorEvent.getTime() / AdvisorMetrics.THOUSAND;
        return seconds;
    }

    /**
     * Retrieves coverage measure for hierarchy slices.
     * @return coverage measure.
     */
    public double getCoverage() {
        return coverage;
    }

    public void setCoverage(double coverage) {
        this.coverage = coverage;
    }

    /**
     * Retrieves coverage measure for dimension slices.
     * @return coverage measure.
     */
    public double getDimensionSliceCoverage() {
        return dimensionSliceCoverage;
    }

    public void setDimensionSliceCoverage(double coverage) {
        this.dimensionSliceCoverage = coverage;
    }

    /**
     * Just a list of timings.
     * @return string containing all of the logged event times.
     */
    public String toTraceString() {

        final double totalTime = getEventTimeInSeconds(TOTAL_ADVISOR_RUN);
        final double dbCardinalityEventTime = getEventTimeInSeconds(GET_FACT_CARDINALITY)
                + getEventTimeInSeconds(GET_SLICE_CARDINALITY)
                + getEventTimeInSeconds(GET_LEVEL_CARDINALITY);

        // Whatever the total run spent outside the three cardinality lookups. For example 12.0s
        // total minus 3.5s of lookups gives 8.5s.
        final double advisorSpecificTime = totalTime - dbCardinalityEventTime;

        StringBuilder results = new StringBuilder();
        results.append(String.format(FORMAT_DESCRIPTION_TIME, "Total Advisor time", TIME_FORMAT.format(totalTime)));
        results.append(String.format(FORMAT_DESCRIPTION_TIME, "  Advisor specific time", TIME_FORMAT.format(advisorSpecificTime)));
        results.append(String.format(FORMAT_DESCRIPTION_TIME, "  Database time", TIME_FORMAT.format(dbCardinalityEventTime)));
        results.append(formatMetric(GET_FACT_CARDINALITY, "    Get fact cardinality"));
        results.append(formatMetric(GET_SLICE_CARDINALITY, "    Get slice cardinality"));
        results.append(formatMetric(GET_LEVEL_CARDINALITY, "    Get level cardinality"));
        results.append('\n');

        // The remainder after subtracting the top-level phases. It can come out negative if a
        // phase is logged outside the total run or logged more than once.
        final double otherPhaseTime = totalTime - getEventTimeInSeconds(SETUP_SAMPLING)
                - getEventTimeInSeconds(AUTONOMIC_STRATEGY)
                - getEventTimeInSeconds(WORKLOAD_BASED_STRATEGY)
                - getEventTimeInSeconds(MODEL_BASED_UPPER_SLICES_STRATEGY)
                - getEventTimeInSeconds(MODEL_BASED_LOWER_SLICES_STRATEGY);
        // The header repeats the total time so that the phase lines below it, together with "Other
        // activity", add up to it.
        results.append(String.format(FORMAT_DESCRIPTION_TIME, "Time by phase", TIME_FORMAT.format(totalTime)));
        results.append(formatMetric(SETUP_SAMPLING, "  Setup sampling"));
        results.append(formatMetric(AUTONOMIC_STRATEGY, "  Autonomic strategy"));
        results.append(formatMetric(WORKLOAD_BASED_STRATEGY, "  Workload based strategy"));
        results.append(formatMetric(MODEL_BASED_UPPER_SLICES_STRATEGY, "  Upper slices strategy"));
        results.append(formatMetric(MODEL_BASED_LOWER_SLICES_STRATEGY, "  Lower slices strategy"));
        // indented to match up with 'setup sampling'
        results.append(String.format(FORMAT_DESCRIPTION_TIME, "  Other activity", TIME_FORMAT.format(otherPhaseTime)));

        results.append(formatMetric(CONSOLIDATE_AGGREGATES_STRATEGY, "Consolidate aggregates"));
        results.append('\n');

        // Time in the lower slices strategy not accounted for by its four timed sub-steps.
        // Generalizing candidates is not subtracted here and is reported on its own line.
        final double modelBasedLowerStrategyTime = getEventTimeInSeconds(MODEL_BASED_LOWER_SLICES_STRATEGY)
                - getEventTimeInSeconds(DEEP_SLICES_CONSIDER_DIMENSION_SLICES)
                - getEventTimeInSeconds(DEEP_SLICES_CONSIDER_HIERARCHY_SLICES)
                - getEventTimeInSeconds(DEEP_SLICES_CONSIDER_UNCOVERED_AGGREGATES)
                - getEventTimeInSeconds(DEEP_SLICES_STACK_AGGREGATES);

        results.append(formatMetric(MODEL_BASED_LOWER_SLICES_STRATEGY,"Lower slices strategy"));
        results.append(formatMetric(DEEP_SLICES_CONSIDER_DIMENSION_SLICES, "  Consider dimension slices"));
        results.append(formatMetric(DEEP_SLICES_CONSIDER_HIERARCHY_SLICES, "  Consider hierarchy slices"));
        results.append(formatMetric(DEEP_SLICES_CONSIDER_UNCOVERED_AGGREGATES, "  Consider uncovered candidates"));
        results.append(formatMetric(DEEP_SLICES_STACK_AGGREGATES, "  Consider stacked candidates"));
        results.append(String.format(FORMAT_DESCRIPTION_TIME, "  Other deep slice activity", TIME_FORMAT.format(modelBasedLowerStrategyTime)));

        results.append(formatMetric(DEEP_SLICES_GENERALIZE_CANDIDATE_AGGREGATES, "Generalize candidates"));
        results.append('\n');

        results.append("Model coverage \n");
        results.append(String.format(FORMAT_DESCRIPTION_TIME, "  Dimension slice coverage", coverageAsString(dimensionSliceCoverage)));
        results.append(String.format(FORMAT_DESCRIPTION_TIME, "  Hierarchy slice coverage", coverageAsString(coverage)));
        return results.toString();
    }

    /**
     * Creates output for a single metric (timer log).
     * @param eventName identifier of timed task.
     * @param description description of timed task.
     * @return formatted string.
     */
    private String formatMetric(String eventName, String description) {
        String formattedTime;
        // The count column is shown only when a task was logged more than once, so single runs
        // keep the shorter layout.
        if (getEventCount(eventName) > 1) {
            formattedTime = String.format(FORMAT_DESCRIPTION_TIME_COUNT, description,
                    TIME_FORMAT.format(getEventTimeInSeconds(eventName)), getEventCount(eventName));
        } else {
            formattedTime = String.format(FORMAT_DESCRIPTION_TIME, description,
                    TIME_FORMAT.format(getEventTimeInSeconds(eventName)));
        }
        return formattedTime;
    }

    /**
     * Formats numeric coverage value with one decimal and a percent sign.
     * @param number coverage result.
     * @return formatted percentage.
     */
    private String coverageAsString(double number) {
        // The value is printed as given with one decimal, so it must already be a percentage:
        // 42.25 prints as "42.3%" (rounding may differ with locale).
        return String.format("%.1f", number) + '%';
    }

    private HashMap<String, AdvisorEvent> taskTime;

    private double dimensionSliceCoverage = 0.0;

    private double coverage = 0.0;

    /**
     * Description left-aligned in 32 columns, time right-aligned in 15, and the count in 10 with
     * grouping separators.
     */
    private static final String FORMAT_DESCRIPTION_TIME_COUNT = "%-32s %15s %,10d \n";

    private static final String FORMAT_DESCRIPTION_TIME = "%-32s %15s \n";

    /**
     * Three decimals with a literal "s" suffix, for example 1234.5 prints as "1,234.500s".
     */
    private static final DecimalFormat TIME_FORMAT = new DecimalFormat("#,##0.000s");
}
