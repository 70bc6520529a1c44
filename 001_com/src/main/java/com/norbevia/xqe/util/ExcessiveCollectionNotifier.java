/*
 * Watches the JVM garbage collector bean named "Copy" (ignoring case) on a timer. It reports to
 * one listener how many checks in a row saw collection time exceed a fraction of the wall time
 * since the previous check. The constructor looks up the bean. If the bean is found, a task is
 * scheduled on the caller's Timer with equal initial delay and period; otherwise only an INFO
 * message is logged and nothing runs. The listener is called on the Timer's thread on every run,
 * and stop() cancels the task.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

/**
 * Helper class used to register JMX listeners and notify excessive garbage collections.
 * 
 */
public class ExcessiveCollectionNotifier
{
    /**
     * Compared case-insensitively with each GarbageCollectorMXBean name; only the first match is
     * watched.
     */
    private static final String NURSERY_MBEAN_NAME = "Copy"; //$NON-NLS-1$
    /**
     * Stays null when no matching bean exists, which makes stop() do nothing.
     */
    private ExcessiveCollectionTimerTask mExcessiveCollectionTimerTask = null;

    public ExcessiveCollectionNotifier(java.util.Timer timer,
                                       double elapsedTimeThreshold,
                                       long elapsedTimeCheckPeriod,
                                       IExcessiveCollectionListener excessiveCollectionListener)
    {
        List<GarbageCollectorMXBean> gcBeansToMonitor = getBeansToMonitor();
        if (gcBeansToMonitor != null)
        {
            mExcessiveCollectionTimerTask =
                new ExcessiveCollectionTimerTask(elapsedTimeThreshold, excessiveCollectionListener, gcBeansToMonitor);
            // The first check comes one period after construction, and each later run is timed
            // from when the previous one actually ran.
            timer.schedule(mExcessiveCollectionTimerTask, elapsedTimeCheckPeriod, elapsedTimeCheckPeriod);
        }
        else
        {
            XQELogger logger =
                XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Resources", LogLevel.INFO);
            if(logger != null)
            {
                logger.log(LogLevel.INFO, "Excessive garbage collection monitor is not enabled due to not finding a MXBean that we can accurately measure."); //$NON-NLS-1$
            }
        }
    }

    /**
     * Stops the excessive collection notifier.
     */
    public void stop()
    {
        if (mExcessiveCollectionTimerTask != null)
        {
            mExcessiveCollectionTimerTask.cancel();
        }
    }

    /**
     * @return the beans to monitor
     */
    private List<GarbageCollectorMXBean> getBeansToMonitor()
    {
        List<GarbageCollectorMXBean> garbageCollectorMXBeans = ManagementFactory.getGarbageCollectorMXBeans();
        GarbageCollectorMXBean nurseryBean = null;
        for (GarbageCollectorMXBean gcBean : garbageCollectorMXBeans)
        {
            if (NURSERY_MBEAN_NAME.equalsIgnoreCase(gcBean.getName()))
            {
                nurseryBean = gcBean;
                break;
            }
        }
        if (nurseryBean != null)
        {
            garbageCollectorMXBeans = new ArrayList<GarbageCollectorMXBean>();
            garbageCollectorMXBeans.add(nurseryBean);
        }
        else
        {
            // Couldn't monitor because the nursery MXBean is not available in this JVM.
            garbageCollectorMXBeans = null;
        }
        // Null, rather than an empty list, tells the constructor that monitoring is off.
        return garbageCollectorMXBeans;
    }

    public interface IExcessiveCollectionListener
    {
        /**
         * Notification when a collection is excessive
         * 
         * @param consecutiveInvocationCount
         *            the number of consecutive times that the notifier has indicated an
         *            abnormally high percentage of time spent the garbage collection since the
         *            last time that the usual percentage was reached
         */
        public void onExcessiveCollection(int consecutiveInvocationCount);
    }

    private static final class ExcessiveCollectionTimerTask extends TimerTask
    {
        private final IExcessiveCollectionListener mExcessiveCollectionListener;
        private final GarbageCollectorMXBean[] mGarbageCollectorMXBeans;
        /**
         * Cumulative collection time per bean as of the previous run; because it starts at 0, the
         * first run's difference is all collection time since the JVM started.
         */
        private final long[] mLastCollectionElapsedTimes;
        private final double mElapsedTimeThreshold;

        /**
         * Grows by one for each excessive check in a row and drops back to 0 on the first normal
         * check.
         */
        private int mConsecutiveInvocationCount;
        private long mLastCheckTimeStamp;

        private ExcessiveCollectionTimerTask(double elapsedTimeThreshold,
                                             IExcessiveCollectionListener excessiveCollectionListener,
                                             List<GarbageCollectorMXBean> gcBeansToMonitor)
        {
            mExcessiveCollectionListener = excessiveCollectionListener;
            mElapsedTimeThreshold = elapsedTimeThreshold;
            mGarbageCollectorMXBeans = gcBeansToMonitor.toArray(new GarbageCollectorMXBean[gcBeansToMonitor.size()]);
            mLastCollectionElapsedTimes = new long[mGarbageCollectorMXBeans.length];
            Arrays.fill(mLastCollectionElapsedTimes, 0L);
            mConsecutiveInvocationCount = 0;
            mLastCheckTimeStamp = 0L;
        }

        @Override
        public void run()
        {
            long currentTime = System.currentTimeMillis();
            // On the first run the last timestamp is still 0, so this window spans from the epoch
            // to now and the threshold scales with that whole span.
            long elapsedTime = currentTime - mLastCheckTimeStamp;
            mLastCheckTimeStamp = currentTime;
            // Example: 10,000 ms since the last check and a threshold of 0.25 give 2,500 ms (the
            // cast truncates); collection growth of 3,000 ms raises the count, while 2,000 ms
            // resets it.
            long excessiveElapsedTimeThreshold = (long) (elapsedTime * mElapsedTimeThreshold);
            long allGCsElapsedTimeDiff = 0L;

            for (int i = 0; i < mGarbageCollectorMXBeans.length; i++)
            {
                long gcCurrentElapsedTime = mGarbageCollectorMXBeans[i].getCollectionTime();
                long gcElapsedTimeDiff = gcCurrentElapsedTime - mLastCollectionElapsedTimes[i];
                allGCsElapsedTimeDiff += gcElapsedTimeDiff;
                mLastCollectionElapsedTimes[i] = gcCurrentElapsedTime;
            }

            // Strictly greater, so a delta exactly equal to the threshold counts as normal.
            if(allGCsElapsedTimeDiff > excessiveElapsedTimeThreshold)
            {
                mConsecutiveInvocationCount++;
            }
            else
            {
                mConsecutiveInvocationCount = 0;
            }

            // Called on every run, so the listener sees resets to 0 as well as increments.
            mExcessiveCollectionListener.onExcessiveCollection(mConsecutiveInvocationCount);
        }
    }
}
