// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco.ext;

import java.util.Properties;

/** Gives JCo the logon properties of a destination by name. */
public interface DestinationDataProvider {
    Properties getDestinationProperties(String destinationName);

    void setDestinationDataEventListener(DestinationDataEventListener listener);

    boolean supportsEvents();
}
