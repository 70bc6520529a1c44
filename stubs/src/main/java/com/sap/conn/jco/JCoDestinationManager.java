// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Properties;

/** Finds destinations through the registered DestinationDataProvider. */
public class JCoDestinationManager {

    public static JCoDestination getDestination(String name) throws JCoException {
        DestinationDataProvider provider = Environment.getDestinationDataProvider();
        // Without a provider, JCo reads name.jcoDestination instead; this throws.
        Properties props = provider == null ? null : provider.getDestinationProperties(name);
        if (props == null) {
            throw new JCoException(106, "JCO_ERROR_RESOURCE", "Destination " + name + " does not exist");
        }
        return new JCoDestination(name, props);
    }
}
