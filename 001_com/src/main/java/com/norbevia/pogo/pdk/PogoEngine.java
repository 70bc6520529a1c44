package com.norbevia.pogo.pdk;

/**
 * The engine that holds the configured handlers and services and passes requests to them.
 */
public interface PogoEngine {

    /** True once every service has started and requests may be processed. */
    boolean getReadyToProcess();

    /** The handler configured under the given name, or null. */
    Handler lookupHandler(String name);
}
