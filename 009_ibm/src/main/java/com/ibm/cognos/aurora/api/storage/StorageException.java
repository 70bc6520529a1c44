package com.ibm.cognos.aurora.api.storage;

/**
 * A storage (waypoint, local data, ...) could not do what it was asked (unchecked: storages throw
 * it from methods that declare it and from ones that don't).
 */
public class StorageException extends RuntimeException {
    /**
     * Change it only to make instances serialized under this value unreadable.
     */
    private static final long serialVersionUID = 0x1L;

    public StorageException(String message) {
        super(message);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
