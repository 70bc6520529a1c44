package com.norbevia.xqe.cubingservices;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.bibushandler.IHomicide;
import com.norbevia.xqe.bibushandler.XQEHomicide;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.format.XQEFormatService;
import com.norbevia.xqe.runtree.olap.mdx.security.ICubeAccess;
import com.norbevia.xqe.runtree.olap.mdx.security.XQECubeAccess;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.util.Properties;

import org.dom4j.Element;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XQECommonClassesFactory extends CommonClassesFactory {

	@Override
	protected XQEConfiguration createXQEConfigurationImpl(ServiceEnumeration type, Properties properties) {
		return new XQEConfiguration(type, properties);
	}

	@Override
	protected ICubeAccess getCubeAccessImpl(Object queryCommon) {
		return XQECubeAccess.instance();
	}

	@Override
	protected IHomicide createIHomicideImpl() {
		return new XQEHomicide();
	}

	@Override
	protected XQELogger createXQELoggerImpl(String logger) {
		return XQELog.getLogger(ServiceEnumeration.XQE, "XQE", logger, LogLevel.TRACE);
	}


	@Override
	protected Properties createPropertiesForXQEConfigurationImpl(ICCLConfiguration cclConfiguration) {
		// A null configuration falls back to the shared CCLConfigurationFactory instance.
		if (cclConfiguration != null) {
			return createPropertiesFromCCLConfiguration(cclConfiguration);
		} else {
			return createPropertiesFromCCLConfiguration(CCLConfigurationFactory.getInstance());
		}
	}

	/**
	 * Builds the XQE configuration properties from the CCL configuration.
	 * 
	 * @param cclConfiguration
	 *            - CCL configuration instance to be used in the process
	 * 
	 * @return Properties object with the configuration values
	 */
	private static Properties createPropertiesFromCCLConfiguration(ICCLConfiguration cclConfiguration) {
		Properties properties = new Properties();

		// set the effective file paths that are needed

		setEffectivePath(properties, cclConfiguration, "tempDirectory", getValueFromCCLConfiguration(
				cclConfiguration, "temp", "../temp"));
		setEffectivePath(properties, cclConfiguration, "dataDirectory", getValueFromCCLConfiguration(
				cclConfiguration, "data", "../data"));
		// Only temp and data can be overridden from CCL. The config, bin and logs paths are fixed
		// relative paths that are still resolved through CCL.
		setEffectivePath(properties, cclConfiguration, "configDirectory", "../configuration");
		setEffectivePath(properties, cclConfiguration, "binDirectory", ".");
		setEffectivePath(properties, cclConfiguration, "logsDirectory", "../logs");

		// get the various properties which are used in this module.
		// The keys are different in CCL and the resulting properties.

		String disableQueryPlanCacheProperty = getValueFromCCLConfiguration(cclConfiguration, "qsDisableQueryPlanCache");
		// A CCL value that disables the cache maps to the opposite boolean, because
		// qsDisableQueryPlanCache=true becomes general.cacheQueryPlans=false. Any text other than
		// "true", ignoring case, enables caching.
		if (disableQueryPlanCacheProperty != null) {
			boolean disableQueryPlanCache = Boolean.parseBoolean(disableQueryPlanCacheProperty);
			if (disableQueryPlanCache) {
				properties.setProperty("general.cacheQueryPlans", "false");
			} else {
				properties.setProperty("general.cacheQueryPlans", "true");
			}
		}

		String dumpModelProperty = getValueFromCCLConfiguration(cclConfiguration, "qsDumpModelToFile");
		if (dumpModelProperty != null) {
			properties.setProperty("metadataService.dumpModel", dumpModelProperty);
		}

		String idleTimeoutProperty = getValueFromCCLConfiguration(cclConfiguration, "qsIdleConnectionTimeout");
		if (idleTimeoutProperty != null) {
			properties.setProperty("providers.defaultIdleConnectionTimeout", idleTimeoutProperty);
		}

		String metricsEnabledProperty = getValueFromCCLConfiguration(cclConfiguration, "qsMetricsEnabled");
		if (metricsEnabledProperty != null) {
			properties.setProperty("metrics[@enabled]", metricsEnabledProperty);
		}

		String execTraceProperty = getValueFromCCLConfiguration(cclConfiguration, "qsQueryExecutionTrace");
		if (execTraceProperty != null) {
			properties.setProperty("queryExecution[@traceEnabled]", execTraceProperty);
		}

		String planTraceProperty = getValueFromCCLConfiguration(cclConfiguration, "qsQueryPlanningTrace");
		if (planTraceProperty != null) {
			properties.setProperty("queryPlanning[@traceEnabled]", planTraceProperty);
		}

		// get the advanced settings

		try {
			// Advanced settings are applied last, so a setting that uses the same key as an
			// earlier property overrides it.
			Element advancedSettingsElement = cclConfiguration.getValueElement("advancedSettings", true);
			if (advancedSettingsElement != null) {
				// parse the element's text into an XML document
				Document advSettingsDoc = XMLUtils.parse(advancedSettingsElement.getText(), false, false);
				NodeList settings = advSettingsDoc.getDocumentElement().getChildNodes();
				for (int i = 0; i < settings.getLength(); i++) {
					// Child nodes include text and comment nodes, whose getAttributes() returns
					// null, so such nodes are skipped.
					Node setting = settings.item(i);
					NamedNodeMap attribs = setting.getAttributes();
					Node nameNode = attribs == null ? null : attribs.getNamedItem("name");
					if (nameNode != null) {
						// the key is the value of the name attribute
						String key = nameNode.getTextContent();
						// the value is the contents of this node
						String value = setting.getTextContent();
						// set the property
						properties.setProperty(key, value);
					}
				}
			}
		} catch (CCLConfigurationException e) {
			// nada, no big deal
		}
		return properties;
	}

	/**
	 * Get a value from CCL configuration or return default if the value could not be retrieved or was blank.
	 * 
	 * @param cclConfiguration
	 *            - CCL configuration instance to be used
	 * @param key
	 *            - key of the property value to be retrieved
	 * @param defaultValue
	 *            - default value to be used if value not found or value is blank
	 * @return the retrieved value or defaultValue if the value could not be retrieved or was blank
	 */
	private static String getValueFromCCLConfiguration(ICCLConfiguration cclConfiguration, String key, String defaultValue) {
		String value = getValueFromCCLConfiguration(cclConfiguration, key);
		// A blank value was already turned into null, so blank also gets the default.
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Get a value from CCL configuration or return null if the value could not be retrieved or was blank.
	 * 
	 * @param cclConfiguration
	 *            - CCL configuration instance to be used
	 * @param key
	 *            - key of the property value to be retrieved
	 * @return the retrieved value or null if the value could not be retrieved or was blank
	 */
	private static String getValueFromCCLConfiguration(ICCLConfiguration cclConfiguration, String key) {
		String value = null;
		try {
			value = cclConfiguration.getValue(key, true);
			// A null from getValue would throw NullPointerException here; only
			// CCLConfigurationException is caught.
			if (value.length() == 0) {
				// blank is not a good value
				value = null;
			}
		} catch (CCLConfigurationException e) {
			// nada, no big deal
			value = null;
		}
		return value;
	}

	/**
	 * Set an effective path into the properties based on a non-effective path value. The CCL configuration object
	 * supplied is used to resolve the effective path from the non-effective path.
	 * 
	 * @param properties
	 *            - properties with the destination for the effective path value
	 * @param cclConfiguration
	 *            - CCL configuration instance with which to resolve the effective path
	 * @param key
	 *            - key in the properties destination
	 * @param nonEffectivePath
	 *            - input non-effective path
	 */
	private static void setEffectivePath(Properties properties, ICCLConfiguration cclConfiguration, String key, String nonEffectivePath) {
		properties.setProperty(key, cclConfiguration.resolveEffectivePath(nonEffectivePath));
	}

	@Override
	protected FormatService createFormatServiceImpl() {
		return new XQEFormatService();
	}
}
