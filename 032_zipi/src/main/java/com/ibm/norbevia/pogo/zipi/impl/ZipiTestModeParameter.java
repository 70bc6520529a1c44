/*
 * Parameter named ".testMode" with a default of "false"; isEnabled is true only when the value is
 * "true", ignoring case.
 */
package com.ibm.norbevia.pogo.zipi.impl;

public class ZipiTestModeParameter extends ZipiParameter {

    public ZipiTestModeParameter() {
        super(".testMode", "false");
    }

    public boolean isEnabled() {
        return Boolean.parseBoolean(getValue());
    }

}
