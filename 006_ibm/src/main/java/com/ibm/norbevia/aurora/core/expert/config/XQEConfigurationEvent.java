/*
 * Wraps a Commons Configuration change event and passes each query straight through to it,
 * exposing property name, value, type and the before-update flag.
 */
package com.ibm.norbevia.aurora.core.expert.config;

import org.apache.commons.configuration.event.ConfigurationEvent;

public class XQEConfigurationEvent
{
    private final ConfigurationEvent event;

    public XQEConfigurationEvent(ConfigurationEvent e)
    {
        event = e;
    }

    public String getPropertyName()
    {
        return event.getPropertyName();
    }

    public Object getPropertyValue()
    {
        return event.getPropertyValue();
    }

    public boolean isBeforeUpdate()
    {
        return event.isBeforeUpdate();
    }

    public int getType()
    {
        return event.getType();
    }
}
