/*
 * Accumulates request totals for one service under the instance lock. Each success or failure adds
 * one to its own counter and adds its processing milliseconds to a shared total. Queue depth and
 * process count are overwritten with the latest reported value, and the synchronized getters read
 * under the same lock.
 */
package com.norbevia.pogo.monitoring;

/**
 * Counts the requests of a service whose requests wait in a queue: successes, failures and their
 * processing time, the depth of the queue and the number of processes serving it.
 */
public class QueueableRequestReporter {

    private final String mServiceName;
    private final String mServiceType;
    private long mSuccessCount;
    private long mFailureCount;
    /**
     * Sums the processing milliseconds of successes and failures together. For example, requests
     * taking 120, 80 and 100 ms give 300 here, and a mean of 100 over the two counters' sum of 3.
     */
    private long mProcessTime;
    /**
     * Holds the latest reported value, replaced rather than added to.
     */
    private int mQueueDepth;
    private int mProcessCount;
    private int mConfiguredProcessCount;

    public QueueableRequestReporter(String serviceName, String serviceType) {
        mServiceName = serviceName;
        mServiceType = serviceType;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getServiceType() {
        return mServiceType;
    }

    public synchronized void reportSuccess(RequestInfo ri) {
        // Uses the request's processing time, which is 0 when it never started, so such a request
        // counts as a success and adds no time.
        reportSuccess(ri.getProcessTime());
    }

    public synchronized void reportSuccess(long msProcessTime) {
        mSuccessCount++;
        mProcessTime += msProcessTime;
    }

    public void reportFailure(RequestInfo ri) {
        reportFailure(ri.getProcessTime());
    }

    public synchronized void reportFailure(long msProcessTime) {
        mFailureCount++;
        mProcessTime += msProcessTime;
    }

    public synchronized void reportQueueDepth(int depth) {
        mQueueDepth = depth;
    }

    public synchronized void reportProcessCount(int processCount) {
        mProcessCount = processCount;
    }

    public void reportConfiguredProcessCount(int processCount) {
        mConfiguredProcessCount = processCount;
    }

    public synchronized long getSuccessCount() {
        return mSuccessCount;
    }

    public synchronized long getFailureCount() {
        return mFailureCount;
    }

    public synchronized long getProcessTime() {
        return mProcessTime;
    }

    public synchronized int getQueueDepth() {
        return mQueueDepth;
    }

    public synchronized int getProcessCount() {
        return mProcessCount;
    }

    public int getConfiguredProcessCount() {
        return mConfiguredProcessCount;
    }
}
