// Stand-in for IBM XCI's com.ibm.xml.xci.exec.ErrorHandler (not served by Maven Central): receives
// the errors the Saxon-backed preparers and executables meet; a terminal error ends the request.
package com.ibm.xml.xci.exec;

import com.ibm.xml.xapi.XMessageHandler;

public interface ErrorHandler {

    void report(int code, XMessageHandler.MsgType errLevel, String description, SourceLocation location,
            boolean isTerminal);

    void report(int code, XMessageHandler.MsgType errLevel, Throwable description, SourceLocation location,
            boolean isTerminal);
}
