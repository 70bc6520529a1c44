/*
 * Reports whether the query service is healthy as a Codahale health check that runs about once a
 * minute with a fixed delay and starts out healthy. Only in the RUNNING state does it read three
 * request counters from MetricsManager, publish them as details and judge health; INIT or any
 * other state is reported unhealthy at once. The judgement combines a lifetime success ratio,
 * required only once enough requests have arrived, with a per-run success ratio computed from the
 * counter growth since the previous run. A sliding BitSet remembers which recent runs missed the
 * per-run ratio, and the service turns unhealthy when all of them did. Thresholds are read from
 * the XQE configuration on every run, replaced by defaults when invalid, and the reasons are
 * gathered in a shared StringBuilder that becomes the result message.
 */
package com.ibm.bi.qs.rest.health;

import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.annotation.Async;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metrics.MetricsManager;
import com.ibm.bi.qs.common.QueryServiceLogger;
import com.ibm.bi.qs.rest.service.ServiceState;
import com.ibm.bi.qs.rest.service.State;
import com.ibm.json.java.OrderedJSONObject;

import java.util.Arrays;
import java.util.BitSet;
import java.util.stream.IntStream;

import javax.servlet.ServletContext;

/**
 * Query Service Health Check
 *
 */
@Async(period = 60, scheduleType = Async.ScheduleType.FIXED_DELAY, initialState = Async.InitialState.HEALTHY)
public class QueryServiceHealthCheck extends HealthCheck {

    // Constant for reported detail displayed
    private final static String STATUS_STR = "status";
    /**
     * Positions in COUNTER_NAMES and in the array from getMetrics; index 1, successful requests,
     * is only reported and never used in the decision.
     */
    private final static int CRITICAL_FAILURES_INDEX = 0;
    private final static int TOTAL_REQUESTS_INDEX = 2;
    /**
     * The order matters: getMetrics returns values in this order and the index constants above
     * rely on it.
     */
    public final static String[] COUNTER_NAMES = { "NumberOfCriticalFailures", "NumberOfSuccessfulRequests", "NumberOfReceivedRequests" };

    // Configuration Threshold Default Values
    public static final boolean DEFAULT_ENABLED = true;
    /**
     * Fallback thresholds used when the configuration lacks a value or holds one out of range or
     * unparsable.
     */
    public static final double DEFAULT_MIN_SUCCESS_RATE_THRES = 0.6;
    public static final int DEFAULT_MIN_RECEIVED_REQUESTS = 50;
    public static final double DEFAULT_MIN_SUCCESS_RATE_PER_MINUTE_THRES = 0.2;
    public static final int DEFAULT_MAX_CONSECUTIVE_FAILURES_FOR_SUCCESS_RATE_PER_MINUTE_THRES = 5;

    // Private Objects
    private final ServletContext context;
    /**
     * Starting at Long.MAX_VALUE makes the first per-minute difference negative, so the first run
     * always passes the per-minute check.
     */
    private Long[] previousMetrics = { Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE };
    /**
     * Window of recent runs: a set bit means that run missed the per-minute ratio; the highest
     * index holds the newest run.
     */
    private BitSet consecutiveFailures;
    /**
     * Current window length; kept next to the BitSet because BitSet size does not track it.
     */
    private int consecutiveTrials;

    /**
     * Collects the reason phrases for one evaluation; cleared at the start of
     * isQueryServiceHealthy.
     */
    private final StringBuilder sb = new StringBuilder();

    public QueryServiceHealthCheck(ServletContext context) {
        super();
        this.context = context;
    }

    /**
     * Check the health of QueryService.
     *
     */
    @Override
    protected Result check() throws Exception {
        ResultBuilder result = Result.builder();
        // Drops the first character of the context path, e.g. "/qs" becomes "qs".
        result.withDetail("service", context.getContextPath().substring(1));

        if (State.RUNNING.equals(ServiceState.getInstance().getStatus())) {
            result.withDetail(STATUS_STR, State.RUNNING.getValue());
            Long[] metrics = getMetrics();

            OrderedJSONObject metricsJsonObj = new OrderedJSONObject();
            // Pairs each counter value with the name at the same index, e.g.
            // {"NumberOfCriticalFailures": 2, ...}.
            IntStream.range(0, metrics.length).forEach(i -> metricsJsonObj.put(COUNTER_NAMES[i], metrics[i]));
            result.withDetail("metrics", metricsJsonObj);

            return isQueryServiceHealthy(metrics, result) ? result.healthy().build() : result.unhealthy().build();
        } else if (State.INIT.equals(ServiceState.getInstance().getStatus())) {
            result.withDetail(STATUS_STR, State.INIT.getValue());
            return result.withMessage("Initializating.").unhealthy().build();
        } else {
            // Any state other than RUNNING or INIT is reported as SHUTDOWN.
            result.withDetail(STATUS_STR, State.SHUTDOWN.getValue());
            return result.withMessage("Shutting down.").unhealthy().build();
        }
    }

    // Helper function to test good health
    boolean isQueryServiceHealthy(Long[] currentMetrics, ResultBuilder result) {
        sb.setLength(0);
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // With the feature disabled the check always reports healthy and previousMetrics is left
        // untouched, so re-enabling measures growth since the last enabled run.
        boolean isFeatureEnabled = configuration.getBooleanProperty("health[@enabled]", DEFAULT_ENABLED);
        if (isFeatureEnabled) {
            double minSuccessRateThreshold = getMinSuccessRateThreshold(configuration);
            int minReceivedRequestsThreshold = getMinOverallRequestsThreshold(configuration);
            double minSuccessRateMinuteThreshold = getMinSuccessRateMinuteThreshold(configuration);
            int maxConsecutiveTimes = getMaxConsecutiveTimesThreshold(configuration);

            // Must run before populateLastFailureInBitSet, which needs the BitSet to exist and
            // match the configured window length.
            reconstructConsecutiveFailuresBitSet(maxConsecutiveTimes);
            // Differences since the previous run, e.g. failures 12 to 15 and requests 100 to 110
            // give 3 failures out of 10 requests.
            populateLastFailureInBitSet(passesSuccessfulRequestsThresholdLastMinute(currentMetrics[CRITICAL_FAILURES_INDEX] - previousMetrics[CRITICAL_FAILURES_INDEX],
                    currentMetrics[TOTAL_REQUESTS_INDEX] - previousMetrics[TOTAL_REQUESTS_INDEX], minSuccessRateMinuteThreshold));

            // Healthy only if not every run in the window missed the per-minute ratio and the
            // lifetime ratio holds.
            boolean outcome = failsConsecutiveFailures() && passesSuccessfulRequestsThreshold(currentMetrics[CRITICAL_FAILURES_INDEX], currentMetrics[TOTAL_REQUESTS_INDEX],
                    minReceivedRequestsThreshold, minSuccessRateThreshold);

            // Update last known metrics and report message
            previousMetrics = currentMetrics;
            result.withMessage(sb.toString());
            return outcome;
        } else {
            result.withMessage("HealthCheck Feature disabled. ");
            return true;
        }
    }

    double getMinSuccessRateThreshold(XQEConfiguration config) {
        double result = DEFAULT_MIN_SUCCESS_RATE_THRES;

        // Attempt to isolate property value
        try {
            // Rates outside [0, 1] or unreadable values fall back to the default, and a warning is
            // logged.
            result = config.getDoubleProperty("health.minSuccessRate[@value]", DEFAULT_MIN_SUCCESS_RATE_THRES);

            // Check if valid property value obtained
            if (result < 0.0 || result > 1.0) {
                QueryServiceLogger.warn(this, String.format("Invalid 'minSuccessRate' config value detected: '%s'. Resetting it to: '%s'.", result, DEFAULT_MIN_SUCCESS_RATE_THRES));
                result = DEFAULT_MIN_SUCCESS_RATE_THRES;
            } else {
                QueryServiceLogger.info(this, String.format("'minSuccessRate' config value set to: '%s'.", result));
            }
        } catch (Exception e) {
            QueryServiceLogger.warn(this, String.format("Invalid non-numeric 'minSuccessRate' config value detected. Resetting it to: '%s'.", DEFAULT_MIN_SUCCESS_RATE_THRES));
            result = DEFAULT_MIN_SUCCESS_RATE_THRES;
        }
        return result;
    }

    int getMinOverallRequestsThreshold(XQEConfiguration config) {
        int result = DEFAULT_MIN_RECEIVED_REQUESTS;

        // Attempt to isolate property value
        try {
            // The raw property is parsed as an integer, so a fractional or non-numeric value lands
            // in the catch block; zero and negatives are rejected below.
            String value = config.getPropertyValue("health.minOverallRequests[@value]", DEFAULT_MIN_RECEIVED_REQUESTS).toString();
            result = Integer.parseInt(value);

            // Check if valid property value obtained
            if (result <= 0) {
                QueryServiceLogger.warn(this, String.format("Invalid 'minOverallRequests' config value detected: '%s'. Resetting it to: '%s'.", result, DEFAULT_MIN_RECEIVED_REQUESTS));
                result = DEFAULT_MIN_RECEIVED_REQUESTS;
            } else {
                QueryServiceLogger.info(this, String.format("'minOverallRequests' config value set to: '%s'.", result));
            }
        } catch (Exception e) {
            QueryServiceLogger.warn(this, String.format("Invalid non-integer 'minOverallRequests' config value detected. Resetting it to: '%s'.", DEFAULT_MIN_RECEIVED_REQUESTS));
            result = DEFAULT_MIN_RECEIVED_REQUESTS;
        }
        return result;

    }

    /**
     * Same validation as getMinSuccessRateThreshold, applied to the per-minute rate.
     */
    double getMinSuccessRateMinuteThreshold(XQEConfiguration config) {
        double result = DEFAULT_MIN_SUCCESS_RATE_PER_MINUTE_THRES;

        // Attempt to isolate property value
        try {
            result = config.getDoubleProperty("health.minSuccessRateMinute[@value]", DEFAULT_MIN_SUCCESS_RATE_PER_MINUTE_THRES);

            // Check if valid property value obtained
            if (result < 0.0 || result > 1.0) {
                QueryServiceLogger.warn(this, String.format("Invalid 'minSuccessRateMinute' config value detected: '%s'. Resetting it to: '%s'.", result, DEFAULT_MIN_SUCCESS_RATE_PER_MINUTE_THRES));
                result = DEFAULT_MIN_SUCCESS_RATE_PER_MINUTE_THRES;
            } else {
                QueryServiceLogger.info(this, String.format("'minSuccessRateMinute' config value set to: '%s'.", result));
            }
        } catch (Exception e) {
            QueryServiceLogger.warn(this, String.format("Invalid non-numeric 'minSuccessRateMinute' config value detected. Resetting it to: '%s'.", DEFAULT_MIN_SUCCESS_RATE_PER_MINUTE_THRES));
            result = DEFAULT_MIN_SUCCESS_RATE_PER_MINUTE_THRES;
        }
        return result;

    }

    /**
     * Same validation as getMinOverallRequestsThreshold; the result sets the window length of the
     * failure BitSet.
     */
    int getMaxConsecutiveTimesThreshold(XQEConfiguration config) {
        int result = DEFAULT_MAX_CONSECUTIVE_FAILURES_FOR_SUCCESS_RATE_PER_MINUTE_THRES;

        // Attempt to isolate property value
        try {
            String value = config.getPropertyValue("health.maxConsecutiveTimesSuccessRateMinuteFailures[@value]", DEFAULT_MAX_CONSECUTIVE_FAILURES_FOR_SUCCESS_RATE_PER_MINUTE_THRES).toString();
            result = Integer.parseInt(value);

            // Check if valid property value obtained
            if (result <= 0) {
                QueryServiceLogger.warn(this, String.format("Invalid 'maxConsecutiveTimesSuccessRateMinuteFailures' config value detected: '%s'. Resetting it to: '%s'.", result, DEFAULT_MAX_CONSECUTIVE_FAILURES_FOR_SUCCESS_RATE_PER_MINUTE_THRES));
                result = DEFAULT_MAX_CONSECUTIVE_FAILURES_FOR_SUCCESS_RATE_PER_MINUTE_THRES;
            } else {
                QueryServiceLogger.info(this, String.format("'maxConsecutiveTimesSuccessRateMinuteFailures' config value set to: '%s'.", result));
            }
        } catch (Exception e) {
            QueryServiceLogger.warn(this,
                    String.format("Invalid non-integer 'maxConsecutiveTimesSuccessRateMinuteFailures' config value detected. Resetting it to: '%s'.", DEFAULT_MAX_CONSECUTIVE_FAILURES_FOR_SUCCESS_RATE_PER_MINUTE_THRES));
            result = DEFAULT_MAX_CONSECUTIVE_FAILURES_FOR_SUCCESS_RATE_PER_MINUTE_THRES;
        }
        return result;
    }

    boolean passesSuccessfulRequestsThresholdLastMinute(long criticalFailuresDiff, long totalRequestsDiff, double successRateMinuteThreshold) {
        // No growth, including the negative difference on the first run, counts as a pass.
        if (totalRequestsDiff <= 0) {
            sb.append("Requests received last minute: 0 ");
            return true;
        }
        // Success ratio is one minus the failure share: 3 failures out of 10 gives 0.7, which
        // passes the 0.2 default.
        if (1.0 - criticalFailuresDiff * 1.0 / totalRequestsDiff >= successRateMinuteThreshold) {
            sb.append("Successful requests per minute ratio met. ");
            return true;
        } else {
            sb.append("Successful requests per minute ratio not met. ");
            return false;
        }
    }

    boolean passesSuccessfulRequestsThreshold(long criticalFailures, long totalRequests, int requestsThreshold, double successRateThreshold) {
        // Below the minimum request count the lifetime ratio is not judged and the check passes,
        // e.g. 40 requests against the default 50. With 100 requests and 50 failures the ratio is
        // 0.5, under the 0.6 default, so it fails.
        if (totalRequests >= requestsThreshold) {
            if (1.0 - criticalFailures * 1.0 / totalRequests >= successRateThreshold) {
                sb.append("Successful requests ratio met. ");
                return true;
            } else {
                sb.append("Successful requests ratio not met. ");
                return false;
            }
        } else {
            sb.append("Min Received requests threshold not met. ");
            return true;
        }
    }

    /**
     * Adjusts the window when the configured length changes while keeping the newest entries at
     * the top. Growing from 3 to 5 moves bits 0..2 to 2..4 and leaves the two oldest slots clear;
     * shrinking from 5 to 3 keeps bits 2..4 as 0..2.
     */
    void reconstructConsecutiveFailuresBitSet(int nBits) {
        if (null == consecutiveFailures) {
            consecutiveFailures = new BitSet(nBits);
            consecutiveFailures.clear();
            consecutiveTrials = nBits;
        } else if (consecutiveTrials < nBits) {
            BitSet result = new BitSet(nBits);
            int diff = nBits - consecutiveTrials;
            for (int i = 0; i < consecutiveTrials; i++) {
                result.set(i + diff, consecutiveFailures.get(i));
            }
            consecutiveFailures = result;
            consecutiveTrials = nBits;
        } else if (consecutiveTrials > nBits) {
            BitSet result = new BitSet(nBits);
            // BitSet.get(from, to) returns the range shifted down to index 0, so only the newest
            // nBits runs survive.
            result.or(consecutiveFailures.get(consecutiveTrials - nBits, consecutiveTrials));
            consecutiveFailures = result;
            consecutiveTrials = nBits;
        }
    }

    void populateLastFailureInBitSet(boolean success) {
        // Drops the oldest run at index 0 by taking bits 1..n-1 shifted down one place, then
        // records the newest run at the top index.
        BitSet leftShiftedBitset = consecutiveFailures.get(1, consecutiveTrials);
        consecutiveFailures = new BitSet(consecutiveTrials);
        consecutiveFailures.or(leftShiftedBitset);
        consecutiveFailures.set(consecutiveTrials - 1, !success);
    }

    /**
     * Returns false only when every slot in the window is set, i.e. the per-minute ratio was
     * missed on each of the last consecutiveTrials runs; otherwise true.
     */
    boolean failsConsecutiveFailures() {
        if (consecutiveFailures.cardinality() == consecutiveTrials) {
            sb.append(String.format("Successful requests per minute ratio not met for %s consecutive times. ", consecutiveTrials));
            return false;
        } else {
            return true;
        }
    }

    Long[] getMetrics() {
        Object[] values = MetricsManager.getSnapshot(COUNTER_NAMES);
        // Converts the snapshot to Long[]; Arrays.copyOf throws ArrayStoreException if any value
        // is not a Long.
        return Arrays.copyOf(values, values.length, Long[].class);
    }

    /**
     * Replaces the window without checking that nBits matches the BitSet's contents.
     */
    void setConsecutiveFailuresBitSet(BitSet aBitSet, int nBits) {
        consecutiveFailures = aBitSet;
        consecutiveTrials = nBits;
    }

    BitSet getConsecutiveFailures() {
        return consecutiveFailures;
    }

    int getConsecutiveTrials() {
        return consecutiveTrials;
    }
}
