package com.ibm.norbevia.pogo.zipi;

import com.norbevia.pogo.pdk.MessageContext;

/**
 * All performance tracing requests are identified by one of these zipilogger
 * instances. Each instance has a unique zipi id that is assigned to an executing
 * thread. A zipilogger instance provides methods that creates set of events
 * (time series) in a fast and inobtrusive manner.
 * 
 *
 */

public interface ZipiLogger {
    /**
     * The logger ZipiFactory uses whenever tracing is disabled or before initialize.
     */
    ZipiLogger NULL = NullFactory.NULL_LOGGER;


    /**
     * Keys and header names that pass Zipi state between services; changing them breaks matching
     * with the other side.
     */
    static final String SENDING_REQUEST = "*Sending request";
    static final String ZIPI_ID = "zipi.id";
    static final String ZIPI_STEP = "zipi.step";
    static final String ZIPI_SRC_SVC = "zipi.src_svc";
    static final String ZIPI_SRC = "zipi.src";
    static final String ZIPI_SOAP_ACTION = "SOAPAction";

    /*
     * IPA/Zipi integration: zipiID prefixes, request parameter and request
     * header used to mark a request as an IPA request.
     */

    static final String IPA_ZIPIID_PREFIX_OD = "OD-";
    static final String IPA_ZIPIID_PREFIX_ODX = "ODX-";
    static final String IPA_REQUEST_FLAG = "p_ShowPerformanceTags";
    static final String IPA_REQUEST_FLAG_HEADER = "x-ca-ipa";

    /**
     * Starts a new timer
     * 
     * @return A ZipiTimer.  It will never return null.
     */
    ZipiTimer startTimer();


    /**
     * Starts a new timer
     * 
     * @param action the 'action' cell for the timer.
     * 
     * @return A ZipiTimer.  It will never return null.
     */
    ZipiTimer startTimer(String action);

    /**
     * Starts a new timer.
     * <p/>
     * This API should be used when the callers do not have a simple 'action'
     * to use for the timer. For example, you are implementing a
     * javax.servlet.Filter class to handle all requests, and thus, there is no
     * 'action' or 'step' that you can easily assigned to the request, prior to
     * the chain.doFilter() method being called.
     * 
     * @param requestAdapter the Zipi-specific information for the object.
     *
     * @return A ZipiTimer.  It will never return null.
     */
    ZipiTimer startTimer(RequestAdapter requestAdapter);

    /**
     * Starts a new timer.
     * 
     * @param mc the message context to use for the timer.
     * 
     * @return A ZipiTimer.  It will never return null.
     */
    ZipiTimer startTimer(MessageContext mc);

    /**
     * Starts a new timer.
     * 
     * @return A ZipiTimer.  It will never return null.
     */
    ZipiTimer startConnectionTimer();

    /**
     * Get the active ZipiTimer.  This function is called by "getter" methods
     * in other classes, so it is very important for this to never, ever return
     * null.
     * 
     * @return The ZipiTimer for this thread, if there is an active one.  If
     *         there isnot, it will return the finishedTimer
     */
    ZipiTimer getCurrentTimer();

    /**
     * Gets the Request/Batch Zipi ID
     * 
     * @return the ZipiID value that uniquely identifies the request/batch Zipi logging
     */
    ZipiID getZipiID();
}
