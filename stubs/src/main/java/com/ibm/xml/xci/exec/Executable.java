// Stand-in for IBM XCI's com.ibm.xml.xci.exec.Executable (not served by Maven Central): a prepared
// query, path or stylesheet (run by Saxon), or a function implementation the caller binds.
package com.ibm.xml.xci.exec;

import com.ibm.xml.xci.Cursor;

public interface Executable {

    /**
     * Runs with the given context item (may be null) and dynamic context; args are the arguments
     * when this is a bound function. Returns the result, or null when it is the empty sequence.
     */
    Cursor execute(Cursor contextItem, DynamicContext context, Cursor.Profile requestedFeatures, Cursor[] args);
}
