/*
 * Handles a cancel request by reading the request ID from the cancel element in the envelope body
 * and passing it to the environment's cancelable request registry, then returning the shared empty
 * response. The adapter opts out of session sequencing, cancelable registration and multi-request
 * context, so a cancel is neither queued behind nor registered like the requests it targets.
 * Logging goes through a static logger created on first use.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import org.dom4j.Element;

public class CancelRequestAdapter extends RequestAdapter
{
    private static final String CANCEL_ELEMENT_NAME = "cancel";
    private static XQELogger mLogger = null;

    /**
     * Creates the error-level logger the first time it is needed and returns the same instance
     * afterwards.
     */
    private static XQELogger getLogger()
    {
        if (mLogger == null)
        {
            mLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Cancel", LogLevel.ERROR);
        }
        return mLogger;
    }

    @Override
    public ResponseAdapter executeRequest(RequestEnvironment environment)
    {
        // Just get the requestID and pass it to the cancelable request registry
        // Collect metric information about this request.
        MetricsService.collectMetricInfo(environment, "requestType", "cancel");

        BIBusEnvelope requestEnvelope = environment.getRequestEnvelope();

        // If the body has no cancel element, or that element has no requestID child, these chained
        // lookups dereference null and throw before the registry is reached.
        Element cancelElement = requestEnvelope.getBody().element(CANCEL_ELEMENT_NAME);
        Element requestIDElement = cancelElement.element("requestID");
        String requestID = requestIDElement.attributeValue("value");
        getLogger().log("Attempting to cancel request " + requestID);
        CancelableRequestRegistry cancelableRequestRegistry = environment.getCancelableRequestRegistry();
        // A missing registry is reported as an internal error instead of letting the cancel pass
        // silently.
        if (null == cancelableRequestRegistry)
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "null == cancelableRequestRegistry");
        }
        int cancelResult = cancelableRequestRegistry.cancel(requestID);

        // Only a positive result from the registry is logged as a success. Zero or a negative
        // result leaves no log entry, and the same empty response is returned either way.
        if (cancelResult > 0)
        {
            getLogger().log("Successfully cancelled request " + requestID);
        }

        return NULL_RESPONSE_ADAPTER;
    }

    @Override
    public String getOperationName()
    {
        return CANCEL_ELEMENT_NAME;
    }

    @Override
    public boolean sequentializeRequestsInSession()
    {
        return false;
    }

    /**
     * The cancel request itself is not registered as cancelable.
     */
    @Override
    protected boolean requiresCancelableRegistration()
    {
        return false;
    }

    @Override
    public boolean requiresMultiRequestContext()
    {
        return false;
    }
}
