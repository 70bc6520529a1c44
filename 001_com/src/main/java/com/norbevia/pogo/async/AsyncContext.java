package com.norbevia.pogo.async;

import com.norbevia.pogo.pdk.MessageContext;

/**
 * The context of an asynchronous request: the message context of the request it continues.
 */
public interface AsyncContext {

    /**
     * Shared with the handler; outcomes are left in it as properties.
     */
    MessageContext getMessageContext();
}
