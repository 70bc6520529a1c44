package com.norbevia.pogo.async.service.connection;

import org.dom4j.Element;

import com.norbevia.pogo.async.service.AsyncRequestHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

/**
 * Makes the connections of an asynchronous request handler, and follows the handler's life
 * cycle.
 */
public interface IConnectionFactory {

    /**
     * The shown factory must be composed before configure or start, since both make the process
     * manager from the composed handler.
     */
    void compose(AsyncRequestHandler handler, PogoEngine engine, Element config) throws PogoException;

    void configure(Configuration configuration);

    void init();

    void start();

    void stop();

    void suspend(boolean force);

    void resume();

    IConnection getConnection();
}
