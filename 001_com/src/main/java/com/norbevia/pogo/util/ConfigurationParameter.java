package com.norbevia.pogo.util;

import com.norbevia.pogo.pdk.Configuration;

/**
 * A setting of the dispatcher configuration. Its full name is the prefix, the name of the
 * parameter and the suffix ("DISP." + "zipi" + ".testMode"); when that is unset the setting
 * without a name ("DISP.testMode") is read, unless that fallback is disabled, and then the default
 * value. Values come from the configuration last given to {@link #updateConfiguration}, or from
 * the system properties before one is given.
 */
public class ConfigurationParameter {

    private final String mPrefix;
    private final String mSuffix;
    private String mDefaultValue;
    private boolean mDefaultParameterEnabled = true;
    private Configuration mConfiguration;

    public ConfigurationParameter(String prefix, String suffix) {
        // Null becomes empty, so the key never contains the text "null".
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

    /** The configuration later reads take their values from. */
    public void updateConfiguration(Configuration configuration) {
        mConfiguration = configuration;
    }

    private String read(String key) {
        // Before updateConfiguration is called, values come from the system properties.
        String value = mConfiguration != null ? mConfiguration.getValue(key) : System.getProperty(key);
        // Blank or whitespace-only values count as unset; other values are trimmed.
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    public String getValue(String parameterName) {
        String value = read(mPrefix + parameterName + mSuffix);
        if (value == null && mDefaultParameterEnabled) {
            // Drops one dot so the two dots do not double: "DISP." with ".testMode" gives
            // "DISP.testMode". When only one side has the dot, the suffix is kept whole.
            String suffix = mSuffix.startsWith(".") && mPrefix.endsWith(".") ? mSuffix.substring(1) : mSuffix;
            value = read(mPrefix + suffix);
        }
        return value == null ? mDefaultValue : value;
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
