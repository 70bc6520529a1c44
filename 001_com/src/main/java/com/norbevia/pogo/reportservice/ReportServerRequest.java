/*
 * Holds one request for a report server process: the envelope and headers it came with, the queue
 * it belongs to, the dispatcher id, the factory, and the tracker of executing interactive
 * requests. All of these are fixed at construction. Only the in-progress flag changes afterwards.
 */
package com.norbevia.pogo.reportservice;

import javax.mail.internet.InternetHeaders;

import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerComponentFactory;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;

/**
 * A request waiting for, or being carried out by, a report server process.
 */
public class ReportServerRequest {

    private final BIBusTKServerComponentFactory mFactory;
    private final BIBusEnvelope mRequestEnvelope;
    private final InternetHeaders mHeaders;
    private final ReportServerQueue mQueue;
    private final String mDispatcherGuid;
    private final InteractiveReportExecutingRequests mExecutingRequests;
    /**
     * Volatile, so a flag set by one thread is seen by other threads that read isInProgress
     * without locking.
     */
    private volatile boolean mInProgress;

    public ReportServerRequest(BIBusTKServerComponentFactory factory, BIBusEnvelope requestEnvelope,
            InternetHeaders headers, ReportServerQueue queue, String dispatcherGuid,
            InteractiveReportExecutingRequests executingRequests) {
        mFactory = factory;
        mRequestEnvelope = requestEnvelope;
        mHeaders = headers;
        mQueue = queue;
        mDispatcherGuid = dispatcherGuid;
        mExecutingRequests = executingRequests;
    }

    public BIBusTKServerComponentFactory getFactory() {
        return mFactory;
    }

    public BIBusEnvelope getRequestEnvelope() {
        return mRequestEnvelope;
    }

    public InternetHeaders getHeaders() {
        return mHeaders;
    }

    public ReportServerQueue getQueue() {
        return mQueue;
    }

    public String getDispatcherGuid() {
        return mDispatcherGuid;
    }

    public InteractiveReportExecutingRequests getExecutingRequests() {
        return mExecutingRequests;
    }

    /** True while a process is carrying the request out. */
    public boolean isInProgress() {
        return mInProgress;
    }

    /**
     * The previous value is not checked, so setting true twice or clearing an unset flag has no
     * further effect.
     */
    public void setInProgress(boolean inProgress) {
        mInProgress = inProgress;
    }
}
