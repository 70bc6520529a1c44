package com.norbevia.xqe.util.usage.indicators;

import com.norbevia.xqe.util.context.UsageSummaryContext;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Indicator that counts every update. In record-per-report mode each update is also added to the
 * current report's totals (the thread's UsageSummaryContext), which are handed to the usage
 * tracking service when the context is left.
 */
public class SimpleUsageIndicator implements IUsageIndicator
{
    private final UsageIndicatorCategory category;
    private final String name;
    private final boolean recordPerReport;
    private final AtomicLong value = new AtomicLong();
    private final AtomicLong pulled = new AtomicLong();

    public SimpleUsageIndicator(UsageIndicatorCategory category, String name, boolean recordPerReport)
    {
        this.category = category;
        this.name = name;
        this.recordPerReport = recordPerReport;
    }

    @Override
    public void setValue(long val)
    {
        long previous = value.getAndSet(val);
        // The report gets the change, not the new value. Example: setting 4 over 10 records -6.
        recordForReport(val - previous);
    }

    @Override
    public void increment()
    {
        // Routed through add, so a subclass that overrides add also covers increments.
        add(1);
    }

    @Override
    public void add(long val)
    {
        value.addAndGet(val);
        recordForReport(val);
    }

    /**
     * Adds the change to the current report's total; outside a report context nothing is kept.
     */
    protected void recordForReport(long delta)
    {
        if (!recordPerReport)
        {
            return;
        }
        // Null when the thread has no report context; the change is then kept only in this
        // indicator's value.
        AtomicLong reportValue = UsageSummaryContext.getOrCreateReportValue(category, name);
        if (reportValue != null)
        {
            reportValue.addAndGet(delta);
        }
    }

    @Override
    public long getValue()
    {
        return value.get();
    }

    @Override
    public long pullValue()
    {
        long current = value.get();
        // Returns the growth since the last pull and remembers the current value. Example: value
        // 15 with 10 pulled before returns 5 and stores 15. Updates after the get are counted in
        // the next pull.
        return current - pulled.getAndSet(current);
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public UsageIndicatorCategory getCategory()
    {
        return category;
    }
}
