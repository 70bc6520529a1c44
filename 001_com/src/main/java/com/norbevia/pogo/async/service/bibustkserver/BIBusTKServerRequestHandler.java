package com.norbevia.pogo.async.service.bibustkserver;

import com.norbevia.pogo.async.service.AsyncRequestHandler;
import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerComponentFactory;
import com.norbevia.pogo.async.service.connection.bibustkserver.BIBusTKServerConnectionFactory;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.ReportServerQueue;

/**
 * The request handler of a service whose requests are carried out by processes of its own: the
 * queue the requests wait in, the component factory that makes the service's parts, and the
 * process manager of its connection factory.
 */
public abstract class BIBusTKServerRequestHandler extends AsyncRequestHandler {

    /**
     * Made once with the handler and never replaced, so every caller of getReportServerQueue sees
     * the same queue.
     */
    private final ReportServerQueue mReportServerQueue = new ReportServerQueue();
    private BIBusTKServerComponentFactory mComponentFactory;

    protected BIBusTKServerRequestHandler() {
        super();
    }

    public ReportServerQueue getReportServerQueue() {
        return mReportServerQueue;
    }

    public BIBusTKServerComponentFactory getComponentFactory() {
        return mComponentFactory;
    }

    public void setComponentFactory(BIBusTKServerComponentFactory componentFactory) {
        // The factory is pointed back at this handler so both sides agree; a null clears only this
        // side and leaves the old factory's handler as it was.
        mComponentFactory = componentFactory;
        if (componentFactory != null) {
            componentFactory.setHandler(this);
        }
    }

    /** The process manager of the connection factory. */
    public ProcessManager getProcessManager() {
        // Anything other than a process connection factory, null included, has no process manager
        // to give.
        if (!(connectionFactory instanceof BIBusTKServerConnectionFactory)) {
            throw new IllegalStateException("The handler has no process connection factory");
        }
        return ((BIBusTKServerConnectionFactory) connectionFactory).getProcessManager();
    }
}
