package com.ibm.bi.config;

/**
 * One setting of the system configuration, read when {@link #get()} is called.
 */
public abstract class ConfigurationProperty<T>
{
    private final String id;
    private final T defaultValue;

    protected ConfigurationProperty(String id, T defaultValue)
    {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    /**
     * The current value, or the default when the setting is absent or doesn't parse.
     */
    public T get()
    {
        // Looked up on every call, so a property set at run time is seen by the next get.
        String text = System.getProperty(id);
        if (text == null)
        {
            return defaultValue;
        }
        try
        {
            return parse(text);
        }
        catch (IllegalArgumentException ex)
        {
            // Long.valueOf's NumberFormatException is an IllegalArgumentException, so malformed
            // numbers also land here.
            return defaultValue;
        }
    }

    protected abstract T parse(String text);
}
