package com.norbevia.accman.jcam.crypto.misc;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

/**
 * The cryptographic settings read from the installation's configuration: the parameters
 * <code>sslProtocol</code> (TLSv1.2 when unset) and <code>internalDispatcher</code>.
 */
public class Configuration implements IConfiguration
{
    private static final String DEFAULT_PROTOCOL = "TLSv1.2";

    private final String protocol;
    private final String internalDispatcher;

    private Configuration(String protocol, String internalDispatcher)
    {
        this.protocol = protocol;
        this.internalDispatcher = internalDispatcher;
    }

    /**
     * Reads the settings; with useDefaults, settings the configuration lacks take their default
     * values from the configuration's defaults.
     */
    public static IConfiguration getInstanceWithDefaultConfig(boolean useDefaults) throws CAMCryptoException
    {
        try
        {
            ICCLConfiguration config = CCLConfigurationFactory.getInstance();
            String protocol = config.getValue("sslProtocol", useDefaults);
            return new Configuration(protocol == null || protocol.isEmpty() ? DEFAULT_PROTOCOL : protocol,
                    config.getValue("internalDispatcher", useDefaults));
        }
        catch (CCLConfigurationException e)
        {
            throw new CAMCryptoException("Cannot read the cryptographic settings", e);
        }
    }

    public String getJSSEProtocolName()
    {
        return protocol;
    }

    public String getInternalDispatcherURI()
    {
        return internalDispatcher;
    }
}
