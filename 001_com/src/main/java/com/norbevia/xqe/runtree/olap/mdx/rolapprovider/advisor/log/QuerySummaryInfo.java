package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.xqe.util.primitive.HashMapObjectInt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Summary information of a specific combination of levels in a query.
 */
public class QuerySummaryInfo {

    /** Comparator for sorting based on ascending last used time. */
    private static final Comparator<QuerySummaryInfo> ASC_TIME_COMPARATOR = new Comparator<QuerySummaryInfo>() {

        // Orders only by lastUsedTime, so entries with equal times compare as 0 whatever their
        // levels.
        public int compare(final QuerySummaryInfo qsi1, final QuerySummaryInfo qsi2) {
        	int result = 0;

            if (qsi1.lastUsedTime > qsi2.lastUsedTime) { result = 1; }
            else if (qsi1.lastUsedTime < qsi2.lastUsedTime) { result = -1; }
            return result;
        }
    };

    /** Return the comparator for ascending sorting. */
    public static Comparator<QuerySummaryInfo> getAscendingTimeComparator() {
        return ASC_TIME_COMPARATOR;
    }

    /** The levels in a combination. */
    private List<String> levelNames;
    /** Map of measure names to their usage count. */
    private HashMapObjectInt<String> measureNameToMeasureHitCount = new HashMapObjectInt<String>(0);
    /** Number of times that the combination is used. */
    private int executionCount;
    /** Weighted number of times that the combination is used. */
    private double weightedExecutionCount;
    /** Aggregated time that the query takes. */
    private long executionTime;
    /** Last time that the combination was used. */
    private long lastUsedTime = 0;

    /** Constructor. */
    public QuerySummaryInfo(List<String> theLevelNames) {
        levelNames = theLevelNames;
    }

    /** Return the level names. */
    public List<String> getLevelNames() {
        return levelNames;
    }

    /** Return the execution count. */
    public int getExecutionCount() {
        return executionCount;
    }

    /** Increment the execution count. */
    public void incrementExecutionCount() {
        // Each run adds 1 to both counts, so the weighted count stays on the same scale as the raw
        // count until something else reweights it.
        executionCount++;
        weightedExecutionCount++;
    }

    /** Set the execution count. */
    public void setExecutionCount(int theExecutionCount) {
        // Only the raw count changes here; the weighted count must be set on its own.
        executionCount = theExecutionCount;
    }

    /** Return the weighted execution count. */
    public double getWeightedExecutionCount() {
        return weightedExecutionCount;
    }

    /** Set the weighted execution count. */
    public void setWeightedExecutionCount(double theWeightedExecutionCount) {
        weightedExecutionCount = theWeightedExecutionCount;
    }

    /** Return the aggregated execution time. */
    public long getExecutionTime() {
        return executionTime;
    }

    /** Increment the execution time. */
    public void incrementExecutionTime(final long delta) {
        // The total is a running sum over all runs; for example, runs of 120 ms and 80 ms give
        // 200.
        executionTime += delta;
    }

    /** Return the measure names. */
    public List<String> getMeasureNames() {
        // A new list is returned each time, so changing it does not change the stored counts.
        return new ArrayList<String>(measureNameToMeasureHitCount.keySet());
    }

    /** Return the measure usage count for a measure name. */
    public int getMeasureHitCount(final String measureName) {
        return measureNameToMeasureHitCount.get(measureName);
    }

    /** Increment the measure usage count for a measure name. */
    public void incrementMeasureHitCount(final String measureName) {
        // A measure not seen before starts from the default 0 and becomes 1.
        int measureHitCount = measureNameToMeasureHitCount.get(measureName);
        measureHitCount++;
        measureNameToMeasureHitCount.put(measureName, measureHitCount);
    }

    /** Set the measure usage count for a measure name. */
    public void setMeasureHitCount(final String measureName, final int measureHitCount) {
        measureNameToMeasureHitCount.put(measureName, measureHitCount);
    }

    /** Return the last used time. */
    public long getLastUsedTime() {
        return lastUsedTime;
    }

    /** Set the last used time. */
    public void setLastUsedTime(long theLastUsedTime) {
        lastUsedTime = theLastUsedTime;
    }

}
