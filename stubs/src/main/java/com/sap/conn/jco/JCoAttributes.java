// Stand-in for SAP JCo 3 (com.sap.conn.jco), which is not served by Maven Central: only the
// members the ERP client calls, over the in-memory SAP system of InMemorySAPSystem.
package com.sap.conn.jco;

/** The partner system's and this side's attributes of a destination. */
public class JCoAttributes {
    private final InMemorySAPSystem system;
    private final String language;
    private final String systemID;
    private final String partnerHost;
    private final String client;

    JCoAttributes(InMemorySAPSystem system, String language, String systemID, String partnerHost, String client) {
        this.system = system;
        this.language = language;
        this.systemID = systemID;
        this.partnerHost = partnerHost;
        this.client = client;
    }

    public String getSystemID() {
        return systemID;
    }

    public String getPartnerHost() {
        return partnerHost;
    }

    public String getClient() {
        return client;
    }

    public String getISOLanguage() {
        return language;
    }

    public String getPartnerRelease() {
        return system.getRelease();
    }

    public String getKernelRelease() {
        return system.getRelease();
    }

    public String getPartnerCharset() {
        return "UTF-8";
    }

    public String getPartnerEncoding() {
        return "4110";
    }

    public String getOwnCharset() {
        return "UTF-8";
    }

    public String getOwnEncoding() {
        return "4110";
    }

    public String getPartnerBytesPerChar() {
        return "1";
    }

    public String getOwnBytesPerChar() {
        return "1";
    }
}
