/*
 * Receives query-service SOAP requests and dispatches each one to a request adapter chosen by the
 * name of the first element in the body. The request arrives either as a raw stream that is parsed
 * here, or as a parsed envelope with session details from the RSVP4J path. For each request the
 * code settles the BI bus header against the session context and builds a RequestEnvironment. It
 * enters the execution and trace contexts, runs the adapter, and turns every failure into a
 * SOAPFaultResponseAdapter. Each phase is timed into usage indicators, and requests and responses
 * are logged and recorded. One shared instance, built by getInstance and cleared by release, holds
 * the adapter map; the server URL is kept in a static field.
 */
package com.norbevia.xqebifw.cubingservices;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.p2plb.model.NodeIdGuidMapper;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.SOAPException;
import com.norbevia.pogo.pdk.common.BiBusHeader;
import com.norbevia.pogo.pdk.common.UserCapabilityCache;
import com.norbevia.pogo.pdk.xml.SAXReaderPool;
import com.norbevia.xqe.bibus.rolap.aggregateAdvisor.AggregateAdvisorConstants;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestMetrics;
import com.norbevia.xqe.bibushandler.RequestMetricsManager;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.ISOAPFault;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEExceptionUtils;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsManager;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MissingBiBusHeaderException;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.query.engine.SessionContext;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.trace.CollectXQELogs;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.config.LoggingOverrides;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.context.UsageSummaryContext;
import com.norbevia.xqe.util.monitor.ResourceMonitor;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;
import com.norbevia.xqe.util.xml.XMLUtils;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.norbevia.xqebifw.bibushandler.CancelRequestAdapter;
import com.norbevia.xqebifw.bibushandler.ConfigureRequestAdapter;
import com.norbevia.xqebifw.bibushandler.DescribeDataSourceQueryRequestAdapter;
import com.norbevia.xqebifw.bibushandler.ExecuteDetailQueryRequestAdapter;
import com.norbevia.xqebifw.bibushandler.ExecuteMetadataRequestAdapter;
import com.norbevia.xqe.bibushandler.ExecuteRequestAdapter;
import com.norbevia.xqebifw.bibushandler.FMRequestAdapter;
import com.norbevia.xqebifw.bibushandler.GetDetailQueriesRequestAdapter;
import com.norbevia.xqebifw.bibushandler.GetParametersRequestAdapter;
import com.norbevia.xqebifw.bibushandler.GetPartialDatasetRequestAdapter;
import com.norbevia.xqebifw.bibushandler.GetServerRequestAdapter;
import com.norbevia.xqebifw.bibushandler.KeepAliveSessionsAdapter;
import com.norbevia.xqebifw.bibushandler.MoserCommandAdapter;
import com.norbevia.xqebifw.bibushandler.PrepareQuerySetRequestAdapter;
import com.norbevia.xqebifw.bibushandler.ProviderMetadataRequestAdapter;
import com.norbevia.xqebifw.bibushandler.ROLAPAdvisorCommandRequestAdapter;
import com.norbevia.xqebifw.bibushandler.ROLAPCubeAdminCommandRequestAdapter;
import com.norbevia.xqebifw.bibushandler.ReleaseDatasetRequestAdapter;
import com.norbevia.xqebifw.bibushandler.ReleaseQuerySetRequestAdapter;
import com.norbevia.xqebifw.bibushandler.ReleaseSessionRequestAdapter;
import com.norbevia.xqebifw.bibushandler.RequestAdapter;
import com.norbevia.xqebifw.bibushandler.RunAdminCommandRequestAdapter;
import com.norbevia.xqebifw.bibushandler.SOAPFaultResponseAdapter;
import com.norbevia.xqebifw.bibushandler.ShutDownRequestAdapter;
import com.norbevia.xqebifw.bibushandler.TestDataSourceConnectionRequestAdapter;
import com.norbevia.xqebifw.bibushandler.TestDataSourceConnectionWithInfoRequestAdapter;
import com.norbevia.xqebifw.bibushandler.UpdateRequestAdapter;
import com.norbevia.xqebifw.bibushandler.ValidateRequestAdapter;
import com.norbevia.xqebifw.bibushandler.WaitRequestAdapter;
import com.norbevia.xqebifw.config.CCLConfigurationFactoryImpl;
import com.ibm.bi.logging.glug.support.web.GlugLoggingContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.MDC;
import org.slf4j.spi.MDCAdapter;

/**
 * This class handles the V5 QRD.
 */

public final class V5QueryHandler implements IV5Provider {

	/**
	 * Element names used to walk hdrSession, and within it the cookieVars, formFieldVars and
	 * environmentVars sections of the BI bus header, down to their item/name children.
	 */
	private static final String BIBUS_NAME                  = "name";
	private static final String BIBUS_FORM_FIELD_VARS       = "formFieldVars";
	private static final String BIBUS_ENVIRONMENT_VARS      = "environmentVars";
	private static final String BIBUS_HDR_SESSION           = "hdrSession";
	private static final String BIBUS_COOKIE_VARS           = "cookieVars";
	/**
	 * A cookieVars item with this name carries the text passed to GlugLoggingContext to set up
	 * per-thread logging control.
	 */
	private static final String SESSION_LOGGING_COOKIE      = "ba-logging-session";

	/**
	 * formFieldVars items with these names are detached from the request header before an adapter
	 * runs, so the adapter never sees them, and are re-attached to the response header afterwards.
	 */
	private static final List<String> UNUSED_FORM_FIELD_VARS  ;
	static { 
		UNUSED_FORM_FIELD_VARS   = new LinkedList<String>();
		UNUSED_FORM_FIELD_VARS.add("ui.spec");      
		UNUSED_FORM_FIELD_VARS.add("conversation"); 		
	}
	/**
	 * Same handling as UNUSED_FORM_FIELD_VARS, applied to the environmentVars section of the
	 * header.
	 */
	private static final List<String> UNUSED_ENVIRONMENT_VARS ;      
	static{
		UNUSED_ENVIRONMENT_VARS  = new LinkedList<String>();
		UNUSED_ENVIRONMENT_VARS.add("SAML_REQUEST_CONTEXT");
	}

	/**
	 * Instance loggers, assigned in the constructor; mErrorLogger also receives the
	 * concurrent-access and shutdown messages.
	 */
	private XQELogger mErrorLogger = null; // error messages for various possible
	// failures
	private XQELogger mV5RequestLogger = null; // logger for incoming requests
	private XQELogger mV5ResponseLogger = null; // logger for responses
	/**
	 * Maps the command element's name to the adapter that serves it. It is filled once by
	 * setupAdapters and wrapped as unmodifiable, and one adapter instance may appear under several
	 * keys.
	 */
	protected Map<String,RequestAdapter> requestTypeLookup = null;
	/**
	 * Called when a "shutdown" request finishes; set through registerServerListener and may stay
	 * null.
	 */
	private IServerListener mServerListener;

	/**
	 * Lazily created singleton, guarded by the class lock in getInstance and release.
	 */
	private static V5QueryHandler instance = null;

	/**
	 * Static loggers assigned only in the constructor, so they stay null until the first instance
	 * exists; static helpers such as executeRequestInSequence that use perfLogger depend on
	 * getInstance having run.
	 */
	private static XQELogger ipfAuditLogger;
	private static XQELogger perfLogger = null;
	private static XQELogger parametersLogger = null; // logger for parameter flow

	/**
	 * Accumulates the milliseconds spent parsing each incoming stream in execute.
	 */
	private IUsageIndicator parseInputXML;

	/**
	 * Accumulates the milliseconds spent in setup and post-processing around adapter execution,
	 * outside the adapter itself.
	 */
	private IUsageIndicator v5QueryHandlerMisc;

	public static final String QUERY_SERVICE_SESSION_CONTEXT = "queryServiceSessionContext";
	public static final String ID = "id";
	public static final String CREATE = "create";
	private static final String STR_FOR_REPORT = " for report ";
	private static final String STR_DOT = ".";
	private static final String STR_REQUEST = "\" request";
	private static final String ITEM = "item";
	private final static String TRUE = "true";

	private static final String CAUGHT_ERROR = "Caught error in V5QueryHandler: "; //$NON-NLS-1$
	private static final String SOAP_FAULT = "V5QueryHandler returning SOAP Fault for request type \""; //$NON-NLS-1$

	/**
	 * Fault code returned when ResourceMonitor.beginRequest refuses a request.
	 */
	private static final String SERVER_BUSY_FAULT = "SERVER_BUSY";

	private static final String HTTP_PROTOCOL = "http";
	private static final String HTTPS_PROTOCOL = "https";
	/**
	 * Pool size handed to SAXReaderPool.prepare in the constructor, before any request is parsed.
	 */
	private static final int DEFAULT_DISP_SAX_POOL_SIZE = 10;

	private static final int DEFAULT_SERVER_PORT = 9301;
	private static final String INTERNAL_DISPATCHER_KEY = "internalDispatcher";
	private static final String DEFAULT_SOAP_ENDPOINT = "/dataset-service/v1/datasets/soap";

	/**
	 * Read once at class load. If the property is unset, string concatenation puts "null" at the
	 * start of the bootstrap path, the open fails, and setupServerURL keeps the configured port.
	 */
	private static final String SERVER_DIR = System.getProperty("server.config.dir"); //$NON-NLS-1$
	private static final String BOOTSTRAP_PROPERTIES = "/bootstrap.properties";
	/**
	 * Written by setupServerURL during construction and by setServerURL; null until one of them
	 * runs.
	 */
	private static String serverURL = null;

	/**
	 * default private constructor
	 */
	private V5QueryHandler() {
		// The CCL factory must be initialized first, because both the lookup below and
		// setupServerURL call XQECCLConfigurationFactory.getInstance.
		XQECCLConfigurationFactory.initialize(new CCLConfigurationFactoryImpl());

		XQEService.initialize();

		// Prepares the pooled SAX readers before any envelope is parsed in execute.
		SAXReaderPool.prepare(true, DEFAULT_DISP_SAX_POOL_SIZE);

		ICCLConfiguration cclConfig = null;
		try {
			cclConfig = XQECCLConfigurationFactory.getInstance();
			// The internalDispatcher value is turned into a NodeID and registered with
			// NodeIdGuidMapper. A configuration failure aborts construction, so getInstance
			// throws, instance stays null, and the next getInstance call tries again.
			String localDispatcher = cclConfig.getValue(INTERNAL_DISPATCHER_KEY,
					false);
			NodeIdGuidMapper
			.setContentManagerNID(NodeID.getNodeID(localDispatcher));
		} catch (CCLConfigurationException ce) {
			throw new XQERuntimeException(ce);
		}

		// Resolves serverURL before the loggers exist, which is why setupServerURL fetches its own
		// InitTerm logger on every message.
		setupServerURL();

		mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);
		mV5RequestLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "RequestAdapter.V5Request", LogLevel.INFO);
		mV5ResponseLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "RequestAdapter.V5Response", LogLevel.INFO);
		ipfAuditLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QueryService", LogLevel.INFO);
		perfLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Timing", LogLevel.INFO);
		parametersLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Parameters", LogLevel.INFO);

		// Both indicators are simple XQE_SUMMARY counters into which execute and executeRSVP4J add
		// elapsed milliseconds.
		parseInputXML = UsageTrackingService.getIndicator(
				UsageIndicatorType.SIMPLE_INDICATOR,
				UsageIndicatorCategory.XQE_SUMMARY, "parseInputXML");

		v5QueryHandlerMisc = UsageTrackingService.getIndicator(
				UsageIndicatorType.SIMPLE_INDICATOR,
				UsageIndicatorCategory.XQE_SUMMARY, "V5QueryHandlerMisc");

		// Adapters are built last, so they are handed a QueryEngine that is obtained only after
		// the configuration and service initialization above.
		setupAdapters(QueryEngine.getInstance());
	}

	/**
	 * Builds serverURL as scheme + "://" + host + ":" + port + endpoint. The scheme and host come
	 * from the internalDispatcher URL, and the dispatcher's own port and path are ignored. For
	 * example, an https dispatcher on host h1 with http.port 9080 in bootstrap.properties and no
	 * configured endpoint gives https, h1, port 9080, then "/dataset-service/v1/datasets/soap".
	 */
	private void setupServerURL() {
		XQEConfiguration config = XQEConfigurationManager.getInstance()
				.getConfiguration(ServiceEnumeration.XQE);
		// Without the XQE configuration neither the port nor the endpoint can be read, so
		// construction fails.
		if (config == null) {
			throw new XQERuntimeException(new RuntimeException(
					"Failed to initialize the Query Service due to missing XQE Confiugration."));
		}

		InputStream input = null;
		Properties prop = new Properties();
		// Port precedence: http.port from bootstrap.properties wins, then
		// network.xqeService[@port], then 9301.
		int serverPort = config.getIntProperty("network.xqeService[@port]",
				DEFAULT_SERVER_PORT);
		try {
			input = new FileInputStream(SERVER_DIR + BOOTSTRAP_PROPERTIES);
			prop.load(input);
			String port = prop.getProperty("http.port");
			if (StringUtils.isEmpty(port)) {
				XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "InitTerm", LogLevel.INFO).log(
						"No http.port configured in bootstrap.properties.");
			} else {
				// A non-numeric http.port raises NumberFormatException, which the IOException
				// handler below does not catch, so it propagates out of the constructor.
				serverPort = Integer.parseInt(port);
			}
		} catch (IOException e) {
			XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "InitTerm", LogLevel.INFO).log(
					"Failed to get http.port from bootstrap.properties");
		} finally {
			// closeQuietly accepts the null left behind when the file could not be opened.
			IOUtils.closeQuietly(input);
		}

		String soapEndpoint = config.getStringProperty(
				"network.xqeService[@soapEndpoint]", DEFAULT_SOAP_ENDPOINT);

		StringBuilder url = new StringBuilder("");
		boolean urlResolved = true;
		ICCLConfiguration cclConfig = null;
		try {
			cclConfig = XQECCLConfigurationFactory.getInstance();
			String localDispatcher = cclConfig.getValue(INTERNAL_DISPATCHER_KEY,
					false);
			URL localDispatcherURL = new URL(localDispatcher);

			// Only an exact "https" protocol is kept; every other protocol is written as http.
			if (HTTPS_PROTOCOL.compareTo(localDispatcherURL.getProtocol()) == 0) {
				url.append(HTTPS_PROTOCOL);
			} else {
				// Default to http
				url.append(HTTP_PROTOCOL);
			}

			url.append("://");

			// Only the host is copied from the dispatcher URL; the port is added later from
			// serverPort.
			url.append(localDispatcherURL.getHost());

		} catch (CCLConfigurationException cclce) {
			urlResolved = false;
			XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "InitTerm", LogLevel.WARN).log(
					"Unable to read internalDispatcher's URL from cclconfig. Falling back to auto resolution.",
					cclce);
		} catch (MalformedURLException murle) {
			urlResolved = false;
			XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "InitTerm", LogLevel.WARN).log(
					"Detected malformed internalDispatcher's URL from cclconfig. Falling back to auto resolution.",
					murle);
		}
		
		// Fallback path: the scheme is always http and the host is this machine's name. If that
		// name cannot be resolved, construction fails.
		if (!urlResolved) {
			// failed to get URL cclconfig so build part of it from scratch.
			// set the part that does not depend on the cclconfig
			url = new StringBuilder("http://");

			// set the host name by looking it up.
			try {
				url.append(InetAddress.getLocalHost().getHostName());
			} catch (UnknownHostException e) {
				throw new XQERuntimeException(
						XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, e,
						"Unable to determine server name");
			}
		}

		// add finish the rest of the URL
		url.append(":").append(serverPort).append(soapEndpoint);
		// The static field is overwritten on every construction, replacing any value set earlier
		// through setServerURL.
		serverURL = url.toString();

		XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "InitTerm", LogLevel.INFO).log(
				"XQE Server Path: " + serverURL);
	}

	/**
	 * Returns instance
	 */
	public synchronized static V5QueryHandler getInstance() {
		// Synchronized, so concurrent first calls build only one instance; if the constructor
		// throws, instance stays null and a later call tries again.
		if (instance == null)
			instance = new V5QueryHandler();

		return instance;
	}

	/**
	 * This function receives the V5 command, enters XQE and returns the result.
	 */
	@Override
	public ResponseAdapter execute(InputStream bis) {
		// Stream-only entry point; no servlet request is attached to the RequestEnvironment.
		return execute(bis, null);
	}

	public ResponseAdapter execute(InputStream bis, HttpServletRequest servletRequest) {
		// Returned at the end. It holds either the recorded normal or fault response, or the fault
		// built by the outer catch; early returns inside the try bypass it.
		ResponseAdapter responseAdapter = null;
		BIBusEnvelope requestEnvelope = null;
		boolean canReceiveDetailedErrors = false;

		if (perfLogger.isOn())
			perfLogger
			.log(OperationEnum.START, "Start of V5QueryHandler->execute()."); //$NON-NLS-1$

		// A single stopwatch is restarted at each phase and its elapsed time is added to an
		// indicator. The same object is also handed to RequestMetrics below, so later restarts
		// affect what the metrics see.
		HighPrecisionStopWatch timer = new HighPrecisionStopWatch(true);

		// Entered before anything that can fail and exited in the outer finally on every path.
		TraceContext traceContext = TraceContext.enter();

		try {
			String planKey = null;
			try {
				// The key builder wraps the stream, the envelope is parsed through it, and the
				// plan key is read only after parsing. A parse error becomes
				// GEN_UnableToParseRequest, which the outer catch turns into a fault.
				V5QueryPlanKeyBuilder bisKeyBuilder = new V5QueryPlanKeyBuilder(
						bis);
				requestEnvelope = new BIBusEnvelope(bisKeyBuilder);
				planKey = bisKeyBuilder.getPlanKey();
			} catch (SOAPException e) {
				throw new XQERuntimeException(
						XQEMessageKeys.GEN_UnableToParseRequest, e);
			} finally {
				// The parse time is recorded even when parsing fails.
				parseInputXML.add(timer.getElapsedTimeInMilliseconds());
			}

			// Started after parsing, so the request duration reported to RequestMetricsManager
			// excludes parse time.
			HighPrecisionStopWatch totalRequstTime = new HighPrecisionStopWatch(
					true);
			timer.start();

			// The first child of the body is taken as the command. An empty body makes next()
			// throw, and the outer catch returns a fault.
			Element requestTypeElement = (Element) requestEnvelope.getBody()
					.elementIterator().next();
			if (planKey != null) {
				// The plan key is attached to the command element as a V5CommandPlanKey child with
				// a value attribute, so the adapter receives it inside the command.
				Element keyElement = DocumentHelper
						.createElement("V5CommandPlanKey");
				keyElement.addAttribute("value", planKey);
				requestTypeElement.add(keyElement);
			}

			String requestType = requestTypeElement.getName();
			if("configure".equalsIgnoreCase(requestType)){
				System.out.println("Configure Request Detected.");
			}

			// Now request type is known
			ZipiBridge.appendAction(requestType);

			// Look up the correct QueryAdapter
			RequestAdapter requestAdapter = getRequestAdapter(requestType);
			// A queryServiceSessionContext child of the body means the caller manages a session.
			// Its id attribute and create flag select or create the SessionContext.
			Element queryServiceSessionContextElement = extractQueryServiceSessionContextElement(requestEnvelope);
			boolean isSessionContextManagedByUser = (null != queryServiceSessionContextElement);
			String queryServiceSessionContextID = XMLUtils
					.extractIDAttribute(queryServiceSessionContextElement);
			boolean createQueryServiceSessionContext = extractCreateAttribute(queryServiceSessionContextElement);

			Element header = requestEnvelope.getBIBusHeader();
			// "Empty" means the header element has no child elements. An empty header in session
			// mode is replaced by the session's stored header; a non-empty one becomes the
			// session's stored header for later requests.
			boolean bReceivedEmptyHeader = (header.elements().size() == 0);
			SessionContext sc = null;
			if (isSessionContextManagedByUser) {
				sc = QueryEngine.getInstance().createOrGetSessionContext(
						queryServiceSessionContextID, createQueryServiceSessionContext);

				if (bReceivedEmptyHeader) {
					// header can be null as a caller may have not specified, take
					// the one from the session
					header = sc.getBIBusHeader();
					if (header == null) {
						throw new MissingBiBusHeaderException();
					}
					// Cloned and detached so the envelope and the session never share one DOM
					// node, since a dom4j node can have only one parent.
					header = (Element) header.clone();
					header.detach();
					requestEnvelope.setBIBusHeader(header);
				} else {
					// header must not be null, worry about stealing it from the
					// request envelope later
					// clone it.
					header = (Element) header.clone();
					header.detach();
					sc.setBIBusHeader(header);
				}

				// Sanity check
				sanityCheckForCAMPassport(requestEnvelope);

			}

			// Must be done now that the header is established.
			extractSessionLoggingCookieAndSetUpLoggingContext(header);


			
			// With a session, this also attaches reqEnv to the session; the outer finally detaches
			// it again.
			RequestEnvironment reqEnv = createRequestEnvironment(
					requestEnvelope, sc, requestType);
			
			if(servletRequest != null) {
				reqEnv.setHttpServletRequest(servletRequest);
			}
			
			UsageSummaryContext.setReportName(reqEnv.getReportName());

			RequestMetrics reqMetrics = reqEnv.getRequestMetrics();
			// Shares the phase timer with the request metrics.
			reqMetrics.setRequestTimer(timer);

			LoggingOverrides logOverrides = reqEnv.getLoggingOverrides();
			if (null != logOverrides) {
				traceContext.createCustomAppenders(logOverrides, sc);
			}
			// Only the exact, case-sensitive value "true" enables connection resolution; any other
			// value or a missing attribute leaves the default.
			String resolveConnectionValue = requestTypeElement
					.attributeValue("resolveConnection");
			if (resolveConnectionValue != null
					&& resolveConnectionValue.equals(TRUE))
				reqEnv.setResolveConnection(true);

			// Tags trace output with the request id so log lines from one request can be
			// correlated.
			traceContext.addAttribute("requestId", reqEnv.getRequestID());
			// Paired with MetricsService.endRequest in the finally around adapter execution.
			MetricsService.startRequest(reqEnv);

			// Set when the request has to be answered with a SOAP fault.
			SOAPFaultResponseAdapter soapFaultResponseAdapter = null;

			// Create the Execution Environment.
			ExecutionEnvironment executionEnvironment = reqEnv
			.getExecutionEnvironment();
			// Binds the execution environment to the current thread; the outer finally exits it.
			ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext
			.enter(executionEnvironment);

			MultiRequestContext multiRequestContext = null;

			// try-finally to exit the execution environment context no matter what happens.
			try {
				// Without a caller-managed session no session configuration happens here, and the
				// multi-request context below is whatever the execution environment already holds,
				// possibly none.
				if (isSessionContextManagedByUser) {
					// If a session context was started, this is either the first
					// request, or a subsequent request that joins an already
					// started session context.
					QueryEngine.getInstance().configureSessionAndMultiRequestContext(
							reqEnv, sc, requestAdapter.requiresMultiRequestContext());
				}

				multiRequestContext = executionEnvironment
				.getMultiRequestContextNoThrow();
				if (null != multiRequestContext) {
					// Concurrent use is only logged; the request still proceeds and marks the
					// context in use.
					if (multiRequestContext.isInUse()) {
						// There is a potential for concurrent access to the
						// MultiRequestContext.
						// For now, this is an error
						mErrorLogger.log(
								LogLevel.ERROR,
								"Detected concurrent access to MultiRequestContext with id="
								+ multiRequestContext.getIDSString());
					}
					// The in-use flag and the reference count are reset and decremented in the
					// matching finally, whatever happens during execution.
					multiRequestContext.setInUse(true);
					multiRequestContext.incrementRefCount();
					// When log collection is enabled for this request, usage tracking records per
					// report.
					if( CollectXQELogs.isLoggingEnabled( reqEnv ) ){
						UsageTrackingService.setRecordPerReport( true );
					}
				}

				// Records setup time from the end of parsing up to this point.
				v5QueryHandlerMisc.add(timer.getElapsedTimeInMilliseconds());

				try {
					timer.start();

					// Computed before execution so that any fault built later knows whether
					// internal details may be shown. A failure earlier than this leaves the value
					// false.
					canReceiveDetailedErrors = canReceiveDetailedErrors(requestEnvelope);


					requestAdapter.registerCancelable(reqEnv);

					// in order for cancel request to get correctly executed we
					// must NOT
					// register cancel request under associated context
					if (!requestAdapter.getOperationName().equals("cancel")) {

						DQThreadContext.getInstance().addRequestThread(
								reqEnv.getRequestID(), Thread.currentThread());
					}
					// A missing connection element is stored as null.
					Element connectionElement = requestTypeElement.element("connection");
					reqEnv.getExecutionEnvironment().setConnectionElement(connectionElement);

					// Execute the request.
					try {
						logV5Request(reqEnv,
								requestTypeElement.getName());

						// Reject the request with a SERVER_BUSY fault when the
						// resource monitor refuses it.
						if (!ResourceMonitor.beginRequest( requestType,sc )) {
							Fault fault = new Fault(SERVER_BUSY_FAULT);
							String message = XQEMessages.getMessage(XQEMessageKeys.GEN_SystemBusy,
									XQEMessages.getCurrProductLocale());
							fault.setDetailMessasge(message);
							soapFaultResponseAdapter = new SOAPFaultResponseAdapter(fault, false);
							return logV5Response(reqEnv, requestType,
									soapFaultResponseAdapter, null);
						}
						// The session flag decides, together with the adapter's own settings,
						// whether execution is serialized on the session lock.
						responseAdapter = executeRequestInSequence(requestAdapter, reqEnv, isSessionContextManagedByUser );

						if (isSessionContextManagedByUser) {
							// XQE is in charge of QueryServiceSessionContext IDs
							insertSessionContextID(responseAdapter
									.getSOAPResponse(), queryServiceSessionContextID);
						}

					} catch (Throwable throwable) {
						// Any throwable from logging, the busy check, execution or id insertion
						// becomes a SOAP fault; the finally blocks run before the value is
						// returned.
						soapFaultResponseAdapter = logThrowableAndBuildSOAPFault(throwable, canReceiveDetailedErrors);
						return logV5Response(reqEnv, requestType,
								soapFaultResponseAdapter, throwable);
					}finally{
						MetricsService.endRequest(reqEnv);
						ResourceMonitor.endRequest(sc);
						// Collect metrics regarding which query commands
						// (ex getData, getServer, etc.) are being executed.
						IUsageIndicator ind = UsageTrackingService.getIndicator(
								UsageIndicatorType.SIMPLE_INDICATOR,
								UsageIndicatorCategory.XQE_SUMMARY, requestAdapter.getOperationName() );
						ind.add( timer.getElapsedTimeInMilliseconds() );
					}


					timer.start();

					// An adapter that returns nothing is answered with an internal-error fault
					// naming the adapter class.
					if (null == responseAdapter) {
						XQERuntimeException faultExcep = new XQERuntimeException(
								XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
								"XQEDispatchHandler.invokeImpl requires responseAdapter"
								+ " (requestAdapter class: "
								+ requestAdapter.getClass() + ")");

						Fault fault = faultExcep.getFault();
						soapFaultResponseAdapter = new SOAPFaultResponseAdapter(
								fault, canReceiveDetailedErrors);
						return logV5Response(reqEnv, requestType,
								soapFaultResponseAdapter, faultExcep);
					}

					BIBusEnvelope responseEnvelope = (BIBusEnvelope) responseAdapter
					.getSOAPResponse();
					// A missing envelope is replaced by an empty one here, so the header transfer
					// below has an envelope to write into.
					if (responseEnvelope == null) {
						// Just enough stuff to allow everything else to proceed
						// on in fault world.
						responseEnvelope = new BIBusEnvelope();
					}

					// Transfer over the correct BIBusHeader
					if (!bReceivedEmptyHeader) {
						header = requestEnvelope.getBIBusHeader();
						header = (Element) header.clone();
						header.detach();
						responseEnvelope.setBIBusHeader(header);
					}

					v5QueryHandlerMisc.add(timer.getElapsedTimeInMilliseconds());

				} finally {

					// Cancel requests were never registered with DQThreadContext, so they are not
					// removed either.
					if (!requestAdapter.getOperationName().equals("cancel")) {
						DQThreadContext.getInstance().removeThread(
								reqEnv.getRequestID(), Thread.currentThread());
					}

					// Release multi request context ref count.
					if (null != multiRequestContext) {
						multiRequestContext.setInUse(false);
						multiRequestContext.decrementRefCount();
					}

				}

				// Return to caller.
				responseAdapter = logV5Response(reqEnv, requestType,
						responseAdapter, null);

				// Do RequestMetrics and UsageTracking accounting
				RequestMetrics rm = reqEnv.getRequestMetrics();
				// Duration runs from the end of parsing to here.
				rm.setRequestDuration(totalRequstTime
						.getElapsedTimeInMilliseconds());
				rm.setReportName(reqEnv.getReportName());
				RequestMetricsManager.getInstance().requestFinished(rm);

			} finally {
				try {
					// Detaches the finished RequestEnvironment from the session before the
					// execution context is left.
					if (sc != null)
						sc.setRequestEnvironment(null);
					executionEnvironmentContext.exit();
				} catch (XQERuntimeException exitException) {
					// A fault already built for this request is kept; otherwise the exit exception
					// becomes the fault, tagged with the request's product locale. Returning from
					// this finally replaces whatever the try block was about to return or throw.
					if (null == soapFaultResponseAdapter) {
						Fault fault = exitException.getFault();
						// Attach the locale information to the fault.
						setupFaultLocale(fault, reqEnv.getProductLocale());

						soapFaultResponseAdapter = new SOAPFaultResponseAdapter(
								fault, canReceiveDetailedErrors);
					}
					return logV5Response(reqEnv, requestType,
							soapFaultResponseAdapter, exitException);
				}
			}
			// Shutdown handling runs only after the response has been built; with no listener
			// registered, nothing more happens here.
			if ("shutdown".equals(requestType)) {
				mErrorLogger.log("Shutdown request received.");
				if (mServerListener != null) {
					mServerListener.shutdown();
				}
			}

		} catch (Throwable throwable) {
			// Catches failures that occur before the execution environment exists, including parse
			// errors, unknown commands and missing headers; the detailed-errors flag may still be
			// false here.
			responseAdapter = logThrowableAndBuildSOAPFault(throwable, canReceiveDetailedErrors);
		} finally {
			traceContext.exit();
		}

		if (perfLogger.isOn())
			perfLogger
			.log(OperationEnum.END, "End of V5QueryHandler->execute()."); //$NON-NLS-1$

		return responseAdapter;
	}

	/**
	 * For every item in hdrSession/cookieVars whose name is ba-logging-session, passes the item's
	 * value text to GlugLoggingContext together with the current MDC adapter. If the hdrSession or
	 * cookieVars section is missing, nothing happens.
	 */
	private void extractSessionLoggingCookieAndSetUpLoggingContext(
			Element header) {
		Element hdrSession = header.element(BIBUS_HDR_SESSION);
		if (null != hdrSession) {
			Element cookieVars = hdrSession.element(BIBUS_COOKIE_VARS);
			if (null != cookieVars) {
				List<Element> items = cookieVars.elements(ITEM);
				// Matching items are applied in document order; the name comparison is exact.
				for (Element item : items) {
					Element name = item.element(BIBUS_NAME);
					if (null != name
							&& name.getText().equals(SESSION_LOGGING_COOKIE)) {
						Element value = item.element("value");
						String valueText = value.getText();
						if (valueText != null) {
							MDCAdapter mdc = MDC.getMDCAdapter();
							GlugLoggingContext.setupLoggingControl(mdc, valueText);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs the adapter with the unused header variables removed, then restores them onto the
	 * response. Execution is serialized only when the session is caller-managed, the adapter needs
	 * a multi-request context, and the adapter asks for sequencing. In that case it takes the
	 * session's lock object, so requests of one session run one at a time while other sessions are
	 * unaffected.
	 */
	private static ResponseAdapter executeRequestInSequence(RequestAdapter requestAdapter, RequestEnvironment reqEnv, boolean isSessionContextManagedByUser) throws IOException, XQEException {
		ResponseAdapter responseAdapter = null;

		// we must ignore the formFieldVars on input and copy them back on the
		// output
		if (perfLogger.isOn())
			perfLogger
			.log(OperationEnum.START, "Start of V5QueryHandler->executeRequestInSequence()."); //$NON-NLS-1$

		boolean sequentializeRequest = (isSessionContextManagedByUser
				&& requestAdapter.requiresMultiRequestContext() && requestAdapter
				.sequentializeRequestsInSession());

		// Detaches the ignored items from the request header. For example, formFieldVars holding
		// ui.spec, conversation and x leaves only x for the adapter; the other two are appended to
		// the response's formFieldVars afterwards.
		List<Node> formFieldVars      = cleanUpHeaders(reqEnv.getBibusHeader(), BIBUS_FORM_FIELD_VARS, UNUSED_FORM_FIELD_VARS);
		List<Node> environmentVars    = cleanUpHeaders(reqEnv.getBibusHeader(), BIBUS_ENVIRONMENT_VARS, UNUSED_ENVIRONMENT_VARS);

		try{
			if (sequentializeRequest) {
				SessionContext sessionContext = reqEnv.getExecutionEnvironment()
				.getMultiRequestContext().getSessionContext();
				Object lockObject = sessionContext.getSequentailLockObject();
				synchronized (lockObject) {
					responseAdapter = requestAdapter.executeRequest(reqEnv);
				}
			} else {
				responseAdapter = requestAdapter.executeRequest(reqEnv);
			}
		}finally{
			// Runs even when the adapter throws; the exception still propagates after the
			// variables are restored. If the response header lacks the matching section, the
			// detached items are dropped.
			if(responseAdapter != null && responseAdapter.getSOAPResponse() != null){
				attachVars(responseAdapter.getSOAPResponse().getHeader(), formFieldVars, BIBUS_FORM_FIELD_VARS);
				attachVars(responseAdapter.getSOAPResponse().getHeader(), environmentVars, BIBUS_ENVIRONMENT_VARS);
			}
		}
		if (perfLogger.isOn())
			perfLogger
			.log(OperationEnum.END, "End of V5QueryHandler->executeRequestInSequence()."); //$NON-NLS-1$        

		return responseAdapter;
	}


	/**
	 * Returns the detached item elements in document order. A missing header, session section or
	 * variable section yields an empty list. Names are matched exactly against the list with
	 * List.contains.
	 */
	private static List<Node> cleanUpHeaders(Element bibusHeader, String variable, List<String> unUsed){
		List<Node> detachedVars = new LinkedList<Node>();
		if (bibusHeader != null) {
			Element hdrSession = bibusHeader.element(BIBUS_HDR_SESSION);
			if (hdrSession != null) {
				Element elem = hdrSession.element(variable);
				if (elem != null) {
					List<Element> vars = elem.elements("item");
					if (vars != null) {
						Iterator varIt = vars.iterator();
						while (varIt.hasNext()) {
							Element eVar = (Element) varIt.next();
							Element name = eVar.element("name");
							if (name != null) {
								String text = name.getText();
								if (text != null) {
									if (unUsed.contains(text)) {
										detachedVars.add(eVar.detach());
									}
								}
							}
						}
					}
				}
			}
		}
		return detachedVars;
	}
	
	/**
	 * Appends the given nodes at the end of the named section in the header's hdrSession. If the
	 * header or the section is missing, the nodes are not added anywhere.
	 */
	private static void attachVars(Element bibusHeader, List<Node> vars, String variable) {
		if (bibusHeader != null) {
			Element hdrSession = bibusHeader.element(BIBUS_HDR_SESSION);
			if (hdrSession != null) {
				Element fVars = hdrSession.element(variable);
				if (fVars != null) {
					for (Node node : vars) {
						fVars.add(node);
					}
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive lookup in the adapter map. An unknown name throws an internal-error
	 * exception that includes the name.
	 */
	public RequestAdapter getRequestAdapter(String requestType)
	throws XQERuntimeException {
		RequestAdapter requestAdapter = requestTypeLookup
		.get(requestType);
		if (null == requestAdapter) {
			throw new XQERuntimeException(
					XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"No adapter for " + requestType);
		}
		return requestAdapter;
	}

	/**
	 * Looks only at direct children of the body, so the session element is a sibling of the
	 * command element. Returns null when there is no body or no such child.
	 */
	private static Element extractQueryServiceSessionContextElement(
			BIBusEnvelope requestEnvelope) {
		Element bodyElement = requestEnvelope.getBody();
		Element queryServiceSessionContextElement;
		if (null != bodyElement) {
			queryServiceSessionContextElement = requestEnvelope.getBody().element(
					QUERY_SERVICE_SESSION_CONTEXT);
		} else {
			queryServiceSessionContextElement = null;
		}
		return queryServiceSessionContextElement;
	}

	/**
	 * Returns true only for create="true". A missing element, a missing attribute or any other
	 * non-empty value gives false, so "TRUE" gives false. An empty attribute is rejected with an
	 * internal-error exception.
	 */
	private static boolean extractCreateAttribute(
			Element queryServiceSessionContextElement) {
		boolean createAttribute;

		// A sessionContext element indicates that the client is using XQE
		// sessions.
		if (null != queryServiceSessionContextElement) {
			String createAttributeString = queryServiceSessionContextElement
			.attributeValue(CREATE);
			// Ok, so a QueryServiceSessionContext element was there,
			// but no create attribute. Default the create attribute to false.
			if (null != createAttributeString) {
				// An empty create attribute is suspicious... don't allow it.
				if (0 == createAttributeString.length())
					throw new XQERuntimeException(
							XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
							"0 == createAttributeString.length()");
				createAttribute = createAttributeString.equals(TRUE) ? true
						: false;
			} else {
				createAttribute = false;
			}
		} else {
			createAttribute = false;
		}

		return createAttribute;
	}

	/**
	 * Appends a queryServiceSessionContext element carrying the id to the response body; with no
	 * envelope or no body nothing is written.
	 */
	private static void insertSessionContextID(
			SOAPEnvelope responseEnvelope,
			String queryServiceSessionContextID) {
		if (null != responseEnvelope) {
			Element bodyElement = responseEnvelope.getBody();
			if (null != bodyElement) {
				Element sessionContextElement = bodyElement
				.addElement(QUERY_SERVICE_SESSION_CONTEXT);
				sessionContextElement.addAttribute(ID,
						queryServiceSessionContextID);
			}
		}
	}

	/**
	 * XQE exceptions carry their own log level; any other throwable is treated as ERROR.
	 */
	private static LogLevel getExceptionLogLevel(Throwable throwable) {
		LogLevel logLevel = LogLevel.ERROR;

		if (throwable instanceof XQEException) {
			logLevel = ((XQEException) throwable).getLogLevel();
		} else if (throwable instanceof XQERuntimeException) {
			logLevel = ((XQERuntimeException) throwable).getLogLevel();
		}

		return logLevel;
	}

	/**
	 * Logs the throwable once, then maps it to a fault. An out-of-memory error anywhere in the
	 * cause chain is wrapped specially. An ISOAPFault is used as it is, and anything else becomes
	 * GEN_UnexpectedException. For callers without the canReceiveDetailedErrors capability,
	 * internal errors other than out-of-memory are replaced by a generic internal-exception fault.
	 */
	private SOAPFaultResponseAdapter logThrowableAndBuildSOAPFault(
			Throwable throwable, boolean canReceiveDetailedErrors) {

		// For any non-compliance errors, need to log the exception with
		// the parameter logger, but the exception should only be logged once
		// and since the non-compliance error was originally logged when created
		// only need to log this if the level has been INFO only.
		if (parametersLogger.isOn(getExceptionLogLevel(throwable))
				&& throwable instanceof UnresolvedParameterException) {
			if (parametersLogger.isOn(LogLevel.INFO)) {
				parametersLogger.log(CAUGHT_ERROR, throwable);
			}
		} else if (mErrorLogger.isOn(getExceptionLogLevel(throwable))) {
			mErrorLogger.log(CAUGHT_ERROR, throwable);
		}

		// Caught "throwable" is not necessarily an RuntimeException, so in
		// order to get *some* kind of
		// predictable RuntimeException behavior, we wrap it.
		ISOAPFault iSOAPFault;

		// if throwable or any of its causes is an OOM error, wrap it in a
		// XQERuntimeException so that a Fault containing an appropriate message
		// can be extracted
		if (XQERuntimeException.isOomError(throwable)) {
			iSOAPFault = XQERuntimeException.wrapOomError(throwable);
		} else if (throwable instanceof ISOAPFault) {
			iSOAPFault = (ISOAPFault) throwable;
		} else {
			iSOAPFault = new XQERuntimeException(
					XQEMessageKeys.GEN_UnexpectedException, throwable);
		}

		// If the user cannot receive detailed errors, and the created
		// iSOAPFault is for internal errors,
		// then set the detailed iSOAPFault back to a generic message.
		if (!canReceiveDetailedErrors
				&& XQEMessages.isInternalException((Throwable) iSOAPFault)
				&& !XQERuntimeException
				.isOomError((Throwable) iSOAPFault)
		) {
			iSOAPFault = new XQERuntimeException(
					XQEMessageKeys.GEN_InternalException);
		}
		// Update the metrics collector, so it can record the critical
		// Failures.
		if (XQEExceptionUtils
				.isCriticalSOAPFault(iSOAPFault)) {
			MetricsManager
			.incrementCounter("NumberOfCriticalFailures");
		}

		Fault fault = iSOAPFault.getFault();
		return new SOAPFaultResponseAdapter(fault, canReceiveDetailedErrors);
	}

	/**
	 * Builds the per-request environment. With a session, the environment shares the session's
	 * cancelable-request registry and records the session id. The engine configures it before
	 * parameters are extracted from the command. Finally the session is pointed at the new
	 * environment, which the callers clear when the request ends.
	 */
	private static RequestEnvironment createRequestEnvironment(
			BIBusEnvelope requestEnvelope, SessionContext sessionContext,
			String requestType) {
		RequestEnvironment reqEnv;
		// Body must equal command element, for now.
		Element requestBody = requestEnvelope.getBody();
		Element commandElement = RequestEnvironment
		.getCommandElement(requestBody);

		if (sessionContext != null) {
			reqEnv = new RequestEnvironment(requestEnvelope, sessionContext
					.getCancelableRequestRegistry());

			// Set session ID
			reqEnv.setSessionContextID(sessionContext.getSessionContextID());

		} else {
			reqEnv = new RequestEnvironment(requestEnvelope);
		}

		Element header = requestEnvelope.getBIBusHeader();
		String dqaLoggingPref = QueryEngineLoggingUtils
		.getDQALoggingPreference(header);

		if (dqaLoggingPref != null) {
			// The DQA logging preference must be a decimal integer string; Integer.valueOf throws
			// NumberFormatException otherwise.
			reqEnv.setDQALoggingPreference(Integer.valueOf(dqaLoggingPref));
		}
		reqEnv.setOperationName(requestType);

		QueryEngine.getInstance().configureRequestEnvironment(reqEnv);

		// Extract the parameter information.
		reqEnv.extractParametersFromCommand(requestEnvelope, commandElement);

		if (sessionContext != null) {
			// Attach reqEnv to sessionContext.
			sessionContext.setRequestEnvironment(reqEnv);
		}

		// Handle info

		Element info = requestEnvelope.getBody().element("info");
		// The clone is what is detached, so the original info element stays in the body and reqEnv
		// receives an independent copy.
		if (info != null) {
			// Clone info
			info = (Element) info.clone();
			// Detach from parent
			info.detach();
			// Attach info to reqEnv
			reqEnv.setInfo(info);
		}
		// Logging overrides are initialized last, after the parameters and info have been placed
		// on reqEnv.
		reqEnv.initializeLoggingOverrides();
		return reqEnv;
	}

	/**
	 * Replaces the fault's message context with a new one whose only property set here is
	 * "locale".
	 */
	private static void setupFaultLocale(Fault aFault, Locale aLocale) {
		MessageContext messageContext = new MessageContextImpl();
		messageContext.setProperty("locale", aLocale);
		aFault.setMessageContext(messageContext);
	}

	/**
	 * Overrides the server URL.
	 * @param url
	 */
	public static void setServerURL(String url) {
		// Static and unsynchronized. A value set before the first getInstance is overwritten when
		// the constructor runs setupServerURL.
		serverURL = url;
	}


	public static String getServerURL() {
		// Returns null if neither construction nor setServerURL has run yet.
		return serverURL;
	}


	// Log the start of a request
	private void logV5Request(RequestEnvironment reqEnv, String requestType) {

		// Log request
		if (ipfAuditLogger.isOn(LogLevel.INFO)
				|| mV5RequestLogger.isOn(LogLevel.INFO)) {
			String reportName = reqEnv.getReportName();
			StringBuilder buffer = new StringBuilder("Started executing \""); //$NON-NLS-1$
			buffer.append(requestType).append(STR_REQUEST); //$NON-NLS-1$
			buffer.append(STR_FOR_REPORT).append(reportName).append(STR_DOT); //$NON-NLS-1$ //$NON-NLS-2$
			String data = buffer.toString();

			// IPF Auditing
			ipfAuditLogger.log(
					LogLevel.INFO,
					OperationEnum.REQUEST,
					XQEMessageKeys.ADT_ReceivedRequest,
					requestType, reportName);

			// SRE/SQL debugging
			mV5RequestLogger.log(LogLevel.INFO, OperationEnum.START, data);

			if (ipfAuditLogger.isOn(LogLevel.TRACE)
					|| mV5RequestLogger.isOn(LogLevel.TRACE)) {
				String request = null;
				// Serialization failures are swallowed so that logging can never fail the request.
				try {
					request = reqEnv.getRequestEnvelope().getAsString();
				} catch (Throwable throwable) {
					// Deliberately Empty
				}

				if (null != request) {
					ipfAuditLogger.log(LogLevel.TRACE,
							OperationEnum.REQUEST, request);
					mV5RequestLogger.log(LogLevel.TRACE, request);
				}
			}
		}

		// Begin Request Recording
		QueryEngine.getInstance().getRequestRecorder().startRequest(requestType,
				reqEnv.getRequestID(), reqEnv.getRequestEnvelope());

	}

	/**
	 * Logs the outcome according to whether the adapter is a fault, then ends the request
	 * recording and returns the recorder's result. Every caller returns that result, so the
	 * recorder may substitute the response.
	 */
	private ResponseAdapter logV5Response(RequestEnvironment reqEnv,
			String requestType, ResponseAdapter responseAdapter,
			Throwable faultException) {

		StringBuilder buffer = new StringBuilder();

		// Log a SOAP fault or a normal response, according to the
		// log filter settings (ie WRN, ERR, etc)
		boolean isFault = responseAdapter instanceof SOAPFaultResponseAdapter;
		if (isFault) {
			SOAPFaultResponseAdapter adapter = (SOAPFaultResponseAdapter) responseAdapter;
			if (ipfAuditLogger.isOn(LogLevel.INFO)) {
				String reportName = reqEnv.getReportName();

				// IPF Auditing
				ipfAuditLogger.log(LogLevel.INFO,
						OperationEnum.RESPONSE,
						XQEMessageKeys.ADT_ReturnSOAPFault,
						adapter
						.getLocalizedMessage(XQEMessages
								.getCurrProductLocale()),
								requestType, reportName);
			}

			// Without an exception, for example for a SERVER_BUSY refusal, fault logging is gated
			// at ERROR.
			LogLevel exceptionFaultLogLevel = LogLevel.ERROR;
			if (faultException != null) {
				exceptionFaultLogLevel = getExceptionLogLevel(faultException);
			}

			// For any non-compliance errors, need to log the fault with
			// the parameter logger, but the exception should only be logged once
			// and since the non-compliance error was originally logged when
			// created
			// only need to log this if the level has been INFO only.
			if (parametersLogger.isOn(exceptionFaultLogLevel)
					&& faultException instanceof UnresolvedParameterException) {
				if (parametersLogger.isOn(LogLevel.INFO)) {
					buffer.append(SOAP_FAULT).append(requestType).append(
							'"');

					parametersLogger
					.log(LogLevel.INFO, buffer.toString());

					if (null != responseAdapter.getSOAPResponse()) {
						parametersLogger
						.log(LogLevel.INFO, responseAdapter
								.getSOAPResponse()
								.toString());
					}
				}
			} else if (mV5ResponseLogger.isOn(exceptionFaultLogLevel)) {
				buffer.append(SOAP_FAULT).append(requestType).append(
						'"');

				// SRE/SQL debugging
				if (mV5ResponseLogger.isOn(LogLevel.INFO))
					mV5ResponseLogger
					.log(LogLevel.ERROR, OperationEnum.END, buffer.toString());
				else
					mV5ResponseLogger.log( LogLevel.ERROR,
							buffer.toString());

				// Log the full SOAP Fault
				if (null != responseAdapter.getSOAPResponse()) {
					mV5ResponseLogger.log( LogLevel.ERROR,
							responseAdapter.getSOAPResponse()
							.toString());
				}
			}

		} else {

			// IPF Auditing
			if (ipfAuditLogger.isOn(LogLevel.INFO)) {
				String reportName = reqEnv.getReportName();
				ipfAuditLogger.log(LogLevel.INFO,
						OperationEnum.RESPONSE,
						XQEMessageKeys.ADT_ReturnResponse,
						requestType, reportName);
			}

			// SRE/SQL debugging
			if (mV5ResponseLogger.isOn(LogLevel.INFO)) {
				buffer
				.append("V5QueryHandler returning normally for request type \"") //$NON-NLS-1$
				.append(requestType).append('"');
				mV5ResponseLogger.log(LogLevel.INFO, OperationEnum.END, buffer
						.toString());
			}

			// The full response envelope is logged only at TRACE.
			if (mV5ResponseLogger.isOn(LogLevel.TRACE)) {
				if (null != responseAdapter.getSOAPResponse()) {
					mV5ResponseLogger.log(LogLevel.TRACE, responseAdapter
							.getSOAPResponse().toString());
				}
			}
		}

		return QueryEngine.getInstance().getRequestRecorder().endRequest(responseAdapter, isFault);
	}

	/**
	 * This method map CommandType and appropriate adapter by instantiating
	 * adapters during construction.
	 * 
	 * @param aEngine
	 */
	protected void setupAdapters(QueryEngine aEngine) {
		Map<String,RequestAdapter> tempMap = new HashMap<String,RequestAdapter>();

		RequestAdapter adapter = null;

		// prepare QuerySet
		adapter = new PrepareQuerySetRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// release Query Set
		adapter = new ReleaseQuerySetRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// execute
		adapter = new ExecuteRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// validate
		adapter = new ValidateRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// cancel
		adapter = new CancelRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// testDataSourceConnection
		adapter = new TestDataSourceConnectionRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// testDataSourceConnectionWithInfo
		adapter = new TestDataSourceConnectionWithInfoRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// get partial dataset
		adapter = new GetPartialDatasetRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// release Dataset
		adapter = new ReleaseDatasetRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// get detail queries
		adapter = new GetDetailQueriesRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// execute detail query
		adapter = new ExecuteDetailQueryRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// get parameters
		adapter = new GetParametersRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// executeMetadata
		adapter = new ExecuteMetadataRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// getProviderMetadata
		adapter = new ProviderMetadataRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// describeQuery
		adapter = new DescribeDataSourceQueryRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// update
		adapter = new UpdateRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// configure
		adapter = new ConfigureRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// getServer
		adapter = new GetServerRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// releaseSession
		adapter = new ReleaseSessionRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// keep alive sessions
		adapter = new KeepAliveSessionsAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// shutdown
		adapter = new ShutDownRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// runAdminCommand
		adapter = new RunAdminCommandRequestAdapter();
		adapter.setEngine(aEngine);
		tempMap.put(adapter.getOperationName(), adapter);

		// rolapCubeAdminCommand
		adapter = new ROLAPCubeAdminCommandRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		// The cube admin adapter is registered under these eleven fixed command names, not under
		// its own operation name.
		tempMap.put("getCubeState", adapter);
		tempMap.put("getCubeMetrics", adapter);
		tempMap.put("refreshCubeDataCache", adapter);
		tempMap.put("refreshCubeMemberCache", adapter);
		tempMap.put("refreshCubeSecurity", adapter);
		tempMap.put("restartCubes", adapter);
		tempMap.put("startCubes", adapter);
		tempMap.put("stopCubes", adapter);
		tempMap.put("pauseCubes", adapter);
		tempMap.put("incrementallyLoadCubes", adapter);
		tempMap.put("clearCubeWorkloadLog", adapter);
		// wait
		adapter = new WaitRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// rolapAdvisor
		adapter = new ROLAPAdvisorCommandRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();

		String[] aggregateAdvisorCommandNames = AggregateAdvisorConstants.AGGREGATE_ADVISOR_COMMAND_NAMES;
		// The advisor adapter serves every command name in the constant array; all of them share
		// one instance.
		for (String aggregateAdvisorCommandName : aggregateAdvisorCommandNames) {
			tempMap.put(aggregateAdvisorCommandName, adapter);
		}

		// FM Responses
		adapter = new FMRequestAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);
		// The FM adapter answers its own operation name and two more command names.
		tempMap.put( "validateV5", adapter);
		tempMap.put( "rolapGetMembers", adapter);

		// moser responses
		adapter = new MoserCommandAdapter();
		adapter.setEngine(aEngine);
		adapter.init();
		tempMap.put(adapter.getOperationName(), adapter);

		// Published only after every entry exists; execute and release read the map without
		// locking.
		requestTypeLookup = Collections.unmodifiableMap(tempMap);
	}

	protected static void sanityCheckForCAMPassport(
			BIBusEnvelope requestEnvelope) throws XQERuntimeException {
		// Rejects the request with an internal error when the envelope has no passport ID.
		if (null == requestEnvelope.getPassportID()) {
			throw new XQERuntimeException(
					XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"The CAM passport is not specified");
		}
	}

	/**
	 * Release RequestAdapters and ExecutionEnvironment
	 */
	@Override
	public void release() {
		synchronized (V5QueryHandler.class) {
			if (instance != null) {
				XQEService.terminate();
				instance = null;
			}
		}
		Iterator<RequestAdapter> adapters = requestTypeLookup.values()
		.iterator();
		while (adapters.hasNext()) {
			RequestAdapter adapter = adapters.next();
			adapter.release();
		}

		// A later getInstance builds a fresh instance with new adapters.
		DQThreadContext.getInstance().releaseInstance();
	}

	@Override
	public void registerServerListener(IServerListener listener) {
		// Replaces any earlier listener; null is allowed and means no listener.
		mServerListener = listener;
	}

	public IServerListener getServerListener() {
		return mServerListener;
	} 
	
	/**
	 * Returns true only when the header's user capability cache holds canReceiveDetailedErrors; a
	 * missing header or cache gives false.
	 */
	private boolean canReceiveDetailedErrors(BIBusEnvelope envelope) {

		BiBusHeader biBusHeader = envelope.getBiBusHeader();
		if (biBusHeader == null)
			return false;

		UserCapabilityCache userCapabilityCache = biBusHeader.getUserCapabilityCache();
		if (userCapabilityCache == null)
			return false;

		if (userCapabilityCache.hasItem("canReceiveDetailedErrors"))
			return true;

		return false;
	}

	// Executes a request received over the RSVP4J transport
	public ResponseAdapter executeRSVP4J(BIBusEnvelope requestEnvelope, String sessionContextID, boolean createSessionContext) {
		ResponseAdapter responseAdapter = null;
		boolean canReceiveDetailedErrors = false;

		if( perfLogger.isOn( ) )
			perfLogger.log( OperationEnum.START, "Start of V5QueryHandler->execute(). " ); //$NON-NLS-1$

		// No parsing happens here, so the timer is simply restarted below and parse time is never
		// recorded.
		HighPrecisionStopWatch timer = new HighPrecisionStopWatch( true );

		TraceContext traceContext = TraceContext.enter( );

		try {
			String requestType = null;
			HighPrecisionStopWatch totalRequstTime = new HighPrecisionStopWatch( true );
			timer.start( );

			// An empty body makes next() throw, and the exception propagates to the caller.
			Element requestTypeElement = ( Element ) requestEnvelope.getBody( ).elementIterator( ).next( );

			requestType = requestTypeElement.getName( );
			// Now request type is known
			ZipiBridge.appendAction(requestType);

			// Look up the correct QueryAdapter
			RequestAdapter requestAdapter = getRequestAdapter( requestType );

			Element header = requestEnvelope.getBIBusHeader( );
			boolean bReceivedEmptyHeader  = ( header.elements( ).size( ) == 0 );
			SessionContext sc = null;

			// Session handling is unconditional here, unlike execute, which depends on a session
			// element in the body.
			sc = QueryEngine.getInstance( ).createOrGetSessionContext(sessionContextID, createSessionContext);
			if ( bReceivedEmptyHeader ) {
				// header can be null as a caller may have not specified, take the one from the session
				header = sc.getBIBusHeader( );
				if ( header == null )
					throw new MissingBiBusHeaderException( );

				header = ( Element ) header.clone( );
				header.detach( ); 
				requestEnvelope.setBIBusHeader( header );

			} else {
				// header must not be null, worry about stealing it from the request envelope later
				// clone it.
				header = ( Element ) header.clone( );
				header.detach( );
				sc.setBIBusHeader( header );
			}

			// Sanity check
			sanityCheckForCAMPassport( requestEnvelope );

			RequestEnvironment reqEnv = createRequestEnvironment( requestEnvelope, sc, requestType );
			UsageSummaryContext.setReportName(reqEnv.getReportName());

			RequestMetrics reqMetrics = reqEnv.getRequestMetrics( );
			reqMetrics.setRequestTimer( timer );

			LoggingOverrides logOverrides = reqEnv.getLoggingOverrides( );
			if ( null != logOverrides ) {
				traceContext.createCustomAppenders( logOverrides, sc );
			}

			traceContext.addAttribute( "requestId", reqEnv.getRequestID() );
			MetricsService.startRequest( reqEnv );

			// Set when the request has to be answered with a SOAP fault.
			SOAPFaultResponseAdapter soapFaultResponseAdapter = null;

			// Create the Execution Environment.
			ExecutionEnvironment executionEnvironment = reqEnv.getExecutionEnvironment( );
			ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter( executionEnvironment );

			MultiRequestContext multiRequestContext = null;

			try {
				//We must have sessionContext at this point
				//no need to check for sessionContext management
				QueryEngine.getInstance( ).configureSessionAndMultiRequestContext(
						reqEnv, sc, requestAdapter.requiresMultiRequestContext( ) );

				multiRequestContext = executionEnvironment.getMultiRequestContextNoThrow( );
				if( null != multiRequestContext ) {
					if( multiRequestContext.isInUse( ) ) {
						// There is a potential for concurrent access to the MultiRequestContext.
						// For now, this is an error
						mErrorLogger.log( LogLevel.ERROR, "Detected concurrent access to MultiRequestContext with id= " + multiRequestContext.getIDSString( ) );
					}
					multiRequestContext.setInUse( true );
					multiRequestContext.incrementRefCount( );

					if( CollectXQELogs.isLoggingEnabled( reqEnv ) ){
						UsageTrackingService.setRecordPerReport( true );
					}
				}

				v5QueryHandlerMisc.add( timer.getElapsedTimeInMilliseconds( ) );

				try {
					timer.start( );

					canReceiveDetailedErrors = canReceiveDetailedErrors( requestEnvelope );
					requestAdapter.registerCancelable( reqEnv );

					// Marks the environment as coming from RSVP4J before the adapter runs.
					reqEnv.setRSVP4J(true);
					// in order for cancel request to get correctly executed we must NOT
					// register cancel request under associated context
					if(!requestAdapter.getOperationName().equals("cancel")) {
						DQThreadContext.getInstance().addRequestThread(reqEnv.getRequestID(), Thread.currentThread());
					}
					Element connectionElement = requestTypeElement.element("connection");

					reqEnv.getExecutionEnvironment().setConnectionElement(connectionElement);

					try {

						logV5Request( reqEnv, requestTypeElement.getName( ) );

						// Reject the request with a SERVER_BUSY fault when the
						// resource monitor refuses it.
						if( !ResourceMonitor.beginRequest( requestType, sc ) ) {
							Fault fault = new Fault( SERVER_BUSY_FAULT );
							String message = XQEMessages.getMessage( XQEMessageKeys.GEN_SystemBusy,
									XQEMessages.getCurrProductLocale( ) );
							fault.setDetailMessasge( message );
							soapFaultResponseAdapter = new SOAPFaultResponseAdapter( fault, false );
							return logV5Response( reqEnv, requestType, soapFaultResponseAdapter, null );
						}
						// Serializes the request within the session when required
						responseAdapter = executeRequestInSequence( requestAdapter, reqEnv, true);

					} catch( Throwable throwable ) {
						soapFaultResponseAdapter = logThrowableAndBuildSOAPFault( throwable, canReceiveDetailedErrors );
						return logV5Response( reqEnv, requestType, soapFaultResponseAdapter, throwable );
					} finally {
						MetricsService.endRequest( reqEnv );
						
						ResourceMonitor.endRequest( sc );
						// Collect metrics regarding which query commands
						// (ex getData, getServer, etc.) are being executed.
						IUsageIndicator ind = UsageTrackingService.getIndicator( UsageIndicatorType.SIMPLE_INDICATOR,
								UsageIndicatorCategory.XQE_SUMMARY, requestAdapter.getOperationName() );
						ind.add( timer.getElapsedTimeInMilliseconds() );
					}					

					timer.start( );

					if( null == responseAdapter ) {
						XQERuntimeException faultExcep = new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
								"XQEDispatchHandler.invokeImpl requires responseAdapter " + " (requestAdapter class:  " + requestAdapter.getClass( ) + ") " );

						Fault fault = faultExcep.getFault( );
						soapFaultResponseAdapter = new SOAPFaultResponseAdapter( fault,
								canReceiveDetailedErrors );
						return logV5Response( reqEnv, requestType, soapFaultResponseAdapter, faultExcep );
					}

					// No header is copied onto the response on this path, and no session id is
					// inserted into the body.
					BIBusEnvelope responseEnvelope = ( BIBusEnvelope ) responseAdapter.getSOAPResponse( );
					if( responseEnvelope == null ) {
						// Just enough stuff to allow everything else to proceed on in fault world.
						responseEnvelope = new BIBusEnvelope( );
					} 

					v5QueryHandlerMisc.add( timer.getElapsedTimeInMilliseconds( ) );

				} finally {
					if(!requestAdapter.getOperationName().equals("cancel")) {
						DQThreadContext.getInstance().removeThread(reqEnv.getRequestID(), Thread.currentThread());
					}

					// Release multi request context ref count.
					if( null != multiRequestContext ) {
						multiRequestContext.setInUse( false );
						multiRequestContext.decrementRefCount( );
					}
				}

				// Return to caller.
				responseAdapter = logV5Response( reqEnv, requestType, responseAdapter, null );

				// Do RequestMetrics and UsageTracking accounting
				RequestMetrics rm = reqEnv.getRequestMetrics( );
				rm.setRequestDuration( totalRequstTime.getElapsedTimeInMilliseconds( ) );
				rm.setReportName( reqEnv.getReportName( ) );
				RequestMetricsManager.getInstance( ).requestFinished( rm );

			} finally {
				try {
					if ( sc != null )
						sc.setRequestEnvironment( null );
					executionEnvironmentContext.exit( );
				} catch( XQERuntimeException exitException ) {
					if( null == soapFaultResponseAdapter ) {
						Fault fault = exitException.getFault( );
						// Attach the locale information to the fault.
						setupFaultLocale( fault, reqEnv.getProductLocale( ) );

						soapFaultResponseAdapter = new SOAPFaultResponseAdapter( fault, canReceiveDetailedErrors );
					}
					return logV5Response( reqEnv, requestType, soapFaultResponseAdapter, exitException );
				}
			}
			if( "shutdown".equals( requestType ) ) { 
				mErrorLogger.log( "Shutdown request received. " ); 

				// Without a listener, the service is terminated and the JVM exits with status 0;
				// the finally makes the exit happen even if terminate throws.
				if( mServerListener == null ) {
					mErrorLogger.log( "V5QueryHandler shutdown listener has not been installed. " ); 
					try {
						XQEService.terminate( );
					} finally {
						System.exit( 0 );
					}
				} else {
					mServerListener.shutdown( );
				}
			}
		} finally {
			traceContext.exit( );
            // Clear the QRD name
            ZipiContext.clearQRDName();
		}
		if( perfLogger.isOn( ) )
			perfLogger.log( OperationEnum.END, "End of V5QueryHandler->execute(). " ); //$NON-NLS-1$

		return responseAdapter;
	}
}
