package com.norbevia.pogo.pdk.performance.transaction;

/**
 * A unit of work a performance listener times: it starts when the listener returns it and ends
 * with {@link #commit(Object)}.
 */
public interface PerformanceTransaction {

    /** Ends the unit of work; the data depends on the kind of work (a response, ...). */
    void commit(Object additionalData);
}
