/*
 * Logs configuration change events at java.util.logging CONFIG level, skipping events raised
 * before an update. Each event becomes one line naming the property, its value, the change type
 * and the source configuration. The XQE XML configurations attach a listener in their
 * constructors.
 */
package com.norbevia.xqe.config;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;

/**
 * Traces all configuration changes at config level.
 */
public class TracingConfigurationListener implements ConfigurationListener
{
    /**
     * Default Loggers
     */
    public static final Logger LOG = Logger.getLogger(TracingConfigurationListener.class.getName());

    /**
     * {@inheritDoc}
     */
    public void configurationChanged(ConfigurationEvent event)
    {
        // Checking the level first avoids building the message when CONFIG output is off.
        if (!LOG.isLoggable(Level.CONFIG))
        {
            return;
        }

        // Only care after update, not before update
        if (event.isBeforeUpdate())
        {
            return;
        }

        String type = "";
        // Event type codes of the configuration library
        switch (event.getType())
        {
            case AbstractConfiguration.EVENT_ADD_PROPERTY:
                type = "add_property";
                break;
            case AbstractConfiguration.EVENT_CLEAR_PROPERTY:
                type = "clear_property";
                break;
            case AbstractConfiguration.EVENT_SET_PROPERTY:
                type = "set_property";
                break;
            case AbstractConfiguration.EVENT_CLEAR:
                // EVENT_CLEAR is labelled clean, not clear.
                type = "clean";
                break;
            case AbstractConfiguration.EVENT_READ_PROPERTY:
                type = "read_property";
                break;
            // Unrecognized event codes are still logged, labelled <unknown> rather than skipped.
            default:
                type = "<unknown>";
        }

        String timing = "after";
        if (event.isBeforeUpdate())
        {
            timing = "before";
        }

        // Setting key a to 1 logs, for example, "a = 1 (after set_property on S)", where S is the
        // source object's toString text.
        LOG.config(String.format("%s = %s (%s %s on %s)", event.getPropertyName(), event
                .getPropertyValue(), timing, type, event.getSource()));
    }
}
