/*
 * Times how long a library's pass condition takes to decide, and adds each measurement to one of
 * two usage indicators named after the concrete library class. One indicator collects conditions
 * that passed and the other collects those that failed. beginPassesConditionUsage records the
 * start time and endPassesConditionUsage computes the elapsed milliseconds, so the two must be
 * called in that order around each evaluation. All of this happens only while transformation usage
 * tracking is enabled.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;
import com.norbevia.xqeqte.QTETransformationLibrary;

public abstract class TransformationLibrary
    extends
    QTETransformationLibrary<IXQEQueryNode, IPlanningEnvironment>
{
    /**
     * Start of the current condition timing in milliseconds; each begin call overwrites it and the
     * matching end call reads it.
     */
    private long                mStartTime                     = 0;

    private IUsageIndicator     passTime;
    private IUsageIndicator     failTime;


    public TransformationLibrary(int startingPassNumber, int numberOfPasses)
    {
        super(startingPassNumber, numberOfPasses);
    }


    private void initUsageCount()
    {
        if (UsageTrackingService.transformationUsageTrackingEnabled())
        {
            // Assumes the class lives under the "com.norbevia.xqe.transformation." package;
            // otherwise substring yields a wrong name or throws. For example a.b.MyLib becomes
            // "a/b/MyLib".
            String name = this.getClass().getCanonicalName().substring("com.norbevia.xqe.transformation.".length()).replace('.', '/');

            passTime = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.LIBRARY_PASS_TIME, name);
            failTime = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR, UsageIndicatorCategory.LIBRARY_FAIL_TIME, name);
        }
    }


    @Override
    public void beginPassesConditionUsage()
    {
        if (UsageTrackingService.transformationUsageTrackingEnabled())
        {
            // The indicators are looked up lazily, on the first timed call that finds either one
            // unset, rather than in the constructor.
            if (passTime == null || failTime == null)
                initUsageCount();

            mStartTime = System.currentTimeMillis();
        }
    }


    @Override
    public void endPassesConditionUsage(boolean pass)
    {
        if (UsageTrackingService.transformationUsageTrackingEnabled())
        {
            long ms = System.currentTimeMillis() - mStartTime;

            // Intervals under one millisecond come out as 0 and are dropped, so a run of very fast
            // conditions adds nothing to either indicator.
            if (ms > 0)
            {
                if (passTime == null || failTime == null)
                    initUsageCount();

                if (pass)
                    passTime.add(ms);
                else
                    failTime.add(ms);
            }
        }
    }
}
