package com.norbevia.pogo.pdk;

/**
 * One step of the processing of a message.
 */
public interface Handler {

    String getName();

    /**
     * Processes the message through the given context; a failure surfaces as PogoException.
     */
    void invoke(MessageContext mc) throws PogoException;
}
