package com.norbevia.pogo.reportservice;

/**
 * Told when a report server process can take requests again.
 */
public interface ReportServerQueueCallback {

    /**
     * ReportServerQueue implements this, and ProcessManager passes its queue as the callback to
     * each new facade.
     */
    void processAvailable(ProcessFacade process);
}
