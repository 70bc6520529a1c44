/*
 * Loads logging settings from a properties resource named by the athena_logging_config system
 * property, or /athena_logging.properties by default. The settings are cached after the first
 * load, and each caller gets its own copy.
 */
package com.ibm.cognos.aurora.core.logging;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LoggingConfiguration {

	public final static String DEFAULT_CONFIG_LOCATION = "/athena_logging.properties";
	public final static String CONFIG_LOCATION = "athena_logging_config";
	private static Properties properties = null;

	private LoggingConfiguration() {
	}

	public static Properties getProperties() throws IOException {
		if (null == properties) {
			properties = loadProperties();
		}
		Properties result = new Properties();
		result.putAll(properties);
		return result;
	}

	private static Properties loadProperties() throws IOException {
		String location = System.getProperty(CONFIG_LOCATION,
				DEFAULT_CONFIG_LOCATION);
		Properties props = new Properties();
		InputStream in = LoggingConfiguration.class
				.getResourceAsStream(location);
		// If the class-relative lookup fails, the system class loader is tried next. If both miss,
		// an IOException naming the path is thrown and nothing is cached, so the next call tries
		// again.
		if (in == null) {
			in = ClassLoader.getSystemResourceAsStream(location);
		}
		if (in != null) {
			props.load(in);
			in.close();
		} else {
			throw new IOException(String.format("%s is missing.", location));
		}
		return props;
	}
}
