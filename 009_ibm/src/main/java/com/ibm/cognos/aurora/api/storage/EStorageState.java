package com.ibm.cognos.aurora.api.storage;

/**
 * The life cycle of a storage: ACTIVE storages serve requests; PASSIVE ones are written out and
 * must be activated first; DESTROYED ones are gone. The -ING states mark a change under way.
 */
public enum EStorageState {
    /**
     * Listed in life-cycle order, with each change of state before the state it leads to.
     */
    ACTIVATING,
    ACTIVE,
    PASSIVATING,
    PASSIVE,
    DESTROYING,
    DESTROYED
}
