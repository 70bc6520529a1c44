package com.norbevia.cdms.ds.sforce.introspect.objects;

/**
 * An object of the organization as describeGlobal lists it.
 */
public class SForceTable {
    private final String name;
    private final boolean queryable;

    /**
     * Immutable holder. Values are stored as given.
     */
    public SForceTable(String name, boolean queryable) {
        this.name = name;
        this.queryable = queryable;
    }

    public String getName() {
        return name;
    }

    public boolean isQueryable() {
        return queryable;
    }
}
