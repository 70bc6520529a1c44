package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.trace.LogLevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one XMLAConfig per provider type, created on first request and reused after that.
 */
public final class XMLAConfigManager {
	/** The map of XMLAConfig objects, indexed by PROVIDER TYPE */
	private static Map<String, XMLAConfig> configMap = Collections
			.synchronizedMap(new HashMap<String, XMLAConfig>());

	/** The singleton instance. */
	private static XMLAConfigManager instance = null;

	/**
	 * The only constructor.
	 */
	private XMLAConfigManager() {
		if (XMLALog
				.isOn("Configuration", LogLevel.TRACE))
			XMLALog.getLogger("Configuration").log(
					LogLevel.TRACE,
					"Constructing XMLAConfigManager");

	}

	/**
	 * @return Return the singleton instance.
	 */
	public static XMLAConfigManager instance() {
		// This check is not synchronized, so two threads calling concurrently could each construct
		// an instance.
		if (instance == null) {
			instance = new XMLAConfigManager();
		}
		return instance;
	}

	/**
	 * Gets or creates the XMLAConfig instance for the input provider type.
	 * 
	 * @param providerType
	 *            the provider type
	 * @return The XMLAConfig object.
	 */
	public static XMLAConfig getConfig(String providerType) {
		// Holding the map lock across lookup, creation and reload ensures that a provider type is
		// constructed and loaded only once.
		synchronized (configMap) {
			XMLAConfig config = configMap.get(providerType);
			if (config == null) {
				config = new XMLAConfig(providerType);
				configMap.put(providerType, config);
				// reload runs while the map lock is held, so other providers' getConfig calls wait
				// until this load finishes.
				config.reload();
			}
			return config;
		}
	}
}
