package com.norbevia.pogo.pdk;

import org.dom4j.Element;

import com.norbevia.cclcfgapi.ICCLConfiguration;

/**
 * The configuration a handler or a service is given: the product configuration (CCL) and the
 * service's entries from Content Manager.
 */
public interface Configuration {

    /** The Content Manager configuration response, or null. */
    Element getCmResponse();

    /** The Content Manager configuration response of the named service, or null. */
    Element getCmResponse(String name);

    /**
     * The list is typed as Object, so callers must know its concrete type.
     */
    Object getDispatcherList();

    ICCLConfiguration getICCLConfiguration();

    String getLocalLoadBalancingMode();

    String getLocalSearchPath();

    String getLocalServerGroup();

    /** A configuration value, or null. */
    String getValue(String key);

    void reconfigureForService(String serviceName);
}
