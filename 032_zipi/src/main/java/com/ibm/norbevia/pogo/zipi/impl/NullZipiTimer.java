package com.ibm.norbevia.pogo.zipi.impl;

import com.norbevia.pogo.pdk.MessageContext;
import com.ibm.norbevia.pogo.zipi.ZipiEvent;
import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.Vector;

import org.apache.commons.httpclient.HttpMethod;

/**
 * No-op implementation of the ZipiTimer interface. It throws away all data
 * that is passed to it and is never active.
 */
public class NullZipiTimer extends ZipiMBeanTimer {

    private static final ZipiTimer SINGLETON = new NullZipiTimer();

    public static ZipiTimer getInstance() {
        return SINGLETON;
    }

    protected NullZipiTimer() {
        super();
    }

    @Override
    public void appendAction(String s) {
        // Nothing to do.
    }

    @Override
    public String getAction() {
        return null;
    }

    @Override
    public String getCurrentStep() {
        // Steps never advance. Both getCurrentStep and incrementAndGetCurrentStep report
        // ZipiEvent.NULL's step, which is "0".
        return getInitialStep();
    }

    @Override
    public String getInitialStep() {
        return ZipiEvent.NULL.getStep();
    }

    @Override
    public String getObjectPath() {
        return null;
    }

    @Override
    public String getPassport() {
        return null;
    }

    @Override
    public int getProcessID() {
        return 0;
    }

    @Override
    public String getProcessName() {
        return null;
    }

    @Override
    public String getSource() {
        return null;
    }

    @Override
    public String getSourceService() {
        return null;
    }

    @Override
    public String getTargetService() {
        return null;
    }

    @Override
    public void setTargetService(String service) {
        // Nothing to do.
    }

    @Override
    public String getUsername() {
        return null;
    }

    @Override
    public ZipiID getZipiID() {
        return ZipiID.NULL;
    }

    @Override
    public void handleResponse(HttpMethod method) {
        // Nothing to do.
    }

    @Override
    public String incrementAndGetCurrentStep() {
        return getInitialStep();
    }

    @Override
    public void setAction(String action) {
        // Nothing to do.
    }

    @Override
    public void setCurrentStep(String step) {
        // Nothing to do.
    }

    @Override
    public void setCurrentStep(int i) {
        // Nothing to do.
    }

    @Override
    public void setObjectPath(String path) {
        // Nothing to do.
    }

    @Override
    public void setPassport(String passport) {
        // Nothing to do.
    }

    @Override
    public void setProcessID(int ID) {
        // Nothing to do.
    }

    @Override
    public void setProcessName(String name) {
        // Nothing to do.
    }

    @Override
    public void setSource(String source) {
        // Nothing to do.
    }

    @Override
    public void setSourceService(String sourceService) {
        // Nothing to do.
    }

    @Override
    public void setUsername(String name) {
        // Nothing to do.
    }

    /**
     * Stops the timer and returns the resulting ZipiEvent object. Returns null
     * because an event object from the null timer serves no purpose.
     * 
     * @return null Always null.
     */
    @Override
    public ZipiEvent stop() {
        return null;
    }

    /**
     * Like stop, this always returns null, so callers must handle a null event.
     */
    @Override
    public ZipiEvent stopAndClear() {
        return null;
    }

    @Override
    public void updateAsyncContext(MessageContext context) {
        // Nothing to do.
    }

    @Override
    public void addFormParameter(String string, Vector<String> vector) {
        // Nothing to do.
    }

    /**
     * @return false Always false.
     */
    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void handleChildEvent(ZipiEvent childEvent) {
        // Nothing to do.
    }

    @Override
    public void handleSubsequentTimerCreated() {
        // Nothing to do.
    }

    @Override
    public void stopConnectionTimer(String step) {
        // Nothing to do.
    }
}
