package com.norbevia.xqe.data.providers.olap.xmla;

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
import com.norbevia.xqe.trace.XQELogger;

import org.apache.commons.configuration.ConversionException;

/**
 * The XMLA configuration parameters that can be set in the CCL file.
 */

public final class XMLAConfig implements XQEConfigurationListener {

	/**
	 * the string to prefix in trace messages if reload() fails
	 * for any reason
	 */
	private static final String LOAD_ERR_MSG = "Error loading XQEODP configuration: ";
	/** whether this object is registered as a configuration listener. */
	private boolean isRegistered = false;
	/** the default value for disablePrefetchFacts. */
	private static final Boolean DEFAULT_DISABLE_PREFETCH_FACTS = null;
	/** the default value for useCaching. */
	private static final boolean DEFAULT_USE_CACHING = true;
	/** the default value for usePassport. */
	private static final boolean DEFAULT_USE_PASSPORT = false;
	/** the default value for useFullBiBusHeader. */
	private static final boolean DEFAULT_USE_FULL_BIBUSHEADER = false;
	/** the default value for prefetchModelMetadata. */
	private static final boolean DEFAULT_PREFETCH_MODEL_METADATA = true;
	/** the default value for prefetchModelProperties. */
	private static final boolean DEFAULT_PREFETCH_MODEL_PROPERTIES = true;
	/** the default value for useClusterFormat. */
	private static final boolean DEFAULT_USE_CLUSTER_FORMAT = true;
	/** the default value for MDXMissingMemberMode. */
	private static final String DEFAULT_MDX_MISSING_MEMBER_MODE = "";
	/** the default value for httpConnectionTimeout. */
	public static final int DEFAULT_SOCK_CONNECTION_TIMEOUT = 90000;
	/** the default value for httpSoTimeout. */
	public static final int DEFAULT_SOCK_IO_TIMEOUT = 1800000;
	/** the default value for applicationName. */
	private static final String DEFAULT_APPLICATION_NAME = "";
	/** the default value for timeoutDataQuery. */
	private static final int DEFAULT_TIMEOUT_DATAQUERY = -1;
	/** the default value for timeoutMetadataQuery. */
	private static final int DEFAULT_TIMEOUT_METADATAQUERY = -1;
	/** default unknown currency symbol. */
	private static final String DEFAULT_UNKNOWN_CURRENCY_SYMBOL = "*";
	/** default useSessions */
	private static final boolean DEFAULT_USE_SESSIONS = true;
	/** prefix for error converting value of configuration parameter */
	private static final String CONFIG_ERROR_PREFIX = "Error converting value of configuration parameter: ";
	/** Minimum timeout in ms */
	private static final int MIN_TIMEOUT = 0;
	/** The disablePrefetchFacts value */
	private Boolean disablePrefetchFacts = DEFAULT_DISABLE_PREFETCH_FACTS;
	/** The missing member mode default is the empty string. */
	private String mdxMissingMemberMode = DEFAULT_MDX_MISSING_MEMBER_MODE;
	/** The application name string */
	private String applicationName = DEFAULT_APPLICATION_NAME;
	/** The timeout for data queries */
	private int timeoutDataQuery = DEFAULT_TIMEOUT_DATAQUERY;
	/** The timeout for META data queries */
	private int timeoutMetadataQuery = DEFAULT_TIMEOUT_METADATAQUERY;

	private String unknownCurrencySymbol = DEFAULT_UNKNOWN_CURRENCY_SYMBOL;
	/** The configuration section name: DB2CSXMLA, YKXMLA, M8XMLA, XO or OtherXMLA. */
	private String providerName;

	/** Whether to use caching */
	private boolean useCaching = DEFAULT_USE_CACHING;
	/**
	 * Whether or not to use the BIBUSHeader passport to exchange user
	 * credentials.
	 */
	private boolean usePassport = DEFAULT_USE_PASSPORT;
	/**
	 * <code>passportOverride</code> is true if the usePassport value was set
	 * in the configuration, and false if it was absent.
	 */
	private boolean passportOverride = false;

	private boolean useFullBiBusHeader = DEFAULT_USE_FULL_BIBUSHEADER;
	/** Whether to prefetch model metadata */
	private boolean prefetchModelMetadata = DEFAULT_PREFETCH_MODEL_METADATA;
	/** Whether to prefetch model properties */
	private boolean prefetchModelProperties = DEFAULT_PREFETCH_MODEL_PROPERTIES;
	/** Whether to use the cluster format for requests */
	private boolean useClusterFormat = DEFAULT_USE_CLUSTER_FORMAT;
	/** The HTTP connection timeout in ms */
	private int httpConnectionTimeout = DEFAULT_SOCK_CONNECTION_TIMEOUT;
	/** The HTTP I/O timeout in ms */
	private int httpSoTimeout = DEFAULT_SOCK_IO_TIMEOUT;

	/**
	 * use User session for connections.
	 */
	private boolean useSessions = DEFAULT_USE_SESSIONS;

	/**
	 * Constructor.
	 * 
	 * @param theProviderName
	 *            the provider name, mapped to a configuration section name
	 */
	public XMLAConfig(String theProviderName) {
		// The section name is resolved here and never changes, so each instance reads exactly one
		// section for its whole life.
		providerName = getConfigProviderName(theProviderName);

		if (XMLALog.isOn("Configuration", LogLevel.TRACE))
			XMLALog.getLogger("Configuration").log(
					LogLevel.TRACE,
					"Constructing XMLAConfig for " + providerName);

	}

	/**
	 * Default constructor.
	 */
	public XMLAConfig() {

	}

	/**
	 * Maps the provider name to the name of its configuration section.
	 * 
	 * @return "DB2CSXMLA", "YKXMLA", "M8XMLA", "XO", or "OtherXMLA" for any
	 *         other provider.
	 */
	private String getConfigProviderName(String theProviderName) {
		// Throws NullPointerException on a null name. Any name not listed, including a different
		// letter case, maps to the shared OtherXMLA section.
		if (theProviderName.equals("XI")) {
			return "DB2CSXMLA";
		} else if (theProviderName.equals("X5")) {
			return "YKXMLA";
		} else if (theProviderName.equals("X8")) {
			return "M8XMLA";
		} else if (theProviderName.equals("XO")) {
			return "XO";
		} else {
			return "OtherXMLA";
		}
	}

	/** {@inheritDoc} */
	public void configurationChanged(XQEConfigurationEvent e) {

		// A configuration before being updated should be ignored. The reload
		// gets the current configuration values, which would not be correct at
		// this time.
		if (e.isBeforeUpdate()) {
			return;
		}

		reload();
	}

	/**
	 * (Re)load the XQEODP Configuration, creating it if it does not exist yet,
	 * and register this object as a listener for configuration changes.
	 */
	public void reload() {
		if (XMLALog.isOn("Configuration", LogLevel.TRACE)) {
			XMLALog.getLogger("Configuration")
					.log(LogLevel.TRACE, "Loading XMLAConfig");
		}

		XQEConfiguration config = XQEConfigurationManager.getInstance()
				.getConfiguration(ServiceEnumeration.XQEODP);

		// When no XQEODP configuration exists yet, this object creates it, publishes it to the
		// manager, and registers as its listener.
		if (config == null) {
			if (XMLALog.isOn("Configuration", LogLevel.TRACE))
				XMLALog.getLogger("Configuration")
						.log(LogLevel.TRACE,
								"Constructing new XQEConfiguration instance for XQEODP");

			try {
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration").log(LogLevel.ERROR,
							"user.dir=" + System.getProperty("user.dir"));
				}
				config = XQECCLConfigurationAdapter
						.createDefaultConfigurationForService(ServiceEnumeration.XQEODP);

				// The configuration is added to the manager before this object registers on it, so
				// later lookups find it even if registration is never reached.
				XQEConfigurationManager.getInstance().add(
						ServiceEnumeration.XQEODP, config);
				config.registerConfigurationListener(this);
				isRegistered = true;
			} catch (ConfigException ce) {
				// CFG_FileExistError is logged only at WARN and is not treated as a failure; in
				// both cases the method returns without loading any settings.
				if (XQEMessageKeys.CFG_FileExistError == ce.getMessageKey()) {
					// this is okay
					// we don't want it to complain if the configuration file
					// is already loaded
					if (XMLALog.isOn("Configuration", LogLevel.WARN)) {
						XMLALog.getLogger("Configuration").log(
								LogLevel.WARN, LOAD_ERR_MSG, ce);
					}
				} else {
					if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
						XMLALog.getLogger("Configuration").log(
								LogLevel.ERROR, LOAD_ERR_MSG, ce);
					}
				}

				// reload failed
				return;
			}
		} else if (!isRegistered) {
			config.registerConfigurationListener(this);
			isRegistered = true;
		}

		// providerName selects the section; with the default constructor it is null and that null
		// is passed through here.
		XQESubConfiguration configXMLA = config.getConfigForXQEODPComponent(
				providerName);

		loadConfigSettings(configXMLA);

		writeToLog();
	}

	/**
	 * Load the settings from the config, which can be null if there is no
	 * entry for the provider.
	 * <p>
	 * Every time this method is called, <i>every</i> configuration value for
	 * the given provider name is read again. A value that cannot be converted
	 * is logged and the previous value is kept.
	 * </p>
	 * 
	 * @param configXMLA
	 *            the result of a call to {@link XQEConfiguration#getConfigForXQEODPComponent(String)} with the
	 *            providerName string as a parameter.
	 */
	private void loadConfigSettings(XQESubConfiguration configXMLA) {
		// A null sub-configuration leaves every field at its current value, which is the field
		// default only if no earlier reload set it.
		if (null != configXMLA) {
			// Positions the sub-configuration before any value is read; every getter below reads
			// from it, so this call must stay first in the block.
			configXMLA.next();
			try {
				useCaching = configXMLA.getBoolean("useCaching[@value]",
						DEFAULT_USE_CACHING);
			} catch (ConversionException ce) {
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration").log(LogLevel.ERROR,
							CONFIG_ERROR_PREFIX + providerName
									+ ": useCaching : ",
							ce);
				}
			}
			try {
				prefetchModelMetadata = configXMLA
						.getBoolean("prefetchModelMetadata[@value]",
								DEFAULT_PREFETCH_MODEL_METADATA);
			} catch (ConversionException ce) {
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration").log(LogLevel.ERROR,
							CONFIG_ERROR_PREFIX + providerName
									+ ": prefetchModelMetadata : ", ce);
				}
			}
			try {
				prefetchModelProperties = configXMLA
						.getBoolean("prefetchModelProperties[@value]",
								DEFAULT_PREFETCH_MODEL_PROPERTIES);
			} catch (ConversionException ce) {
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration")
							.log(
									LogLevel.ERROR,
									CONFIG_ERROR_PREFIX
											+ providerName
											+ ": prefetchModelProperties : ", ce);
				}
			}
			try {
				// The default is null, so disablePrefetchFacts stays null when the key is absent;
				// callers must handle a null Boolean.
				disablePrefetchFacts = configXMLA.getBoolean(
						"disablePrefetchFacts[@value]",
						DEFAULT_DISABLE_PREFETCH_FACTS);
			} catch (ConversionException ce) {
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration").log(
							LogLevel.ERROR,
							CONFIG_ERROR_PREFIX + providerName
									+ ": disablePrefetchFacts : ", ce);
				}
			}
			try {
				String tmpMode = configXMLA.getString(
						"MDXMissingMemberMode[@value]",
						DEFAULT_MDX_MISSING_MEMBER_MODE);
				// The mode is validated before assignment so an unrecognised string leaves the
				// previous mode in place instead of storing it.
				validateMissingMemberMode(tmpMode);
				mdxMissingMemberMode = tmpMode;
			} catch (ConversionException ce) {
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration")
							.log(
									LogLevel.ERROR,
									CONFIG_ERROR_PREFIX
											+ providerName
											+ ": mdxMissingMemberMode : ", ce);
				}
			}
			try {
				int tmpTimeout = configXMLA.getInteger(
						"timeoutDataQuery[@value]",
						DEFAULT_TIMEOUT_DATAQUERY);
				// Unlike the HTTP timeouts, -1 is stored here as a real value, and it is also this
				// field's default.
				validateTimeout(tmpTimeout);
				timeoutDataQuery = tmpTimeout;
			} catch (ConversionException ce) {
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration").log(
							LogLevel.ERROR,
							CONFIG_ERROR_PREFIX + providerName
									+ ": timeoutDataQuery : ", ce);
				}
			}
			try {
				int tmpTimeout = configXMLA.getInteger(
						"timeoutMetadataQuery[@value]",
						DEFAULT_TIMEOUT_METADATAQUERY);
				validateTimeout(tmpTimeout);
				timeoutMetadataQuery = tmpTimeout;
			} catch (ConversionException ce) {
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration").log(LogLevel.ERROR,
							CONFIG_ERROR_PREFIX + providerName
									+ ": timeoutMetadataQuery : ", ce);
				}
			}
			try {
				applicationName = configXMLA.getString(
						"applicationName[@value]", DEFAULT_APPLICATION_NAME);
			} catch (ConversionException ce) {
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration").log(LogLevel.ERROR,
							CONFIG_ERROR_PREFIX + providerName
									+ ": applicationName : ", ce);
				}
			}
			try {
				useClusterFormat = configXMLA.getBoolean(
						"useClusterFormat[@value]", DEFAULT_USE_CLUSTER_FORMAT);
			} catch (ConversionException ce) {
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration").log(LogLevel.ERROR,
							CONFIG_ERROR_PREFIX + providerName
									+ ": useClusterFormat : ", ce);
				}
			}
			/*
			 * Set the HTTP timeouts only if they are not -1; a value of -1
			 * keeps the current setting.
			 */
			try {
				int tmpTimeout = configXMLA.getInteger(
						"httpConnectionTimeout[@value]",
						DEFAULT_SOCK_CONNECTION_TIMEOUT);
				// Validation runs before the -1 check, so -5 is rejected and logged while -1
				// passes and is then ignored.
				validateTimeout(tmpTimeout);
				// A -1 from the configuration keeps the current HTTP timeout rather than storing
				// -1; for example a prior 90000 stays 90000.
				if (tmpTimeout != -1) {
					httpConnectionTimeout = tmpTimeout;
				}
			} catch (ConversionException ce) {
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration")
							.log(
									LogLevel.ERROR,
									CONFIG_ERROR_PREFIX
											+ providerName
											+ ": httpConnectionTimeout : ", ce);
				}
			}
			try {
				int tmpTimeout = configXMLA.getInteger(
						"httpSoTimeout[@value]", DEFAULT_SOCK_IO_TIMEOUT);
				validateTimeout(tmpTimeout);
				if (tmpTimeout != -1) {
					httpSoTimeout = tmpTimeout;
				}
			} catch (ConversionException ce) {
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration").log(LogLevel.ERROR,
							CONFIG_ERROR_PREFIX + providerName
									+ ": httpSoTimeout : ",
							ce);
				}
			}
			try {
				unknownCurrencySymbol = configXMLA.getString(
						"unknownCurrencySymbol[@value]",
						DEFAULT_UNKNOWN_CURRENCY_SYMBOL);
			} catch (ConversionException ce) {
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration")
							.log(
									LogLevel.ERROR,
									CONFIG_ERROR_PREFIX
											+ providerName
											+ ": unknownCurrencySymbol : ", ce);
				}
			}
			try {
				useSessions = configXMLA.getBoolean("useSessions[@value]",
						DEFAULT_USE_SESSIONS);
			} catch (ConversionException ce) {
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration").log(LogLevel.ERROR,
							CONFIG_ERROR_PREFIX + providerName
									+ ": useSessions : ",
							ce);
				}
			}

			// usePassport has no default here; passportOverride records
			// whether it was set in the configuration
			try {
				Boolean tmp = configXMLA.getBoolean("usePassport[@value]",
						null);
				// A null result means usePassport was absent; usePassport then keeps its prior
				// value and only passportOverride is cleared.
				if (null != tmp) {
					usePassport = tmp.booleanValue();
					passportOverride = true;
				} else {
					passportOverride = false;
				}
			} catch (ConversionException ce) {
				// On a conversion failure neither usePassport nor passportOverride changes, so
				// both still reflect the previous load.
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration").log(LogLevel.ERROR,
							CONFIG_ERROR_PREFIX + providerName
									+ ": usePassport : ",
							ce);
					XMLALog.getLogger("Configuration").log(LogLevel.ERROR,
							"passportOverride is: " + passportOverride);
				}
			}

			try {
				useFullBiBusHeader = configXMLA.getBoolean(
						"useFullBiBusHeader[@value]",
						DEFAULT_USE_FULL_BIBUSHEADER);
			} catch (ConversionException ce) {
				if (XMLALog.isOn("Configuration", LogLevel.ERROR)) {
					XMLALog.getLogger("Configuration")
							.log(
									LogLevel.ERROR,
									CONFIG_ERROR_PREFIX
											+ providerName
											+ ": useFullBiBusHeader : ", ce);
				}
			}

		} else {
			if (XMLALog.isOn("Configuration", LogLevel.TRACE)) {
				XMLALog.getLogger("Configuration").log(
						LogLevel.TRACE,
						"Configuration for " + providerName
								+ " provider not found");
			}
		}
	}

	/**
	 * @return <code>isRegistered</code> indicates whether or not this object
	 *         succeeded to register as a configuration listener.
	 */
	public boolean isRegistered() {
		return isRegistered;
	}

	/**
	 * validateTimeout ensures the input tmpTimeout is >= 0, or -1.
	 * 
	 * @param tmpTimeout
	 *            is a timeout value.
	 * @throws ConversionException
	 *             if the value is not valid
	 */
	private void validateTimeout(int tmpTimeout) {
		// Accepts -1 or any value of at least MIN_TIMEOUT; with MIN_TIMEOUT at 0, 0 passes and -2
		// throws.
		if ((tmpTimeout != -1) && (tmpTimeout < MIN_TIMEOUT)) {
			throw new ConversionException();
		}
	}

	/**
	 * validateMissingMemberMode; the input string is validated by being
	 * converted to a missing member mode. No return; may throw
	 * ConversionException.
	 * 
	 * @param theMDXMissingMemberMode
	 *            the missing member mode
	 * @throws ConversionException
	 *             if the string is not valid
	 */
	private void validateMissingMemberMode(String theMDXMissingMemberMode) {
		try {
			MissingMemberModeEnum
					.stringToMissingMemberMode(theMDXMissingMemberMode);
		} catch (XMLAException ex) {
			// Rewraps the enum's XMLAException as ConversionException so the caller's per-setting
			// catch logs it and keeps the old value.
			throw new ConversionException(ex);
		}
	}

	/**
	 * getDisablePrefetchFacts.
	 * 
	 * @return the disablePrefetchFacts config value, or null if not set
	 */
	public Boolean getDisablePrefetchFacts() {
		return disablePrefetchFacts;
	}

	/**
	 * getUseCaching.
	 * 
	 * @return the useCaching config value
	 */
	public boolean getUseCaching() {
		return useCaching;
	}

	/**
	 * getPrefetchModelMetadata.
	 * 
	 * @return the prefetchModelMetadata config value
	 */
	public boolean getPrefetchModelMetadata() {
		return prefetchModelMetadata;
	}

	/**
	 * getPrefetchModelProperties.
	 * 
	 * @return the prefetchModelProperties config value
	 */
	public boolean getPrefetchModelProperties() {
		return prefetchModelProperties;
	}

	/**
	 * getMDXMissingMemberMode.
	 * 
	 * @return the string indicating the mode by which missing members are
	 *         handled
	 */
	public String getMDXMissingMemberMode() {
		return mdxMissingMemberMode;
	}

	/**
	 * getApplicationName.
	 * 
	 * @return the applicationName config value
	 */
	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * getTimeoutDataQuery.
	 * 
	 * @return the timeoutDataQuery config value
	 */
	public int getTimeoutDataQuery() {
		return timeoutDataQuery;
	}

	/**
	 * getTimeoutMetadataQuery.
	 * 
	 * @return the timeoutMetadataQuery config value
	 */
	public int getTimeoutMetadataQuery() {
		return timeoutMetadataQuery;
	}

	/**
	 * @return the boolean representing whether or not to use the cluster format
	 *         for requests.
	 */
	public boolean getUseClusterFormat() {
		return useClusterFormat;
	}

	/**
	 * @return the HTTP connection timeout in milliseconds.
	 */
	public int getHTTPConnectionTimeout() {
		return httpConnectionTimeout;
	}

	/**
	 * @return the HTTP I/O timeout in milliseconds.
	 */
	public int getHTTPSoTimeout() {
		return httpSoTimeout;
	}

	/**
	 * @return the symbol used to represent the currency of "unknown currency".
	 */
	public String getUnknownCurrencySymbol() {
		return unknownCurrencySymbol;
	}

	/**
	 * @return whether or not to use sessions for this provider.
	 */
	public boolean getUseSessions() {
		return useSessions;
	}

	/**
	 * getUsePassport.
	 * 
	 * @return the usePassport config value
	 */
	public boolean getUsePassport() {
		return usePassport;
	}

	/**
	 * getUseFullBiBusHeader.
	 * <p>
	 * Returns true if the configuration dictates that we should use the full
	 * BIBUS header instead of the stub BIBUS header (containing just Passport).
	 * 
	 * @return the useFullBiBusHeader config value
	 */
	public boolean getUseFullBiBusHeader() {
		return useFullBiBusHeader;
	}

	/**
	 * @return whether or not the configuration set usePassport -- this will be
	 *         false if there was no usePassport value in the ccl file.
	 */
	public boolean getUsePassportOverride() {
		return passportOverride;
	}

	/**
	 * writeToLog -- writes all the fields to the log when the Configuration
	 * logging is active at level WARN.
	 */
	public void writeToLog() {
		// Every value is written at WARN, so this output appears whenever Configuration logging is
		// enabled at WARN or a finer level.
		if (XMLALog.isOn("Configuration", LogLevel.WARN)) {
			XQELogger logger = XMLALog.getLogger("Configuration");
			logger.log(LogLevel.WARN, providerName + ": useCaching: "
					+ useCaching);
			logger.log(LogLevel.WARN, providerName + ": useSessions: "
					+ useSessions);
			logger.log(LogLevel.WARN, providerName + ": usePassport: "
					+ usePassport);
			logger.log(LogLevel.WARN, providerName + ": useFullBiBusHeader: "
					+ useFullBiBusHeader);
			logger.log(LogLevel.WARN, providerName + ": passportOverride: "
					+ passportOverride);
			logger.log(LogLevel.WARN, providerName + ": prefetchModelMetadata: "
					+ prefetchModelMetadata);
			logger.log(LogLevel.WARN, providerName + ": prefetchModelProperties: "
					+ prefetchModelProperties);
			logger.log(LogLevel.WARN, providerName + ": disablePrefetchFacts: "
					+ disablePrefetchFacts);
			logger.log(LogLevel.WARN, providerName + ": mdxMissingMemberMode: "
					+ mdxMissingMemberMode);
			logger.log(LogLevel.WARN, providerName + ": timeoutDataQuery: "
					+ timeoutDataQuery);
			logger.log(LogLevel.WARN, providerName + ": timeoutMetadataQuery: "
					+ timeoutMetadataQuery);
			logger.log(LogLevel.WARN, providerName + ": applicationName: "
					+ applicationName);
			logger.log(LogLevel.WARN, providerName + ": useClusterFormat: "
					+ useClusterFormat);
			logger.log(LogLevel.WARN, providerName + ": httpConnectionTimeout: "
					+ httpConnectionTimeout);
			logger.log(LogLevel.WARN, providerName + ": httpSoTimeout: "
					+ httpSoTimeout);
			logger.log(LogLevel.WARN, providerName + ": unknownCurrencySymbol: "
					+ unknownCurrencySymbol);
		}
	}

}
