package com.norbevia.pogo.async.service.connection;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.pdk.MessageContext;

/**
 * A connection through which an asynchronous service hands requests to the process that carries
 * them out. Each method returns true when it did what was asked.
 */
public interface IConnection {

    /** Sends the request of the message context; the reply is left in the context. */
    boolean invokeRequest(MessageContext mc);

    /** Waits until the request is taken up. */
    boolean waitReceivedForRequest(MessageContext mc, AsyncContext ac);

    /**
     * Abandon and cancel report false when the connection could not do it, so a caller cannot take
     * the request as stopped.
     */
    boolean abandonRequest(MessageContext mc, AsyncContext ac);

    boolean cancelRequest(MessageContext mc, AsyncContext ac);

    /** Collects the outcome of a request sent earlier. */
    boolean getOutputForRequest(MessageContext mc);

    boolean releaseRequest(MessageContext mc);

    /** Gives the connection back. */
    boolean release();
}
