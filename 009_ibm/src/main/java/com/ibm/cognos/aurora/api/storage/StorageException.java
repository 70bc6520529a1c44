package com.ibm.cognos.aurora.api.storage;

/**
 * A storage (waypoint, local data, ...) could not do what it was asked.
 */
public class StorageException extends Exception {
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
