// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco.ext;

/** Holds the one DestinationDataProvider of the process. */
public class Environment {
    private static DestinationDataProvider provider;

    public static synchronized void registerDestinationDataProvider(DestinationDataProvider p) {
        if (provider != null) {
            throw new IllegalStateException("DestinationDataProvider already registered");
        }
        provider = p;
    }

    public static synchronized void unregisterDestinationDataProvider(DestinationDataProvider p) {
        if (provider != p) {
            throw new IllegalStateException("DestinationDataProvider is not the registered one");
        }
        provider = null;
    }

    public static synchronized boolean isDestinationDataProviderRegistered() {
        return provider != null;
    }

    public static synchronized DestinationDataProvider getDestinationDataProvider() {
        return provider;
    }
}
