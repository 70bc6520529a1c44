package com.norbevia.pogo.async.service;

import org.dom4j.Element;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PogoLogger;

/**
 * Reads the asynchronous options of a bus request and shapes the replies of asynchronous
 * requests. The options are the members of the request's options array, whatever their element
 * name (Axis names them after the array, others "item"):
 *
 * <pre>
 * &lt;options xsi:type="bus:asynchOptionInt"&gt;&lt;name&gt;primaryWaitThreshold&lt;/name&gt;&lt;value&gt;30&lt;/value&gt;&lt;/options&gt;
 * </pre>
 */
public class AsyncBIBusXMLHelper {

    public static final String MESSAGE_CONTEXT_PROPERTY_RESPONSE_ENVELOPE = "response.envelope";
    public static final String MESSAGE_CONTEXT_PROPERTY_REQUEST_ENVELOPE = "request.envelope";

    static final String PRIMARY_WAIT_THRESHOLD = "primaryWaitThreshold";
    static final String ALWAYS_INCLUDE_PRIMARY_REQUEST = "alwaysIncludePrimaryRequest";
    static final String WORKING = "working";

    private static final PogoLogger log = PogoLogger.getLogger();

    private String mPrimaryRequestName;
    private boolean mAlwaysIncludePrimaryRequest;

    public AsyncBIBusXMLHelper() {
    }

    /** Seconds the first reply may wait for the outcome; 0 when the request doesn't say. */
    public static int getPrimaryWaitThreshold(Element command) {
        String value = optionValue(command, PRIMARY_WAIT_THRESHOLD);
        try {
            // Text that is no integer counts as absent, e.g. "30s" gives 0.
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether every reply repeats the primary request; false when the request doesn't say. */
    public static boolean getAlwaysIncludePrimaryRequest(Element command) {
        // Only "true", in any case, gives true; a missing option gives false.
        return Boolean.parseBoolean(optionValue(command, ALWAYS_INCLUDE_PRIMARY_REQUEST));
    }

    /** The value of the named option among the command's option members, or null. */
    static String optionValue(Element command, String name) {
        if (command == null) {
            return null;
        }
        // Depth-first in document order, first match wins, so the options array may sit at any
        // depth.
        for (Object o : command.elements()) {
            Element child = (Element) o;
            // A member needs both a name and a value element; otherwise its children are searched.
            if (name.equals(child.elementTextTrim("name")) && child.element("value") != null) {
                return child.elementTextTrim("value");
            }
            String found = optionValue(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Remembers the name of the primary request, which names its reply. */
    public void cachePrimaryRequestInfo(BIBusEnvelope requestEnvelope, boolean alwaysIncludePrimaryRequest) {
        mAlwaysIncludePrimaryRequest = alwaysIncludePrimaryRequest;
        // Only the first request's name is kept, while the flag follows every call.
        if (mPrimaryRequestName == null) {
            // Needs a body with at least one element; the first names the request.
            Element request = (Element) requestEnvelope.getBody().elementIterator().next();
            mPrimaryRequestName = request.getName();
        }
    }

    protected String getPrimaryRequestName() {
        return mPrimaryRequestName;
    }

    protected boolean isAlwaysIncludePrimaryRequest() {
        return mAlwaysIncludePrimaryRequest;
    }

    /**
     * Makes the completed reply of the primary request: the reply stored in the context is
     * kept as it is; without one, an empty reply named after the request is stored.
     */
    public void prepareCompletedPrimaryResponse(MessageContext messageContext) {
        // A reply the service stored is left as it is.
        if (messageContext.getProperty(MESSAGE_CONTEXT_PROPERTY_RESPONSE_ENVELOPE) == null) {
            BIBusEnvelope response = new BIBusEnvelope();
            if (mPrimaryRequestName != null) {
                response.getBody().addElement(BIBusEnvelope.NS_BUS.getPrefix() + ":" + mPrimaryRequestName + "Response",
                        BIBusEnvelope.URI_BUS);
            }
            messageContext.setProperty(MESSAGE_CONTEXT_PROPERTY_RESPONSE_ENVELOPE, response);
        }
        traceResponse(messageContext, tracePrefix("prepareCompletedPrimaryResponse"));
    }

    /**
     * Makes the reply of a primary request still going on past its wait threshold: a reply named
     * after the request whose result says "working", added to the response envelope stored in the
     * context (which carries the request's bus header, and so the conversation to wait on).
     */
    public void prepareWorkingResponse(MessageContext messageContext) {
        // Needs a response envelope already stored, as prepareSkeletalResponse leaves one.
        BIBusEnvelope response = (BIBusEnvelope) messageContext.getProperty(MESSAGE_CONTEXT_PROPERTY_RESPONSE_ENVELOPE);
        Element result = response.getBody().addElement(BIBusEnvelope.NS_BUS.getPrefix() + ":" + mPrimaryRequestName + "Response",
                BIBusEnvelope.URI_BUS).addElement("result");
        result.addAttribute(BIBusEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":asynchReply");
        result.addElement(BIBusEnvelope.NS_BUS.getPrefix() + ":status", BIBusEnvelope.URI_BUS).setText(WORKING);
        // The conversation context carries the status as well as the body.
        response.setConversationContextStatus(WORKING);
        traceResponse(messageContext, tracePrefix("prepareWorkingResponse"));
    }

    private String tracePrefix(String method) {
        return getClass().getSimpleName() + "." + method + ": ";
    }

    private void traceRequest(BIBusEnvelope requestEnvelope, String prefix) {
        if (log.isDebugEnabled() && requestEnvelope != null) {
            log.debug(prefix, requestEnvelope.toString());
        }
    }

    private void traceResponse(MessageContext messageContext, String prefix) {
        if (log.isDebugEnabled()) {
            Object response = messageContext.getProperty(MESSAGE_CONTEXT_PROPERTY_RESPONSE_ENVELOPE);
            if (response instanceof BIBusEnvelope) {
                log.debug(prefix, ((BIBusEnvelope) response).toString());
            }
        }
    }
}
