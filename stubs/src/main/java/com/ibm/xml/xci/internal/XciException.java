// Part of the stand-in for IBM XCI (not served by Maven Central): the unchecked error thrown when a
// query, path or stylesheet fails and no ErrorHandler ended the request first.
package com.ibm.xml.xci.internal;

public class XciException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public XciException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public XciException(String message) {
        super(message);
    }
}
