package com.norbevia.xqe.data.providers.olap.tm1rest;

import com.norbevia.xqe.config.ConfigException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationAdapter;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationEvent;
import com.norbevia.xqe.config.XQEConfigurationListener;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.config.XQESubConfiguration;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.SingletonHelper;
import org.apache.commons.configuration.AbstractFileConfiguration;

/**
 * This is a singleton class wrapper for the configuration information used by
 * the TM1 REST Data Provider. Utilities are provided for: - Reading the XML
 * Configuration Associated with XQEODP and this dataProvider - Handle callbacks
 * for after updates to the XQEODP configuration data.
 */

public final class TM1RESTConfig implements XQEConfigurationListener {

    /**
     * Message for XQEODP configuration file loading problems.
     */
    private static final String STR_LOAD_ERR = "Error loading XQEODP configuration: ";

    /**
     * Whether or not this configuration has registered with the configuration
     * service.
     */
    private boolean isRegistered = false;

    /**
     * Constructor for the TM1 REST DataProvider class {@code TM1RESTConfig}.
     */
    private TM1RESTConfig() {

        // The constructor loads the configuration at once, so the first instance() call already
        // has the configuration read and a listener registered.
        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONFIGURATION_TM1PROVIDER, LogLevel.TRACE,
                "Constructing TM1RESTConfig");
        reload();
    }
     
    /**
     * The release and initialize hooks do nothing; all setup happens in the constructor through
     * reload().
     */
    private static SingletonHelper<TM1RESTConfig> singletonHelper = new SingletonHelper<TM1RESTConfig>() {
        
        @Override
        protected TM1RESTConfig newInstance() {
            return new TM1RESTConfig();
        }
        
        @Override
        protected void releaseImpl(TM1RESTConfig theInstance) {
            // Empty
        }

        @Override
        protected void initializeImpl(TM1RESTConfig theInstance) {
            // Empty
        }
    };

    /**
     * The singleton access method for the {@code TM1RESTConfig} configuration
     * class.
     *
     * @return TM1Config instance.
     */
    public static TM1RESTConfig instance() {
        return singletonHelper.getInstance();
    }

    /**
     * Callback for changes to the XQEODP settings. Reloads the configuration
     * after an update of event type 20.
     *
     * @param e {@code XQEConfigurationEvent}
     *
     * @see com.norbevia.xqe.config.XQEConfigurationListener#configurationChanged(XQEConfigurationEvent)
     */
    public void configurationChanged(XQEConfigurationEvent e) {
        if (!e.isBeforeUpdate()) {
            // Only the after-update notification of type 20 triggers a reload; before-update
            // events and all other types are ignored.
            if (e.getType() == AbstractFileConfiguration.EVENT_RELOAD) {
                reload();
            }
        }
    }

    /**
     * Method used to (re)load XQEODP and TM1 provider configuration settings.
     */
    public void reload() {
        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONFIGURATION_TM1PROVIDER, LogLevel.TRACE, "Loading TM1Config");
        XQEConfigurationManager cm = XQEConfigurationManager.getInstance();
        XQEConfiguration xqeCon = cm.getConfiguration(ServiceEnumeration.XQEODP);
        // No XQEODP configuration has been loaded yet, so a default one is created, added to the
        // manager and listened to.
        if (xqeCon == null) {
            TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONFIGURATION_TM1PROVIDER, LogLevel.TRACE,
                    "Constructing new XQEConfiguration instance for XQEODP");
            // Load the new config in
            try {
                xqeCon = XQECCLConfigurationAdapter.createDefaultConfigurationForService(ServiceEnumeration.XQEODP);
                cm.add(ServiceEnumeration.XQEODP, xqeCon);
                // The listener is registered only after the configuration is added, so later
                // updates to that instance call configurationChanged.
                xqeCon.registerConfigurationListener(this);
                isRegistered = true;
            } catch (ConfigException ce) {
                // A missing or unreadable file is reported as a warning, and any other
                // configuration failure is reported as an error. In both cases the method returns
                // without registering, so the next reload tries again.
                if (XQEMessageKeys.CFG_FileExistError == ce.getMessageKey()) {
                    TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONFIGURATION_TM1PROVIDER, LogLevel.WARN, ce,
                            STR_LOAD_ERR);
                } else {
                    TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.CONFIGURATION_TM1PROVIDER, LogLevel.ERROR, ce,
                            STR_LOAD_ERR);
                }
                return;
            }
        } else {
            // Ensure we are registered as a listener
            if (!isRegistered) {
                xqeCon.registerConfigurationListener(this);
                isRegistered = true;
            }
        }

        // Load TM1
        XQESubConfiguration xqeSubCon = xqeCon.getConfigForXQEODPComponent("TMR");
        // Moves the TMR sub-configuration to its first entry if the component is present. A
        // missing component is skipped.
        if (xqeSubCon != null) {
            xqeSubCon.next();
        }

        writeToLog();
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void writeToLog() {
    }

}
