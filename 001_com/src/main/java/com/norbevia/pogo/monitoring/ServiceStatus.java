/*
 * Holds the three status strings a service reports; the private constructor keeps the class from
 * being instantiated.
 */
package com.norbevia.pogo.monitoring;

/**
 * The operational status a service reports.
 */
public final class ServiceStatus {

    public static final String AVAILABLE = "available";
    public static final String PARTIALLYAVAILABLE = "partially available";
    public static final String UNAVAILABLE = "unavailable";

    private ServiceStatus() {
    }
}
