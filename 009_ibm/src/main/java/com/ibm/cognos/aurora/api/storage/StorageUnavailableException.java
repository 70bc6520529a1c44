package com.ibm.cognos.aurora.api.storage;

/**
 * The storage is not active (passivated, being destroyed, ...) and can't be used now.
 */
public class StorageUnavailableException extends StorageException {
    private static final long serialVersionUID = 0x1L;

    private final String mStorageUUID;

    /**
     * The UUID is kept apart from the message so callers can tell which storage failed without
     * parsing text.
     */
    public StorageUnavailableException(String storageUUID) {
        super("Storage is not available: " + storageUUID);
        mStorageUUID = storageUUID;
    }

    public String getStorageUUID() {
        return mStorageUUID;
    }
}
