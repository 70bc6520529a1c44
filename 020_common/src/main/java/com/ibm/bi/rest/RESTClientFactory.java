package com.ibm.bi.rest;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

/**
 * Hands out {@link RESTClient}s that share one pooled HTTP connection manager. A client built
 * from a servlet request calls the services of the server that request came to, as the user of
 * that request: its cookies and Authorization header are sent on.
 */
public class RESTClientFactory {
    private static final RESTClientFactory INSTANCE = new RESTClientFactory();
    /**
     * Sent on so downstream calls run as the caller's user; the XSRF token goes along with the
     * session cookie.
     */
    private static final String[] FORWARDED_HEADERS = {"Cookie", "Authorization", "X-XSRF-TOKEN"};

    private MultiThreadedHttpConnectionManager connectionManager;

    public static RESTClientFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the connection pool; getClient opens it too when it isn't open yet.
     */
    public synchronized void startup() {
        if (null == connectionManager) {
            connectionManager = new MultiThreadedHttpConnectionManager();
            // At most 20 connections per host and 100 in all.
            connectionManager.getParams().setDefaultMaxConnectionsPerHost(20);
            connectionManager.getParams().setMaxTotalConnections(100);
        }
    }

    /**
     * Closes the pooled connections; clients made later open a new pool.
     */
    public synchronized void shutdown() {
        if (null != connectionManager) {
            connectionManager.shutdown();
            // Cleared so the next manager() call opens a new pool.
            connectionManager = null;
        }
    }

    public RESTClient getClient(RESTClientConfig config) {
        // Every client shares the pooled manager.
        return new RESTClient(new HttpClient(manager()), config);
    }

    public RESTClient getClient(HttpServletRequest request) {
        RESTClientConfig config = new RESTClientConfig("QueryService");
        // The base URL is the local name and port the request came in on, not its Host header.
        config.setBaseUrl(request.getScheme() + "://" + request.getLocalName() + ":" + request.getLocalPort());
        for (String name : FORWARDED_HEADERS) {
            Enumeration<String> values = request.getHeaders(name);
            StringBuilder joined = new StringBuilder();
            while (null != values && values.hasMoreElements()) {
                // Repeated headers are joined: cookies with "; ", others with ", ". For example,
                // Cookie "a=1" and "b=2" give "a=1; b=2".
                joined.append(joined.length() > 0 ? ("Cookie".equals(name) ? "; " : ", ") : "").append(values.nextElement());
            }
            if (joined.length() > 0) {
                config.setRequestHeader(name, joined.toString());
            }
        }
        return getClient(config);
    }

    /**
     * Takes the same lock as startup and shutdown, so a closed pool is reopened before it is
     * handed out.
     */
    private synchronized MultiThreadedHttpConnectionManager manager() {
        startup();
        return connectionManager;
    }
}
