package com.norbevia.pogo.async.service.connection.bibustkserver;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Element;

import com.norbevia.pogo.async.service.bibustkserver.BIBusTKServerRequestHandler;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.RSComponentFactory;
import com.norbevia.pogo.reportservice.ReportServerQueue;
import com.norbevia.pogo.reportservice.ReportServerRequest;

/**
 * The component factory of a service whose requests are carried out by processes of its own; it
 * knows the request handler whose queue those requests wait in.
 */
public abstract class BIBusTKServerComponentFactory implements RSComponentFactory {

    /**
     * Null until a handler's setComponentFactory hands this factory over.
     */
    private BIBusTKServerRequestHandler mHandler;

    protected BIBusTKServerComponentFactory() {
    }

    public BIBusTKServerRequestHandler getHandler() {
        return mHandler;
    }

    public void setHandler(BIBusTKServerRequestHandler handler) {
        mHandler = handler;
    }

    /** The manager of the service's processes; services with a manager of their own override it. */
    public ProcessManager newProcessManager(String procManThreadName, ReportServerQueue externalProcessQueue,
            String[] args, Element targetElement, String externalProcessHost, int externalProcessPort, boolean usessl) {
        // The queue and process settings reach the manager unchanged, together with this factory.
        return new BIBusTKServerManager(this, procManThreadName, externalProcessQueue, args, targetElement,
                externalProcessHost, externalProcessPort, usessl);
    }

    /** A queued request of the service; services with requests of their own kind override it. */
    public ReportServerRequest newReportServerRequest(MessageContext mc, BIBusEnvelope anEnvelope,
            InternetHeaders headers, ReportServerQueue queue, String dispatcherGuid,
            InteractiveReportExecutingRequests executingRequests) {
        // The message context is not passed on; the request is built from the envelope, headers
        // and queue alone.
        return new ReportServerRequest(this, anEnvelope, headers, queue, dispatcherGuid, executingRequests);
    }
}
