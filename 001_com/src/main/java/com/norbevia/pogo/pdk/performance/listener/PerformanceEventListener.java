/*
 * Defines the callbacks that a timing listener receives. The void methods pass facts about the
 * current request, such as the user name, object path, form parameters and process id and name, or
 * they signal events. Each method that returns a PerformanceTransaction opens a unit of work,
 * which the caller commits when that step ends.
 */
package com.norbevia.pogo.pdk.performance.listener;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpMethod;

import com.norbevia.pogo.http.inprocess.LocalServletRequest;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransaction;
import com.norbevia.pogo.transport.ParamBucket;

/**
 * Told of the steps of the processing of a request, to time them: each handle...Invoked method
 * returns the transaction that the step commits when it ends.
 */
public interface PerformanceEventListener {

    /**
     * PerformanceIndicator.servletInvoked checks this before asking a listener for a transaction,
     * so a disabled listener contributes none.
     */
    boolean isEnabled();

    void handleUsername(String username);

    void handleAsyncContext(MessageContext mc);

    void handleObjectPath(String objectPath);

    void handleFormParameters(ParamBucket paramBucket);

    void handleProcessInfo(int processID, String processName);

    void handlePogoResponseSent(HttpServletResponse response);

    void cancelSummaryMode();

    PerformanceTransaction handlePogoHandlerInvoked(Handler handler);

    PerformanceTransaction handlePogoServiceInvoked(String serviceName, MessageContext mc);

    /**
     * PerformanceIndicatorWrappedServlet commits the returned transaction with the
     * HttpServletResponse as its data, whether serviceImpl returns normally or throws.
     */
    PerformanceTransaction handleServletInvoked(HttpServletRequest request);

    PerformanceTransaction handleThreadRun(String runnableClassName);

    PerformanceTransaction handleLocalServletRequest(LocalServletRequest localRequest);

    PerformanceTransaction handleRootHandlerInvoked(MessageContext mc);

    PerformanceTransaction handleHttpRequestSent(HttpMethod httpMethod);

    PerformanceTransaction handleConnectionRequestInvoked(MessageContext mc);
}
