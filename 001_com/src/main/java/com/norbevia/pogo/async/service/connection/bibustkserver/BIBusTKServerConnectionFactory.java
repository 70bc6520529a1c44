/*
 * Ties the service's process manager to its request handler through the life cycle calls. compose
 * must come first: it keeps the handler and servlet path, and the manager is then asked of the
 * handler's component factory on first use. So configure, start or getConnection before compose
 * throw. configure builds the single request invoker over that manager, which every connection
 * shares. A forced suspend stops the processes so that resume restarts them; a plain suspend only
 * sets the flag.
 */
package com.norbevia.pogo.async.service.connection.bibustkserver;

import org.dom4j.Element;

import com.norbevia.pogo.async.service.AsyncRequestHandler;
import com.norbevia.pogo.async.service.bibustkserver.BIBusTKServerRequestHandler;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.async.service.connection.IConnectionFactory;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.reportservice.ProcessManager;

/**
 * The connection factory of a service whose requests are carried out by processes of its own:
 * it runs the process manager (made by the handler's component factory) and the request invoker
 * that sends requests to those processes.
 */
public abstract class BIBusTKServerConnectionFactory implements IConnectionFactory {

    private BIBusTKServerRequestHandler mHandler;
    protected ProcessManager processManager;
    private BIBusTKServerRequestInvoker mRequestInvoker;
    private Configuration mConfiguration;
    private String mServletPath = "/";
    private boolean mSuspended;
    private boolean mStoppedBySuspend;

    protected BIBusTKServerConnectionFactory() {
    }

    public void compose(AsyncRequestHandler handler, PogoEngine engine, Element config) throws PogoException {
        if (!(handler instanceof BIBusTKServerRequestHandler)) {
            throw new PogoException("The handler of this connection factory must run service processes");
        }
        mHandler = (BIBusTKServerRequestHandler) handler;
        // The servletPath attribute replaces the default "/"; a missing config element or
        // attribute keeps the default.
        if (config != null && config.attributeValue("servletPath") != null) {
            mServletPath = config.attributeValue("servletPath");
        }
    }

    public void configure(Configuration configuration) {
        mConfiguration = configuration;
        configureRequestInvoker(configuration);
    }

    protected Configuration getConfiguration() {
        return mConfiguration;
    }

    /**
     * Builds the invoker only once, so a later configure keeps the existing invoker and any
     * timeout already set on it.
     */
    protected void configureRequestInvoker(Configuration configuration) {
        if (mRequestInvoker == null) {
            mRequestInvoker = new BIBusTKServerRequestInvoker(getProcessManager(), mServletPath);
        }
    }

    /**
     * Lets getConnection work even when configure was never called, provided compose was.
     */
    public BIBusTKServerRequestInvoker getRequestInvoker() {
        if (mRequestInvoker == null) {
            configureRequestInvoker(mConfiguration);
        }
        return mRequestInvoker;
    }

    /** The process manager, made by the handler's component factory on first use. */
    public synchronized ProcessManager getProcessManager() {
        // Synchronized so that concurrent first calls make one manager. It gets the handler's name
        // as thread name and the handler's queue, with no arguments, no target element, host
        // localhost, port 0 and no SSL.
        if (processManager == null) {
            if (mHandler == null || mHandler.getComponentFactory() == null) {
                throw new IllegalStateException("The connection factory is not composed");
            }
            processManager = mHandler.getComponentFactory().newProcessManager(
                    mHandler.getName(), mHandler.getReportServerQueue(), new String[0], null, "localhost", 0, false);
        }
        return processManager;
    }

    public void init() {
    }

    public void start() {
        mSuspended = false;
        getProcessManager().start();
    }

    public void stop() {
        // Before any start this does nothing and does not create the manager.
        if (processManager != null) {
            processManager.stop();
        }
    }

    public void suspend(boolean force) {
        mSuspended = true;
        if (force) {
            stop();
            // Set only after a forced stop, so resume knows to start the processes again. After a
            // plain suspend the processes keep running and resume only clears the flag.
            mStoppedBySuspend = true;
        }
    }

    public void resume() {
        mSuspended = false;
        if (mStoppedBySuspend) {
            mStoppedBySuspend = false;
            start();
        }
    }

    public boolean isSuspended() {
        return mSuspended;
    }

    /**
     * Each call gives a new connection, but all of them share the one invoker and therefore the
     * one process manager.
     */
    public IConnection getConnection() {
        return new BIBusTKServerConnection(getRequestInvoker());
    }
}
