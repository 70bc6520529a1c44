/*
 * Loads SAP settings for the ERP provider from an XML file in the XQE configuration directory and
 * exposes them through getters. The constructor reads the file once: a query batch size, a thread
 * count, per-function properties keyed by function name, and a table from SAP date-time values to
 * display values. When the XQE configuration, the file or an ERP-SAP datasource is missing, the
 * batch size stays null, the thread count 0 and the date map holds only the fixed entry.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPLogger;
import com.norbevia.xqe.data.providers.relational.erp.sap.client.SAPLoggerFactory;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

public class SAPConfiguration {

	private static final String HANDLE_SAP_DATE_TIME = "handleSAPDateTime.dateTime(";

	private static final String SAP_RFC = "sapRFC.rfc(";

	private static SAPLogger logger = SAPLoggerFactory
			.getLogger(SAPConfiguration.class);

	private static final String ROW_LENGTH = "rowLength";

	private static final String PARSE_DECIMAL_VALUES = "parseDecimalValues";

	private static final String CONFIG_FILE_PATH = "/xqeerp.config.xml";

	/**
	 * Raw string from the file, null when absent; no number parsing happens here.
	 */
	private String sapTableQueryBatchSize;

	private int maxNoOfThreads;

	/**
	 * Per read-table function name, only the rowLength and parseDecimalValues attributes present;
	 * a repeated name keeps the last entry.
	 */
	private Map<String, Properties> rfcProps = new HashMap<String, Properties>();

	/**
	 * The constructor adds its fixed entry after loading, so it replaces any configured mapping
	 * for that key.
	 */
	private Map<String, String> dateTimeValues = new HashMap<String, String>(2);

	/**
	 * Constructing loads the file and logs the result when debug logging is on.
	 */
	public static void main(String[] args) {
		new SAPConfiguration();
	}

	public SAPConfiguration() {
		loadSAPConfiguration();

		// Map the empty SAP date to null.
		dateTimeValues.put("00000000", null);
	}

	public String getSapTableQueryBatchSize() {
		return sapTableQueryBatchSize;
	}

	public int getMaxNoOfThreads() {
		return maxNoOfThreads;
	}

	/**
	 * A read-only view over the live map, not a copy.
	 */
	public Map<String, String> getDateTimeValues() {
		return Collections.unmodifiableMap(dateTimeValues);
	}

	private void loadSAPConfiguration() {
		XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance()
				.getConfiguration(ServiceEnumeration.XQE);

		if (xqeConfig == null) {
			return;
		}
		String configFilePath = xqeConfig.getConfigDirectory()
				+ CONFIG_FILE_PATH;

		File confFilePath = new File(configFilePath);

		if (!confFilePath.exists()) {
			logger.error("Configuration file not exist");
			return;
		}

		try {
			XMLConfiguration xmlConfig = new XMLConfiguration(configFilePath);

			// The first datasource of type ERP-SAP is used; if there is none, the values keep
			// their defaults.
			List<HierarchicalConfiguration> list = xmlConfig
					.configurationsAt("datasources.datasource");

			HierarchicalConfiguration sapConf = null;

			for (HierarchicalConfiguration conf : list) {
				String type = conf.getString("[@type]");

				if (type != null && type.equals("ERP-SAP")) {
					sapConf = conf;

					break;
				}
			}
			if (sapConf == null) {
				logger.error("No ERP-SAP datasource configured");
				return;
			}
			sapTableQueryBatchSize = sapConf
					.getString("performance.sapTableQueryBatchSize[@value]");

			// Falls back to the field's current value, 0, when the element is missing.
			maxNoOfThreads = sapConf
					.getInt("performance.maxNoOfThreads[@value]", maxNoOfThreads);
			// The array is used only for its length; each element is then read by index as
			// sapRFC.rfc(i), so the i-th name, rowLength and parseDecimalValues come from the same
			// element.
			Object[] array = sapConf.getStringArray("sapRFC.rfc[@name]");

			for (int i = 0; i < array.length; i++) {
				String rfcname = sapConf.getString(SAP_RFC + i
						+ ").[@name]");

				String rowLength = sapConf.getString(SAP_RFC + i
						+ ").[@rowLength]");

				String parseDecimal = sapConf.getString(SAP_RFC + i
						+ ").[@parseDecimalValues]");

				Properties prop = new Properties();

				if (rowLength != null)
					prop.put(ROW_LENGTH, rowLength);

				if (parseDecimal != null)
					prop.put(PARSE_DECIMAL_VALUES, parseDecimal);

				rfcProps.put(rfcname, prop);
			}

			array = sapConf.getStringArray("handleSAPDateTime.dateTime[@sapValue]");

			// Same indexed reading; a missing displayValue is stored as null.
			for (int i = 0; i < array.length; i++) {
				String sapvalue = sapConf
						.getString(HANDLE_SAP_DATE_TIME + i + ").[@sapValue]");

				String displayvalue = sapConf.getString(HANDLE_SAP_DATE_TIME
						+ i + ").[@displayValue]");

				dateTimeValues.put(sapvalue, displayvalue);
			}

			if (logger.isDebug()) {
				StringBuilder sb = new StringBuilder();
				sb.append("Advanced configuration: sapTableQueryBatchSize ")
						.append(sapTableQueryBatchSize).append(" maxNoOfThreads ")
						.append(maxNoOfThreads).append(" RFC props ")
						.append(rfcProps).append(" Datetime values ")
						.append(dateTimeValues);

				logger.debug(sb.toString());
			}
		} catch (ConfigurationException e) {
			// A parse failure is only logged; the settings keep their defaults.
			logger.error(configFilePath, e);
		}
	}

	public int getRowLength(String rfc) {
		Properties prop = rfcProps.get(rfc);

		if (prop != null && prop.getProperty(ROW_LENGTH) != null) {
			// A configured rfc with a non-numeric rowLength throws NumberFormatException; an rfc
			// that is not configured, or has no rowLength, gives -1.
			return Integer.parseInt(prop.getProperty(ROW_LENGTH));
		}
		return -1;
	}

	public boolean isParseDecimalEnabled(String rfc) {
		Properties prop = rfcProps.get(rfc);

		if (prop != null) {
			// Boolean.parseBoolean is true only for the text true in any case, so a missing or
			// misspelled attribute means false.
			return Boolean.parseBoolean(prop.getProperty(PARSE_DECIMAL_VALUES));
		}
		return false;
	}

	public boolean areRFCPropertiesConfigured(String rfc) {
		return rfcProps.containsKey(rfc);
	}

}
