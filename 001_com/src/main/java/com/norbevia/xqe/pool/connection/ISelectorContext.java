package com.norbevia.xqe.pool.connection;

/**
 * Context passed to a connection selector.
 */
public interface ISelectorContext {

    /**
     * Passes are numbered from 1.
     */
    public final int SELECTOR_FIRST_PASS = 1;


    public int getSelectionPass();

}
