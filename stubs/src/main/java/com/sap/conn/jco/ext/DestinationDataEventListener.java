// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco.ext;

/** Told when a destination's properties change or it is deleted. */
public interface DestinationDataEventListener {
    void updated(String destinationName);

    void deleted(String destinationName);
}
