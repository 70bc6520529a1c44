package com.norbevia.xqe.util.usage.indicators;

import com.norbevia.xqe.util.context.UsageSummaryContext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Indicator that counts a report once however often the report updates it: it tells how many
 * reports used something (a transformation, a data source type). The report is the one named in
 * the thread's UsageSummaryContext; updates outside a named report each count.
 */
public class OncePerReportUsageIndicator extends SimpleUsageIndicator
{
    /** How many recent report names are remembered. */
    private static final int REMEMBERED_REPORTS = 1000;

    /**
     * The map keeps insertion order and drops the oldest name beyond 1000. A report whose name was
     * dropped counts again on its next update. The map is synchronized because indicators are
     * updated from several threads.
     */
    private final Set<String> countedReports = Collections.newSetFromMap(
            Collections.synchronizedMap(new LinkedHashMap<String, Boolean>() {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest)
                {
                    // The eviction happens when the 1001st name is inserted.
                    return size() > REMEMBERED_REPORTS;
                }
            }));

    public OncePerReportUsageIndicator(UsageIndicatorCategory category, String name, boolean recordPerReport)
    {
        super(category, name, recordPerReport);
    }

    @Override
    public void add(long val)
    {
        String report = UsageSummaryContext.getReportName();
        // Set.add is false for a report already counted. A null report name always counts.
        // increment() also passes through here.
        if (report == null || countedReports.add(report))
        {
            super.add(val);
        }
    }
}
