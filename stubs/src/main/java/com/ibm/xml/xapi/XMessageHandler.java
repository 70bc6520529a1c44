// Stand-in for IBM's XML API com.ibm.xml.xapi.XMessageHandler (not served by Maven Central): only
// the message severities that the XCI stand-in's ErrorHandler reports with.
package com.ibm.xml.xapi;

public interface XMessageHandler {

    /** Severity of a reported message. */
    enum MsgType {
        INFO, WARNING, ERROR
    }
}
