package com.norbevia.xqe.data.providers.olap.mdds;

import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSLogger;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Class managing the MDDSConfig instances of the MDDS dataProvider, one per
 * provider type.
 */
public final class MDDSConfigManager {

    /** Map of PowerCube provider types to config. */
    private static Map<String, MDDSConfig> configMap = Collections
            .synchronizedMap(new HashMap<String, MDDSConfig>());

    /** Singleton instance. */
    private static MDDSConfigManager instance = null;

    /**
     * Constructor for this class.
     */
    private MDDSConfigManager() {
        // Runs only once, when the singleton is first created.
        XQELogger confLogger = MDDSLogger.getLogger(
                "Configuration", LogLevel.TRACE);
        confLogger.log(LogLevel.TRACE, "Constructing ODBOConfigManager");
    }

    /**
     * Get the singleton instance.
     *
     * @return the instance.
     */
    public static MDDSConfigManager instance() {
        // This lazy check is not synchronized, so two threads calling at the same time may each
        // build an instance; configMap is static, so both share the same configs.
        if (instance == null) {
            instance = new MDDSConfigManager();
        }
        return instance;
    }

    /**
     * Get a MDDSConfig based on provider type.
     *
     * @param providerType
     *            Provider type name.
     *
     * @return The MDDSConfig object.
     */
    public MDDSConfig getConfig(String providerType) {
        MDDSConfig config = null;
        // The explicit lock keeps the get, create and put together, so one provider type never
        // ends up with two configs.
        synchronized (configMap) {
            config = configMap.get(providerType);
            if (config == null) {
                config = new MDDSConfig(providerType);
                configMap.put(providerType, config);
                // Reload happens while the lock is held, so other callers never get a config that
                // has not been loaded yet.
                config.reload();
            } else {

                // reload if an earlier load did not register the config as a
                // configuration listener
                if (!config.isRegistered()) {
                    // A config whose first load failed is retried on each lookup until it
                    // registers.
                    config.reload();
                }
            }
        }
        return config;
    }

}
