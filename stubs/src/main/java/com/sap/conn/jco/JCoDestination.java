// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco;

import java.util.Properties;

/** A named set of logon properties leading to one SAP system. */
public class JCoDestination {
    private final String name;
    private final Properties properties;

    JCoDestination(String name, Properties properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getDestinationName() {
        return name;
    }

    /** The system at the destination's host, once the logon data is checked. */
    InMemorySAPSystem getSystem() throws JCoException {
        String host = properties.getProperty("jco.client.ashost");
        String sysnr = properties.getProperty("jco.client.sysnr");
        if (host == null) {
            host = properties.getProperty("jco.client.mshost");
            sysnr = properties.getProperty("jco.client.r3name");
        }
        InMemorySAPSystem system = InMemorySAPSystem.lookup(host, sysnr);
        if (system == null) {
            throw new JCoException(JCoException.JCO_ERROR_COMMUNICATION, "JCO_ERROR_COMMUNICATION",
                    "Connect to SAP gateway failed: no system at " + host + " " + sysnr);
        }
        system.logon(properties.getProperty("jco.client.client"), properties.getProperty("jco.client.user"),
                properties.getProperty("jco.client.passwd"));
        return system;
    }

    public void ping() throws JCoException {
        getSystem();
    }

    public JCoRepository getRepository() throws JCoException {
        return new JCoRepository(getSystem());
    }

    public JCoAttributes getAttributes() throws JCoException {
        String lang = properties.getProperty("jco.client.lang");
        String host = properties.getProperty("jco.client.ashost");
        String system = host == null ? properties.getProperty("jco.client.r3name") : properties.getProperty("jco.client.sysnr");
        return new JCoAttributes(getSystem(), lang == null || lang.isEmpty() ? "EN" : lang, system,
                host == null ? properties.getProperty("jco.client.mshost") : host, properties.getProperty("jco.client.client"));
    }
}
