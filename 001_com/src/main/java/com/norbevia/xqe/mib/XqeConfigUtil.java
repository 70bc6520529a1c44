package com.norbevia.xqe.mib;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

/**
 * Static helpers over the XQE service configuration; every call looks the configuration up again
 * rather than caching it.
 */
public final class XqeConfigUtil
{

    private XqeConfigUtil(){};

    /* Read from the Config tree */
    protected static String getProperty(String property)
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        return configuration.getStringProperty(property, null);
    }

    /* Write to the config tree */
    protected static void setProperty(String property, String value)
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        configuration.setProperty(property, value);
    }

    /* Read an integer from the config tree */
    protected static Integer getIntProperty(String property)
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // A missing key reaches parseInt as null and throws NumberFormatException, as does any
        // non-numeric text such as "12a".
        return XQEIntegerPool.getInteger(Integer.parseInt(configuration.getStringProperty(property, null)));
    }

    /* Read an boolean from the config tree - returned as 2 for true and 1 for false */
    protected static Integer getBoolProperty(String property)
    {
        // Boolean.valueOf is true only for "true" in any case; a missing key or any other text
        // reads as false and returns 1.
        Boolean value = Boolean.valueOf(getProperty(property));
        if (value)
        {
            // The 2 and 1 mapping follows the SNMP TruthValue convention, where 1 is true and 2 is
            // false, so this mapping is the reverse of it.
            return XQEIntegerPool.getInteger(2);
        } else {
            return XQEIntegerPool.getInteger(1);
        }
    }

    /* Write to the config tree a boolean - zero or 1 is written as false, any other value as true */
    protected static void setBoolProperty(String property, Integer x)
    {
        // Unboxing throws NullPointerException on a null x; 1 writes "false" to match the read
        // mapping above, and 0 also writes "false".
        if (x == 0 || x == 1)
        {
            setProperty(property, "false");
        } else {
            setProperty(property, "true");
        }
    }

    /*
     *
     * used to save configuration.
     *
     */
    protected static void saveConfiguration()
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        // Setters only change the configuration held in memory; this call is what persists them.
        configuration.saveConfiguration();
    }


}
