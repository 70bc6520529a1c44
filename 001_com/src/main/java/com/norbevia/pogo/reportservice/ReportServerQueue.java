package com.norbevia.pogo.reportservice;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The requests waiting for a report server process.
 */
public class ReportServerQueue implements ReportServerQueueCallback {

    /**
     * Unbounded, so add never blocks or fails for lack of room.
     */
    private final LinkedBlockingQueue<ReportServerRequest> mRequests = new LinkedBlockingQueue<ReportServerRequest>();

    public void add(ReportServerRequest request) {
        mRequests.add(request);
    }

    /** The next request, waiting at most the given time; null when none came. */
    public ReportServerRequest take(long timeoutMillis) throws InterruptedException {
        // A zero or negative timeout does not wait at all.
        return mRequests.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public int size() {
        return mRequests.size();
    }

    public void processAvailable(ProcessFacade process) {
    }
}
