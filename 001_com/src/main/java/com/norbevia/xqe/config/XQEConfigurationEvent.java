package com.norbevia.xqe.config;

import org.apache.commons.configuration.event.ConfigurationEvent;

/**
 * Thin wrapper that exposes a commons-configuration event to listeners without leaking the library
 * type through their interface.
 */
public class XQEConfigurationEvent {
    private ConfigurationEvent event;
    
    /**
     * The event is stored as given; a null argument is not checked and makes every getter throw.
     */
    public XQEConfigurationEvent(ConfigurationEvent e) {
        event = e;
    }
    
    /**
     * Returns the name of the property this event refers 
     * to.
     * @return the name of the affected property
     */
    public String getPropertyName() {
        return event.getPropertyName();
    }

    /**
     * Returns the value of the property this event refers to.
     * @return the value of the affected property
     */
    public Object getPropertyValue() {
        return event.getPropertyValue();
    }

    /**
     * Returns a flag whether this event is sent before the update happens.
     * @return a flag whether this event is sent before the update
     */
    public boolean isBeforeUpdate() {
        return event.isBeforeUpdate();
    }

    /**
     * Returns the type of this event.
     * @return the type of the wrapped configuration event
     */
    public int getType() {
        return event.getType();
    }    
}
