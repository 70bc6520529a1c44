// Stand-in for IBM XCI's com.ibm.xml.xci.RequestInfo (not served by Maven Central): the language a
// Preparer is asked for, and the access profile a document or result is requested with.
package com.ibm.xml.xci;

import com.ibm.xml.xci.exec.StaticContext;

public class RequestInfo {

    /** Languages for SessionContext.getPreparer. */
    public static final int XQuery = 1;
    public static final int XPath2 = 3;
    public static final int XSLT2 = 5;

    /** A document read for random access. */
    public static final RequestInfo RANDOM_ACCESS = new RequestInfo(Cursor.RANDOM_ACCESS, (StaticContext) null);

    private final Cursor.Profile profile;
    private final String[] features;
    private final StaticContext staticContext;

    public RequestInfo(Cursor.Profile profile, String[] features) {
        this.profile = profile;
        this.features = features == null ? new String[0] : features.clone();
        this.staticContext = null;
    }

    public RequestInfo(Cursor.Profile profile, StaticContext staticContext) {
        this.profile = profile;
        this.features = new String[0];
        this.staticContext = staticContext;
    }

    public Cursor.Profile getProfile() {
        return profile;
    }

    public StaticContext getStaticContext() {
        return staticContext;
    }
}
