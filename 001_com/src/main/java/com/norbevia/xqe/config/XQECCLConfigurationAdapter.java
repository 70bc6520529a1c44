/*
 * Static factories build an XQEConfiguration by asking CommonClassesFactory for properties,
 * optionally seeded from an ICCLConfiguration, then creating the configuration for a service.
 */
package com.norbevia.xqe.config;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;

public class XQECCLConfigurationAdapter
{
    /**
     * Uses the XQE service and passes null instead of a CCL configuration to the property builder.
     */
    static public XQEConfiguration createDefaultConfiguration()
    {
        XQEConfiguration config = 
        	CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE,
                    CommonClassesFactory.createPropertiesForXQEConfiguration(null));
        return config;
    }

	/**
	 * Like the no-argument form, but the caller picks the service, such as TEST.
	 */
	static public XQEConfiguration createDefaultConfigurationForService(
			ServiceEnumeration service) {
		XQEConfiguration config = CommonClassesFactory.createXQEConfiguration(
				service, CommonClassesFactory
						.createPropertiesForXQEConfiguration(null));

		return config;
	}

    /**
     * Uses the XQE service with properties built from the given CCL configuration.
     */
    static public XQEConfiguration createDefaultConfiguration(ICCLConfiguration cclConfiguration)
    {
        XQEConfiguration config = 
        	CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE,
                CommonClassesFactory.createPropertiesForXQEConfiguration(cclConfiguration));
        return config;
    }

	/**
	 * Most general form, where the caller chooses both the service and the CCL source.
	 */
	static public XQEConfiguration createDefaultConfigurationForService(
			ServiceEnumeration service, ICCLConfiguration cclConfiguration) {
		XQEConfiguration config = CommonClassesFactory.createXQEConfiguration(
				service, CommonClassesFactory
						.createPropertiesForXQEConfiguration(cclConfiguration));

		return config;
	}
}
