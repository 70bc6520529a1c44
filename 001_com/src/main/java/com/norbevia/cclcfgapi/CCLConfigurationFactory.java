package com.norbevia.cclcfgapi;

/**
 * Hands out the shared configuration and creates separate ones.
 */
public class CCLConfigurationFactory
{
    private static ICCLConfiguration instance;

    /**
     * The shared configuration, created and loaded on first use.
     */
    public static synchronized ICCLConfiguration getInstance()
    {
        if (instance == null)
        {
            CCLConfiguration config = new CCLConfiguration();
            try
            {
                config.init();
            }
            catch (CCLConfigurationException e)
            {
                // Left unloaded: callers init() it themselves and see the failure there.
            }
            // Kept even when loading failed, so getInstance does not retry. Only a later init()
            // reads the file again.
            instance = config;
        }
        return instance;
    }

    /**
     * A new configuration; init() it before use.
     */
    public static ICCLConfiguration createConfiguration()
    {
        // Neither shared nor loaded, and independent of getInstance().
        return new CCLConfiguration();
    }
}
