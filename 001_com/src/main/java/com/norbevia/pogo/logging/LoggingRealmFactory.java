package com.norbevia.pogo.logging;

/**
 * The logging realm of the process: the service it logs for and its version, which the log
 * categories of the service are named after.
 */
public final class LoggingRealmFactory {

    private static LoggingRealmFactory sInstance;

    private final String mServiceID;
    private final String mRealm;
    private final String mVersion;

    private LoggingRealmFactory(String serviceID, String realm, String version) {
        mServiceID = serviceID;
        mRealm = realm;
        mVersion = version;
    }

    /**
     * Each call replaces the instance for later getInstance calls; holders of an earlier one keep
     * theirs.
     */
    public static synchronized LoggingRealmFactory createInstance(String serviceID, String realm, String version) {
        sInstance = new LoggingRealmFactory(serviceID, realm, version);
        return sInstance;
    }

    /** The realm created last, or null. */
    public static synchronized LoggingRealmFactory getInstance() {
        // Null until createInstance has been called.
        return sInstance;
    }

    public String getServiceID() {
        return mServiceID;
    }

    public String getRealm() {
        return mRealm;
    }

    public String getVersion() {
        return mVersion;
    }
}
