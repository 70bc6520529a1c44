package com.ibm.norbevia.aurora.core.expert.config;

/**
 * Listener for configuration change events, wrapped in {@link XQEConfigurationEvent}.
 */
public interface XQEConfigurationListener
{
    /**
     * Called when a configuration element is changed.
     * 
     * @param event the wrapped configuration event
     */
    public void configurationChanged(XQEConfigurationEvent event);
}
