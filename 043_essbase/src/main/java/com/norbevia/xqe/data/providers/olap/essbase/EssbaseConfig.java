package com.norbevia.xqe.data.providers.olap.essbase;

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
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;

import org.apache.commons.configuration.AbstractFileConfiguration;
import org.apache.commons.configuration.ConversionException;

/**
 * Handles all configuration for XQEODP/Essbase.
 *
 *
 */
public final class EssbaseConfig implements XQEConfigurationListener
{
    private static final String STR_LOAD_ERR = "Error loading XQEODP configuration: ";

    private boolean isRegistered = false;

    // Parameter values with reference values.
    // Property name
    private static final String DEF_METADATA_UPDATE_MARKER_NAME = "NorbeviaMetadataUpdateMarker";
    /**
     * Keeps the default until a reload reads a configured value, and also when reading fails.
     */
    private String metadataUpdateMarkerName = DEF_METADATA_UPDATE_MARKER_NAME; 

    // Logger
    private final XQELogger logger = XQELog.getLogger(
            ServiceEnumeration.XQEODP,
            "Essbase",
            "Configuration",
            LogLevel.TRACE);

    /** Construct and load the configuration elements */
    private EssbaseConfig()
    {
        // Log construction
        if (logger.isOn())
        {
            logger.log("Constructing EssbaseConfig");
        }

        // The constructor loads the values immediately, so the singleton has usable values on
        // first access.
        reload();
    }

    /** Single instance of Configuration class */
    private static SingletonHelper<EssbaseConfig> singletonHelper =
            new SingletonHelper<EssbaseConfig>()
            {
                @Override
                protected EssbaseConfig newInstance()
                {
                    return new EssbaseConfig();
                }

                @Override
                protected void releaseImpl(EssbaseConfig theInstance)
                {
                    // No-op
                }

                @Override
                protected void initializeImpl(EssbaseConfig theInstance)
                {
                    // No-op
                }
            };

    /** @return Single instance of EssbaseODP Configuration class */
    public static EssbaseConfig instance()
    {
        return singletonHelper.getInstance();
    }

    public void configurationChanged(XQEConfigurationEvent e)
    {
        // Event type 20 signals a configuration change
        if ((! e.isBeforeUpdate()) && (e.getType() == AbstractFileConfiguration.EVENT_RELOAD))
        {
            reload();
        }
    }

    /**
     * Loads configuration info used by EssbaseODP. Loading and conversion errors are logged
     * and leave the current values in place.
     */
    public void reload()
    {
        if (logger.isOn())
        {
            logger.log("Loading EssbaseConfig");
        }

        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQEODP);
        if (config == null)
        {
            // No configuration registered for the service - load it here
            if (logger.isOn())
            {
                logger.log("Constructing new XQEConfiguration instance for XQEODP");
            }

            try
            {
                // Load the service config
                config = XQECCLConfigurationAdapter.createDefaultConfigurationForService(ServiceEnumeration.XQEODP);
                // Make the manager aware of the service config
                XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQEODP, config);
                // Configuration must be registered for listener to work
                config.registerConfigurationListener(this);
                // Set only after registration succeeds, so a failed load retries creation on the
                // next reload.
                isRegistered = true;
            }
            catch (ConfigException e)
            {
                // A file-exists error is logged as a warning and any other error as an error.
                // Either way the current values stay in place.
                if (XQEMessageKeys.CFG_FileExistError == e.getMessageKey())
                {
                    logger.log(LogLevel.WARN, STR_LOAD_ERR, e);
                }
                else
                {
                    logger.log(LogLevel.ERROR, STR_LOAD_ERR, e);
                }
                // Returning here skips the component lookup, because config is still null.
                return;
            }
        }
        else if (! isRegistered)
        {
            // Register the listener if the config wasn't created by us
            config.registerConfigurationListener(this);
            isRegistered = true;
        }

        // Load config elements used in by EssbaseODP
        XQESubConfiguration essProviderConfig = config.getConfigForXQEODPComponent("EssbaseODP");
        if (essProviderConfig != null)
        {
            // Must call next() to start the iterator
            essProviderConfig.next();

            // Keep the current value if configuration is incorrect
            try
            {
                // The attribute value falls back to the default name when absent; a conversion
                // failure keeps the previous value, not the default.
                this.metadataUpdateMarkerName = essProviderConfig.getString("metadataUpdateMarkerName[@value]",
                        DEF_METADATA_UPDATE_MARKER_NAME);
            }
            catch (ConversionException e) 
            {
                logger.log(LogLevel.ERROR, "Error converting value of configuration parameter "
                        + "\"metadataUpdateMarkerName\": ", e);
            }
        }
        else if (logger.isOn(LogLevel.WARN))
        {
            logger.log(LogLevel.WARN, "Configuration for EssbaseODP provider not found.");
        }        
    }

    // Per-parameter getters

    /** @return The name of the metadata update marker. */
    public String getMetadataUpdateMarkerName()
    {
        return metadataUpdateMarkerName;
    }
}
