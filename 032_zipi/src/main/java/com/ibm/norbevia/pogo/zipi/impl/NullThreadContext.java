package com.ibm.norbevia.pogo.zipi.impl;

import com.ibm.norbevia.pogo.zipi.ThreadContext;
import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

/**
 * This is a singleton object that replaces ThreadContextImpl when Zipi is
 * disabled. It does nothing; its ZipiID is ZipiID.NULL and its timer is
 * ZipiTimer.NULL. Some of the methods return null, but only as required by the
 * method signature.
 */
public class NullThreadContext implements ThreadContext {

    private static ThreadContext SINGLETON = new NullThreadContext();

    public static ThreadContext getInstance() {
        return SINGLETON;
    }

    protected NullThreadContext() {
        // Enforce singleton;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * There is no step here, but incrementAndGetCurrentStep and getCurrentStepAsInt report step 0.
     */
    public String getCurrentStep() {
        return null;
    }

    public ZipiTimer getTimer() {
        return ZipiTimer.NULL;
    }

    public ZipiID getZipiId() {
        return ZipiID.NULL;
    }

    /**
     * @return false Always false.
     */
    public boolean isActive() {
        return false;
    }

    /**
     * @return false Always false.
     */
    public boolean isValid(String id) {
        return false;
    }

    public void pop() {
        // nothing to do
    }

    public void setTimer(ZipiTimer timer) {
        // nothing to do
    }

    /**
     * This always returns "0" without changing any state, so callers never see the step advance.
     */
    public String incrementAndGetCurrentStep() {
        // Context has step "0"
        return "0";
    }

    public void notifyPreviousTimers() {
        // nothing to do
    }

    public void setCurrentStep(String step) {
        // nothing to do
    }

    public int getCurrentStepAsInt() {
        return 0;
    }

    public void setCurrentStep(int i) {
        // nothing to do
    }

    /**
     * Always empty, so callers can skip any work on this context.
     */
    public boolean isEmpty() {
        return true;
    }

}
