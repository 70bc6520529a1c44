package com.ibm.cubeservices.mdx.xmla.request;

import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.MDXException;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.sapi.IServerConnection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The XMLA sessions opened for requests that come through the Jetty front end. These have no
 * socket session of the cube server behind them, so each is an embedded session kept here by its
 * SessionId until an EndSession, a request without keep-alive, or the XMLA session timeout.
 */
public final class XMLARequestJetty
{
    /**
     * Both maps are keyed by SessionId and change together, only while holding the
     * XMLARequestJetty class lock. A session id is in lastUsed exactly when it is in connections.
     */
    private static final Map<String, IServerConnection> connections = new HashMap<String, IServerConnection>();
    private static final Map<String, Long> lastUsed = new HashMap<String, Long>();

    private XMLARequestJetty()
    {
    }

    /**
     * Returns the kept connection of the session id, or null when there is none.
     */
    static synchronized IServerConnection findConnection(String sessionId)
    {
        IServerConnection connection = connections.get(sessionId);
        if (connection != null) {
            // Only a found connection has its last-used time renewed. Each lookup therefore pushes
            // back its removal by removeStaleConnections.
            lastUsed.put(sessionId, Long.valueOf(System.currentTimeMillis()));
        }
        return connection;
    }

    /**
     * Signs the user on in a new embedded session and keeps its connection.
     */
    static IServerConnection openConnection(String user, String password, String locale, String requestId)
        throws MDXException.AuthenticationFailure
    {
        Session session = new Session();
        // Sign-on runs outside the class lock, so a slow sign-on does not hold up other requests'
        // lookups.
        if (!session.connectEmbedded(user, password, locale, requestId)) {
            throw new MDXException.AuthenticationFailure(user);
        }
        IServerConnection connection = session.getConnection();
        synchronized (XMLARequestJetty.class) {
            connections.put(connection.getSessionId(), connection);
            lastUsed.put(connection.getSessionId(), Long.valueOf(System.currentTimeMillis()));
        }
        return connection;
    }

    /**
     * Ends the session of the connection if it was opened here.
     */
    public static void closeConnection(IServerConnection connection)
    {
        if (connection == null) {
            return;
        }
        IServerConnection kept;
        synchronized (XMLARequestJetty.class) {
            // Removing the id from both maps under the lock means a connection can be removed only
            // once. A concurrent removeStaleConnections then finds nothing to terminate.
            kept = connections.remove(connection.getSessionId());
            lastUsed.remove(connection.getSessionId());
        }
        // A connection that was not opened here, or was already removed, is left untouched.
        if (kept != null) {
            kept.getSession().setTerminated();
        }
    }

    /**
     * Ends the sessions not used for longer than the data source's XMLA session timeout (seconds).
     */
    static void removeStaleConnections()
    {
        // The 1000L makes the seconds-to-milliseconds product a long, so a large timeout cannot
        // overflow int. For example, a timeout of 600 gives a limit of now - 600000 ms.
        long limit = System.currentTimeMillis() - Common.getDataSource().getXMLASessionTimeout() * 1000L;
        synchronized (XMLARequestJetty.class) {
            for (Iterator<Map.Entry<String, Long>> it = lastUsed.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, Long> entry = it.next();
                if (entry.getValue().longValue() < limit) {
                    // Removing through the iterator avoids a ConcurrentModificationException.
                    // Removing connections inside the same loop keeps the two maps in step.
                    it.remove();
                    IServerConnection stale = connections.remove(entry.getKey());
                    if (stale != null) {
                        stale.getSession().setTerminated();
                    }
                }
            }
        }
    }

    static synchronized int getNumConnections()
    {
        return connections.size();
    }
}
