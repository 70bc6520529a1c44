// Stand-in for Apache Xindice's org.apache.xindice.core.filer.BTreeNotFoundException (not served by Maven Central):
// the value looked up is not in the BTree.
package org.apache.xindice.core.filer;

public class BTreeNotFoundException extends BTreeException {

    private static final long serialVersionUID = 1L;

    public BTreeNotFoundException(String message) {
        super(message);
    }

    public BTreeNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
