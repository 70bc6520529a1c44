package com.norbevia.pogo.reportservice;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Element;

import com.norbevia.pogo.http.ConnectionOwner;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

/**
 * Makes the parts of a report service: its processes, their facades and connections, the process
 * manager and the queued requests. A service gives its own kinds of these parts.
 */
public interface RSComponentFactory {

    /**
     * ReportServerConnectionPool passes its count of connections created so far as the pool
     * location, starting at 0.
     */
    ReportServerConnection newReportServerConnection(ConnectionOwner owner, int poolLocation, boolean affineRequestsOnly);

    ReportServerProcess newReportServerProcess(String[] args, String workingDir);

    ProcessManager newProcessManager(String procManThreadName, ReportServerQueue externalProcessQueue, String[] args,
            Element targetElement, String externalProcessHost, int externalProcessPort, boolean usessl);

    /**
     * ProcessManager.createAnotherProcess catches any exception thrown here, logs it and returns
     * false, so no process is added.
     */
    ProcessFacade newProcessFacade(String[] args, Element config, String host, int port, boolean ssl, int pid,
            ReportServerQueueCallback callback, int maxAffineConnectionCount, int maxNonAffineConnectionCount,
            Element cclconfig, ProcessManager theManager) throws Exception;

    ReportServerRequest newReportServerRequest(MessageContext mc, BIBusEnvelope anEnvelope, InternetHeaders headers,
            ReportServerQueue queue, String dispatcherGuid, InteractiveReportExecutingRequests executingRequests);
}
