package com.norbevia.pogo.pdk;

/**
 * Something that holds resources for a request until the response has been sent.
 */
public interface Cleanable {

    /**
     * Releases what was held for this request once its response has been sent.
     */
    void clean(MessageContext mc);
}
