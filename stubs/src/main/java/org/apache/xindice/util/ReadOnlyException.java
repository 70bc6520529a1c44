// Stand-in for Apache Xindice's org.apache.xindice.util.ReadOnlyException (not served by Maven
// Central): a change asked of a read-only Configuration.
package org.apache.xindice.util;

public class ReadOnlyException extends XindiceException {

    private static final long serialVersionUID = 1L;

    public ReadOnlyException(String message) {
        super(message);
    }
}
