package com.norbevia.pogo.monitoring.jmx;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * A dispatcher whose MBeans can be read: this process's own (local), or another process's through
 * its JMX service URL.
 */
public class JMXDispatcher {

    private final String mName;
    private final String mJmxUrl;
    private final boolean mLocal;
    /**
     * For a remote dispatcher this is opened on first use and then kept. It is null until then,
     * and again after a failed connection.
     */
    private JMXConnector mConnector;

    public JMXDispatcher(String name, String jmxUrl, boolean local) {
        mName = name;
        mJmxUrl = jmxUrl;
        mLocal = local;
    }

    public String getName() {
        return mName;
    }

    public String getJmxUrl() {
        return mJmxUrl;
    }

    public boolean isLocalDispatcher() {
        return mLocal;
    }

    /** True for the local dispatcher, and for a remote one that can be reached. */
    public boolean isConnected() {
        // For a remote dispatcher this calls getMbeanServerConnection, so asking may open the
        // connection.
        return mLocal || getMbeanServerConnection() != null;
    }

    /** The connection to the dispatcher's MBeans, or null when it can't be reached. */
    public synchronized MBeanServerConnection getMbeanServerConnection() {
        if (mLocal) {
            return ManagementFactory.getPlatformMBeanServer();
        }
        try {
            if (mConnector == null) {
                mConnector = JMXConnectorFactory.connect(new JMXServiceURL(mJmxUrl));
            }
            return mConnector.getMBeanServerConnection();
        } catch (IOException e) {
            // Dropping the connector after an IO failure makes the next call connect again instead
            // of reusing a broken one.
            mConnector = null;
            return null;
        }
    }

    public String toString() {
        return mName + " (" + mJmxUrl + ")";
    }
}
