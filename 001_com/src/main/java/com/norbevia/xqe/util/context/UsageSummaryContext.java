package com.norbevia.xqe.util.context;

import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Usage summary context is used to track usage metrics per report. Metrics are
 * summed within the context and are only updated when the context is exited.
 */
public class UsageSummaryContext extends Context
{
  /** The report name. */
  String reportName = null;
  /** Per category values. */
  Map<UsageIndicatorCategory, Map<String, AtomicLong>> categoryMap =
      new HashMap<UsageIndicatorCategory, Map<String, AtomicLong>>();

  /**
   * Enter a new context.
   *
   * @return an instance of the new context
   */
  public static UsageSummaryContext enter()
  {
    UsageSummaryContext ctx = new UsageSummaryContext();
    Context.enter(ctx);
    return ctx;
  }

  /**
   * Exit context.
   */
  public void exit()
  {
    exitContext(UsageSummaryContext.class);
  }

  /**
   * @see com.norbevia.xqe.util.context.Context#isTransferable()
   *      {@inheritDoc}
   */
  @Override
  protected boolean isTransferable()
  {
    // Usage totals are kept per thread, so this context is never copied to other threads.
    return false;
  }

  /**
   * @see com.norbevia.xqe.util.context.Context#transferableClone()
   *      {@inheritDoc}
   */
  @Override
  protected Context transferableClone() throws UnsupportedOperationException
  {
    // Returns null instead of throwing, even though the contract names
    // UnsupportedOperationException.
    return null;
  }

  /**
   * @see com.norbevia.xqe.util.context.Context#onEnter()
   *      {@inheritDoc}
   */
  @Override
  protected void onEnter()
  {
  }

  /**
   * @see com.norbevia.xqe.util.context.Context#onExit()
   *      {@inheritDoc}
   */
  @Override
  protected void onExit()
  {
    // A name is filled in only when there is something to report; with no values the name may stay
    // null.
    if (reportName == null && categoryMap.size() > 0)
    {
      reportName = "unknown";
    }
    for (Map.Entry<UsageIndicatorCategory, Map<String, AtomicLong>> mapEntry : categoryMap
        .entrySet())
    {
      UsageIndicatorCategory category = mapEntry.getKey();
      for (Map.Entry<String, AtomicLong> indEntry : mapEntry.getValue().entrySet())
      {
        String indicator = indEntry.getKey();
        UsageTrackingService.updatePerReportValue(
            reportName,
            category,
            indicator,
            indEntry.getValue().getAndSet(0L));
      }
    }
  }

  /**
   * This method gets the report name in the current context
   * @return the report name
   */
  public static String getReportName()
  {
    UsageSummaryContext ctx = getCurrent(UsageSummaryContext.class);
    if (ctx == null)
    {
      return null;
    }
    return ctx.reportName;
  }

  /**
   * Sets the report name.
   *
   * @param reportName the report name
   */
  public static void setReportName(final String reportName)
  {
    UsageSummaryContext ctx = getCurrent(UsageSummaryContext.class);
    if (ctx == null)
    {
      // With no context on this thread, the name is discarded without error.
      return;
    }
    ctx.reportName = reportName;
  }

  /**
   * Gets or creates the report value.
   *
   * @param category the category
   * @param indicator the indicator
   *
   * @return the report value, or null if no context is current
   */
  public static AtomicLong getOrCreateReportValue(final UsageIndicatorCategory category, final String indicator)
  {
    // Plain HashMaps are used here, so callers must create entries from the owning thread. The
    // returned AtomicLong can still be added to afterwards.
    UsageSummaryContext ctx = getCurrent(UsageSummaryContext.class);
    if (ctx == null)
    {
      return null;
    }
    Map<String, AtomicLong> indicatorToLongMap = ctx.categoryMap.get(category);
    if (indicatorToLongMap == null)
    {
      indicatorToLongMap = new HashMap<String, AtomicLong>();
      ctx.categoryMap.put(category, indicatorToLongMap);
    }
    AtomicLong val = indicatorToLongMap.get(indicator);
    if (val == null)
    {
      // Each category and indicator pair is created once per context, then reused; repeated calls
      // return the same counter.
      val = new AtomicLong(0L);
      indicatorToLongMap.put(indicator, val);
    }
    return val;
  }
}
