package com.norbevia.xqe.config;

/**
 * Callback for changes to an XQEConfiguration; implementations receive the wrapped event rather
 * than the library one.
 */
public interface XQEConfigurationListener {
    /**
     * Receives notification of a change in a XQEConfiguration object.
     * 
     * @param event an event object describing the change that occurred
     */
    public void configurationChanged(XQEConfigurationEvent event);
}
