package com.norbevia.pogo.util;

/**
 * A setting read from the process's system properties. Its full name is the prefix, the name of the
 * parameter and the suffix ("DISP." + "zipi" + ".testMode"); when that is unset the setting without
 * a name ("DISP." + ".testMode" gives "DISP.testMode") is read, unless that fallback is disabled,
 * and then the default value.
 */
public class ConfigurationParameter {

    private final String mPrefix;
    private final String mSuffix;
    private String mDefaultValue;
    private boolean mDefaultParameterEnabled = true;

    public ConfigurationParameter(String prefix, String suffix) {
        mPrefix = prefix == null ? "" : prefix;
        mSuffix = suffix == null ? "" : suffix;
    }

    public void setDefaultValue(String defaultValue) {
        mDefaultValue = defaultValue;
    }

    /** Stops the fallback to the setting without a parameter name. */
    public void disableDefaultParameter() {
        mDefaultParameterEnabled = false;
    }

    public String getValue(String parameterName) {
        String value = System.getProperty(mPrefix + parameterName + mSuffix);
        if (value == null && mDefaultParameterEnabled) {
            String suffix = mSuffix.startsWith(".") && mPrefix.endsWith(".") ? mSuffix.substring(1) : mSuffix;
            value = System.getProperty(mPrefix + suffix);
        }
        return value == null ? mDefaultValue : value.trim();
    }

    /** The value as a number; a value that is not one gives the default, or 0. */
    public double getValueAsDouble(String parameterName) {
        String value = getValue(parameterName);
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException e) {
            try {
                return mDefaultValue == null ? 0 : Double.parseDouble(mDefaultValue);
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }
}
