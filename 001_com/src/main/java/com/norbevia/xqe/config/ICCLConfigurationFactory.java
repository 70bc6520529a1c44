/*
 * Supplies either the shared ICCLConfiguration instance or a freshly created one.
 */
package com.norbevia.xqe.config;

import com.norbevia.cclcfgapi.ICCLConfiguration;

public interface ICCLConfigurationFactory
{
    public ICCLConfiguration getInstance();
    public ICCLConfiguration createConfiguration();
}
