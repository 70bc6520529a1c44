package com.norbevia.xqe.metrics;

/**
 * 
 * Holds an opaque data object for the metrics service.
 * 
 */
public class ProfileObject {
    /**
     * Stored as given; may be null.
     */
    private final Object o;

    public ProfileObject(Object object) {
        this.o = object;
    }

    public Object getData() {
        return o;
    }
}
