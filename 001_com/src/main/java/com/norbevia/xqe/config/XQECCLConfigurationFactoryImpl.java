/*
 * Plugs the XQE stub configuration into XQECCLConfigurationFactory: getInstance hands back the
 * shared stub, and createConfiguration a new one.
 */
package com.norbevia.xqe.config;

import com.norbevia.cclcfgapi.ICCLConfiguration;

public class XQECCLConfigurationFactoryImpl implements ICCLConfigurationFactory
{

    /**
     * @see com.norbevia.xqe.config.ICCLConfigurationFactory#getInstance()
     */
    @Override
    public ICCLConfiguration getInstance()
    {
        return XQECCLConfiguration.getInstance();
    }

    /**
     * @see com.norbevia.xqe.config.ICCLConfigurationFactory#createConfiguration()
     */
    @Override
    public ICCLConfiguration createConfiguration()
    {
        // Each call yields a separate object, unlike getInstance.
        return new XQECCLConfiguration();
    }

}
