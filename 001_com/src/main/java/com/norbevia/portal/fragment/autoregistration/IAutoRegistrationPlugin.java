package com.norbevia.portal.fragment.autoregistration;

import com.norbevia.portal.common.logging.ServiceLogger;

/**
 * A plug-in the fragment service runs at start-up to register its pages in the content store.
 */
public interface IAutoRegistrationPlugin
{
    /**
     * Registers what the plug-in provides; false when that failed (the reason is logged).
     */
    public boolean execute(ServiceLogger serviceLogger);
}
