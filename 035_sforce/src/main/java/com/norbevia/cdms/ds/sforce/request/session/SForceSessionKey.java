package com.norbevia.cdms.ds.sforce.request.session;

/**
 * Identifies a logged-in session: the organization it belongs to and the connection (server URL
 * and user) it was opened with.
 */
public class SForceSessionKey {
    /**
     * Both parts are final and unchecked, so null is stored as given. equals and hashCode are not
     * overridden, so keys compare by identity.
     */
    private final String organizationId;
    private final String connectionKey;

    public SForceSessionKey(String organizationId, String connectionKey) {
        this.organizationId = organizationId;
        this.connectionKey = connectionKey;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getConnectionKey() {
        return connectionKey;
    }
}
