// Stand-in for Apache Xindice's org.apache.xindice.core.DBException (not served by Maven Central):
// the error of a filer or BTree operation.
package org.apache.xindice.core;

import org.apache.xindice.util.XindiceException;

public class DBException extends XindiceException {

    private static final long serialVersionUID = 1L;

    public DBException() {
    }

    public DBException(String message) {
        super(message);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }

    public DBException(Throwable cause) {
        super(cause);
    }
}
