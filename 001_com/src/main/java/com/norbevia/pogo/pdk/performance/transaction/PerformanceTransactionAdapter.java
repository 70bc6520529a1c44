package com.norbevia.pogo.pdk.performance.transaction;

/**
 * A transaction that does nothing when committed; subclasses override what they need.
 */
public class PerformanceTransactionAdapter implements PerformanceTransaction {

    /** A transaction for work nobody times. */
    public static final PerformanceTransaction NULL = new PerformanceTransactionAdapter();

    /**
     * Does nothing, so the shared NULL instance can be committed any number of times, from any
     * thread.
     */
    public void commit(Object additionalData) {
    }
}
