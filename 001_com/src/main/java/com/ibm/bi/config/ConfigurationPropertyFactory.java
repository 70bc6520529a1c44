package com.ibm.bi.config;

/**
 * Hands out the settings of the system configuration by key. Here the configuration is the JVM's
 * system properties (-Dkey=value): each property is looked up again at every
 * {@link ConfigurationProperty#get()}, so a changed setting is seen without restart, and a missing
 * or unparsable value gives the property's default.
 */
public final class ConfigurationPropertyFactory
{
    /**
     * Holds no state; the single instance is shared.
     */
    private static final ConfigurationPropertyFactory INSTANCE = new ConfigurationPropertyFactory();

    private ConfigurationPropertyFactory()
    {
    }

    public static ConfigurationPropertyFactory getInstance()
    {
        return INSTANCE;
    }

    public ConfigurationProperty<String> getStringProperty(final String id, final String defaultValue)
    {
        return new ConfigurationProperty<String>(id, defaultValue)
        {
            @Override
            protected String parse(String text)
            {
                // Returned as given, without trimming, so surrounding spaces stay in the value.
                return text;
            }
        };
    }

    public ConfigurationProperty<Long> getLongProperty(final String id, final long defaultValue)
    {
        return new ConfigurationProperty<Long>(id, Long.valueOf(defaultValue))
        {
            @Override
            protected Long parse(String text)
            {
                // Trimmed so " 42 " parses; non-digits or a value outside the long range throw,
                // and get() returns the default.
                return Long.valueOf(text.trim());
            }
        };
    }

    public ConfigurationProperty<Boolean> getBooleanProperty(final String id, final boolean defaultValue)
    {
        return new ConfigurationProperty<Boolean>(id, Boolean.valueOf(defaultValue))
        {
            @Override
            protected Boolean parse(String text)
            {
                String value = text.trim();
                if ("true".equalsIgnoreCase(value))
                {
                    return Boolean.TRUE;
                }
                if ("false".equalsIgnoreCase(value))
                {
                    return Boolean.FALSE;
                }
                // Only "true" or "false", in any case, are accepted; "yes" or "1" throw here, so
                // get() gives the default instead of false.
                throw new IllegalArgumentException(value);
            }
        };
    }
}
