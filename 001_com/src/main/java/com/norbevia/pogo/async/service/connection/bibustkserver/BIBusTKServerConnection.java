/*
 * Wraps the request invoker it is given, so a request is carried out entirely inside
 * invokeRequest. The other steps of the connection protocol do no work and answer at once.
 */
package com.norbevia.pogo.async.service.connection.bibustkserver;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.PogoLogger;

/**
 * A connection that hands each request to the request invoker of its service.
 */
public class BIBusTKServerConnection implements IConnection {

    private static final PogoLogger log = PogoLogger.getLogger();

    private final BIBusTKServerRequestInvoker mRequestInvoker;

    public BIBusTKServerConnection(BIBusTKServerRequestInvoker requestInvoker) {
        mRequestInvoker = requestInvoker;
    }

    protected BIBusTKServerRequestInvoker getRequestInvoker() {
        return mRequestInvoker;
    }

    /**
     * Any exception from the invoker is logged and turned into false, so the caller sees the
     * failure only through the return value. This includes a missing request envelope or no
     * process within the timeout.
     */
    public boolean invokeRequest(MessageContext mc) {
        try {
            mRequestInvoker.invoke(mc);
            return true;
        } catch (Exception e) {
            log.error("Request failed", e);
            return false;
        }
    }

    public boolean waitReceivedForRequest(MessageContext mc, AsyncContext ac) {
        return true;
    }

    public boolean abandonRequest(MessageContext mc, AsyncContext ac) {
        return true;
    }

    /**
     * Always false: no request is ever reported as cancelled by this connection.
     */
    public boolean cancelRequest(MessageContext mc, AsyncContext ac) {
        return false;
    }

    /**
     * True only after a successful invokeRequest, since that is what stores the reply envelope
     * under RESPONSE_ENVELOPE in the context.
     */
    public boolean getOutputForRequest(MessageContext mc) {
        return mc.getProperty(BIBusTKServerRequestInvoker.RESPONSE_ENVELOPE) != null;
    }

    public boolean releaseRequest(MessageContext mc) {
        return true;
    }

    public boolean release() {
        return true;
    }
}
