/*
 * Holds the REST workload-management settings read from the XQE configuration and decides whether
 * the service is under pressure. The constructor reads the configuration once, builds a single
 * permit pool named after the default pool, and creates a load monitor over the service's request
 * manager. Each call to isUnderPressure rereads the configuration at most every ten seconds and
 * pushes any changed values into the pool policies. It then updates the monitor and compares its
 * request load with the configured maximum. Settings live in atomic or volatile fields so that
 * other threads see the latest values.
 */
package com.ibm.bi.qs.xqe.request;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.google.common.util.concurrent.AtomicDouble;
import com.ibm.bi.qs.xqe.service.XQEServiceImpl;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class WorkloadPolicy
{
    /**
     * Configuration keys for the restore period in seconds and the restore delta; the keys for
     * maximum load and maximum permits are written inline in refreshConfiguration.
     */
    static final String QS_REST_WORKLOAD_MANAGEMENT_RESTORE_PERIOD_SEC = "queryExecution.RESTWorkloadManagement.restorePeriodSec[@value]";
    static final String QS_REST_WORKLOAD_MANAGEMENT_RESTORE_DELTA = "queryExecution.RESTWorkloadManagement.restoreDelta[@value]";

    private final static double DEFAULT_MAX_REQUEST_LOAD = 1000.0;
    private final static int DEFAULT_MAX_PERMITS = 200;
    private final static int DEFAULT_RESTORE_PERIOD_SEC = 60;
    private final static int DEFAULT_RESTORE_DELTA = 1;
    private final static String DEFAULT_POOL_NAME = "default";

    private final XQEServiceImpl xqeServiceImpl;
    /**
     * Minimum gap between configuration reads; refreshConfiguration returns early if the previous
     * read was less than ten seconds ago.
     */
    private final Duration configUpdatePeriod = Duration.ofSeconds(10);
    /**
     * Replaced with a new Instant only on the first read and whenever a read changes a setting, so
     * isUnderPressure can detect a change by comparing references.
     */
    private volatile Instant lastConfigurationChange;
    /**
     * Stamped at the end of every full read; it stays null until the first read, which makes that
     * read unconditional.
     */
    private volatile Instant lastConfigurationUpdate;
    private final AtomicDouble maxRequestLoad = new AtomicDouble(DEFAULT_MAX_REQUEST_LOAD);
    private final AtomicInteger maxPermits = new AtomicInteger(DEFAULT_MAX_PERMITS);
    /**
     * These start at zero rather than at the defaults, so the first read stores the configured
     * values (60 and 1 when absent).
     */
    private final AtomicInteger restorePeriodSec = new AtomicInteger();
    private final AtomicInteger restoreDelta = new AtomicInteger();
    private volatile String defaultPoolName = DEFAULT_POOL_NAME;
    /**
     * Always holds exactly one pool, built in the constructor and updated in place when settings
     * change; callers receive this same array.
     */
    private final PermitPoolPolicy[] poolPolicies;
    private final LoadMonitor monitor;

    public WorkloadPolicy(int superviseIntervalMs, XQEServiceImpl xqeServiceImpl)
    {
        this.xqeServiceImpl = xqeServiceImpl;
        // The configuration must be read first, because loadPoolPolicies copies the current
        // setting fields into the new pool.
        refreshConfiguration();
        poolPolicies = loadPoolPolicies(defaultPoolName);
        Duration updatePeriod = Duration.ofMillis(superviseIntervalMs);
        // The supervise interval in milliseconds becomes the monitor's update period, so 5000
        // gives five seconds.
        this.monitor = new LoadMonitor(updatePeriod, xqeServiceImpl.getRequestManager());
    }

    public PermitPoolPolicy[] getPermitPoolPolicies()
    {
        return poolPolicies;
    }

    public String getDefaultPoolName()
    {
        return defaultPoolName;
    }

    /**
     * True only when the monitored load is strictly above maxRequestLoad; a load of exactly 1000.0
     * against the default limit returns false.
     */
    public boolean isUnderPressure()
    {
        Instant previousChange = lastConfigurationChange;
        refreshConfiguration();
        // A reference comparison is enough here, since a throttled or unchanged read leaves the
        // same Instant object in place.
        if (lastConfigurationChange != previousChange)
        {
            for (PermitPoolPolicy policy : poolPolicies)
            {
                // The cast holds because loadPoolPolicies creates only PoolPolicyImpl instances.
                updatePoolPolicyImpl((PoolPolicyImpl) policy);
            }
        }
        monitor.update();
        return monitor.getRequestLoad() > maxRequestLoad.get();
    }

    /**
     * Mutable pool settings; the field initialisers are overwritten by updatePoolPolicyImpl right
     * after construction and again after each configuration change.
     */
    private static class PoolPolicyImpl implements PermitPoolPolicy
    {
        private final String name;
        private final Set<String> requestTypes = new TreeSet<>();
        private int maxPermits = DEFAULT_MAX_PERMITS;
        private int acquireTimeoutSec = 30;
        private Duration restorePeriod = Duration.ofSeconds(DEFAULT_RESTORE_PERIOD_SEC);
        private int restoreDelta = DEFAULT_RESTORE_DELTA;

        public PoolPolicyImpl(String theName)
        {
            name = theName;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public Set<String> getRequestTypes()
        {
            return requestTypes;
        }

        @Override
        public int getMaxPermits()
        {
            return maxPermits;
        }

        @Override
        public int getAcquireTimeoutSec()
        {
            return acquireTimeoutSec;
        }

        @Override
        public Duration getRestorePeriod()
        {
            return restorePeriod;
        }

        @Override
        public int getRestoreDelta()
        {
            return restoreDelta;
        }

        @Override
        public String toString()
        {
            return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }
    }

    /**
     * Wraps a single pool with the given name and the current settings in a one-element array.
     */
    private PermitPoolPolicy[] loadPoolPolicies(String poolName)
    {
        PoolPolicyImpl impl = new PoolPolicyImpl(poolName);
        updatePoolPolicyImpl(impl);
        PermitPoolPolicy[] poolPolicies = new PermitPoolPolicy[1];
        poolPolicies[0] = impl;
        return poolPolicies;
    }

    /**
     * Rereads four settings, each falling back to its default when absent, and notes whether any
     * differs from the stored value.
     */
    private void refreshConfiguration()
    {
        if (lastConfigurationUpdate != null)
        {
            Duration timeSinceLastUpdate = Duration.between(lastConfigurationUpdate, Instant.now());
            // A call made three seconds after the last read returns here without touching the
            // configuration.
            if (timeSinceLastUpdate.compareTo(configUpdatePeriod) < 0)
            {
                return;
            }
        }
        boolean configSettingChanged = false;
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        double newMaxRequestLoad = configuration
            .getDoubleProperty("queryExecution.RESTWorkloadManagement.maxRequestLoad[@value]", DEFAULT_MAX_REQUEST_LOAD);
        if (newMaxRequestLoad != maxRequestLoad.get())
        {
            maxRequestLoad.set(newMaxRequestLoad);
            configSettingChanged = true;
        }
        int newMaxPermits = configuration
            .getIntegerProperty("queryExecution.RESTWorkloadManagement.maxPermits[@value]", DEFAULT_MAX_PERMITS);
        if (newMaxPermits != maxPermits.get())
        {
            maxPermits.set(newMaxPermits);
            configSettingChanged = true;
        }
        int newRestorePeriodSet = configuration
            .getIntegerProperty(QS_REST_WORKLOAD_MANAGEMENT_RESTORE_PERIOD_SEC, DEFAULT_RESTORE_PERIOD_SEC);
        if (newRestorePeriodSet != restorePeriodSec.get())
        {
            restorePeriodSec.set(newRestorePeriodSet);
            configSettingChanged = true;
        }
        int newRestoreDelta = configuration
            .getIntegerProperty(QS_REST_WORKLOAD_MANAGEMENT_RESTORE_DELTA, DEFAULT_RESTORE_DELTA);
        if (newRestoreDelta != restoreDelta.get())
        {
            restoreDelta.set(newRestoreDelta);
            configSettingChanged = true;
        }
        // The null check records a change time on the very first read even when every value
        // matched.
        if (lastConfigurationChange == null || configSettingChanged)
        {
            lastConfigurationChange = Instant.now();
        }
        lastConfigurationUpdate = Instant.now();
    }

    private void updatePoolPolicyImpl(PoolPolicyImpl impl)
    {
        impl.maxPermits = maxPermits.get();
        int defaultTimeout = xqeServiceImpl.getDefaultTimeout();
        // The acquire timeout is a quarter of the service's default timeout plus one, with integer
        // division: 120 gives 31, 10 gives 3 and 0 gives 1.
        impl.acquireTimeoutSec = (defaultTimeout / 4) + 1;
        impl.restorePeriod = Duration.ofSeconds(restorePeriodSec.get());
        impl.restoreDelta = restoreDelta.get();
    }
}
