/*
 * Holds SSL settings in plain mutable fields, filled either through its chained setters, each
 * returning this, or through the nested Builder. setKeyStore and setTrustStore set a store as a
 * group of path, password, manager type and store type. The Builder sets only paths and passwords,
 * leaving both manager types and both store types null. build hands back the builder's own
 * instance, so builder calls made after build still change the object already returned. Getters
 * return the fields as stored, with null for anything never set.
 */
package com.ibm.ba.flint.launcher;

/**
 * SSL settings for one end of the connection to the flint server: the server's (handed to its
 * process on stdin) or the client's (used by the client pool). Empty values are left out, so the
 * JVM's defaults apply.
 */
public class SslParams {
    /**
     * False unless a setter changes it.
     */
    private boolean requiresClientAuth;
    private String protocol;
    private String allowedCiphers;
    private String keyStorePath;
    private String keyStorePassword;
    private String keyManagerType;
    private String keyStoreType;
    private String trustStorePath;
    private String trustStorePassword;
    private String trustManagerType;
    private String trustStoreType;

    public boolean isRequiresClientAuth() {
        return requiresClientAuth;
    }

    public SslParams setRequiresClientAuth(boolean requiresClientAuth) {
        this.requiresClientAuth = requiresClientAuth;
        return this;
    }

    public String getProtocol() {
        return protocol;
    }

    public SslParams setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    /** Comma separated cipher suite names. */
    public String getAllowedCiphers() {
        return allowedCiphers;
    }

    public SslParams setAllowedCiphers(String allowedCiphers) {
        this.allowedCiphers = allowedCiphers;
        return this;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getKeyManagerType() {
        return keyManagerType;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    /**
     * All four key store values are replaced together, so a null passed for one clears any earlier
     * value of it.
     */
    public SslParams setKeyStore(String path, String password, String managerType, String storeType) {
        this.keyStorePath = path;
        this.keyStorePassword = password;
        this.keyManagerType = managerType;
        this.keyStoreType = storeType;
        return this;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public String getTrustManagerType() {
        return trustManagerType;
    }

    public String getTrustStoreType() {
        return trustStoreType;
    }

    /**
     * As with the key store, all four values are replaced together, and a null clears the earlier
     * value.
     */
    public SslParams setTrustStore(String path, String password, String managerType, String storeType) {
        this.trustStorePath = path;
        this.trustStorePassword = password;
        this.trustManagerType = managerType;
        this.trustStoreType = storeType;
        return this;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds the parameters one setting at a time; the store types and manager types keep the JVM's defaults. */
    public static class Builder {
        /**
         * The one instance being filled; setters write straight into its fields and nothing is
         * copied.
         */
        private final SslParams params = new SslParams();

        public Builder setProtocol(String protocol) {
            params.protocol = protocol;
            return this;
        }

        public Builder setAllowedCiphers(String allowedCiphers) {
            params.allowedCiphers = allowedCiphers;
            return this;
        }

        public Builder setKeyStorePath(String keyStorePath) {
            params.keyStorePath = keyStorePath;
            return this;
        }

        public Builder setKeyStorePassword(String keyStorePassword) {
            params.keyStorePassword = keyStorePassword;
            return this;
        }

        public Builder setTrustStorePath(String trustStorePath) {
            params.trustStorePath = trustStorePath;
            return this;
        }

        public Builder setTrustStorePassword(String trustStorePassword) {
            params.trustStorePassword = trustStorePassword;
            return this;
        }

        public Builder setRequiresClientAuth(boolean requiresClientAuth) {
            params.requiresClientAuth = requiresClientAuth;
            return this;
        }

        /**
         * Returns the same object each time, so two build calls give one shared instance.
         */
        public SslParams build() {
            return params;
        }
    }
}
