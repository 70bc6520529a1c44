/*
 * Gives every listener callback an empty body. isEnabled returns true, the notification methods do
 * nothing, and each handle...Invoked method returns the shared PerformanceTransactionAdapter.NULL,
 * whose commit does nothing. A subclass overrides only the events it times. Because the adapter
 * reports itself enabled, PerformanceIndicator still asks it for servlet transactions and gets
 * NULL back.
 */
package com.norbevia.pogo.pdk.performance.listener;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpMethod;

import com.norbevia.pogo.http.inprocess.LocalServletRequest;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransaction;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransactionAdapter;
import com.norbevia.pogo.transport.ParamBucket;

/**
 * A listener that ignores every event; subclasses override the events they time.
 */
public class PerformanceEventAdapter implements PerformanceEventListener {

    /**
     * Registering a subclass takes effect without overriding this method. A subclass that returns
     * false is skipped by PerformanceIndicator.servletInvoked.
     */
    public boolean isEnabled() {
        return true;
    }

    public void handleUsername(String username) {
    }

    public void handleAsyncContext(MessageContext mc) {
    }

    public void handleObjectPath(String objectPath) {
    }

    public void handleFormParameters(ParamBucket paramBucket) {
    }

    public void handleProcessInfo(int processID, String processName) {
    }

    public void handlePogoResponseSent(HttpServletResponse response) {
    }

    public void cancelSummaryMode() {
    }

    /**
     * The shared NULL instance is returned instead of null, so callers can commit every returned
     * transaction without a null check, as PerformanceIndicatorWrappedServlet does.
     */
    public PerformanceTransaction handlePogoHandlerInvoked(Handler handler) {
        return PerformanceTransactionAdapter.NULL;
    }

    public PerformanceTransaction handlePogoServiceInvoked(String serviceName, MessageContext mc) {
        return PerformanceTransactionAdapter.NULL;
    }

    public PerformanceTransaction handleServletInvoked(HttpServletRequest request) {
        return PerformanceTransactionAdapter.NULL;
    }

    public PerformanceTransaction handleThreadRun(String runnableClassName) {
        return PerformanceTransactionAdapter.NULL;
    }

    public PerformanceTransaction handleLocalServletRequest(LocalServletRequest localRequest) {
        return PerformanceTransactionAdapter.NULL;
    }

    public PerformanceTransaction handleRootHandlerInvoked(MessageContext mc) {
        return PerformanceTransactionAdapter.NULL;
    }

    public PerformanceTransaction handleHttpRequestSent(HttpMethod httpMethod) {
        return PerformanceTransactionAdapter.NULL;
    }

    public PerformanceTransaction handleConnectionRequestInvoked(MessageContext mc) {
        return PerformanceTransactionAdapter.NULL;
    }
}
