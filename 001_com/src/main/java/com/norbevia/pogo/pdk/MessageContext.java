package com.norbevia.pogo.pdk;

import java.util.List;

/**
 * The state of one request on its way through the handlers: named properties (the request and
 * response envelopes, the locale, ...), the fault raised for it, and the handlers it went through.
 */
public interface MessageContext {

    /**
     * Values come back as Object, so each name must always be stored with one type for callers'
     * casts to hold.
     */
    Object getProperty(String name);

    void setProperty(String name, Object value);

    void removeProperty(String name);

    /** The element name of the response body. */
    String getResponseName();

    void setResponseName(String name);

    Fault getFault();

    void setFault(Fault fault);

    /** Records that the given handler is processing this request. */
    void pushHandler(Handler handler);

    /** Records that the last handler pushed is done. */
    void popHandler();

    /** A copy of the handlers currently processing this request, outermost first. */
    List<Handler> getHandlerTraceBackSnapShot();
}
