/*
 * Carries a request out synchronously. invoke reads the request envelope from the context and
 * waits for a running process of the manager. It then streams the envelope to that process's
 * connection at the servlet path and stores the parsed reply under RESPONSE_ENVELOPE. Once a
 * connection is taken it is released whether sending and parsing succeed or fail.
 */
package com.norbevia.pogo.async.service.connection.bibustkserver;

import java.io.InputStream;
import java.util.List;

import com.norbevia.pogo.bibus.SOAPMessageOutputter;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.reportservice.ProcessFacade;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.ReportServerConnection;
import com.norbevia.pogo.reportservice.RequestInvoker;

/**
 * Sends the request of a message context to a process of the service and leaves the reply in the
 * context: the request envelope is the context's "request.envelope", the reply its
 * "response.envelope". A request waits at most the default timeout for a process.
 */
public class BIBusTKServerRequestInvoker implements RequestInvoker {

    public static final String REQUEST_ENVELOPE = "request.envelope";
    public static final String RESPONSE_ENVELOPE = "response.envelope";
    /**
     * Pause between checks of the process list; with the default 30000 ms timeout that is about
     * 300 checks before giving up.
     */
    private static final long POLL_MILLIS = 100;

    private final ProcessManager mProcessManager;
    private final String mServletPath;
    /**
     * Read by waitForProcess when it starts waiting, so a change affects only requests that begin
     * afterwards.
     */
    private long mDefaultTimeout = 30000;

    public BIBusTKServerRequestInvoker(ProcessManager processManager, String servletPath) {
        mProcessManager = processManager;
        mServletPath = servletPath;
    }

    /** Milliseconds a request waits for a process. */
    public void setDefaultTimeout(long timeoutMillis) {
        mDefaultTimeout = timeoutMillis;
    }

    public long getDefaultTimeout() {
        return mDefaultTimeout;
    }

    public void invoke(MessageContext mc) throws Exception {
        BIBusEnvelope request = (BIBusEnvelope) mc.getProperty(REQUEST_ENVELOPE);
        if (request == null) {
            throw new IllegalStateException("The message context holds no request envelope");
        }
        ProcessFacade process = waitForProcess();
        ReportServerConnection connection = process.getConnection(false);
        try {
            final SOAPMessageOutputter outputter = new SOAPMessageOutputter(request, null, null);
            connection.setRequestContentType("text/xml; charset=UTF-8");
            connection.setRequestBodySource(new MsgBodyGenerator() {
                public void writeBody(java.io.OutputStream os) throws java.io.IOException {
                    outputter.setOutputStream(os);
                    outputter.write();
                }

                // The outputter has no attachments, so canResend stays true and the connection may
                // write the body again if it needs to.
                public boolean rewind() {
                    return outputter.canResend();
                }
            });
            connection.sendRequest(mServletPath);
            InputStream in = connection.getInputStream();
            // The reply is parsed from the stream here, before the finally block releases the
            // connection.
            mc.setProperty(RESPONSE_ENVELOPE, new BIBusEnvelope(in));
        } finally {
            connection.release();
        }
    }

    private ProcessFacade waitForProcess() throws InterruptedException {
        // With a timeout of zero or less the process list is still checked once before failing.
        long end = System.currentTimeMillis() + mDefaultTimeout;
        while (true) {
            List<ProcessFacade> processes = mProcessManager.getProcessList().getProcesListView();
            if (!processes.isEmpty()) {
                // Always the first process in the list; no choice among several processes is made
                // here.
                return processes.get(0);
            }
            if (System.currentTimeMillis() >= end) {
                throw new IllegalStateException("No process of the service is running");
            }
            // An interrupt ends the wait with InterruptedException out of invoke, before any
            // connection has been taken.
            Thread.sleep(POLL_MILLIS);
        }
    }
}
