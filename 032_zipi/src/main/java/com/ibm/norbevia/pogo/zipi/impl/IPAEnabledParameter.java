/*
 * Boolean parameter under ".IPAEnabled", defaulting to "false". isEnabled is true only for "true",
 * ignoring case.
 */
package com.ibm.norbevia.pogo.zipi.impl;

public class IPAEnabledParameter extends ZipiParameter {
    private static final String DEFAULT_VALUE = "false";

    public IPAEnabledParameter() {
        super(".IPAEnabled", DEFAULT_VALUE);
    }

    public boolean isEnabled() {
        return Boolean.parseBoolean(getValue());
    }
}
