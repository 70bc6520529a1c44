package com.norbevia.xqe.config;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;

/**
 * This class is used to generate the right implementation of {@link ICCLConfiguration}
 * depending on the deployment. This class uses the <code>ICCLConfigurationFactory</code>
 * to delegate the creation of the right instance of <code>ICCLConfiguration</code>.  
 */
public class XQECCLConfigurationFactory
{
    /**
     * Null until initialize is called; while null, getInstance falls back to the CCL factory.
     */
    private static ICCLConfigurationFactory configFactoryImpl;
    
    /**
     * Used to initialize the class with the right implementation of the <code>ICCLConfiguration</code>
     * interface.
     * @param aConfigFactoryImpl the implementation.
     */
    public static void initialize(ICCLConfigurationFactory aConfigFactoryImpl)
    {
        // Not synchronized; call it before configurations are requested.
        configFactoryImpl = aConfigFactoryImpl;
    }

    /**
     * Get a singleton instance of <code>ICCLConfiguration</code> from either CCL 
     * or XQE depending on the deployment. 
     * @return the implementation of <code>ICCLConfiguration</code>.
     */
    public static ICCLConfiguration getInstance()
    {
        ICCLConfiguration cclConfig = null;
        
        // Without a factory implementation, the CCL configuration factory is used.
        if (configFactoryImpl == null)
        {
            // Reuses an existing CCL singleton and only creates one when none exists yet.
            cclConfig = CCLConfigurationFactory.getInstance();
            
            // If there is no instance yet, create a new one.
            if (cclConfig == null)
            {
                cclConfig = CCLConfigurationFactory.createConfiguration();
            }

        }
        else
        {
            // Use the local implementation of ICCLConfiguration.
            cclConfig = configFactoryImpl.getInstance();
        }

        return cclConfig;
    }

    /**
     * Used to create a new <code>ICCLConfiguration</code> instance. 
     * These objects should be init()'ed right after they are created.  
     * @return a new instance of <code>ICCLConfiguration</code>.
     */
    public static ICCLConfiguration createConfiguration()
    {
        // Without a factory implementation, the CCL configuration factory is used, as in getInstance.
        if (configFactoryImpl == null)
        {
            return CCLConfigurationFactory.createConfiguration();
        }
        return configFactoryImpl.createConfiguration();
    }
}
