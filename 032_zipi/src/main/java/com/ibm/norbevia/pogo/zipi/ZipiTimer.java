package com.ibm.norbevia.pogo.zipi;

import com.norbevia.pogo.pdk.MessageContext;

import java.util.Vector;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Used to make timing code blocks easier and quicker.  To start a new timer
 * use {@link ZipiFactory#startTimer()}.
 */
public interface ZipiTimer {
    /**
     * Shared no-op timer. Methods that promise never to return null give it back when tracing is
     * off.
     */
    ZipiTimer NULL = NullFactory.NULL_TIMER;

    /**
     * Query whether the timer is active.
     * <p/> 
     * If not, it probably means that a previous sub-timer was not "stopped".
     * <p/> 
     * 
     * @return {@code true} if the timer is active, {@code false} otherwise.
     */
    boolean isActive();

    /**
     * stop the timer.
     * 
     * @return The logged event.
     */
    ZipiEvent stop();


    /**
     * Stop the timer, and remove it (and children, if any) from storage. This
     * makes sure that we do not waste memory storing data if we know we want
     * to abort this timer for whatever reason.
     * 
     * @return The logged event
     */
    ZipiEvent stopAndClear();

    /**
     * getZipiID This is needed until we change all clients to not need the zipi
     * id (we should log the event from within Zipi). You can't just ask the
     * "global" Zipi logger, because of the "asyncCallback/ https reason to have
     * a different ZipiLogger from the real/base RequestContext.
     * 
     * @return the ZipiID associated with this timer
     */

    ZipiID getZipiID();

    /**
     * @return the action
     */

    String getAction();

    /**
     * @param action the action to set
     */

    void setAction(String action);

    /**
     * @return the source
     */

    String getSource();

    /**
     * @param source the source to set
     */

    void setSource(String source);

    /**
     * 
     * @return the source service
     */

    String getSourceService();

    /**
     * @param sourceService the sourceService to set
     */

    void setSourceService(String sourceService);

    /**
     * @return The destination service
     */

    String getTargetService();

    /**
     * @param targetService The destination service to set
     */

    void setTargetService(String targetService);

    /**
     * @return The initial step
     */

    String getInitialStep();

    /**
     * @return the current step
     */

    String getCurrentStep();

    /**
     * A convenience field, to make supporting asynchronous calls easier.
     * Incremented from the contextual TI timer using the TI async callback
     * time. On the CLIENT side (i.e. not report service side), the
     * zipistep must be set to this value before any asynchronous callback is
     * made. When the return form the callback happens, an event' name will
     * contain this offset value, allowing for correlation/reconstruction of the
     * event tree corresponding to the asynchronous callback.
     * 
     * @return incremented current step : current step + 1
     */

    String incrementAndGetCurrentStep();

    /**
     * @param newStep the step to set
     */

    void setCurrentStep(String newStep);


    /**
     * @param newStep the step to set
     */

    void setCurrentStep(int newStep);

    /**
     * Update the async context information for the specified messageContext
     * 
     * @param messageContext The current message context
     */

    void updateAsyncContext(MessageContext messageContext);

    /**
     * @return the passport
     */

    String getPassport();

    /**
     * @param passport the passport to set
     */

    void setPassport(String passport);

    /**
     * @return the username
     */

    String getUsername();

    /**
     * @param username the username to set
     */

    void setUsername(String username);

    /**
     * handleResponse, parse the response tags from the report service response.
     * 
     * @param httpMethod the real method for the current attempt, to extract the
     *            ZipiId from the response
     */
    void handleResponse(HttpMethod httpMethod);

    /**
     * Stop the current ZipiTimer, which should be the one associated with the
     * DynamicConnectionManagerTimes.
     * 
     * @param step The current step
     */
    void stopConnectionTimer(String step);

    /**
     * @return the objectPath
     */
    String getObjectPath();

    /**
     * @param objectPath the objectPath to set
     */

    void setObjectPath(String objectPath);

    /**
     * Add form parameter name and any addtional parameter values List.
     * 
     * @param name
     * @param values
     */
    void addFormParameter(String name, Vector<String> values);

    /**
     * Append action string to the timer
     * 
     * @param action
     */
    void appendAction(String action);


    /**
     * Process details go on each event; ZipiFactory.getLocalProcessID is the value for this
     * process.
     */
    int getProcessID();

    void setProcessID(int processID);

    String getProcessName();

    void setProcessName(String processName);


    /**
     * Notifies the timer that a child event was created and added
     */
    void handleChildEvent(ZipiEvent event);

    /**
     * Notifies the timer that a new timer was created for the same thread
     */
    void handleSubsequentTimerCreated();

}
