/*
 * Tells whether a fault code reports an invalid session by matching its end against two fixed
 * codes.
 */
package com.norbevia.xqe.data.providers.olap.xmla;

public final class XMLAFaultCodes {
    public static final String INVALID_SESSION_MSAS_2000 = "XMLAnalysisError.88BA0900";
    public static final String INVALID_SESSION_MSAS_2005 = "XMLAnalysisError.0xc10c000a";

    public static boolean isInvalidSessionId(String faultCode) {
        if (null == faultCode) return false;
        // Suffix matching accepts a code with any prefix before it.
        return (faultCode.endsWith(INVALID_SESSION_MSAS_2000) ||
                faultCode.endsWith(INVALID_SESSION_MSAS_2005));
    }

    private XMLAFaultCodes() {
    }
}
