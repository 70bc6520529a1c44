// Stand-in for Apache Xindice's org.apache.xindice.core.filer.BTreeException (not served by Maven Central):
// a BTree operation failed.
package org.apache.xindice.core.filer;

import org.apache.xindice.core.DBException;

public class BTreeException extends DBException {

    private static final long serialVersionUID = 1L;

    public BTreeException(String message) {
        super(message);
    }

    public BTreeException(String message, Throwable cause) {
        super(message, cause);
    }
}
