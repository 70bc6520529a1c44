package com.ibm.norbevia.pogo.zipi;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PogoLogger;
import com.ibm.norbevia.pogo.zipi.impl.Marker;
import com.ibm.norbevia.pogo.zipi.impl.ThreadRequestAdapter;
import com.ibm.norbevia.pogo.zipi.impl.ZipiUtils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * Full api for Zipi.<br/>
 * Zipi -> Pogo Impact. <br/>
 */
public class ZipiAPI {

    private static PogoLogger log = PogoLogger.getLogger();

    /**
     * Starts a new timer.
     * 
     * @return A ZipiTimer.  It will never return null.  If the current timer is
     *         active, and the timer is enabled, it will return a new timer
     *         object, associated with the previous timer. If tracing is not
     *         enabled, or the current timer is not active, it will return a
     *         {@link NullZipiTimer}. See {@link ZipiConfig#isZipiEnabled()}.
     */
    public static ZipiTimer startTimer() {
        // The tracing-enabled check happens inside ZipiFactory, so this call stays cheap when Zipi
        // is off.
        return ZipiFactory.startTimer();
    }


    /**
     * Starts a new timer.
     * 
     * @param action the 'action' cell for the timer.
     * 
     * @return A ZipiTimer.  It will never return null.  If the current timer
     *         is active, and the timer is enabled, it will return a new timer
     *         object, associated with the previous timer. If tracing is not
     *         enabled, or the current timer is not active, it will return a
     *         {@link NullZipiTimer}.  See {@link ZipiConfig#isZipiEnabled()}.
     */
    public static ZipiTimer startTimer(String action) {
        return ZipiFactory.startTimer(action);
    }


    /**
     * Starts a new timer.
     * 
     * @param action     the 'action' cell for the timer.
     * @param objectPath the value for the 'objectPath' cell for the timer.
     * 
     * @return A ZipiTimer.  It will never return null.  If the current timer is
     *         active, and the timer is enabled, it will return a new timer
     *         object, associated with the previous timer. If tracing is not
     *         enabled or the current timer is not active, it will return a
     *         {@link NullZipiTimer}.  See {@link ZipiConfig#isZipiEnabled()}.
     */
    public static ZipiTimer startTimer(String action, String objectPath) {
        // The object path is set on whatever comes back, including the null timer, so the null
        // timer must accept setters.
        ZipiTimer tmr = ZipiFactory.startTimer(action);
        tmr.setObjectPath(objectPath);
        return tmr;
    }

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
     * @return A ZipiTimer.  It will never return null.  If the current timer
     *         is active, and the timer is enabled, it will return a new timer
     *         object, associated with the previous timer. If tracing is not
     *         enabled, or the current timer is not active, it will return a
     *         {@link NullZipiTimer}.  See {@link ZipiConfig#isZipiEnabled()}.
     */
    public static ZipiTimer startTimer(RequestAdapter requestAdapter) {
        return ZipiFactory.startTimer(requestAdapter);
    }

    /**
     * Starts a new timer.  This new timer will become the current outer timer,
     * so it will log the precise time.
     * 
     * @param action the 'action' cell for the timer.
     * 
     * @return A timer to use.  It will never return null.  If tracing is not
     *         enabled, returns a {@link NullZipiTimer}.  See
     *         {@link ZipiConfig#isZipiEnabled()}.
     */
    public static ZipiTimer startOuterTimer(String action) {
        // The current context is cleared before the new timer starts. That makes the new timer the
        // outermost one, not a child of leftover timers from an earlier request on this pooled
        // thread. Swapping the two lines would nest it instead.
        ZipiFactory.getStorage().clearCurrentContext();
        return ZipiFactory.startTimer(action);
    }


    /**
     * Starts a new timer.  This new timer will become the current outer timer,
     * so it will log the precise time.
     * 
     * @param mc the message context to use for the timer.
     * 
     * @return A timer to use.  It will never return null.  If the current
     *         timer is active, and the timer is enabled, it will return a new
     *         timer object, associated with the previous timer. If tracing is
     *         not enabled, or the current timer is not active, it will return
     *         a {@link NullZipiTimer}.  See {@link ZipiConfig#isZipiEnabled()}.
     */
    public static ZipiTimer startOuterTimer(MessageContext mc) {
        // Same ordering rule as startOuterTimer(String): clear first, then start.
        ZipiFactory.getStorage().clearCurrentContext();
        return ZipiFactory.startTimer(mc);
    }


    /**
     * Starts a new timer.  This new timer will become the current outer timer,
     * so it will log the precise time.
     * 
     * @param req the request to use to extract information for the timer.
     * 
     * @return A timer to use.  It will never return null.  If the current
     *         timer is active, and the timer is enabled, it will return a new
     *         timer object, associated with the previous timer.  If tracing is
     *         not enabled, or the current timer is not active, it will return a
     *         {@link NullZipiTimer}.  See {@link ZipiConfig#isZipiEnabled()}.
     */
    public static ZipiTimer startOuterTimer(HttpServletRequest req) {
        // Same ordering rule: clear first, then start. The request goes into an
        // HttpServletRequestAdapter inside ZipiFactory.
        ZipiFactory.getStorage().clearCurrentContext();
        return ZipiFactory.startTimer(req);
    }


    /**
     * Starts a new timer.  This new timer will become the current outer timer,
     * so it will log the precise time.
     * <p/>
     * This API should be used when the callers do not have a simple 'action' to
     * use for the timer. For example, you are implementing a
     * javax.servlet.Filter class to handle all requests, and thus, there is no
     * 'action' or 'step' that you can easily assigned to the request, prior to
     * the chain.doFilter() method being called.
     * 
     * @param requestAdapter the Zipi-specific information for the object.
     *
     * @return A timer to use.  It will never return null.  If the current
     *         timer is active, and the timer is enabled, it will return a new
     *         timer object, associated with the previous timer. If tracing is
     *         not enabled, or the current timer is not active, it will return
     *         a {@link NullZipiTimer}.  See {@link ZipiConfig#isZipiEnabled()}.
     */
    public static ZipiTimer startOuterTimer(RequestAdapter requestAdapter) {
        // Same ordering rule: clear first, then start.
        ZipiFactory.getStorage().clearCurrentContext();
        return ZipiFactory.startTimer(requestAdapter);
    }


    /**
     * Creates a new ThreadRequestAdapter.  This is a wrapper class, to
     * extract the Zipi-specific information from the current thread.
     * 
     * <p/>
     * This should be called from the caller's thread, and the result is then
     * passed on to another thread.
     * 
     * @return a instance of ThreadRequestAdapter
     */
    public static RequestAdapter createThreadRequestAdapter() {
        // Reads the thread's Zipi state when the adapter is built, so it has to be constructed on
        // the source thread before it is handed to another one.
        return new ThreadRequestAdapter();
    }


    /**
     * Used to identify the current request as IPA/Zipi, not just PT.
     * <p/>
     * Handles, and modifies if necessary, the parameters for a request to the
     * report-service. This method looks at the Zipi headers for incoming
     * information about the IPA / Zipi request, and if valid, it modifies the
     * outgoing HTTP request to have the appropriate tags so the report service
     * will log and return the correct values when this request is received by
     * the report service. The parameters which get modified on the request are:
     * <p/>
     * <ul>
     * <li>p_ShowPerformanceTags=true</li>
     * <li>cv.id=&lt;the zipiID&gt;.&lt;zipiStep&gt;</li>
     * <li>cv.responseFormat=data</li>
     * </ul>
     * 
     * @param httpMethod
     *            the http method for the http request
     * @return The timer for this event the user can use to log events.
     */
    public static ZipiTimer handleHttpRequest(HttpMethodBase httpMethod) {
        // Leaves all the work to ZipiUtils; this method only exposes it as public API.
        return ZipiUtils.addZipiHeaders(httpMethod);
    }


    /**
     * Create a new marker event and log it in the zipi storage.
     * 
     * @param type       the MarkerType
     * @param gesture    the user gesture performed
     * @param userId     the norbevia user ID associated the marker type with
     * @param objectName the objectName, if any.
     */
    public static void createMarker(MarkerType type, String gesture,
                                    String userId, String objectName) {
        // When tracing is off, nothing is created and nothing is logged, so a disabled marker
        // costs only this check.
        if (ZipiFactory.getConfig().isZipiEnabled()) {
            Storage zipiStorage = ZipiFactory.getStorage();
            // If no timer is active the current timer can be the finished or null timer, so the
            // marker is filed under that timer's ZipiID.
            ZipiTimer timer = ZipiFactory.getCurrentTimer();

            log.debug("createMarker: ", type, ", currentTimer=", timer);
            // The event is created straight in storage. The timer is used only for its ID and is
            // neither stopped nor changed.
            zipiStorage.createBulkEvent(timer.getZipiID(),
                                        new Marker(type, gesture, userId,
                                                     objectName));
        }
    }


}
