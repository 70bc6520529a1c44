package com.norbevia.pogo.config;

import org.dom4j.Element;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.pdk.Configuration;

/**
 * A configuration built from the configuration response Content Manager sends to a service: the
 * product configuration is read from that element.
 */
public class ConfigurationImpl implements Configuration {

    private Element mCmResponse;
    private ICCLConfiguration mCCLConfiguration;

    public ConfigurationImpl() {
    }

    /**
     * Takes the given Content Manager response as the configuration.
     *
     * @throws IllegalArgumentException when the response is not a configuration
     */
    public void reconfigure(Element cmResponse) {
        // A new configuration is built and initialised first, and both fields change only when
        // init succeeds, so a failed reconfigure leaves the earlier state intact.
        ICCLConfiguration config = CCLConfigurationFactory.createConfiguration();
        try {
            config.init(cmResponse);
        } catch (CCLConfigurationException e) {
            throw new IllegalArgumentException("Invalid configuration: " + e.getMessage(), e);
        }
        mCmResponse = cmResponse;
        mCCLConfiguration = config;
    }

    public Element getCmResponse() {
        return mCmResponse;
    }

    public Element getCmResponse(String name) {
        return mCmResponse;
    }

    public Object getDispatcherList() {
        return null;
    }

    public ICCLConfiguration getICCLConfiguration() {
        return mCCLConfiguration;
    }

    public String getLocalLoadBalancingMode() {
        return getValue("loadBalancingMode");
    }

    public String getLocalSearchPath() {
        return null;
    }

    public String getLocalServerGroup() {
        return getValue("serverGroup");
    }

    public String getValue(String key) {
        // Null before the first successful reconfigure, and also when the key cannot be read.
        if (mCCLConfiguration == null) {
            return null;
        }
        try {
            return mCCLConfiguration.getValue(key, false);
        } catch (CCLConfigurationException e) {
            return null;
        }
    }

    public void reconfigureForService(String serviceName) {
    }
}
