// Stand-in for Apache Xindice's org.apache.xindice.core.filer.BTreeCorruptException (not served by Maven Central):
// a BTree file could not be read back.
package org.apache.xindice.core.filer;

public class BTreeCorruptException extends BTreeException {

    private static final long serialVersionUID = 1L;

    public BTreeCorruptException(String message) {
        super(message);
    }

    public BTreeCorruptException(String message, Throwable cause) {
        super(message, cause);
    }
}
