package com.norbevia.xqe.data.providers.olap.mdds;

import com.norbevia.xqe.config.ConfigException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationAdapter;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationEvent;
import com.norbevia.xqe.config.XQEConfigurationListener;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.config.XQESubConfiguration;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSLogger;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import org.apache.commons.configuration.ConversionException;

/**
 * MDDSConfig manages the configuration for the MDDS provider.
 */
public final class MDDSConfig implements XQEConfigurationListener {

    /** Logger for DataProvider configuration related messages. */
    private final XQELogger configLogger;

    /** Flag indicating if this instance is registered as a configuration listener. */
    private boolean isRegistered = false;

    /** Prefix for configuration value conversion error messages. */
    private static final String CONFIG_ERROR_PREFIX = "Error converting value of configuration parameter: ";

    /** Default namespace filtering flag. */
    private static final boolean DEFAULT_IS_NAMESPACE_FILTERING_ENABLED = false;

    /** Data provider ID used to look up the component configuration. */
    private final String providerName;

    /** Flag for enableNamespaceFiltering flag. */
    private boolean isNamespaceFilteringEnabled;

    /**
     * Construct MDDSConfig object.
     *
     * @param theProviderType
     *            PowerCube providerType code.
     * @throws IllegalArgumentException
     *             if provider type code is not consistent with expectations
     *             (e.g not "PC").
     */
    public MDDSConfig(String theProviderType) {
        // Throws IllegalArgumentException before the logger is set up for any type code other than
        // "PC".
        providerName = getConfigProviderName(theProviderType);
        configLogger = MDDSLogger.getLogger(
                "Configuration", LogLevel.TRACE);
        if (configLogger.isOn()) {
            configLogger.log("Constructing MDDSConfig for " + providerName);
        }

    }

    /**
     * @return whether namespace filtering is enabled
     */
    public boolean isNamespaceFilteringEnabled() {
        return isNamespaceFilteringEnabled;
    }

    @Override
    public void configurationChanged(XQEConfigurationEvent e) {
        // Only the after-update event reloads; reading values before the update is applied would
        // pick up the old settings.
        if (e.isBeforeUpdate()) {
            return;
        }
        reload();

    }

    /**
     * Convert providerType code into providerName for use in configuration xml file
     *
     * @param theProviderType
     *            short provider type code.
     * @return string for config xml.
     */
    private String getConfigProviderName(String theProviderType) {
        // Throws NullPointerException when the type code is null.
        if (theProviderType.equals("PC")) {
            return "PowerCubeODPXQE";
        }

        // provider type not recognized
        throw new IllegalArgumentException(
                "Provider type code is invalid for MDDS provider: " + theProviderType);
    }

    /**
     * Reload the configuration.
     */
    public void reload() {

        if (configLogger.isOn()) {
            configLogger.log("Loading MDDSConfig");
        }

        XQEConfiguration config = XQEConfigurationManager
                .getInstance().getConfiguration(ServiceEnumeration.XQEODP);

        if (config == null) {
            if (configLogger.isOn()) {
                configLogger
                        .log("Constructing new XQEConfiguration instance for XQEODP");
            }
            // Could not find XQEODP configuration, try to create it
            try {
                // Runs only when the manager holds no XQEODP configuration; the new default is
                // added to the manager so later reloads find it.
                config = XQECCLConfigurationAdapter
                        .createDefaultConfigurationForService(ServiceEnumeration.XQEODP);

                XQEConfigurationManager.getInstance().add(
                        ServiceEnumeration.XQEODP, config);
                // Registering only after the add succeeds keeps isRegistered false on failure, so
                // MDDSConfigManager will call reload again.
                config.registerConfigurationListener(this);
                isRegistered = true;

            } catch (ConfigException ce) {
                // A CFG_FileExistError is logged only as a warning; any other ConfigException is
                // logged as an error.
                if (XQEMessageKeys.CFG_FileExistError == ce.getMessageKey()) {
                    if (configLogger.isOn(LogLevel.WARN)) {
                        configLogger.log(LogLevel.WARN,
                                LOAD_ERR_MSG, ce);
                    }
                } else {
                    if (configLogger.isOn(LogLevel.ERROR)) {
                        configLogger.log(LogLevel.ERROR,
                                LOAD_ERR_MSG, ce);
                    }
                }

                // Returns before any values are read, so isNamespaceFilteringEnabled keeps its
                // previous value, false on a first load.
                return;
            }

        } else {
            // Keeps repeated reloads from registering this listener more than once.
            if (!isRegistered) {
                config.registerConfigurationListener(this);
                isRegistered = true;

            }
        }

        XQESubConfiguration configMDDS = config
                .getConfigForXQEODPComponent(providerName);
        if (configMDDS != null) {
            // Moves to the first entry of the component configuration before values are read.
            configMDDS.next();

            try {
                // A missing setting gives the default false; a value that cannot be converted
                // leaves the previous value in place.
                isNamespaceFilteringEnabled = configMDDS.getBoolean(
                        "enableNamespaceFiltering[@value]",
                        DEFAULT_IS_NAMESPACE_FILTERING_ENABLED);
            } catch (ConversionException ce) {
                if (configLogger.isOn(LogLevel.ERROR)) {
                    configLogger
                            .log(LogLevel.ERROR,
                                    CONFIG_ERROR_PREFIX
                                            + providerName
                                            + ": enableNamespaceFiltering : ",
                                    ce);
                }
            }
        } else {
            // When the provider has no section, the previous filtering flag is kept.
            if (configLogger.isOn(LogLevel.WARN)) {
                configLogger.log(LogLevel.WARN, "Configuration for "
                        + providerName + " provider not found");
            }
        }

        this.writeToLog();

    }

    /**
     * Returns <code>true</code> if this object has been registered with the XQE
     * configuration manager to receive configuration update callbacks,
     * <code>false</code> otherwise.
     *
     * @return <code>true</code> if registered, <code>false</code> otherwise.
     */
    public boolean isRegistered() {
        return isRegistered;
    }

    /**
     * Write the values in our instance to the log.
     */
    public void writeToLog() {
        if (configLogger.isOn(LogLevel.WARN)) {
            configLogger.log(LogLevel.WARN, "Dumping MDDS Configuration.");
        }
    }

    /** String used for log messages when load configuration file. */
    private static final String LOAD_ERR_MSG = "Error loading XQEODP configuration: ";

}
