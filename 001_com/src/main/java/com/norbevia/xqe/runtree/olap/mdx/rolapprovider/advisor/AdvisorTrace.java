package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QuerySummaryInfo;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QuerySummaryInfoLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

/**
 * Methods for generating very simple and repeatable trace strings.
 */
public class AdvisorTrace {

    private static final String NEW_LINE = "\n";
    private static final String PREFIX = "* ";
    private static final String BLOCK_HEADER_SEPARATOR = "*******************************************************************************\n";
    private static final int DEFAULT_BLOCK_HEADER_WIDTH = 100;
    private static final String MAJOR_HEADING_PADDING = "***";
    private static final String NAME_FORMAT = "%-40s";
    private static final String NAME_SEPARATOR = " - ";
    private static final String COMMASPACE_STR = ", ";
    private static final String CALCULATED_STR = "(calculated)";
    // Minimum width of the aggregate name column.
    private static final int AGGREGATE_NAME_MINIMUM_LENGTH = 60;
    private static final String COLUMN_ADDITIVE = "Additive?";
    private static final String COLUMN_DIM_ID = "DimId";

    private static final String COLUMN_ID = "Id";
    private static final String COLUMN_DEPTH = "Depth";

    private static final String MEASURES_HEADING = "[Measures]";

    private static final double THOUSAND = 1000.0;
    private static final DecimalFormat TIME_FORMAT = new DecimalFormat("#,##0.000s");
    private static final String TIME_STRING = "Time";

    private static String fmtd = "%-40s = %,d \n"; // Format string for integer
                                                   // and long values.
    private static String fmtb = "%-40s = %b \n"; // Format string for Boolean
                                                  // values.
    private static String fmts = "%-40s = %s \n"; // Format string for String
                                                  // values.

    /**
     * 
     * @param text
     * @return text in a form of a heading
     */
    public static String heading(String text) {
        StringBuilder sb = new StringBuilder();
        // The two leading newlines separate the heading from earlier trace output.
        sb.append(NEW_LINE);
        sb.append(NEW_LINE);
        sb.append(BLOCK_HEADER_SEPARATOR);
        sb.append(PREFIX + text + NEW_LINE);
        sb.append(BLOCK_HEADER_SEPARATOR);
        return sb.toString();
    }

    /**
     * 
     * @param heading
     * @return well placed heading
     */
    public static String majorHeading(String heading) {
        // The heading is centered in a block framed by lines of asterisks.
        String fullHeading = String.format("     %s     ", heading);
        // Adding 2 and halving keeps headingOffset at least 1. Example: "Sales" becomes a
        // 15-character fullHeading, headerWidth is max(15, 100) + 2 = 102, and the offset is (102
        // - 15) / 2 = 43.
        int headerWidth = Math.max(fullHeading.length(), DEFAULT_BLOCK_HEADER_WIDTH) + 2;
        int headingOffset = (headerWidth-fullHeading.length())/2;
                

        // The line is 3 + 43 + 15 + 43 + 3 = 107 characters for "Sales". When headerWidth minus
        // the heading length is odd, integer division drops one column, so the line can be one
        // short of headerWidth + 6.
        String headingLine = MAJOR_HEADING_PADDING + pad("", headingOffset) + fullHeading
                + pad("", headingOffset) + MAJOR_HEADING_PADDING;
        // The full asterisk rows are built from headingLine's actual length, so they always match
        // it exactly, whatever the rounding above.
        String trace1 = pad("", headingLine.length());
        trace1 = trace1.replace(' ', '*');
        trace1 = trace1 + NEW_LINE;
        // This is the inner width between the two "***" borders (101 for "Sales"), so the blank
        // framed rows line up with the heading row.
        int pad1 = headingLine.length() - MAJOR_HEADING_PADDING.length() - MAJOR_HEADING_PADDING.length();
        String pad2 = MAJOR_HEADING_PADDING + pad("", pad1) + MAJOR_HEADING_PADDING + NEW_LINE;
        StringBuilder sb = new StringBuilder();
        sb.append(NEW_LINE);
        sb.append(NEW_LINE);
        sb.append(trace1);
        sb.append(trace1);
        sb.append(pad2);
        sb.append(headingLine + NEW_LINE);
        sb.append(pad2);
        sb.append(trace1);
        sb.append(trace1);
        return sb.toString();
    }

    /**
     * Converts a list of strings into a delimited string without any brackets
     * or concluding comma. The optional delimiter separates each string. Useful
     * for diagnostic output to trace files and XQE runtime logging.
     * 
     * @param strings
     *            A list of strings to convert into a single string.
     * @param delimiter
     *            An optional delimiter to separate entries.
     * @return The converted string. An empty list results in an empty string
     *         (zero length).
     */
    public static String formatStringsAsString(List<String> strings, String delimiter) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iter = strings.iterator();
        while (iter.hasNext()) {
            String string = iter.next();
            sb.append(string);
            // The delimiter goes only between entries, never after the last one. An empty list
            // gives "".
            if (iter.hasNext()) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    /**
     * Converts a list of strings into a single string with one entry per line.
     * 
     * @param strings
     *            A list of strings to convert into a single string.
     * @return The converted string. An empty list results in an empty string
     *         (zero length).
     */
    public static String formatStringsAsList(List<String> strings) {
        StringBuilder sb = new StringBuilder();
        for (String string : strings) {
            sb.append(string);
            // Every entry, including the last, is followed by a newline.
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Formats the cube metadata for tracing.
     * 
     * @param metaCube
     *            - cube metadata
     * @param aggregateAdvisor
     *            - aggregate advisor
     * @return A string describing the metadata. Units: None
     */
    public static String formatMetadata(ROLAPMetaCube metaCube, AggregateAdvisor aggregateAdvisor) {
        StringBuilder sb = new StringBuilder();
        sb.append(AdvisorTrace.heading("Cube: " + metaCube.getName()));
        sb.append('\n');

        // Metrics
        Aggregate cubeShape = new Aggregate(metaCube);
        int numNamedLevels = 0;
        int numAllLevels = 0;
        for (ROLAPMetaDimension dim : metaCube.getDimensions()) {
            for (ROLAPMetaHierarchy hier : metaCube.getHierarchies(dim)) {
                numNamedLevels += hier.getLevels().length;
                if (hier.hasAllLevel()) {
                    numAllLevels++;
                }
            }
        }

        sb.append("METRICS\n");
        String fmt = "%-30s %,15d \n";
        sb.append(String.format(fmt, "Dimensions", metaCube.getDimensions().length));
        sb.append(String.format(fmt, "Hierarchies", metaCube.getHierarchies().length));
        // The level total counts each "all" level once per hierarchy on top of its named levels.
        // Example: 3 named levels and 1 "all" level give 4.
        sb.append(String.format(fmt, "Levels", numNamedLevels + numAllLevels));
        sb.append(String.format(fmt, "Named levels", numNamedLevels));
        sb.append(String.format(fmt, "'All' levels", numAllLevels));
        sb.append(String.format(fmt, "Measures", metaCube.getMeasures().length));
        String fmtStrDouble = "%-30s %,15.0f \n";
        sb.append(String.format(fmtStrDouble, "Dimension slices ", cubeShape.getDimensionSliceId()
                .getNumberOfCombinations()));
        sb.append(String.format(fmtStrDouble, "Hierarchy slices ", cubeShape.getSliceId().getNumberOfCombinations()));
        sb.append('\n');

        // Properties
        sb.append("PROPERTIES\n");
        String fmtPropertyStr = "%-40s %s \n";
        String fmtPropertyBool = "%-40s %b \n";
        sb.append(String.format(fmtPropertyStr, "Cube shape", cubeShape.getSliceId().rangeToString()));
        sb.append(String.format(fmtPropertyBool, "Autonomic", aggregateAdvisor.isCubeAutonomic()));
        sb.append(String.format(fmtPropertyBool, "Near real time support", metaCube.isNearRealTimeCube()));
        if (metaCube.isNearRealTimeCube()) {
            sb.append(String.format(fmtPropertyStr, "Fact transaction id query item",
                    metaCube.getFactTransactionIDQueryItem()));
        }

        sb.append('\n');

        // Dimensions and hierarchies
        sb.append(String.format("%-40s %-40s %-10s \n", "DIMENSION", "HIERARCHY", "LEVELS"));
        for (ROLAPMetaDimension dim : metaCube.getDimensions()) {
            for (ROLAPMetaHierarchy hier : metaCube.getHierarchies(dim)) {
                // Dimension and hierarchy
                sb.append(String.format(NAME_FORMAT, dim.getName()));
                sb.append(' ');
                sb.append(String.format(NAME_FORMAT, hier.getName()));

                // Levels
                sb.append(" [");
                boolean first = true;
                for (ROLAPMetaLevel level : hier.getLevels()) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append(COMMASPACE_STR);
                    }
                    sb.append(level.getName());
                    String type = level.getType();
                    // A null type or "regular" prints nothing; any other type is shown in
                    // parentheses.
                    if ((type != null) && !type.equals("regular")) {
                        sb.append(" (" + type + ')');
                    }
                }
                sb.append("]");

                // Extra info
                if (!hier.hasAllLevel()) {
                    sb.append(" (no 'all' level)");
                }
                if (hier.isRecursive()) {
                    sb.append(" (recursive hierarchy)");
                }
                if (dim.isTimeDimension()) {
                    sb.append(" (time dimension)");
                }
                sb.append('\n');
            }
        }
        sb.append('\n');

        // Measures
        sb.append(String.format("%-40s %-40s %-20s \n", "MEASURE", "AGGREGATE TYPE", "QUERY ITEM"));
        for (ROLAPMetaMeasure metaMeasure : metaCube.getMeasures()) {
            sb.append(String.format(NAME_FORMAT, metaMeasure.getName()));
            sb.append(' ');

            // Calculated measures print only "(calculated)". A non-calculated measure without a
            // query item leaves its type and query item columns empty.
            if (metaMeasure.getAggregationFunction().compareTo("calculated") != 0) {
                if (metaMeasure.getQueryItem() != null) {
                    sb.append(String.format(NAME_FORMAT, aggregateAdvisor.getAggregateType(metaMeasure).toString()));
                    sb.append(' ');
                    sb.append(metaMeasure.getQueryItem());
                }
            } else {
                sb.append(CALCULATED_STR);
            }

            if (!metaMeasure.isVisible()) {
                sb.append(" (hidden)");
            }

            if (AdvisorUtils.isMeasureSemiAggregate(metaMeasure)) {
                sb.append(" (semi-aggregate)");
            }

            FormatId metaMeasureFormatId = metaMeasure.getFormatId();
            if (metaMeasureFormatId != null) {
                sb.append(String.format(" (formatId=%s)", metaMeasureFormatId));
            }

            sb.append('\n');
        }
        sb.append('\n');

        // Levels
        sb.append("LEVELS - PROPERTY DETAILS\n");
        sb.append('\n');
        for (ROLAPMetaDimension dim : metaCube.getDimensions()) {
            for (ROLAPMetaHierarchy hier : metaCube.getHierarchies(dim)) {
                for (ROLAPMetaLevel level : hier.getLevels()) {
                    sb.append(String.format(NAME_FORMAT, "Name"));
                    sb.append(' ');
                    sb.append(String.format(NAME_FORMAT, level.getName()));
                    sb.append('\n');

                    sb.append(String.format(NAME_FORMAT, "Caption"));
                    // The label is always printed; the name follows only when a caption exists.
                    // The business key works the same way.
                    if (level.getCaption() != null) {
                        sb.append(' ');
                        sb.append(String.format(NAME_FORMAT, level.getCaption().getName()));
                    }
                    sb.append('\n');

                    sb.append(String.format(NAME_FORMAT, "Business key"));
                    if (level.getBusinessKey() != null) {
                        sb.append(' ');
                        sb.append(String.format(NAME_FORMAT, level.getBusinessKey().getName()));
                    }
                    sb.append('\n');

                    List<ROLAPMetaAttribute> levelKeys = level.getLevelKeys();
                    // One line is printed per level key, so a level with no keys gets none.
                    for (ROLAPMetaAttribute levelKey : levelKeys) {
                        sb.append(String.format(NAME_FORMAT, "Level key"));
                        sb.append(' ');
                        sb.append(levelKey.getQueryItem());
                        sb.append('\n');
                    }
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    /**
     * Creates a trace of the hierarchy cardinalities.
     * 
     * @param cubeCardinalityMetrics
     *            Metrics about the characteristics of a cube, including
     *            cardinality information.
     * @return The trace as a string. Units: None
     */
    public static String formatHierarchyCardinalities(CubeCardinalityMetrics cubeCardinalityMetrics) {
        StringBuilder sb = new StringBuilder();
        sb.append(heading("Hierarchy cardinalities"));

        ROLAPMetaCube metaCube = cubeCardinalityMetrics.getMetaCube();
        for (ROLAPMetaDimension dim : metaCube.getDimensions()) {
            for (ROLAPMetaHierarchy hier : metaCube.getHierarchies(dim)) {

                sb.append(String.format(NAME_FORMAT, hier.getName()));
                long cardinality = cubeCardinalityMetrics.getHierarchyMemberCount(hier);
                sb.append(String.format("%,15d ", cardinality));
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Creates a trace of the level cardinalities.
     * 
     * @param cubeCardinalityMetrics
     *            Metrics about the characteristics of a cube, including
     *            cardinality information.
     * @return The trace as a string. Units: None.
     */
    public static String formatLevelCardinalities(CubeCardinalityMetrics cubeCardinalityMetrics) {
        StringBuilder sb = new StringBuilder();
        sb.append(heading("Level cardinalities"));

        ROLAPMetaCube metaCube = cubeCardinalityMetrics.getMetaCube();
        for (ROLAPMetaDimension dim : metaCube.getDimensions()) {
            for (ROLAPMetaHierarchy hier : metaCube.getHierarchies(dim)) {
                sb.append('\n');
                sb.append("Dimension: " + dim.getName() + '\n');
                sb.append("Hierarchy: " + hier.getName() + '\n');
                sb.append("Levels: " + '\n');
                for (ROLAPMetaLevel level : hier.getLevels()) {
                    sb.append(String.format(NAME_FORMAT, level.getName()));
                    // Recursive hierarchies print "n/a" and are never asked for a level
                    // cardinality.
                    if (!hier.isRecursive()) {
                        long cardinality = cubeCardinalityMetrics.getLevelCardinality(dim.getName(), hier.getName(),
                                level.getName());
                        sb.append(String.format("%,15d", cardinality));
                    } else {
                        sb.append("n/a");
                    }
                    sb.append('\n');
                }
            }
        }

        return sb.toString();
    }

    /**
     * Creates a trace of the slice cardinalities.
     * 
     * @param cubeCardinalityMetrics
     *            Metrics about the characteristics of a cube, including
     *            cardinality information.
     * @return The trace as a string. Units: None
     */
    public static String formatSliceCardinalities(CubeCardinalityMetrics cubeCardinalityMetrics) {
        StringBuilder sb = new StringBuilder();
        List<SliceCombination> sliceIds = cubeCardinalityMetrics.getSliceCardinalityIds();
        String msg = String.format("Slice cardinalities: %d elements", sliceIds.size());
        sb.append(heading(msg));

        // Column headers
        if (!sliceIds.isEmpty()) {
            SliceCombination sliceId = sliceIds.get(0);
            int sliceIdWidth = sliceId.valueToString().length();
            String sliceIdFormat = getSliceIdFormatString(sliceIdWidth);
            String fmt = sliceIdFormat + "  %5s  %5s  %15s  %15s  %15s  %10s  %10s \n";
            sb.append(String.format(fmt, "Slice id", TIME_STRING, COLUMN_DEPTH, "Actual", "Smart estimate",
                    "Sample estimate", "Actual/Est", "Slice/Fact"));
        }

        long factRows = cubeCardinalityMetrics.getFactCardinality();
        for (SliceCombination sliceId : sliceIds) {
            // Stays -1 when the metrics have no sampling hierarchy. Otherwise it is that
            // hierarchy's position in the slice.
            int timeLevel = -1;
            int samplingHierarchyIndex = cubeCardinalityMetrics.getSamplingHierarchyIndex();
            if (samplingHierarchyIndex >= 0) {
                timeLevel = sliceId.getValue(samplingHierarchyIndex);
            }
            // The Slice/Fact column is slice cardinality over fact rows. Actual/Est is actual over
            // estimated.
            double sliceToFactRatio = AdvisorUtils.getRatio(cubeCardinalityMetrics.getSliceCardinality(sliceId),
                    factRows);
            double actualToEstimatedRatio = AdvisorUtils.getRatio(cubeCardinalityMetrics
                    .getActualSliceCardinality(sliceId), cubeCardinalityMetrics.getEstimatedSliceCardinality(sliceId));

            sb.append(String.format(
                    "%s  %5d  %5d  %,15d  %,15d  %,15d  %10.4f  %10.4f \n",
                    sliceId.valueToString(), timeLevel, sliceId.getNumberOfTurns(), cubeCardinalityMetrics
                            .getActualSliceCardinality(sliceId), cubeCardinalityMetrics
                            .getExtrapolatedSliceCardinality(sliceId), cubeCardinalityMetrics
                            .getEstimatedSliceCardinality(sliceId), actualToEstimatedRatio, sliceToFactRatio));
        }
        return sb.toString();
    }

    /**
     * Creates a trace of the parameters to a AdvisorRequestMessage.
     * 
     * @param requestParameters
     *            PDA message parameters.
     * @return The formatted trace string. Units: none.
     */
    public static String formatRequestParameters(AdvisorRequestParameters requestParameters) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(fmtb, "Consider workload", requestParameters.getIncludeWorkloadInfo()));
        sb.append(String.format(fmtb, "Analyze workload only", requestParameters.getUseWorkloadOnly()));
        sb.append(String.format(fmtb, "Recommend user defined aggregates only", requestParameters
                .getUserDefinedAggregatesOnly()));
        sb.append(String.format(fmts, "Start time", requestParameters.getStartTime().toString()));
        sb.append(String.format(fmts, "End time", requestParameters.getEndTime().toString()));
        sb.append(String.format(fmtd, "Top N reports", requestParameters.getReportUsage()));
        sb.append(String.format(fmts, "User names", requestParameters.getUserNames()));
        sb.append(String.format(fmts, "Report names", requestParameters.getReportNames()));
        sb.append(String.format(fmts, "Package names", requestParameters.getPackageNames()));
        sb.append(String.format(fmtd, "Run time limit (minutes)", requestParameters.getRunTimeLimit()));
        sb.append(String.format(fmtd, "In memory aggregate space", requestParameters.getInMemoryAggregatesLimit()));
        sb.append(String.format(fmtd, "In database aggregate space", requestParameters.getInDatabaseAggregatesLimit()));
        sb.append(String.format(fmtd, "In memory aggregate count", requestParameters
                .getMaxNumberOfInMemoryAggregates()));
        sb.append(String.format(fmtd, "In database aggregate count", requestParameters
                .getMaxNumberOfInDatabaseAggregates()));
        sb.append(String.format(fmtd, "# of workload queries to consider", requestParameters
                .getMaxWorkloadQueriesToConsider()));
        sb.append(String.format(fmtb, "Include all additive measures", requestParameters.getIncludeAllAdditiveMeasures()));
        sb.append(String.format(fmtb, "Exclude non-additive measures", requestParameters.isExcludeNonAdditiveMeasures()));
        sb.append(String.format(fmtb, "In-memory aggs must match in-db aggs", requestParameters
                .isInMemoryAggregatesMustMatchInDatabaseAggregates()));
        sb.append(String.format(fmtb, "Enable test features", requestParameters.isEnableTestFeatures()));
        sb.append(String.format(fmtd, "In-memory aggregate cells", requestParameters
                .getMaxNumberOfInMemoryAggregateCells()));
        return sb.toString();
    }

    /**
     * Creates a trace of the parameters for unit testing AdvisorMessageHandler.
     * 
     * @param unitTestParameters
     *            passed to the advisor.
     * @return The formatted trace string. Units: none.
     */
    public static String formatUnitTestParameters(AdvisorUnitTestParameters unitTestParameters) {
        StringBuilder sb = new StringBuilder();
        // Only whether a model and a workload were supplied is reported, not their contents.
        sb.append(String.format(fmtb, "Model provided", ((unitTestParameters.getModel()) != null)));
        sb.append(String.format(fmtb, "Workload provided", (unitTestParameters.getWorkloadSummary()) != null));
        sb.append(String.format(fmts, "Workload directory", unitTestParameters.getWorkloadDirectory()));
        int numAggregateLoadInfo = 0;
        // A null load summary is reported as 0 loaded aggregates.
        if ((unitTestParameters.getAggregateLoadSummary()) != null) {
            numAggregateLoadInfo = unitTestParameters.getAggregateLoadSummary().size();
        }
        sb.append(String.format(fmtd, "# of loaded in-memory aggregates", numAggregateLoadInfo));
        sb.append(String
                .format(fmtd, "# of existing database aggregates", unitTestParameters.getExistingDatabaseAggregates()
                        .size()));
        sb.append(String.format(fmtd, "# of desired database aggregates", unitTestParameters
                .getDesiredDatabaseAggregates().size()));
        sb.append(String
                .format(fmtd, "# of user defined aggregates", unitTestParameters.getUserDefinedAggregates().size()));
        return sb.toString();
    }

    /**
     * Creates a trace of the query summary information. This is typically used
     * to reproduce/visualize the query stream collected by XQE when collecting
     * aggregation advice.
     * 
     * @param querySummaryInfoLog
     *            A log containing the individual query summary information.
     * @return The trace as a string. Units: none.
     */
    public static String formatQuerySummary(QuerySummaryInfoLog querySummaryInfoLog) {
        StringBuilder sb = new StringBuilder();
        List<QuerySummaryInfo> querySummaryInfos = querySummaryInfoLog.getQuerySummaryInfos();
        long totalExecutionCount = 0;
        double totalWeightedExecutionCount = 0.0;
        for (QuerySummaryInfo querySummaryInfo : querySummaryInfos) {
            totalExecutionCount = totalExecutionCount + querySummaryInfo.getExecutionCount();
            totalWeightedExecutionCount = totalWeightedExecutionCount + querySummaryInfo.getWeightedExecutionCount();
        }

        sb.append(String.format(
                "\n\nQuery summary collection: %d queries across %d unique slices (weighted query count = %,.2f) \n\n",
                totalExecutionCount, querySummaryInfos.size(), totalWeightedExecutionCount));
        sb.append(String.format("%15s %15s %15s %s\n", " Count", "Weighted Count", TIME_STRING, "Levels / Measures"));

        for (QuerySummaryInfo querySummaryInfo : querySummaryInfos) {
            sb.append(String.format("%,15d %,15.2f %,15d ", querySummaryInfo.getExecutionCount(), querySummaryInfo
                    .getWeightedExecutionCount(), querySummaryInfo.getExecutionTime()));
            sb.append("[");
            for (String levelName : querySummaryInfo.getLevelNames()) {
                if (levelName != null) {
                    sb.append(levelName + NAME_SEPARATOR);
                }
            }
            // This strips the separator added after the last non-null level name. It relies on
            // that last append having been a separator.
            sb.delete(sb.length() - NAME_SEPARATOR.length(), sb.length());
            sb.append(']');
            sb.append("  Measures = [");
            for (String measureName : querySummaryInfo.getMeasureNames()) {
                sb.append(String.format("%s (%d), ", measureName, querySummaryInfo.getMeasureHitCount(measureName)));
            }
            // This removes the trailing ", " left by the last measure entry.
            sb.delete(sb.length() - 2, sb.length());
            sb.append(']');
            sb.append('\n');
        }

        return sb.toString();
    }

    /**
     * Simple trace method for query coverage. If an existing aggregate could be
     * used to satisfy a workload query slice, then it is considered "covered".
     * 
     * @param sliceUsageAggregates
     *            Slice usage information collected from the workload.
     * @param aggregates
     *            The complete list of existing aggregates, both from the
     *            database and newly desired aggregates.
     * @return The trace as a string. Units: None.
     */
    public static String formatQueryCoverage(List<Aggregate> sliceUsageAggregates, List<Aggregate> aggregates) {
        StringBuilder sb = new StringBuilder();
        sb.append(heading("Logical query slice coverage"));

        if (sliceUsageAggregates.size() > 0) {
            // Column headers
            int sliceIdWidth = sliceUsageAggregates.get(0).getSliceId().valueToString().length();
            String sliceIdFormat = getSliceIdFormatString(sliceIdWidth);
            String fmt = "%15s  %-11s  %-12s  " + sliceIdFormat + "  %s \n";
            sb.append(String.format(fmt, "Queries", "Covered?", COLUMN_ADDITIVE, COLUMN_ID, pad("Slice name ",
                    AGGREGATE_NAME_MINIMUM_LENGTH)
                    + MEASURES_HEADING));
        }
        for (Aggregate querySlice : sliceUsageAggregates) {
            boolean covered = false;
            // A query slice counts as covered as soon as any aggregate covers it. Later aggregates
            // are not checked.
            for (Aggregate aggregate : aggregates) {
                // The logical cardinality check is skipped here by passing
                // "true" as the last parameter.
                covered = aggregate.isCovered(querySlice, true);
                if (covered) {
                    break;
                }
            }
            SliceCombination sliceId = querySlice.getSliceId();
            sb.append(String.format("%,15d  %-11s  %-12s  %s  %s \n", querySlice.getWorkloadHitCount(),
                    getCoveredStatus(covered), querySlice.getAdditiveStatus(), sliceId.valueToString(),
                    formatAggregateNameAndMeasures(querySlice)));
        }

        return sb.toString();
    }

    /**
     * Helper method to determine if a query slice is covered by an aggregate
     * and return that status as a string.
     * 
     * @param covered
     *            Was the query slice covered by one of the existing aggregates?
     * @return The status as a string: "Covered" or "Not covered". Units: None.
     */
    private static String getCoveredStatus(boolean covered) {
        String status = "";
        if (covered) {
            status = "Covered";
        } else {
            status = "Not covered";
        }
        return status;
    }

    /**
     * Reproduce some string in the traces that reflect the PDA output.
     * 
     * @param aggregates
     *            Either the desired aggregates or the existing aggregates.
     * @return : The trace. Units: None.
     */
    public static String toTraceString(List<Aggregate> aggregates) {
        return formatAggregates(aggregates);
    }

    /**
     * Reproduce some string in the traces that reflect the workload queries.
     * 
     * @param queries
     *            The query slices to trace.
     * @return The trace. Units: None.
     */
    public static String formatQueries(List<Aggregate> queries) {
        StringBuilder sb = new StringBuilder();
        if (queries.size() > 0) {
            // Column headers
            int dimIdWidth = formatDimensionSliceIdAsString(queries.get(0)).length();
            String dimIdFormat = getSliceIdFormatString(dimIdWidth);
            int sliceIdWidth = queries.get(0).getSliceId().valueToString().length();
            String sliceIdFormat = getSliceIdFormatString(sliceIdWidth);
            String fmt = "%15s  " + dimIdFormat + ' ' + ' ' + sliceIdFormat + "  %5s  %s   \n";
            sb.append(String.format(fmt, "Hits", COLUMN_DIM_ID, COLUMN_ID, COLUMN_DEPTH, pad("Query name",
                    AGGREGATE_NAME_MINIMUM_LENGTH)
                    + MEASURES_HEADING));
            long hits = 0;
            for (Aggregate query : queries) {
                SliceCombination sliceId = query.getSliceId();
                sb.append(String.format("%,15d  %s  %s  %5s  %s \n", query.getHitCount(),
                        formatDimensionSliceIdAsString(query), sliceId.valueToString(), sliceId.getNumberOfTurns(),
                        formatAggregateNameAndMeasures(query)));
                hits = hits + query.getHitCount();
            }
            // hits sums hit counts, so it can exceed the number of slices. Example: hit counts 3
            // and 2 give "5 queries spread over 2 unique slices".
            sb.append(String.format("%d queries spread over %d unique slices", hits, queries.size()));
        } else {
            sb.append("<No queries> \n");
        }
        return sb.toString();
    }

    /**
     * Reproduce some string in the traces that reflect the PDA output.
     * 
     * @param aggregates
     *            The aggregates to trace.
     * @return A formatted string describing the aggregates. Units: None.
     */
    public static String formatAggregates(List<Aggregate> aggregates) {
        StringBuilder sb = new StringBuilder();
        if (aggregates.size() > 0) {
            // Column headers
            int dimIdWidth = formatDimensionSliceIdAsString(aggregates.get(0)).length();
            String dimIdFormat = getSliceIdFormatString(dimIdWidth);
            int sliceIdWidth = aggregates.get(0).getSliceId().valueToString().length();
            String sliceIdFormat = getSliceIdFormatString(sliceIdWidth);
            String fmt = "%15s  %15s  %15s  %5s  %-10s  %-12s  " + dimIdFormat + ' ' + ' ' + sliceIdFormat + "  %5s  %s \n";
            sb.append(String.format(fmt, "Rows", "Cells", "Size", "LogCd", "Source", COLUMN_ADDITIVE, COLUMN_DIM_ID,
                    COLUMN_ID, COLUMN_DEPTH, pad("Aggregate name", AGGREGATE_NAME_MINIMUM_LENGTH)
                            + MEASURES_HEADING));
            long rows = 0;
            long cells = 0;
            long size = 0;
            for (Aggregate aggregate : aggregates) {
                SliceCombination sliceId = aggregate.getSliceId();
                AggregateAdvisor aggregateAdvisor = aggregate.getAggregateAdvisor();
                // Stays 0.0 when the aggregate has no advisor, so the LogCd column still prints.
                double logarithmicCardinality = 0.0;
                if (aggregateAdvisor != null) {
                    logarithmicCardinality = aggregateAdvisor.getLogarithmicCardinality(aggregate);
                }
                sb.append(String.format("%,15d  %,15d  %,15d  %5.1f  %-10s  %-12s  %s  %s  %5s  %s \n", aggregate
                        .getCardinality(), aggregate.getNumberOfCells(), aggregate.getEstimatedSize(),
                        logarithmicCardinality, 
                        aggregate.getRecommendedBy(),
                        aggregate.getAdditiveStatus(),
                        formatDimensionSliceIdAsString(aggregate), sliceId.valueToString(), sliceId
                                .getNumberOfTurns(), formatAggregateNameAndMeasures(aggregate)));
                // These totals are printed in a final row that fills the id columns with blanks,
                // using the same widths as the header.
                rows = rows + aggregate.getCardinality();
                cells = cells + aggregate.getNumberOfCells();
                size = size + aggregate.getEstimatedSize();
            }
            sb.append(String.format(
                    "%,15d  %,15d  %,15d  %5s  %10s  %12s  " + dimIdFormat + ' ' + ' ' + sliceIdFormat + "  %5s  %s  \n",
                    rows, cells, size, "", "", "",
                    "", "", "", "TOTAL - # OF AGGREGATES = "
                            + aggregates.size()));
        } else {
            sb.append("<No aggregates> \n");
        }
        return sb.toString();
    }

    /**
     * Helper that generates a dimension slice id from an aggregate. Each
     * dimension is shown as "0" if all of its hierarchies are at their minimum
     * value, "1" if all of them are at their maximum value, and "*" otherwise.
     * 
     * @param aggregate
     *            The aggregate slice.
     * @return dimension slice id, one character per dimension in brackets.
     *         Units: None.
     */
    public static String formatDimensionSliceIdAsString(Aggregate aggregate) {
        ROLAPMetaCube metaCube = aggregate.getMetaCube();
        SliceCombination sliceId = aggregate.getSliceId();
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        // The index runs on across dimensions rather than restarting for each one. Slice positions
        // must therefore follow dimension order, then the order of getHierarchies(dimension).
        int hierarchyIndex = -1;
        for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {
            int maxDepth = 0;
            int currDepth = 0;
            int numHierarchies = metaCube.getHierarchies(dimension).length;
            for (int count = 1; count <= numHierarchies; count++) {
                hierarchyIndex = hierarchyIndex + 1;
                // Depths are summed over all hierarchies of the dimension. Example: ranges 0..3
                // and 0..2 give maxDepth 5; values 3 and 2 give currDepth 5, which prints '1'.
                // Values 1 and 0 print '*'.
                maxDepth = maxDepth + (sliceId.getMaximum(hierarchyIndex) - sliceId.getMinimum(hierarchyIndex));
                currDepth = currDepth + (sliceId.getValue(hierarchyIndex) - sliceId.getMinimum(hierarchyIndex));
            }
            // This test comes before the maximum test, so a dimension whose hierarchies all have a
            // zero range prints '0', not '1'.
            if (currDepth == 0) {
                sb.append('0');
            } else if (currDepth == maxDepth) {
                sb.append('1');
            } else {
                sb.append('*');
            }
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Helper that generates a string containing both the aggregate name and
     * measure names.
     * 
     * @param aggregate
     * @return A string containing both the aggregate name and measure names.
     */
    private static String formatAggregateNameAndMeasures(Aggregate aggregate) {
        // An extra space is used if the name is longer than
        // AGGREGATE_NAME_MINIMUM_LENGTH.
        String aggregateName = aggregate.getName();
        String aggregateNameMeasureNames;
        // Short names are padded to 60 so measure lists line up. Longer names are not truncated;
        // they get two spaces instead.
        if (aggregateName.length() < AGGREGATE_NAME_MINIMUM_LENGTH) {
            aggregateNameMeasureNames = pad(aggregateName, AGGREGATE_NAME_MINIMUM_LENGTH);
        } else {
            aggregateNameMeasureNames = aggregateName + "  ";
        }
        List<String> measureNames = AdvisorUtils.getMeasureNames(aggregate.getMeasures());
        // This appends the list's own string form, in brackets with ", " between names.
        aggregateNameMeasureNames += measureNames;
        return aggregateNameMeasureNames;
    }

    /**
     * Create simple trace of the slice usage collection.
     * 
     * @param sliceUsageCollection
     *            Information about common navigation slices.
     * @return A string representation of the slices in the collection.
     */
    public static String sliceUsageToTraceString(List<Aggregate> sliceUsageCollection) {
        StringBuilder sb = new StringBuilder();
        if (sliceUsageCollection.size() > 0) {
            // The dimension slice id is not printed here.
            int totalCount = 0;
            long totalQueryExecutionTime = 0;
            sb.append(String.format("%15s  %15s  %s  \n", "Count", TIME_STRING, "Slice name"));
            for (Aggregate sliceUsage : sliceUsageCollection) {
                // The time is divided by 1000 and shown in seconds with three decimals. Example:
                // 1234 prints as "1.234s".
                sb.append(String.format("%,15d  %15s  %s  \n", sliceUsage.getWorkloadHitCount(), TIME_FORMAT
                        .format(sliceUsage.getWorkloadQueryExecutionTime() / THOUSAND), sliceUsage.getName()));
                // The count total is an int while the time total is a long.
                totalCount = totalCount + sliceUsage.getWorkloadHitCount();
                totalQueryExecutionTime = totalQueryExecutionTime + sliceUsage.getWorkloadQueryExecutionTime();
            }
            sb.append(String.format(
                    "%,15d  %15s  %s   \n",
                    totalCount,
                    TIME_FORMAT.format(totalQueryExecutionTime / THOUSAND),
                    "TOTAL - # OF SLICES = " + sliceUsageCollection.size()));
        } else {
            sb.append("<No query slice information> \n");
        }
        return sb.toString();
    }

    /**
     * Helper method to generate the trace for a cube region.
     * 
     * @param metaCube
     *            The cube that contains the cube region.
     * @param region
     *            The cube region.
     * @return A string form of the region. Units: None.
     */
    public static String cubeRegionToTraceString(ROLAPMetaCube metaCube, CubeRegion region) {
        StringBuilder sb = new StringBuilder();
        String fmt = "Dimension = %s; hierarchy = %s; level = %s; selected = %s\n";
        Boolean selected;
        for (ROLAPMetaDimension dimension : metaCube.getDimensions()) {
            for (ROLAPMetaHierarchy hierarchy : metaCube.getHierarchies(dimension)) {
                // A hierarchy with an "all" level reports "[All]". A recursive one without it
                // reports "[Root]". A hierarchy that is neither gets no extra line.
                if (hierarchy.hasAllLevel()) {
                    selected = region
                            .isSelected(dimension.getName(), hierarchy.getName(), "[All]");
                    sb.append(String.format(fmt, dimension.getName(), hierarchy.getName(),
                            "[All]", selected.toString()));
                } else if (hierarchy.isRecursive()) {
                    selected = region
                            .isSelected(dimension.getName(), hierarchy.getName(), "[Root]");
                    sb.append(String.format(fmt, dimension.getName(), hierarchy.getName(),
                            "[Root]", selected.toString()));
                }
                // Recursive hierarchies list no named levels, so their only line is the "[All]" or
                // "[Root]" one.
                if (!hierarchy.isRecursive()) {
                    for (ROLAPMetaLevel level : hierarchy.getLevels()) {
                        selected = region.isSelected(dimension.getName(), hierarchy.getName(), level.getName());
                        sb.append(String.format(fmt, dimension.getName(), hierarchy.getName(), level.getName(), selected
                                .toString()));
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Format trace information on the coverage of the "upper aggregates" by the
     * "lower aggregates".
     * 
     * @param upperAggregates
     *            A collection of aggregates. For a real use case of the
     *            advisor, these will be and existing database aggregate and he
     *            desired aggregates. For unit testing, these will typically be
     *            the existing and desired aggregates specified on the unit test
     *            request.
     * @param lowerAggregates
     *            A collection of aggregates to use to determine coverage of
     *            upperAggregates. For a real use case of the advisor, these
     *            will be and existing database aggregate and he desired
     *            aggregates. For unit testing, these will typically be the
     *            existing and desired aggregates specified on the unit test
     *            request.
     * @param aggregateAdvisor
     *            The aggregate advisor containing the model and workload
     *            summary.
     * @return The trace as a string. Units: none.
     */
    public static String formatAggregateCoverageAnalysis(List<Aggregate> upperAggregates,
            List<Aggregate> lowerAggregates, AggregateAdvisor aggregateAdvisor) {
        StringBuilder sb = new StringBuilder();
        // An empty input returns an empty string with no title or metrics.
        if (upperAggregates.isEmpty()) {
            return sb.toString(); // The string will be empty.
        }

        int totalDepthDelta = 0;
        long totalRowDelta = 0;

        // For each of the upper aggregates find a mapping to a lower one (or
        // the base table if none are found)
        String fmt = "%s %3d %,15d %s\n";
        for (Aggregate upperAggregate : upperAggregates) {
            int currDepthDelta = 0;
            long currRowDelta = 0;
            double currRowRatio = 0;
            Aggregate matchingAggregate = aggregateAdvisor.determineAggregateThatWillBeMatched(upperAggregate,
                    lowerAggregates);
            sb.append('\n');
            if (matchingAggregate != null) {
                sb.append(String.format(fmt, upperAggregate.getSliceId().valueToString(), upperAggregate.getSliceId()
                        .getNumberOfTurns(), upperAggregate.getCardinality(), upperAggregate.getName()));
                sb.append(String.format(fmt, matchingAggregate.getSliceId().valueToString(), matchingAggregate
                        .getSliceId().getNumberOfTurns(), matchingAggregate.getCardinality(), matchingAggregate
                        .getName()));
                currDepthDelta = matchingAggregate.getSliceId().getNumberOfTurns()
                        - upperAggregate.getSliceId().getNumberOfTurns();
                // A row delta is never negative; a matching aggregate with fewer rows counts as 0.
                // The ratio below is not clamped.
                currRowDelta = Math.max(matchingAggregate.getCardinality() - upperAggregate.getCardinality(), 0);
                // A double division, so a zero upper cardinality yields Infinity or NaN instead of
                // throwing.
                currRowRatio = (1.0 * matchingAggregate.getCardinality()) / upperAggregate.getCardinality();

            } else {

                // No matching aggregate: compare against the base tables,
                // using the last slice and the fact row count.
                SliceCombination bottomSlice = upperAggregate.getSliceId();
                bottomSlice.last();
                sb.append(String
                        .format(fmt, upperAggregate.getSliceId().valueToString(), upperAggregate.getSliceId()
                                .getNumberOfTurns(), upperAggregate.getCardinality(), upperAggregate.getName()));
                sb.append(String.format(fmt, bottomSlice.valueToString(), bottomSlice.getNumberOfTurns(),
                        aggregateAdvisor.getFactRowCount(), "[Base tables]"));
                // Against the base tables, the depth delta is simply the number of turns of the
                // last slice.
                currDepthDelta = bottomSlice.getNumberOfTurns();
                currRowDelta = Math.max(aggregateAdvisor.getFactRowCount() - upperAggregate.getCardinality(), 0);
                currRowRatio = (1.0 * aggregateAdvisor.getFactRowCount()) / upperAggregate.getCardinality();
            }

            sb.append(String.format("Depth delta = %,d, Row delta = %,d, Row ratio = %,.1f\n", currDepthDelta,
                    currRowDelta, currRowRatio));
            totalDepthDelta = totalDepthDelta + currDepthDelta;
            totalRowDelta = totalRowDelta + currRowDelta;
        }

        // upperAggregates is non-empty here because of the early return, so neither average
        // divides by zero. The row average uses integer division and truncates.
        double avgDepthDelta = (1.0 * totalDepthDelta) / upperAggregates.size();
        long avgRowDelta = totalRowDelta / upperAggregates.size();
        // Both inserts go at position 0, so the second one ends up first: the title, then the
        // metrics line, then the per-aggregate detail.
        sb.insert(0, String.format("Coverage metrics: avg depth delta=%.1f, avg row delta=%,d \n", avgDepthDelta,
                avgRowDelta));
        sb.insert(0,
                "\nMapping from upper aggregates to those they are derived from."
                        + "\n");
        return sb.toString();
    }

    /**
     * Helper method to format slice identifiers so they align nicely in trace
     * output.
     * 
     * @param sliceIdWidth
     *            The slice identifier width.
     * @return The format string to use for this width. Units: None.
     */
    private static String getSliceIdFormatString(int sliceIdWidth) {
        return getFormatString(sliceIdWidth);
    }

    /**
     * Helper method to add padding to a string so it both fits nicely in trace
     * output and is alignment is maintained. Truncation is not performed if the
     * string is longer then "length".
     * 
     * @param string
     *            The string to pad and format.
     * @param length
     *            The minimum length of the padded string.
     * @return The formats string. Units: None.
     */
    private static String pad(String string, int length) {
        String fmt = getFormatString(length);
        String paddedString = String.format(fmt, string);
        return paddedString;
    }

    /**
     * Helper method to get the format string given a width.
     * 
     * @param width
     *            The width of the format string.
     * @return The format string, for example "%-32s" for a width of 32.
     */
    private static String getFormatString(int width) {
        // Example: a width of 60 gives "%-60s", which left-justifies and pads to 60 without
        // truncating.
        return "%-" + width + "s";
    }
}
