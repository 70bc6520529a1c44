/*
 * Performance-event listener that feeds ZIPI timing. Its callbacks work in two ways. Some copy
 * request details onto the current ZipiTimer returned by ZipiFactory: username, object path,
 * process info, selected form parameters and async context. Others build and return a new
 * PerformanceTransaction subtype that wraps the invoked handler, service, servlet, thread, local
 * request, HTTP call or connection request. When a response is sent, the current step is echoed in
 * a "zipi.step" header, and cancelSummaryMode records a marker through ZipiAPI.
 */
package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.http.inprocess.LocalServletRequest;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.performance.listener.PerformanceEventAdapter;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransaction;
import com.norbevia.pogo.transport.ParamBucket;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.MarkerType;
import com.ibm.norbevia.pogo.zipi.ZipiAPI;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;
import com.ibm.norbevia.pogo.zipi.impl.transaction.ConnectionRequestTransaction;
import com.ibm.norbevia.pogo.zipi.impl.transaction.HandlerTransaction;
import com.ibm.norbevia.pogo.zipi.impl.transaction.HttpRequestTransaction;
import com.ibm.norbevia.pogo.zipi.impl.transaction.LocalServletTransaction;
import com.ibm.norbevia.pogo.zipi.impl.transaction.RootHandlerTransaction;
import com.ibm.norbevia.pogo.zipi.impl.transaction.ServiceTransaction;
import com.ibm.norbevia.pogo.zipi.impl.transaction.ServletTransaction;
import com.ibm.norbevia.pogo.zipi.impl.transaction.ThreadTransaction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpMethod;

public class ZeroImpactPerformanceIndicator extends PerformanceEventAdapter {
        
    private final static PogoLogger log = PogoLogger.getLogger(); 
    
    /**
     * The flag is read from the configuration on every call, so a configuration change takes
     * effect without creating a new listener.
     */
    public boolean isEnabled() {
        return ZipiFactory.getConfig().isZipiEnabled();
    }

    public void handleUsername(String username) {
        log.debug("handleUsername: ", username);
        ZipiFactory.getCurrentTimer().setUsername(username);
    }
    
    public void handleAsyncContext(MessageContext mc) {
        log.debug("handleAsyncContext");
        // Update CurrentTimer context with async request's context
        ZipiFactory.getCurrentTimer().updateAsyncContext(mc);        
    }

    public void handleObjectPath(String objectPath) {
        log.debug("handleObjectPath: ", objectPath);
        ZipiFactory.getCurrentTimer().setObjectPath(objectPath);        
    }

    public void handleFormParameters(ParamBucket paramBucket) {
        log.debug("handleFormParameters");
        ZipiTimer currentTimer = ZipiFactory.getCurrentTimer();
        // Form parameters are recorded only while the current timer is active, whereas the
        // username, path and process setters write to the timer unconditionally.
        if (currentTimer.isActive()) {
            addSelectedFormParameters(currentTimer, paramBucket);
        }
    }

    private void addSelectedFormParameters(ZipiTimer zipiTimer, ParamBucket paramBucket) {
        // Only the parameter names listed in the configuration are copied. Each name is added with
        // whatever getValues returns for it, so a name the request lacks is still passed to
        // addFormParameter.
        for (String name : ZipiFactory.getConfig().getFormParametersNames()) {
            zipiTimer.addFormParameter(name, paramBucket.getValues(name));
        }
    }

    public void handleProcessInfo(int processID, String processName) {
        log.debug("handleProcessInfo: pid=", processID, ", name=", processName);
        ZipiTimer currentTimer = ZipiFactory.getCurrentTimer();
        currentTimer.setProcessID(processID);
        currentTimer.setProcessName(processName);
    }

    public void handlePogoResponseSent(HttpServletResponse response) {
        log.debug("handlePogoResponseSent");
        addStepToResponseHeader(response);
    }

    private void addStepToResponseHeader(HttpServletResponse response) {
        String currentStep = ZipiFactory.getCurrentTimer().getCurrentStep();
        // The header is added only when a step exists and the timer's ZIPI ID says it should be
        // logged. The debug line below runs either way and reports null when there is no step.
        if (currentStep != null && ZipiFactory.getCurrentTimer().getZipiID().shouldLog()) {
            response.addHeader("zipi.step", currentStep);
        }
        log.debug("addStepToResponseHeader: ", "zipi.step", "=", currentStep);
    }

    /**
     * Each handle*Invoked method returns a fresh transaction wrapping its argument. The caller
     * owns that object and drives its lifecycle; this listener keeps no reference to it.
     */
    public PerformanceTransaction handlePogoHandlerInvoked(Handler handler) {
        log.debug("handlePogoHandlerInvoked: ", handler);
        return new HandlerTransaction(handler);
    }

    public PerformanceTransaction handlePogoServiceInvoked(String serviceName, MessageContext mc) {
        log.debug("handlePogoServiceInvoked: ", serviceName);
        return new ServiceTransaction(serviceName, mc);
    }

    public PerformanceTransaction handleServletInvoked(HttpServletRequest request) {
        log.debug("handleServletInvoked: ", request);
        return new ServletTransaction(request);
    }

    public PerformanceTransaction handleThreadRun(String runnableClassName) {
        log.debug("handleThreadRun: ", runnableClassName);
        return new ThreadTransaction(runnableClassName);
    }

    public PerformanceTransaction handleLocalServletRequest(LocalServletRequest localRequest) {
        log.debug("handleLocalServletRequest");
        return new LocalServletTransaction(localRequest);
    }

    public PerformanceTransaction handleRootHandlerInvoked(MessageContext mc) {
        log.debug("handleRootHandlerInvoked");
        return new RootHandlerTransaction(mc);
    }
    
    public PerformanceTransaction handleHttpRequestSent(HttpMethod httpMethod) {
        log.debug("handleHttpRequestSent");
        return new HttpRequestTransaction(httpMethod);
    }

    public PerformanceTransaction handleConnectionRequestInvoked(MessageContext mc) {
        log.debug("handleConnectionRequestInvoked");
        return new ConnectionRequestTransaction(mc);
    }
    
    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    public void cancelSummaryMode() {
        log.debug("cancelSummaryMode");
        // Records a CANCEL_SUMMARY_ON marker with three empty strings as its remaining arguments.
        ZipiAPI.createMarker(MarkerType.CANCEL_SUMMARY_ON, "", "", "");
    }
}
