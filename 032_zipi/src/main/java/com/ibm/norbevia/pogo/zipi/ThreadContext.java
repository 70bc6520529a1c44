package com.ibm.norbevia.pogo.zipi;

/**
 * A Context is a logical container that groups the different events coming
 * from the processing of a request belonging to the same ZipiId.
 * 
 *
 */
public interface ThreadContext {

    /**
     * Points to the shared null context, so lookups can return this instead of null.
     */
    ThreadContext NULL = NullFactory.NULL_THREAD_CONTEXT;

    /**
     * @return the zipiId
     */
    ZipiID getZipiId();

    /**
     * @return the current step
     */
    String getCurrentStep();

    /**
     * The numeric form of getCurrentStep; setCurrentStep(int) is its counterpart.
     */
    int getCurrentStepAsInt();

    /**
     * @param step the step to set
     */
    void setCurrentStep(String step);

    /**
     * @param step the step to set
     */
    void setCurrentStep(int step);


    /**
     * A convenience field, to make supporting asynchronous calls easier.
     * Incremented from the contextual TI timer using the TI async callback
     * time. On the report service side, the zipistep must need to be set to
     * this value before any asynchronous callback is made. When the return form
     * the callback happens, an event' name will contain this offset value,
     * allowing for correlation/reconstruction of the event tree corresponding
     * to the asynchronous callback.
     */
    String incrementAndGetCurrentStep();


    /**
     * @return the timer
     */
    ZipiTimer getTimer();

    /**
     * @param newTimer the timer to set
     */
    void setTimer(ZipiTimer newTimer);

    /**
     * Notifies the timers that a new timer was created on the same thread
     */
    void notifyPreviousTimers();

    /**
     * Remove from the timer stack
     */
    void pop();

    /**
     * isActive
     * 
     * @return true if this context is currently being used (valid), false
     *         otherwise.
     */
    boolean isActive();

    /**
     * Check to see if the context is valid for current thread.
     * 
     * @param step The request step the caller is currently in.
     * @return true if this context is valid for the current thread, false
     *         otherwise.
     */
    boolean isValid(String step);

    /**
     * Check if the context doesn't have timer. NullThreadContext always return
     * true.
     * 
     * @return true if this context has no timer, false otherwise.
     */
    boolean isEmpty();
}
