// Part of the stand-in for IBM JSON4J (not served by Maven Central): recognises the "null"
// marker objects of the org.apache.commons.json stand-in so the shared serializer writes null.
package com.ibm.json.java.internal;

public final class JSONNull {

    private JSONNull() {
    }

    /** True when the value's toString is "null" and it is a marker (not a String). */
    public static boolean isNull(Object value) {
        return value instanceof Marker;
    }

    /** Implemented by null markers. */
    public interface Marker {
    }
}
