/*
 * Times an in-process servlet call and carries trace context across it. The constructor first
 * copies details from the thread's current timer into the request headers, then starts a new timer
 * for the local request. Commit stops that timer, makes its target service the current service,
 * and copies the response's zipi.step header back into the current timer.
 */
package com.ibm.norbevia.pogo.zipi.impl.transaction;

import com.norbevia.pogo.http.inprocess.LocalServletRequest;
import com.norbevia.pogo.http.inprocess.LocalServletResponse;
import com.norbevia.pogo.pdk.performance.transaction.PerformanceTransactionAdapter;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;
import com.ibm.norbevia.pogo.zipi.impl.ZipiStorage;

public class LocalServletTransaction extends PerformanceTransactionAdapter {

    private static final PogoLogger log = PogoLogger.getLogger();

    /**
     * Starts as ZipiTimer.NULL, but the constructor always replaces it.
     */
    private ZipiTimer zipiTimer = ZipiTimer.NULL;

    public LocalServletTransaction(LocalServletRequest localRequest) {
        addZipiHeaders(localRequest);
        zipiTimer = ZipiFactory.startTimer(localRequest);
    }

    private void addZipiHeaders(LocalServletRequest request) {
        ZipiTimer currentTimer = ZipiFactory.getCurrentTimer();
        // Headers are written only when a timer is already active on this thread and its ID says
        // it should log; otherwise the request goes out without them.
        if (currentTimer.isActive()) {
            setRequestHeaders(request, currentTimer);
        }
    }

    private void setRequestHeaders(LocalServletRequest request, ZipiTimer currentTimer) {
        if (currentTimer.getZipiID().shouldLog()) {            
            setRequestHeader(request, "zipi.id", currentTimer.getZipiID().toString());
            // The step is incremented before it is sent, so the callee receives the next step
            // number rather than the caller's current one.
            setRequestHeader(request, "zipi.step", currentTimer.incrementAndGetCurrentStep());
            setRequestHeader(request, "zipi.src", ZipiStorage.getSrcURI());
            setRequestHeader(request, "zipi.src_svc", ZipiStorage.getCurrentService());
        }
    }
    
    private void setRequestHeader(LocalServletRequest request, String name, String value) {
        log.debug("setRequestHeader: ", name, "=", value);
        request.setHeader(name, value);
    }

    public void commit(Object additionalData) {
        log.debug("commit: ", additionalData);
        zipiTimer.stop();
        ZipiStorage.setCurrentService(zipiTimer.getTargetService());
        // Commit requires additionalData to be a LocalServletResponse; any other type throws
        // ClassCastException.
        updateZipiStep((LocalServletResponse)additionalData);
    }
    
    private void updateZipiStep(LocalServletResponse localResponse) {
        String responseStep = localResponse.getHeader("zipi.step");
        ZipiTimer currentTimer = ZipiFactory.getCurrentTimer();
        log.debug("updateZipiStep: ", responseStep, " ", currentTimer);
        currentTimer.setCurrentStep(responseStep);
    }

}
