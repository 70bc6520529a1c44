package com.norbevia.xqebifw.config;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.config.ICCLConfigurationFactory;

// Implements ICCLConfigurationFactory defined in XQE.
// This implementation is specific to BIFW.
public class CCLConfigurationFactoryImpl implements ICCLConfigurationFactory{

	/**
	 * Both methods delegate to the static CCLConfigurationFactory, so the XQE side can reach it
	 * through the interface.
	 */
	@Override
	public ICCLConfiguration getInstance() {
		return CCLConfigurationFactory.getInstance();
	}

	@Override
	public ICCLConfiguration createConfiguration() {
		return CCLConfigurationFactory.createConfiguration();
	}
}
