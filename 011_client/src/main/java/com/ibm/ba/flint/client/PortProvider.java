package com.ibm.ba.flint.client;

/**
 * A provider for ports.
 */
@FunctionalInterface
public interface PortProvider {

    /**
     * Values below 1 are treated as unresolved by the builder.
     */
    int getPort();
}
