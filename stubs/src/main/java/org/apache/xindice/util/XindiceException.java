// Stand-in for Apache Xindice's org.apache.xindice.util.XindiceException (Xindice is not served by
// Maven Central): the checked base error of the small file-backed BTree stand-in.
package org.apache.xindice.util;

public class XindiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public XindiceException() {
    }

    public XindiceException(String message) {
        super(message);
    }

    public XindiceException(Throwable cause) {
        super(cause);
    }

    public XindiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
