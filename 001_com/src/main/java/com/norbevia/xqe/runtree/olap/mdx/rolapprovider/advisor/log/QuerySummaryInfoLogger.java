package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.AdvisorUtils;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadInfo;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadLogger;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.JVMArguments;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.ConfigurationValues;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
  * Logs the number of times a query is executed with each of the levels that
  * is the finest level of a hierarchy in the query and the number of times
  * each measure is hit by the query.  The summary information is kept in
  * memory and periodically written to disk.
  */
public class QuerySummaryInfoLogger extends WorkloadLogger {

   /**
     * If this many queries are logged, the query summary information will be
     * written to disk.
     *
     * Lower values write to disk more frequently and hence are slightly slower
     * but make it more likely that less data will be lost in the event of a
     * JVM crash.
     *
     * Higher values write to disk less frequently and hence are slightly
     * faster but make it more likely that more data will be lost in the event
     * of a JVM crash.
     */
    private static final int WRITE_QUERY_SUMMARY_INFO_INTERVAL =
        JVMArguments.getAutonomicLoggingWriteQuerySummaryInfoInterval();

    /**
     * The name of the configuration property holding the rate at which
     * weighted execution counts are reduced in percentage format (not
     * decimal).
     */
    private static final String WEIGHTED_EXECUTION_COUNTS_REDUCTION_RATE_KEY =
        "AdvisorWeightedExecutionCountsReductionRate";

    /**
     * The default value used if the weighted execution counts reduction rate
     * is not defined as a configuration property.
     */
    private static final int DEFAULT_WEIGHTED_EXECUTION_COUNTS_REDUCTION_RATE
                             = 95;

    /**
     * The name of a system property that, when set, holds a string in the
     * form "yyyy-MM-dd" used instead of the current date.
     */
    public static final String WEIGHTED_EXECUTION_COUNTS_UPDATE_DATE_JVM_PARAM
                                   = "weightedExecutionCountsUpdateDate";

    /**
     * The name of a configuration property indicating the maximum number of
     * query summary infos to keep track of in memory and write to the query
     * summary info file stored on disk.  If this number of query summary infos
     * is ever exceeded, a fraction of them will be removed, starting with the
     * least recently used query summary infos.
     */
    public static final String MAX_QUERY_SUMMARY_INFOS
                                   = "AdvisorMaxQuerySummaryInfo";
    /**
     * Used when AdvisorMaxQuerySummaryInfo is not configured. Trimming starts only when the map
     * grows past this size.
     */
    private static final int DEFAULT_MAX_QUERY_SUMMARY_INFOS = 1000;

    /**
     * The name of a configuration property indicating the fraction of query
     * summary infos to discard if the maximum is reached, in units of
     * percentage points.
     */
    public static final String TRIM_QUERY_SUMMARY_INFO_PCT
                                   = "AdvisorTrimQuerySummaryInfoPct";
    /**
     * Default trim of 5 percent. With a maximum of 1000, a trim brings the map down to 950
     * entries.
     */
    private static final int DEFAULT_TRIM_QUERY_SUMMARY_INFO_PCT = 5;

    /**
     * The prefix of the names of PCH levels.
     */
    private static final String PCH_LEVEL_NAME_PREFIX = "Level ";

    /**
     * A comparator that orders Map.Entry<String, QuerySummaryInfo> objects
     * by the ascending last used times of their QuerySummaryInfo values.
     */
    private static Comparator<Map.Entry<String, QuerySummaryInfo>>
    mapEntryComparator = new Comparator<Map.Entry<String, QuerySummaryInfo>>()
    {
        @Override
        public int compare(Map.Entry<String, QuerySummaryInfo> o1,
                Map.Entry<String, QuerySummaryInfo> o2)
        {
            // Entries are compared only by their values' last used times, so keys play no part in
            // the order.
            return QuerySummaryInfo.getAscendingTimeComparator().compare(
                o1.getValue(),
                o2.getValue());
        }
    };
 
    /**
     * Maps queries to their summary infos.  A query is represented using the
     * String query key, which is generated by the createQueryKey() method.
     */
    private Map<String, QuerySummaryInfo> queryKeyToQuerySummaryInfoMap
                                              = new HashMap<String,
                                                            QuerySummaryInfo>();
 
    /**
     * The ROLAPMetaCube for which queries are being summarized.
     */
    private ROLAPMetaCube metaCube;

    /**
     * The number of queries that have been logged since the last time the
     * query summary information in this instance was written to disk, so as
     * to avoid writing to disk too frequently.
     */
    private int numberOfQueriesLoggedSinceLastWrite;

    /**
     * A string in the form "yyyy-MM-dd" that indicates what date the weighted
     * execution counts in this instance were last updated.
     */
    private String weightedExecutionCountsUpdateDate = "";

    /**
     * The maximum number of query summary infos kept before some of them are
     * discarded.
     */
    private final int maxQuerySummaryInfos = ConfigurationValues
       .getZeroOrPositiveInt(MAX_QUERY_SUMMARY_INFOS,
                             DEFAULT_MAX_QUERY_SUMMARY_INFOS);

    /**
     * Constructs a new QuerySummaryInfoLogger instance that tracks how often
     * levels and measures were queried for a cube.
     *
     * @param cube
     *            the cube for which the logger should log information about
     *            queries
     */
    public QuerySummaryInfoLogger(ROLAPCube cube) {
        // metaCube is left unset here and is assigned only by startLogging, which must run before
        // any entries are logged.
        super(cube);
    }

    /**
     * Always returns true.
     */
    @Override
    public boolean isLoggingEnabledForCube() {
        return true;
    }

    /**
     * Loads the query summary information from disk and enables logging.
     */
    @Override
    public synchronized void startLogging() {
        // metaCube has to be set before reading, because the read resolves levels and builds query
        // keys against it.
        this.metaCube = mCube.getModelCube();
        this.readQuerySummaryInfoLogFromDisk();
        // This is set only after the in-memory map has been filled from disk.
        this.initialized = true;
    }

    /**
     * Disables logging, writes the query summary information to disk and
     * clears it from memory.
     */
    @Override
    public synchronized void clearLogs() {
        // For this class, this data must persist.
    }

    /**
     * Disables logging, writes the query summary information to disk and
     * clears it from memory.
     */
    @Override
    public synchronized void stopLogging() {
        // initialized is cleared first. The write below still runs, since it checks only the count
        // of unwritten queries.
        this.initialized = false;
        // Nothing is written if no query was logged since the last write.
        this.writeQuerySummaryInfoLogToDisk();
        this.numberOfQueriesLoggedSinceLastWrite = 0;
        // This clears memory only. The file just written keeps the data for the next startLogging.
        this.queryKeyToQuerySummaryInfoMap.clear();
    }

    /**
     * Returns all of the in-memory query summary infos in an object that
     * indicates the last known update date of the weighted execution counts.
     *
     * @return a QuerySummaryInfoLog containing the in-memory query summary
     *         infos and weighted execution count update date
     */
    public synchronized QuerySummaryInfoLog getQuerySummaryInfoLog() {
        // The values are copied into a new list, so the caller does not see later changes to the
        // map's membership.
        List<QuerySummaryInfo> querySummaryInfos
            = new ArrayList<QuerySummaryInfo>(
            queryKeyToQuerySummaryInfoMap.values());
        QuerySummaryInfoLog querySummaryInfoLog
            = new QuerySummaryInfoLog(querySummaryInfos);
        querySummaryInfoLog.setWeightedExecutionCountsUpdateDate(
            weightedExecutionCountsUpdateDate);
        return querySummaryInfoLog;
    }

    /**
     * Adds the WorkloadEntry objects in the WorkloadInfo object to the query
     * summary information, unless the WorkloadInfo object indicates that an
     * aggregate load took place.  Weighted execution counts are reduced first
     * if the date has changed since they were last updated.
     *
     * @param workloadInfo
     *            the information about the workload entries associated with the
     *            execution of a query
     */
    @Override
    public synchronized void logWorkloadInfo(WorkloadInfo workloadInfo) {
        // Workloads from aggregate loads are left out, so they do not inflate the usage counts.
        if (this.isWorkloadInfoFromAggregateLoad(workloadInfo) == true)
        {
            return;
        }
        // This check also stores today's date as the update date. Decay therefore happens at most
        // once per calendar day, however many queries run.
        if (this.isDateChangedSinceWeightedExecutionCountsUpdated() == true)
        {
            this.reduceWeightedExecutionCounts();
        }

        // One timestamp is shared by every entry of this workload, so they all get the same last
        // used time.
        long now = System.currentTimeMillis();
        Collection<WorkloadInfo.WorkloadEntry> workloadEntries
            = workloadInfo.getWorkloadEntries();
        for (WorkloadInfo.WorkloadEntry workloadEntry : workloadEntries) {
            // Skip entries whose recursive hierarchy levels cannot be used
            List<String> levelNames = this.getLevelNames(workloadEntry);
            // A null list means a recursive hierarchy was queried below its top level. No key can
            // be formed for that, so the entry is dropped.
            if (levelNames == null) {
                continue;
            }
            String queryKey = this.createQueryKey(levelNames);
            QuerySummaryInfo querySummaryInfo = this
                .queryKeyToQuerySummaryInfoMap.get(queryKey);
            if (querySummaryInfo == null) {
                querySummaryInfo = new QuerySummaryInfo(levelNames);
                queryKeyToQuerySummaryInfoMap.put(queryKey, querySummaryInfo);
            }
            querySummaryInfo.incrementExecutionCount();

            long executionTime = workloadEntry.getExecutionTime();
            querySummaryInfo.incrementExecutionTime(executionTime);

            querySummaryInfo.setLastUsedTime(now);

            List<String> measureNames = workloadEntry.getMeasures();
            for (String measureName : measureNames) {
                querySummaryInfo.incrementMeasureHitCount(measureName);
            }

            // Trimming happens after the new entry is added. If the new entry has the latest last
            // used time, it survives unless the trim removes almost everything.
            if (this.queryKeyToQuerySummaryInfoMap.size()
                > maxQuerySummaryInfos)
            {
                this.trimQuerySummaryInfoMap();
            }
            this.numberOfQueriesLoggedSinceLastWrite++;

            // The counter counts workload entries, not whole workloads. A single workload can
            // therefore trigger a write part way through its loop.
            if (this.numberOfQueriesLoggedSinceLastWrite
                >= WRITE_QUERY_SUMMARY_INFO_INTERVAL)
            {
                this.writeQuerySummaryInfoLogToDisk();
                this.numberOfQueriesLoggedSinceLastWrite = 0;
            }
        } // end for each WorkloadEntry
    }

    /**
     * Reduces the number of query summary infos by a percentage determined by
     * the configuration value in TRIM_QUERY_SUMMARY_INFO_PCT.  The least
     * recently used query summary infos are removed first.
     */
    private void trimQuerySummaryInfoMap() {
        double querySummaryTrimPct = ConfigurationValues
            .getPercentFromInt(TRIM_QUERY_SUMMARY_INFO_PCT,
                               DEFAULT_TRIM_QUERY_SUMMARY_INFO_PCT);
        // The percentage is applied to the configured maximum, not to the current size. For
        // example, with a maximum of 1000 and 5 percent, 1000 - 50 = 950 entries are desired.
        int numItemsDesired = maxQuerySummaryInfos
            - (int) (maxQuerySummaryInfos * querySummaryTrimPct);
        // The map is one entry over the maximum when this runs, so 1001 - 950 = 51 entries are
        // removed.
        int numItemsToTrim
            = queryKeyToQuerySummaryInfoMap.size() - numItemsDesired;

        List<Map.Entry<String, QuerySummaryInfo>> mapEntryList
            = new ArrayList<Map.Entry<String, QuerySummaryInfo>>(
            queryKeyToQuerySummaryInfoMap.entrySet());
        // The oldest entries sort first, so the loop removes the least recently used ones.
        Collections.sort(mapEntryList, mapEntryComparator);
        for (int i = 0; i < numItemsToTrim; ++i) {
            queryKeyToQuerySummaryInfoMap.remove(mapEntryList.get(i).getKey());
        }
    }

    /**
     * This has a side effect: when the date differs, it records the new date as the update date.
     */
    private boolean isDateChangedSinceWeightedExecutionCountsUpdated() {
        // A system property can override the current date.
        String currentDateIsoFormat = System.getProperty(
            WEIGHTED_EXECUTION_COUNTS_UPDATE_DATE_JVM_PARAM);
        // The property is expected in the same "yyyy-MM-dd" form, so it compares equal to stored
        // dates.
        if (currentDateIsoFormat == null) {
            // A new formatter is created on each call, so there is no shared SimpleDateFormat
            // state between threads.
            SimpleDateFormat isoDateFormat
                = new SimpleDateFormat("yyyy-MM-dd");
            Date currentDate = new Date();
            currentDateIsoFormat = isoDateFormat.format(currentDate);
        }

        boolean isDateChanged = false;
        // The stored date starts as an empty string. The first call after construction therefore
        // always counts as a date change, unless a stored date was read from disk.
        if (! currentDateIsoFormat.equals(this.weightedExecutionCountsUpdateDate))
        {
            isDateChanged = true;
            this.weightedExecutionCountsUpdateDate = currentDateIsoFormat;
        }
        return isDateChanged;
    }

    /**
     * Each weighted count is multiplied once per day change, which gives an exponential decay. At
     * the default of 95 percent, a count of 100 becomes 95, and then 90.25 the next day.
     */
    private void reduceWeightedExecutionCounts() {
        double reductionPct = ConfigurationValues
            .getPercentFromInt(WEIGHTED_EXECUTION_COUNTS_REDUCTION_RATE_KEY,
                               DEFAULT_WEIGHTED_EXECUTION_COUNTS_REDUCTION_RATE);
        for (Map.Entry<String, QuerySummaryInfo> entry
             : this.queryKeyToQuerySummaryInfoMap.entrySet())
        {
            QuerySummaryInfo querySummaryInfo = entry.getValue();
            double updatedWeightedExecutionCount = reductionPct
                * querySummaryInfo.getWeightedExecutionCount();
            querySummaryInfo.setWeightedExecutionCount(
                updatedWeightedExecutionCount);
        }
    }

    /**
     * Returns the names of the levels associated with the recording of a
     * workload entry, one per hierarchy of the metacube.  Recursive
     * hierarchies with an all level are given null; those without one are
     * given "[Root]".
     *
     * @param workloadEntry a workload entry
     * @return a list of levels suitable to place in a QuerySummaryInfo, or
     *         null if the entry uses a level of a recursive hierarchy below
     *         its top.
     */
    private List<String> getLevelNames(
        WorkloadInfo.WorkloadEntry workloadEntry)
    {
        List<String> levelNames = new ArrayList<String>();
        ROLAPMetaDimension[] metaDimensions = this.metaCube.getDimensions();
        for (ROLAPMetaDimension metaDimension : metaDimensions) {
            String dimensionName = metaDimension.getName();
            ROLAPMetaHierarchy[] metaHierarchies
                = this.metaCube.getHierarchies(metaDimension);
            for (ROLAPMetaHierarchy metaHierarchy : metaHierarchies) {
                String hierarchyName = metaHierarchy.getName();
                String levelName
                    = workloadEntry.getLevelName(dimensionName, hierarchyName);
                // Recursive hierarchies are reduced to their top, so that queries on them share a
                // key.
                if (metaHierarchy.isRecursive())
                {
                    if (metaHierarchy.hasAllLevel())
                    {
                        // If there is an all level, any numbered "Level n" rejects the entry.
                        // Other level names, including null, are recorded as null.
                        if (levelName != null
                            && levelName.startsWith(PCH_LEVEL_NAME_PREFIX))
                        {
                            return null;
                        }
                        levelName = null;
                    }
                    else
                    {
                        // Without an all level, only "Level 1" or no level at all is accepted, and
                        // both are recorded as "[Root]".
                        if (levelName != null
                            && ! "Level 1".equals(levelName))
                        {
                            return null;
                        }
                        levelName = "[Root]";
                    }
                }
                // The list has one slot per hierarchy, in dimension then hierarchy order.
                // createQueryKey relies on exactly this order and length.
                levelNames.add(levelName);
            }
        }
        return levelNames;
    }

    /**
     * Creates a unique key that represents a query, given the levels possibly
     * associated with each hierarchy in the metacube.
     *
     * @param levelNames a list where the elements specify the level for each
     *                   hierarchy in the metacube, ordered by dimension and
     *                   then by hierarchy within the dimension.
     * @return a key representing the query
     */
    private String createQueryKey(List<String> levelNames) {
        StringBuilder sb = new StringBuilder();
        int hierarchyIndex = 0;
        ROLAPMetaDimension[] metaDimensions = this.metaCube.getDimensions();
        for (ROLAPMetaDimension metaDimension : metaDimensions) {
            ROLAPMetaHierarchy[] metaHierarchies
                = this.metaCube.getHierarchies(metaDimension);
            for (ROLAPMetaHierarchy metaHierarchy : metaHierarchies) {
                // The list must be built in the same dimension and hierarchy order as
                // getLevelNames, or the indexes will not line up.
                String levelName = levelNames.get(hierarchyIndex);
                int levelDepth = 0;
                // A null level becomes depth 0. For example, with three hierarchies the key could
                // be "2,0,1".
                if (levelName != null)
                {
                    levelDepth = AdvisorUtils.getLevelDepth(metaHierarchy,
                                                            levelName);
                }
                if (hierarchyIndex > 0) {
                    sb.append(",");
                }
                sb.append(levelDepth);
                ++hierarchyIndex;
            }
        }
        return sb.toString();
    }

    private void writeQuerySummaryInfoLogToDisk() {
        // Skipping the write when nothing changed avoids rewriting an unchanged file, for example
        // on stop right after a write.
        if (this.numberOfQueriesLoggedSinceLastWrite == 0) {
            return;
        }
        try {
            this.logger.log(
                "Writing summary information about queries to disk");
            QuerySummaryInfoLog querySummaryInfoLog
                = this.getQuerySummaryInfoLog();
            QuerySummaryFileUtility.writeQuerySummaryFile(this.metaCube,
                                                          querySummaryInfoLog);
            this.logger.log(String.format(
                "Wrote summary information about %,d queries to disk",
                querySummaryInfoLog.getQuerySummaryInfos().size()));
        } catch (Exception ex) {
            // A failed write is only logged. The in-memory data is kept, and the caller resets the
            // counter anyway.
            this.logger.log(LogLevel.WARN, "The summary information"
                + " about queries could not be written to disk.", ex);
        }
    }

    private void readQuerySummaryInfoLogFromDisk() {
        try {
            this.logger.log(
                "Reading summary information about queries from disk");
            QuerySummaryInfoLog querySummaryInfoLog
                = QuerySummaryFileUtility.readQuerySummaryFile(this.metaCube);
            // Restoring the date stops a restart on the same day from decaying the counts a second
            // time.
            this.weightedExecutionCountsUpdateDate
                = querySummaryInfoLog.getWeightedExecutionCountsUpdateDate();
            List<QuerySummaryInfo> querySummaryInfos
                = querySummaryInfoLog.getQuerySummaryInfos();
            this.logger.log(String.format(
                "Read summary information about %,d queries from disk",
                querySummaryInfos.size()));
            for (QuerySummaryInfo querySummaryInfo : querySummaryInfos) {
                List<String> levelNames = querySummaryInfo.getLevelNames();
                // Keys are rebuilt against the current metacube rather than stored, so they match
                // the keys that logWorkloadInfo produces.
                String queryKey = this.createQueryKey(levelNames);
                this.queryKeyToQuerySummaryInfoMap.put(queryKey,
                                                       querySummaryInfo);
            }
            this.logger.log(String.format(
                "Loaded summary information about %,d queries into memory",
                this.queryKeyToQuerySummaryInfoMap.size()));
        } catch (Exception ex) {
            // A failed read leaves whatever was already put into the map, and logging continues
            // from that state.
            this.logger.log(LogLevel.WARN, "The summary information"
                + " about queries could not be read from disk.", ex);
        }
    }
}
