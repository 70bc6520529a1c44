package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import java.util.List;

/**
 * Holds the query summary info and the date when the weighted
 * execution counts of the query summary info were last updated
 */
public class QuerySummaryInfoLog {

    private List<QuerySummaryInfo> querySummaryInfos;

    /**
     * Starts as an empty string, meaning the weighted counts have never been updated.
     */
    private String weightedExecutionCountsUpdateDate = "";

    public QuerySummaryInfoLog(final List<QuerySummaryInfo> theQuerySummaryInfos) {
        // The list is kept as given, not copied, so changes made by the caller are visible through
        // this log.
        querySummaryInfos = theQuerySummaryInfos;
    }

    public List<QuerySummaryInfo> getQuerySummaryInfos() {
        return querySummaryInfos;
    }

    public boolean isEmpty() {
        return querySummaryInfos.isEmpty();
    }

    public String getWeightedExecutionCountsUpdateDate() {
        return weightedExecutionCountsUpdateDate;
    }

    public void setWeightedExecutionCountsUpdateDate(String theWeightedExecutionCountsUpdateDate) {
        weightedExecutionCountsUpdateDate = theWeightedExecutionCountsUpdateDate;
    }

}
