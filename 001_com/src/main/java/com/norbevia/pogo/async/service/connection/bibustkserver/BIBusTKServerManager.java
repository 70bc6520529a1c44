package com.norbevia.pogo.async.service.connection.bibustkserver;

import org.dom4j.Element;

import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.ReportServerQueue;

/**
 * The process manager of a service whose requests are carried out by processes of its own.
 */
public class BIBusTKServerManager extends ProcessManager {

    /**
     * Every argument goes to ProcessManager unchanged; the factory is the component factory that
     * made this manager.
     */
    public BIBusTKServerManager(BIBusTKServerComponentFactory factory, String threadName, ReportServerQueue queue,
            String[] args, Element targetElement, String host, int port, boolean ssl) {
        super(factory, threadName, queue, args, targetElement, host, port, ssl);
    }
}
