package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.pdk.MessageContext;

/**
 * Carries out the request of a message context and leaves its reply in the context.
 */
public interface RequestInvoker {

    /**
     * The reply goes into mc rather than being returned; failures reach the caller as the thrown
     * exception.
     */
    void invoke(MessageContext mc) throws Exception;
}
