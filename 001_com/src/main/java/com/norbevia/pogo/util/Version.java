package com.norbevia.pogo.util;

/**
 * The version of the framework, as the manifest of its jar states it.
 */
public final class Version {

    private static final String UNKNOWN = "unknown";

    private Version() {
    }

    public static String getVersion() {
        Package p = Version.class.getPackage();
        // Without a package or an Implementation-Version in the manifest, for example when not run
        // from a jar, this gives "unknown".
        String version = p == null ? null : p.getImplementationVersion();
        return version == null ? UNKNOWN : version;
    }
}
