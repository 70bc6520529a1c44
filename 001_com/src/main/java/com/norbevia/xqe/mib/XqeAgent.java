package com.norbevia.xqe.mib;

import com.norbevia.accman.jcam.crypto.DSServiceAccessSession;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationEvent;
import com.norbevia.xqe.config.XQEConfigurationListener;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.mib.util.WaitDataCollector;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public final class XqeAgent implements XQEConfigurationListener {

	public static final String DISPATCHER_PASSWORD = "disp_sharedsecret";
	private static XQELogger mLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MIB", LogLevel.ERROR);
	private static final String STR_SLASH = "/";
	private static boolean isXqeJmxUrlRegistered = false;
	private static final int DISP_HESSIAN_CONNECTOR_MAX_RETRIES = 100;
	public static final String EXTERNAL_DISP = "externalDispatcher";
	private static final String JAVA_LANG_STRING = "java.lang.String";
	private static final String COLON = ":";
	private static final String STR_HTTP = "http://";
	private static final String STR_HTTPS = "https://";
	private static final String DOT = ".";
	private static XqeAgent xqeAgent = null;
	
	public static boolean isXqeJmxUrlRegistered() {
		return isXqeJmxUrlRegistered;
	}

	private MBeanServer mbeanServer = null;

	public MBeanServer getMbeanServer() {
		return mbeanServer;
	}

	private XqeMibImpl xqeMib = null;

	private boolean snmpEnabled = false;
	private boolean	htmlEnabled = false;
	private int	htmlPort = 0;

	// Configuration keys
	private static final String XML_ELEMENT_ATTRIBUTE_SNMP_ENABLED = "mib[@snmpEnabled]";
	private static final String XML_ELEMENT_ATTRIBUTE_SNMP_PORT = "mib[@snmpPort]";
	private static final String XML_ELEMENT_ATTRIBUTE_HTML_ENABLED = "mib[@htmlEnabled]";
	private static final String XML_ELEMENT_ATTRIBUTE_HTML_PORT = "mib[@htmlPort]";

	// Defaults
	private static final int	DEFAULT_HTML_PORT = 8085;

	/**
	 * Returns at once after starting a background thread. The synchronized keyword only guards the
	 * thread start, so two calls run two registration loops at the same time.
	 */
	public static synchronized void updateDispatcherMBeans(final ICCLConfiguration cclConfig) {

		new java.lang.Thread() {

			public void run() {
				String errorMessage = "ERROR: Failed connecting to Dispatcher's Hessian Connection Server. Could not register XQE's JMX URL in Dispatchers MBeanServer.";
				int retryCount = 0;
				int sleepTime = 5000; // 5 seconds
				try {

					// The connector is declared outside the loop, so the finally block can close
					// one left over from an earlier pass when the current pass fails before a new
					// connector is assigned. Closing the same connector twice is then possible.
					JMXConnector cntor = null;
					String password = null;

					/*
					 * If the registration fails after 100 retries, then log an error message
					 * Wait for 5 seconds before each retry
					 * From the first try to the hundredth try, it will be 8.3 mins
					 * The retry will stop as soon as the registration succeeds 
					 *   
					 */
					for (retryCount = 0; retryCount < DISP_HESSIAN_CONNECTOR_MAX_RETRIES; retryCount++) {

						try {
							// Sleep for 5 seconds
							Thread.sleep(sleepTime);

							// - Read external dispatcher attribute from configuration
							// formatted as <protocol>://<host>:<port>/servlet
								String dispHostName = getDispatcherHost(cclConfig.getValue(XqeAgent.EXTERNAL_DISP, false)); // 'host' or IP address of the current dispatcher
								String dispPortNum = getDispatcherPort(cclConfig.getValue(XqeAgent.EXTERNAL_DISP, false));

							// - Retrieve the password from configuration service
								password = cclConfig.getValue(XqeAgent.DISPATCHER_PASSWORD, false);

							// - Setup the credentials from password
								DSServiceAccessSession session = new DSServiceAccessSession();
								// Fails with a NullPointerException if the password entry is
								// missing from the configuration. That exception is not an
								// IOException, so it ends the whole retry loop through the outer
								// catch instead of being retried.
								byte[] token = session.getToken( password.getBytes() );

							// - Construct the Dispatcher JMX URL with passed in dispatcher port number and dispatcher host name
								String dispJxmUrl = null;

								// If the host of the current dispatcher is localhost, convert it
								// to the local host name
								if (dispHostName.toLowerCase().equals("localhost")) {
									// The dispatcher is tried first by the local host name. Line
									// 127 then tries the local IP address, but only when the
									// configured host is "localhost".
									dispJxmUrl = makeDispatcherJmxUrl(InetAddress.getLocalHost().getHostName().toLowerCase(), dispPortNum);
								} else {
									dispJxmUrl = makeDispatcherJmxUrl(dispHostName, dispPortNum);
								}
								cntor = getDispatcherJMXConnection(dispJxmUrl, token);
								
								// if the host name failed, retry localhost with the local IP address
								if ( cntor == null && dispHostName.toLowerCase().equals("localhost") ) {
									dispJxmUrl = makeDispatcherJmxUrl( InetAddress.getLocalHost().getHostAddress(), dispPortNum);
									cntor = getDispatcherJMXConnection(dispJxmUrl, token);
								}

							// - Retrieve a connection
							MBeanServerConnection mbeanServerConnection = null;
							if ( null == cntor ){
								continue;
							}
							
							mbeanServerConnection = cntor.getMBeanServerConnection();

							// remember the local credentials and dispatcher url for later use
							XqeRMIAuthenticator.setLocalCredentials( password );
							// Line 140 and this line are stored before the dispatcher confirms
							// anything. As a result, deregisterXqeJmxUrl can later try to remove a
							// registration whose check at line 163 never succeeded.
							XqeRMIAuthenticator.setDispatcherJmxUrl( dispJxmUrl );

							// - Get an ObjectName
							ObjectName obName = new ObjectName("com.norbevia:type=config,service=XqeJMXConfigMBean");

							// - Set the XQE JMX URL attribute to Dispatcher MBeanServer and set the XQE password in the MBeanServer
							mbeanServerConnection.setAttribute(obName, new Attribute("Url", XqeRMIConnector.getConnectionString() ));
							mbeanServerConnection.setAttribute(obName, new Attribute("Credentials", password));

							// - Invoke the 'checkUrlAndPassword' operation on Dispatcher side to check XQE's JMX Url and
							//  password match with Dispatcher's XQE configuration data.

							Boolean returnState = (Boolean) mbeanServerConnection.invoke(obName, "checkUrlAndPassword", 
																new Object[] {XqeRMIConnector.getConnectionString(), password}, 
																new String[] {JAVA_LANG_STRING, JAVA_LANG_STRING});
							
							// - Create proxies on XQE side to Dispatcher MBeans
							ObjectName metricsName = new ObjectName( XqeSystemMetricsProxyCreator.getMBeanName() );
							// The proxies are created before returnState is tested. When the
							// dispatcher rejects the URL and password, the proxies are still
							// created, and they are created again on every retry.
							mbeanServerConnection.invoke(metricsName, "createProxies", 
														 new Object[] {XqeRMIConnector.getConnectionString() }, 
														 new String[] {JAVA_LANG_STRING});
							
							// A false result retries after the next sleep. Unboxing throws a
							// NullPointerException if invoke returns null, and that ends the loop
							// through the outer catch.
							if (returnState == false) {
								continue;
							} else {
								// This flag is set from the background thread and is not volatile.
								// Other threads calling isXqeJmxUrlRegistered may therefore keep
								// seeing false for some time after it is set.
								isXqeJmxUrlRegistered = true;
								break;
							}

						} catch (java.lang.SecurityException x) {
							mLogger.log(x);

							// A SecurityException stops all further retries at once: it is
							// rethrown, caught by the outer handler, logged a second time and
							// rethrown again, so the background thread dies with it.
							throw new XQERuntimeException(x);
						} catch (java.io.IOException e) {
							mLogger.log(LogLevel.INFO, e);
						} finally {
							// This runs on every pass, including passes that end in continue or
							// break. The connector is only needed for the remote calls made within
							// a single attempt and is never kept between attempts.
							closeConnector(cntor);
						}

					}
					// This error is logged only when every attempt ends in continue or in a caught
					// IOException. A successful break leaves retryCount below the limit, and any
					// other exception leaves the loop through the outer catch.
					if (retryCount >= DISP_HESSIAN_CONNECTOR_MAX_RETRIES) {
						// Issue error message
						mLogger.log(errorMessage);
					}
				} catch (Exception e) {
					mLogger.log(e);

					throw new XQERuntimeException(e);
				}


			}
			
			private void closeConnector(JMXConnector cntor) {
				if (cntor != null) {
					try {
						cntor.close();
					} catch (IOException e1) {
						mLogger.log(e1);
					}
				}
			}

		}.start();
	}

	/**
	 * Only the first call builds the agent, creates the metrics counters and registers the
	 * wait-data MBean. Later calls start only the agent.XqeAgent MIBs again.
	 */
	public static synchronized void start(MBeanServer server)
	{
		// start the mibs of the following agents
		com.norbevia.xqe.mib.agent.XqeAgent.start(server);
		//get existing XQE agent
		if(xqeAgent==null)
		{
			//create one if one does not exist 
			xqeAgent =  new XqeAgent(server);
			// This depends on the call at the top of this method having already made getXqeAgent
			// non-null.
			com.norbevia.xqe.mib.agent.XqeAgent.getXqeAgent().populateBehaviours();
			
			//create the counters required for metrics
			XqeSystemMetricsManager.createCounter( XQE_REQUESTS_COUNTER );

			XqeSystemMetricsManager.createCounter( XQE_SUCCESSFUL_REQUESTS_COUNTER );

			XqeSystemMetricsManager.createCounter( XQE_FAILED_REQUESTS_COUNTER );

			XqeSystemMetricsManager.createCounter( XQE_REQUESTS_TIME );

			XqeSystemMetricsManager.createCounter( XQE_SUCCESSFUL_REQUESTS_TIME );

			XqeSystemMetricsManager.createCounter( XQE_FAILED_REQUESTS_TIME );

			XqeSystemMetricsManager.createCounter( XQE_RESPONSE_TIME_HIGH_WATER_MARK );

			XqeSystemMetricsManager.createCounter( XQE_RESPONSE_TIME_LOW_WATER_MARK );

			XqeSystemMetricsManager.createCounter( XQE_MS_PER_SUCCESSFUL_REQUEST );

			XqeSystemMetricsManager.createCounter( XQE_SUCCESSFUL_REQ_PER_MINUTE );

			XqeSystemMetricsManager.createCounter( XQE_QUERIES_PLANNED_COUNTER );

			XqeSystemMetricsManager.createCounter( XQE_QUERIES_PLANNED_SUCCESS_COUNTER );

			XqeSystemMetricsManager.createCounter( XQE_QUERIES_PLANNED_FAILED_COUNTER );

			XqeSystemMetricsManager.createCounter( XQE_QUERIES_EXECUTED_COUNTER );

			XqeSystemMetricsManager.createCounter( XQE_QUERIES_EXECUTED_SUCCESS_COUNTER );

			XqeSystemMetricsManager.createCounter( XQE_QUERIES_EXECUTED_FAILED_COUNTER );

			XqeSystemMetricsManager.createCounter( XQE_QUERIES_PLANNED_TIME );

			XqeSystemMetricsManager.createCounter( XQE_QUERIES_PLANNED_SUCCESS_TIME );

			XqeSystemMetricsManager.createCounter( XQE_QUERIES_PLANNED_FAILED_TIME );

			XqeSystemMetricsManager.createCounter( XQE_QUERIES_EXECUTED_TIME );

			XqeSystemMetricsManager.createCounter( XQE_QUERIES_EXECUTED_FAILED_TIME );

			XqeSystemMetricsManager.createCounter( XQE_QUERIES_EXECUTED_SUCCESS_TIME );
			
			XqeSystemMetricsManager.createCounter( FAILED_REQ_PERCENT );

			XqeSystemMetricsManager.createCounter( SUCCESS_REQ_PERCENT );
			
			WaitDataCollector.registerMBean ( server );
			
		}
	}
	
	
	/**
	 * The xqeAgent field is never cleared here, so a later call to start will not recreate the
	 * agent or its counters.
	 */
	public static synchronized void stop()
	{
		if(xqeAgent!=null)
		{
			xqeAgent.stopAgent();
			
			deregisterXqeJmxUrl();
		}	
	}
	
	public synchronized void stopAgent()
	{
	}
	
	/**
	 * Throws a NullPointerException if called before start has created the agent.
	 */
	public static XqeMibImpl getMib() {
		return getAgent().xqeMib;
	}
	
	public static XqeAgent getAgent() {
		return xqeAgent;
	}
	
    private XqeMibConfigListener listener = new XqeMibConfigListener();
    
    // XQE Metrics that will be exported to the Admin Console
    public static final String XQE_REQUESTS_COUNTER = "NumberOfReceivedRequests";
    public static final String XQE_REQUESTS_TIME = "ServiceTimeAllRequests";
    public static final String XQE_SUCCESSFUL_REQUESTS_COUNTER = "NumberOfSuccessfulRequests";
    public static final String XQE_SUCCESSFUL_REQUESTS_TIME = "ServiceTimeSuccessfulRequests";
    public static final String XQE_FAILED_REQUESTS_COUNTER = "NumberOfFailedRequests";
    public static final String XQE_FAILED_REQUESTS_TIME = "ServiceTimeFailedRequests";
    public static final String XQE_RESPONSE_TIME_HIGH_WATER_MARK = "ResponseTimeHighWaterMark";
    public static final String XQE_RESPONSE_TIME_LOW_WATER_MARK = "ResponseTimeLowWaterMark";
    public static final String XQE_OPERATIONAL_STATUS = "OperationalStatus";
    public static final String XQE_LAST_RESPONSE_TIME = "LastResponseTime";
    public static final String XQE_CONSOLIDATED_LAST_RESPONSE_TIME = "ConsolidatedLastResponseTime";
    public static final String XQE_QUERIES_EXECUTED_COUNTER     = "XqeQueriesExecuted";
    public static final String XQE_QUERIES_EXECUTED_TIME        = "XqeQueriesExecutedTime";
    public static final String XQE_QUERIES_EXECUTED_SUCCESS_COUNTER     = "XqeSuccessfulQueriesExecuted";
    public static final String XQE_QUERIES_EXECUTED_FAILED_TIME        = "XqeSuccessfulQueriesExecutedTime";
    public static final String XQE_QUERIES_EXECUTED_SUCCESS_TIME        = "XqeFailedQueriesExecutedTime";
    public static final String XQE_QUERIES_EXECUTED_FAILED_COUNTER     = "XqeFailedQueriesExecuted";
    public static final String XQE_QUERIES_PLANNED_COUNTER      = "XqeQueriesPlanned";
    public static final String XQE_QUERIES_PLANNED_TIME         = "XqeQueriesPlannedTime";
    public static final String XQE_QUERIES_PLANNED_SUCCESS_COUNTER      = "XqeSuccessfulQueriesPlanned";
    public static final String XQE_QUERIES_PLANNED_SUCCESS_TIME         = "XqeSuccessfulQueriesPlannedTime";
    public static final String XQE_QUERIES_PLANNED_FAILED_COUNTER       = "XqeFailedQueriesPlanned";
    public static final String XQE_QUERIES_PLANNED_FAILED_TIME          = "XqeFailedQueriesPlannedTime";
    public static final String XQE_CURRENT_TIME         = "CurrentTime";
    public static final String XQE_MS_PER_SUCCESSFUL_REQUEST = "MillisecondsPerSuccessfulRequest";
    public static final String XQE_SUCCESSFUL_REQ_PER_MINUTE = "SuccessfulRequestsPerMinute";

    public static final String FAILED_REQ_PERCENT = "FailedRequestPercent";
    public static final String SUCCESS_REQ_PERCENT = "SuccessfulRequestPercent";

	/**
	 * Gets the mibs configuration
	 */
	private void getConfiguration() {

		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		configuration.registerConfigurationListener( listener );

		// Get the SNMP enablement/port configuration
		snmpEnabled = configuration.getBooleanProperty(XqeAgent.XML_ELEMENT_ATTRIBUTE_SNMP_ENABLED, false);

		// Get the HTML enablement/port configuration
		htmlEnabled = configuration.getBooleanProperty(XqeAgent.XML_ELEMENT_ATTRIBUTE_HTML_ENABLED, false);
		
		htmlPort = configuration.getIntProperty(XqeAgent.XML_ELEMENT_ATTRIBUTE_HTML_PORT, DEFAULT_HTML_PORT);
		
    }

	private void init(MBeanServer server) {
		
		// Get the SNMP and HTML mib configuration
		getConfiguration();
		
			// save a reference to the the MBeanServer so it can be used later
		mbeanServer = server;
		
		// register the XQE mib with the MBeanServer
		xqeMib = new XqeMibImpl(mbeanServer);
		
	}
	
	private XqeAgent()
	{
		MBeanServer server = XqeMBeanServer.getXQEMBeanServer().getServer();
		init(server);
	}
	
	private XqeAgent(MBeanServer server)
	{
		init(server);
	
	}
	
	public static void collectMetric(RequestEnvironment env, String metricName, String status, long time) {
		if(MetricsService.isEnabled()) {
			// Throws a NullPointerException if metrics are enabled before start has run, because
			// xqeAgent is still null at that point.
			xqeAgent.xqeMib.xqeMetrics.addMetric( env.getReportName(), metricName, status, time );
		}
		
		//increment the number of requests received by XQE server
		XqeSystemMetricsManager.incrementCounter(XQE_REQUESTS_COUNTER);
		//increment the total processing time for all XQE requests
		XqeSystemMetricsManager.incrementCounter(XQE_REQUESTS_TIME, time);				

		// Both "failed" and "false" count as failures, and any other value, including null, counts
		// as a success. On failure, collectMetricsEndTime also adds its own measured time to
		// XQE_REQUESTS_TIME and XQE_FAILED_REQUESTS_TIME, so those totals receive two amounts for
		// the same request.
		if ("failed".equals(status) || "false".equals(status)) {
			//increment the total number of unsuccessful XQE requests
			XqeSystemMetricsManager.incrementCounter(XQE_FAILED_REQUESTS_COUNTER);
			//increment the total processing time for unsuccessful requests
			XqeSystemMetricsManager.incrementCounter(XQE_FAILED_REQUESTS_TIME, time);	
			//update the start and end times for this query
			XqeAgent.collectMetricsEndTime(env, metricName, status);			
		}	
		else {
			//increment the total number of successful XQE requests
			XqeSystemMetricsManager.incrementCounter(XQE_SUCCESSFUL_REQUESTS_COUNTER);
			//increment the total processing time for successful requests
			XqeSystemMetricsManager.incrementCounter(XQE_SUCCESSFUL_REQUESTS_TIME, time);	
		}			
		
		if (metricName.equals("isV5QueryPlanned")) {
			//increment the total number of attempted query plans
			XqeSystemMetricsManager.incrementCounter(XQE_QUERIES_PLANNED_COUNTER);
			//increment the total processing time for all query plan attempts
			XqeSystemMetricsManager.incrementCounter(XQE_QUERIES_PLANNED_TIME, time);
			// Any status other than "true" is counted as a failed plan. A null status throws a
			// NullPointerException here, although the earlier branch at line 381 treats null as a
			// success.
			if (status.equals("true")) {
				//increment the total number of successful query planning attempts
				XqeSystemMetricsManager.incrementCounter(XQE_QUERIES_PLANNED_SUCCESS_COUNTER);
				//increment the total processing time for successful query planning attempts
				XqeSystemMetricsManager.incrementCounter(XQE_QUERIES_PLANNED_SUCCESS_TIME, time);
			}	
			else {
				//increment the total number of unsuccessful query planning attempts
				XqeSystemMetricsManager.incrementCounter(XQE_QUERIES_PLANNED_FAILED_COUNTER);
				//increment the total processing time for unsuccessful query planning attempts
				XqeSystemMetricsManager.incrementCounter(XQE_QUERIES_PLANNED_FAILED_TIME, time);
			}						
		}	
		else if (metricName.equals("isV5QueryExecuted")) {
			//increment the total number of attempted query executions
			XqeSystemMetricsManager.incrementCounter(XQE_QUERIES_EXECUTED_COUNTER);
			//increment the total processing time for all query execution attempts
			XqeSystemMetricsManager.incrementCounter(XQE_QUERIES_EXECUTED_TIME, time);
			// the names of the two executed-time constants are swapped relative to their counter values
			if (status.equals("true")) {
				//increment the total number of successful query executions attempts
				XqeSystemMetricsManager.incrementCounter(XQE_QUERIES_EXECUTED_SUCCESS_COUNTER);
				//increment the total processing time for successful query executions attempts
				XqeSystemMetricsManager.incrementCounter(XQE_QUERIES_EXECUTED_FAILED_TIME, time);
			}	
			else {
				//increment the total number of unsuccessful query executions attempts
				XqeSystemMetricsManager.incrementCounter(XQE_QUERIES_EXECUTED_FAILED_COUNTER);
				//increment the total processing time for unsuccessful query executions attempts
				XqeSystemMetricsManager.incrementCounter(XQE_QUERIES_EXECUTED_SUCCESS_TIME, time);
			}						
		}				
	}
	
	public static void registerSingleton(Object obj, String name) {
		// These checks make registration a silent no-op until the agent and its memory-usage MIB
		// exist. Objects registered before that point are not recorded later.
		if(xqeAgent == null) {
			return;
		}
		if(getMib() == null) {
			return;
		}
		if(getMib().getMemoryUsageMib() == null) {
			return;
		}
		getMib().getMemoryUsageMib().registerSingleton(obj, name);
	}
	
	public static void registerSingleton(Object obj) {
		String className = obj.getClass().getName();
		// Keeps only the simple class name. For example, "a.b.Foo" becomes "Foo". A name without
		// any dot is kept whole, because lastIndexOf returns -1 and the substring starts at 0.
		className = className.substring(className.lastIndexOf(".") + 1);
		registerSingleton(obj, className);
	}	 
	
	public static void registerDynamic(Object obj, String name) {
		if(xqeAgent == null) {
			return;
		}
		if(getMib() == null) {
			return;
		}
		if(getMib().getMemoryUsageMib() == null) {
			return;
		}
		getMib().getMemoryUsageMib().registerDynamic(obj, name);
	}
	
	public static void registerDynamic(Object obj) {
		String className = obj.getClass().getName();
		className = className.substring(className.lastIndexOf(".") + 1);
		registerDynamic(obj, className);
	}	 
	
	/**
	 * @see com.norbevia.xqe.config.XQEConfigurationListener#configurationChanged(com.norbevia.xqe.config.XQEConfigurationEvent)
	 */
	public void configurationChanged( XQEConfigurationEvent event ) {

		// This compares string contents, so any equal property name matches.
		if ( XqeAgent.XML_ELEMENT_ATTRIBUTE_SNMP_ENABLED.equals(event.getPropertyName()) ) {
			// Check for a change in enablement
			if ( snmpEnabled ) {
				// Shutdown the mib
				com.norbevia.xqe.mib.agent.XqeAgent.getXqeAgent().stop();
			}
			// Any value other than "true" (case-insensitive), including null, turns SNMP off.
			snmpEnabled = Boolean.valueOf(((String)event.getPropertyValue())).booleanValue();
			if ( snmpEnabled ) {
				com.norbevia.xqe.mib.agent.XqeAgent.start(mbeanServer);
			}
		}
		else if ( XqeAgent.XML_ELEMENT_ATTRIBUTE_SNMP_PORT.equals(event.getPropertyName()) ) {
			// Check for a change in port
			if ( snmpEnabled ) {
				com.norbevia.xqe.mib.agent.XqeAgent.getXqeAgent().stop();
				com.norbevia.xqe.mib.agent.XqeAgent.start(mbeanServer);
			}
		}
	}
	

	public static String getDispatcherHost(String url) {
		String dispHostName = null;
		int endIndex = -1;
		if (url.startsWith(STR_HTTPS)) {
			endIndex = url.indexOf(COLON, STR_HTTPS.length());
			dispHostName = url.substring(STR_HTTPS.length(), endIndex);
		} else if (url.startsWith(STR_HTTP)) {
			endIndex = url.indexOf(COLON, STR_HTTP.length());
			dispHostName = url.substring(STR_HTTP.length(), endIndex);
		}
		
		return dispHostName;
	}


	/**
	 * This method returns the X portion in the "<protocol>://<host>:X/servlet"
	 * format of an URL.
	 * If the format doesn't match this, the method may return an undesired X
	 */
	public static String getDispatcherPort(String url) {
		String dispPort = null;
		int endIndex = -1;
		int startIndex = -1;
		if (url.startsWith(STR_HTTPS)) {
			startIndex = url.indexOf(COLON, STR_HTTPS.length());
			endIndex = url.indexOf(STR_SLASH, STR_HTTPS.length());
			dispPort = url.substring(startIndex + 1, endIndex);
		} else if (url.startsWith(STR_HTTP)) {
			startIndex = url.indexOf(COLON, STR_HTTP.length());
			endIndex = url.indexOf(STR_SLASH, STR_HTTP.length());
			dispPort = url.substring(startIndex + 1, endIndex);
		}
		
		return dispPort;
	}
	
	public static void deregisterXqeJmxUrl() {
		JMXConnector cntor = null;
		try {
			String credentials =  XqeRMIAuthenticator.getLocalCredentials();
			// Nothing is sent when no credentials were ever stored, that is, when no registration
			// attempt got as far as line 140.
			if ( credentials != null ) {
				String jmxUrl =  XqeRMIAuthenticator.getDispatcherJmxUrl();
				JMXServiceURL url = new JMXServiceURL(jmxUrl);
				DSServiceAccessSession session = new DSServiceAccessSession();
				Map<String, Object> env = new HashMap<String, Object>();
				byte[] token = session.getToken( credentials.getBytes() );
				env.put( "jmx.remote.credentials", token);
				// 300 * 1000 ms is a five-minute wait for each request.
				env.put( "request.waiting.timeout", 300 * 1000); // timeout value is in msecs
				cntor = JMXConnectorFactory.connect(url, env);
				MBeanServerConnection mbeanServerConnection = cntor.getMBeanServerConnection();
				ObjectName obName = new ObjectName("com.norbevia:type=config,service=XqeJMXConfigMBean");
				mbeanServerConnection.invoke(obName, "removeXqeJMXURL", new Object[] {XqeRMIConnector.getConnectionString()  }, new String[] {JAVA_LANG_STRING});
			}
		} catch (ConnectException c) {
			// Suppress the exception, since this exception doesn't need to be reported.
		} catch (Exception x) {
			// Any failure other than a refused connection, including the closing failure raised
			// from the finally block, reaches the caller as an XQERuntimeException.
			throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, x);
		} finally {
			closeConnector(cntor);
		}
	}
	
	/**
	 * Unlike the retry thread's closer, which only logs, this version rethrows, so a close failure
	 * during stop propagates to the caller.
	 */
	private static void closeConnector(JMXConnector cntor) {
		if (cntor != null) {
			try {
				cntor.close();
			} catch (IOException e1) {
				throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e1);
			}
		}
	}
	
	public static String makeDispatcherJmxUrl(String dispHost, String dispPwd) {
		
		return "service:jmx:hessian://" + dispHost + ":" + dispPwd + STR_SLASH + "p2pd/hessian";
	}
	
	public static void createAdminConsoleMetricsMBean() {
		AdminConsoleMetricsMBean.createMBean ( PogoMBeanServer.getInstance().getServer() );
	}
	
	/*
	 * This method is called when processing starts for a call to XQE
	 * 
	 */
	public static synchronized void collectMetricsStartTime(RequestEnvironment env, String metricName) {
        //collect the start time for this metric
        Long startTime = new Long(System.currentTimeMillis());
        // There is one start time per metric name, not per request, so concurrent requests with
        // the same name overwrite each other's start time.
        MetricsService.updateStartTimeForMetric(metricName, startTime);			
    }	
	
	/*
	 * This method is called if processing fails during a call to XQE
	 * 
	 */
	public static synchronized void collectMetricsEndTime(RequestEnvironment env, String metricName, String status) {
        Long startTime = MetricsService.getStartTimeForMetric(metricName);
        // With no recorded start, the measured time is 0 ms or close to it.
        if ((startTime == null) || (startTime.longValue() == 0)) {
            //no start time recorded, so use the current time as start time
            startTime = new Long(System.currentTimeMillis());
            MetricsService.updateStartTimeForMetric(metricName, startTime);			
        }
		
		Long endTime = new Long(System.currentTimeMillis());
		MetricsService.updateEndTimeForMetric(metricName, endTime);			
	
		Long time = endTime - startTime;
	
		//reset the counter of the time for last XQE request
		XqeSystemMetricsManager.resetCounter(XQE_LAST_RESPONSE_TIME);
		//set the counter of the time for last XQE request
		XqeSystemMetricsManager.incrementCounter(XQE_LAST_RESPONSE_TIME, time.longValue());

		//check if there is a high water mark for the response time
		long responseTimeHighWaterMark = XqeSystemMetricsManager.getCounterLongValue(XQE_RESPONSE_TIME_HIGH_WATER_MARK); 
		if (responseTimeHighWaterMark < time) {
			//reset high water mark and set to new value
			XqeSystemMetricsManager.resetCounter(XQE_RESPONSE_TIME_HIGH_WATER_MARK);
			XqeSystemMetricsManager.incrementCounter(XQE_RESPONSE_TIME_HIGH_WATER_MARK, time.longValue());		
		}

		//check if there is a low water mark for the response time
		long responseTimeLowWaterMark = XqeSystemMetricsManager.getCounterLongValue(XQE_RESPONSE_TIME_LOW_WATER_MARK); 
		// A stored low-water mark of 0 is treated as unset, so the first positive time replaces
		// it. A time of exactly 0 never becomes the low-water mark.
		if ((responseTimeLowWaterMark > time) || ((responseTimeLowWaterMark == 0) && (time.longValue() > 0))) {
			//reset low water mark and set to new value
			XqeSystemMetricsManager.resetCounter(XQE_RESPONSE_TIME_LOW_WATER_MARK);
			XqeSystemMetricsManager.incrementCounter(XQE_RESPONSE_TIME_LOW_WATER_MARK, time.longValue());		
		}
        
		//add the total processing time to the total of all requests
		XqeSystemMetricsManager.incrementCounter(XQE_REQUESTS_TIME, time.longValue());
		// A null status counts as a success here, although the only caller shown always passes a
		// non-null failure status.
		if (status == null) { 
			//increment the total processing time for successful requests
			XqeSystemMetricsManager.incrementCounter(XQE_SUCCESSFUL_REQUESTS_TIME, time.longValue());	
		}
		else {
			//increment the total processing time for failed requests
			XqeSystemMetricsManager.incrementCounter(XQE_FAILED_REQUESTS_TIME, time.longValue());	
		}
	}

	
	public static synchronized JMXConnector getDispatcherJMXConnection(String dispJxmUrl, byte[] token) {
		JMXConnector cntor = null;
		try {
			JMXServiceURL url = new JMXServiceURL(dispJxmUrl);

			Map<String, Object> env = new HashMap<String, Object>();
			env.put( "jmx.remote.credentials", token);
			env.put( "request.waiting.timeout", 300 * 1000); // timeout value is in msecs

			// - Try making a connection
			cntor = JMXConnectorFactory.connect(url, env);
			
		} catch (java.io.IOException e) {
			// connection failed, so set the return value to null
			cntor = null;
		}
		return cntor;
	}
	
}
