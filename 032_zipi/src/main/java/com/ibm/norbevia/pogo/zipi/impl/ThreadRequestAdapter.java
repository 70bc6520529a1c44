package com.ibm.norbevia.pogo.zipi.impl;

import com.ibm.norbevia.pogo.zipi.BaseRequestAdapter;
import com.ibm.norbevia.pogo.zipi.ZipiFactory;
import com.ibm.norbevia.pogo.zipi.ZipiID;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

/**
 * Class to manage logging a new thread that is started inside an existing
 * request. Multiple threads can be started in a request.
 * 
 * @see ZipiFactory
 */
public class ThreadRequestAdapter extends BaseRequestAdapter {

    /**
     * Each parent step is scaled by this factor to give child threads their own step range. For
     * example, parent step 3 makes the child start at 300.
     */
    public static final int TIMES_STEP_INC = 100;

    private final String initialStep;
    private final String targetService;
    private final ZipiID zipiID;
    private final String source;

    /**
     * Takes the request information from the current timer of the thread that
     * starts the new thread.
     */
    public ThreadRequestAdapter() {
        ZipiTimer timerOfExistingThread = ZipiFactory.getCurrentTimer();

        // This increments the step for the existing thread.
        initialStep = getInitialStepForChildThread(timerOfExistingThread.getCurrentStep());
        timerOfExistingThread.incrementAndGetCurrentStep();

        targetService = ZipiStorage.getCurrentService();

        // An inactive parent means there is no shared id, so the new thread gets a fresh
        // ZipiMBeanID.
        zipiID = timerOfExistingThread.isActive() ? timerOfExistingThread.getZipiID() : new ZipiMBeanID();

        source = timerOfExistingThread.getSource();
    }

    public static String getInitialStepForChildThread(String step) {
        // The step must be numeric, or this throws NumberFormatException. The product is computed
        // in int before widening, so a step above about 21 million overflows.
        long initialStep = Integer.valueOf(step) * TIMES_STEP_INC;
        return String.valueOf(initialStep);
    }

    @Override
    public String getSoapAction() {
        return "New thread started";
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getStep() {
        return initialStep;
    }

    @Override
    public ZipiID getZipiID() {
        // Set thread local, targetService from action to current service
        ZipiStorage.setCurrentService(targetService);
        return zipiID;
    }
}
