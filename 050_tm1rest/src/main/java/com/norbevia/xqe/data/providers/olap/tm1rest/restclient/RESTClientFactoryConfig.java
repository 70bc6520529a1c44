/*
 * Reads the TM1 REST client settings from the XQE service configuration. These are a proxy switch,
 * an enhanced network-error switch and three timeouts. Every accessor fetches the configuration
 * again on each call, so a change in the configuration shows up on the next call. Nothing is
 * cached here.
 */
package com.norbevia.xqe.data.providers.olap.tm1rest.restclient;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;

/**
 * Externalize some configurable properties (i.e. Fiddler Proxy, Socket and
 * Connection Timeouts, etc.)
 */
class RESTClientFactoryConfig
{
	/**
	 * Only the static accessors are used, so the class is never instantiated.
	 */
	private RESTClientFactoryConfig()
	{

	}

	private static final String ENHANCED_NETWORK_ERRORS_HANDLING = "queryExecution.TM1RESTClientENEHandling[@enabled]";

	private static final String USE_FIDDLER_PROXY_CONFIG = "queryExecution.useFiddlerProxyForTM1RESTClient[@enabled]";

	/**
	 * Defaults to false, so the proxy is off unless the property is set.
	 */
	public static boolean useFiddlerProxyForTM1RESTClient()
	{
		XQEConfiguration xqeConfiguration = XQEConfigurationManager.getInstance().getConfiguration(
				ServiceEnumeration.XQE);
		return xqeConfiguration.getBooleanProperty(USE_FIDDLER_PROXY_CONFIG, false);
	}

	private static final int DEFAULT_HTTP_CLIENT_SOCKET_TIMEOUT = 300;

	private static final String HTTP_CLIENT_SOCKET_TIMEOUT_CONFIG = "queryExecution.TM1RESTClientSocketTimeout[@value]";

	/**
	 * The property holds seconds and is converted to milliseconds here. For example, the default
	 * of 300 becomes 300000.
	 */
	public static int getHttpClientSocketTimeout()
	{
		XQEConfiguration xqeConfiguration = XQEConfigurationManager.getInstance().getConfiguration(
				ServiceEnumeration.XQE);
		int socketTimeoutInSeconds = xqeConfiguration.getIntProperty(HTTP_CLIENT_SOCKET_TIMEOUT_CONFIG,
				DEFAULT_HTTP_CLIENT_SOCKET_TIMEOUT);
		return socketTimeoutInSeconds * 1000; // return timeout in milliseconds
	}

	private static final int DEFAULT_HTTP_CLIENT_IDLE_CONNECTION_TIMEOUT = 200;

	private static final String HTTP_CLIENT_IDLE_CONNECTION_TIMEOUT_CONFIG = "queryExecution.TM1RESTClientIdleConnectionTimeout[@value]";

	/**
	 * Returned as configured, with no unit conversion, unlike the socket timeout. The default is
	 * 200.
	 */
	public static int getHttpClientIdleConnectionTimeout()
	{
		XQEConfiguration xqeConfiguration = XQEConfigurationManager.getInstance().getConfiguration(
				ServiceEnumeration.XQE);
		return xqeConfiguration.getIntProperty(HTTP_CLIENT_IDLE_CONNECTION_TIMEOUT_CONFIG,
				DEFAULT_HTTP_CLIENT_IDLE_CONNECTION_TIMEOUT);
	}

	private static final int DEFAULT_HTTP_CLIENT_CONNECTION_TIMEOUT = 5000;

	private static final String HTTP_CLIENT_CONNECTION_TIMEOUT_CONFIG = "queryExecution.TM1RESTClientConnectionTimeout[@value]";

	/**
	 * Also returned without conversion. The default is 5000.
	 */
	public static int getHttpClientConnectionTimeout()
	{
		XQEConfiguration xqeConfiguration = XQEConfigurationManager.getInstance().getConfiguration(
				ServiceEnumeration.XQE);
		return xqeConfiguration.getIntProperty(HTTP_CLIENT_CONNECTION_TIMEOUT_CONFIG,
				DEFAULT_HTTP_CLIENT_CONNECTION_TIMEOUT);
	}

	/**
	 * Defaults to true, unlike the proxy switch, so this handling is on unless the property
	 * disables it.
	 */
	public static boolean useEnhancedNetworkErrorsHandling()
	{
		XQEConfiguration xqeConfiguration = XQEConfigurationManager.getInstance().getConfiguration(
				ServiceEnumeration.XQE);
		return xqeConfiguration.getBooleanProperty(ENHANCED_NETWORK_ERRORS_HANDLING, true);
	}
}
