/*
 * Publishes JVM heap usage as metrics. initializeMemoryMetrics creates six named metrics from the
 * current heap MemoryUsage. updateMemoryMetrics refreshes the used and committed sizes and raises
 * the two high-watermark metrics when they are exceeded. The constructor makes a daemon Timer and
 * reads the refresh period from configuration; startMemoryMetricsUpdateTask creates the metrics,
 * then schedules updates at that fixed rate, and stopMemoryMetricsUpdateTask cancels them. The
 * last heap reading is kept for getMemoryUsage.
 */
package com.norbevia.xqe.metrics;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Timer;
import java.util.TimerTask;

public class MemoryMetricsUpdater
{
    public static final String XQE_CURRENT_HEAP_SIZE = "CurrentHeapSize";
    public static final String XQE_COMMITED_HEAP_SIZE = "CommittedHeapSize";
    public static final String XQE_COMMITED_HEAP_SIZE_HIGH_WATERMARK = "CommittedHeapSizeHighWatermark";
    public static final String XQE_CURRENT_HEAP_SIZE_HIGH_WATERMARK = "CurrentHeapSizeHighWatermark";
    public static final String XQE_REQUESTED_INITIAL_HEAP_SIZE = "RequestedInitialHeapSize";
    public static final String XQE_REQUESTED_MAXIMUM_HEAP_SIZE = "RequestedMaximumHeapSize";
    
    /**
     * Refresh period of 30 seconds, kept when no XQE configuration is found and passed as the
     * fallback to the property lookup.
     */
    private static final int DEFAULT_UPDATE_TIME = 30 * 1000; // milliseconds
    private int memoryMetricsUpdateTime = DEFAULT_UPDATE_TIME;
    private static final long DELAY = 0L;

    private Timer threadMemoryMetricsTimer = null;
    private TimerTask memoryMetricsUpdateTask = null;

    private final MemoryMXBean mxBean = ManagementFactory.getMemoryMXBean();
    
    private MemoryUsage memoryUsage = null;
    
    public MemoryMetricsUpdater()
    {
        // The second argument makes the timer thread a daemon, so it does not keep the JVM alive
        // on its own.
        threadMemoryMetricsTimer = new Timer("MemoryMetricsUpdater-Timer", true);
        setMemoryMetricsUpdateTime();
    }
    
    public void initializeMemoryMetrics()
    {
        memoryUsage = mxBean.getHeapMemoryUsage();
        long commited = memoryUsage.getCommitted();
        long used = memoryUsage.getUsed();
        MetricsManager.createMetric(XQE_CURRENT_HEAP_SIZE, used);
        MetricsManager.createMetric(XQE_COMMITED_HEAP_SIZE, commited);
        // Both watermarks start at the values read here, so an update raises them only after usage
        // grows past this point.
        MetricsManager.createMetric(XQE_COMMITED_HEAP_SIZE_HIGH_WATERMARK, commited);
        MetricsManager.createMetric(XQE_CURRENT_HEAP_SIZE_HIGH_WATERMARK, used);
        // MemoryUsage.getMax returns -1 when the heap maximum is undefined, and that value is
        // stored as is.
        MetricsManager.createMetric(XQE_REQUESTED_INITIAL_HEAP_SIZE, memoryUsage.getInit());
        MetricsManager.createMetric(XQE_REQUESTED_MAXIMUM_HEAP_SIZE, memoryUsage.getMax());
    }

    public void updateMemoryMetrics()
    {
        memoryUsage = mxBean.getHeapMemoryUsage();
        long committedHeapSize = memoryUsage.getCommitted();
        long currentHeapSize = memoryUsage.getUsed();
        MetricsManager.setMetricValue(XQE_COMMITED_HEAP_SIZE, committedHeapSize);
        MetricsManager.setMetricValue(XQE_CURRENT_HEAP_SIZE, currentHeapSize);
        
        //Update watermark for CommittedHeapSize
        long score = committedHeapSize;
        // The watermark moves only on a strictly larger reading: with 500 stored, a reading of 520
        // sets it to 520, while a reading of 480 leaves it at 500.
        if (score > MetricsManager.getCounterLongValue(XQE_COMMITED_HEAP_SIZE_HIGH_WATERMARK)) {
            MetricsManager.setMetricValue(XQE_COMMITED_HEAP_SIZE_HIGH_WATERMARK, score);
        }
        //Update watermark for CurrentHeapSize
        score = currentHeapSize;
        if (score > MetricsManager.getCounterLongValue(XQE_CURRENT_HEAP_SIZE_HIGH_WATERMARK)) {
            MetricsManager.setMetricValue(XQE_CURRENT_HEAP_SIZE_HIGH_WATERMARK, score);
        }
    }
        
    private void setMemoryMetricsUpdateTime()
    {
        XQEConfiguration configuration =
            XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        try {
            if (configuration != null) {
                memoryMetricsUpdateTime = configuration.getIntegerProperty("general.updateTime[@metrics]", MemoryMetricsUpdater.DEFAULT_UPDATE_TIME);
            }
        } catch (Throwable ex) {
            // Any failure while reading the property, Errors included, is rethrown as an
            // XQERuntimeException, so the constructor fails.
            throw new XQERuntimeException(
                XQEMessageKeys.INI_ErrorDuringInitialization,
                ex,
                "memoryMetricsUpdateTime");
        }
    }

    public void startMemoryMetricsUpdateTask()
    {
        // The metrics must exist before the first run, which fires at once because DELAY is zero.
        initializeMemoryMetrics();
        memoryMetricsUpdateTask = new TimerTask()
        {
            @Override
            public void run()
            {
                updateMemoryMetrics();
            }
        };
        // The period is in milliseconds; a fixed rate means missed runs are caught up rather than
        // spaced out.
        threadMemoryMetricsTimer.scheduleAtFixedRate(memoryMetricsUpdateTask, DELAY, memoryMetricsUpdateTime);
    }

    public void stopMemoryMetricsUpdateTask()
    {
        // Requires a prior startMemoryMetricsUpdateTask, since only that call creates the task.
        memoryMetricsUpdateTask.cancel();
    }
    
    public int getMemoryMetricsUpdateTime()
    {
        return memoryMetricsUpdateTime;
    }
    
    public MemoryUsage getMemoryUsage()
    {
        return memoryUsage;
    }

}
