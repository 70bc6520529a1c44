/*
 * Collects per-request timings and text values into an in-memory map keyed by RequestEnvironment
 * while a singleton instance is running. Each finished request is written either as XML elements
 * to a log file (plain or zipped) or as rows in a database table. start creates the singleton only
 * when metrics are enabled, and startRequest and endRequest bracket each request.
 * startCollectingMetric and endCollectingMetric measure named intervals inside a request, and stop
 * writes out any requests still open and closes the output. Separately, static methods update
 * global counters in MetricsManager and per-name start and end times in a shared static map,
 * whether or not the singleton exists.
 */
package com.norbevia.xqe.metrics;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeMetrics;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Element;

/**
 * Every public method is static and delegates to the single instance when one exists, so callers
 * never hold a reference to it.
 */
public final class MetricsService {
	
	/**
	 * Counter names passed to MetricsManager; collectMetric and its helpers add a count of one or
	 * a time in milliseconds to them.
	 */
	public final static String XQE_REQUESTS_COUNTER = "NumberOfReceivedRequests";
	public final static String XQE_REQUESTS_TIME = "ServiceTimeAllRequests";
	public final static String XQE_SUCCESSFUL_REQUESTS_COUNTER = "NumberOfSuccessfulRequests";
	public final static String XQE_SUCCESSFUL_REQUESTS_TIME = "ServiceTimeSuccessfulRequests";
	public final static String XQE_FAILED_REQUESTS_COUNTER = "NumberOfFailedRequests";
	public final static String XQE_CRITICAL_FAILURES_COUNTER = "NumberOfCriticalFailures";
	public final static String XQE_FAILED_REQUESTS_TIME = "ServiceTimeFailedRequests";
	public final static String XQE_RESPONSE_TIME_HIGH_WATER_MARK = "ResponseTimeHighWaterMark";
	public final static String XQE_RESPONSE_TIME_LOW_WATER_MARK = "ResponseTimeLowWaterMark";
	
	public final static String XQE_OPERATIONAL_STATUS = "OperationalStatus";
	
	public final static String XQE_LAST_RESPONSE_TIME = "LastResponseTime";
	public final static String XQE_CONSOLIDATED_LAST_RESPONSE_TIME = "ConsolidatedLastResponseTime";

	public final static String XQE_QUERIES_EXECUTED_COUNTER = "XqeQueriesExecuted";
	public final static String XQE_QUERIES_EXECUTED_TIME = "XqeQueriesExecutedTime";
	public final static String XQE_QUERIES_EXECUTED_SUCCESS_COUNTER = "XqeSuccessfulQueriesExecuted";
	public final static String XQE_QUERIES_EXECUTED_SUCCESS_TIME = "XqeSuccessfulQueriesExecutedTime";
	public final static String XQE_QUERIES_EXECUTED_FAILED_COUNTER = "XqeFailedQueriesExecuted";
	public final static String XQE_QUERIES_EXECUTED_FAILED_TIME = "XqeFailedQueriesExecutedTime";
	
	public final static String XQE_QUERIES_PLANNED_COUNTER = "XqeQueriesPlanned";
	public final static String XQE_QUERIES_PLANNED_TIME = "XqeQueriesPlannedTime";
	public final static String XQE_QUERIES_PLANNED_SUCCESS_COUNTER = "XqeSuccessfulQueriesPlanned";
	public final static String XQE_QUERIES_PLANNED_SUCCESS_TIME = "XqeSuccessfulQueriesPlannedTime";
	public final static String XQE_QUERIES_PLANNED_FAILED_COUNTER = "XqeFailedQueriesPlanned";
	public final static String XQE_QUERIES_PLANNED_FAILED_TIME = "XqeFailedQueriesPlannedTime";	
	
	// derived
	public final static String XQE_CURRENT_TIME = "CurrentTime";
	public final static String XQE_MS_PER_SUCCESSFUL_REQUEST = "MillisecondsPerSuccessfulRequest";
	public final static String XQE_SUCCESSFUL_REQ_PER_MINUTE = "SuccessfulRequestsPerMinute";
	public final static String FAILED_REQ_PERCENT = "FailedRequestPercent";
	public final static String SUCCESS_REQ_PERCENT = "SuccessfulRequestPercent";

	// other
	public final static String ALL_REQUESTS_LAST_UPDATE_TIME = "AllRequestsLastUpdateTime";
	public final static String FAILED_REQUESTS_LAST_UPDATE_TIME = "FailedRequestsLastUpdateTime";
	public final static String LAST_REQUEST_RESET_TIME = "LastRequestResetTime";
	public final static String LAST_RESPONSE_TIME_LAST_UPDATE_TIME = "LastResponseTimeLastUpdateTime";
	public final static String LAST_UPDATE_TIME = "LastUpdateTime";
	public final static String LAST_RESET_TIME = "LastResetTime";
	public final static String OPERATIONAL_STATUS_LAST_UPDATE_TIME = "OperationalStatusLastUpdateTime";
	public final static String RECEIVED_REQUESTS_LAST_UPDATE_TIME = "ReceivedRequestsLastUpdateTime";
	public final static String SUCCESSFUL_REQUESTS_LAST_UPDATE_TIME = "SuccessfulRequestsLastUpdateTime";
	
	// simple operations
	public final static String XQE_ROLAP_START_CUBES = "startCubes";
	public final static String XQE_ROLAP_FORCE_START_CUBES = "forceStartCubes";
	public final static String XQE_ROLAP_STOP_CUBES = "stopCubes";
	public final static String XQE_ROLAP_FORCE_STOP_CUBES = "forceStopCubes";
	public final static String XQE_ROLAP_RESTART_CUBES = "restartCubes";
	public final static String XQE_ROLAP_REFRESH_MEMBER_CACHE = "refreshCubeMemberCache";
	public final static String XQE_ROLAP_REFRESH_DATA_CACHE = "refreshCubeDataCache";
	public final static String XQE_ROLAP_ENABLE_RESULT_SET_CACHE = "enableResultSetCache";
	public final static String XQE_ROLAP_DISABLE_RESULT_SET_CACHE = "disableResultSetCache";
	public final static String XQE_ROLAP_REFRESH_SECURITY = "refreshCubeSecurity";
	public final static String XQE_ROLAP_CLEAR_WORKLOAD_LOG = "clearCubeWorkloadLog";
	public final static String XQE_ROLAP_PAUSE_CUBES = "pauseCubes";
	public final static String XQE_ROLAP_INCREMENTALLY_LOAD_CUBES = "incrementallyLoadCubes";
	public final static String XQE_ROLAP_ADD_CUBES = "addCubes";
	public final static String XQE_ROLAP_DELETE_CUBES = "deleteCubes";
	public final static String XQE_ROLAP_SET_CUBE_PROPERTY = "setCubeProperty";
	
	// cube states
	public final static String XQE_ROLAP_CUBE_STATE = "CubeState";
	public final static String XQE_ROLAP_CUBE_STATES_NAME = "cubeStates";
	public final static String XQE_ROLAP_CUBE_STATES_DESC = "Cube states";
	public final static String XQE_ROLAP_CUBE_NAME_FIELD = "cubeName";
	public final static String XQE_ROLAP_CUBE_STATE_FIELD = "state";
	public final static String XQE_ROLAP_CUBE_MESSAGES_FIELD = "messages";
	public final static String XQE_ROLAP_CUBE_DEPENDENTS_FIELD = "dependents";
	public final static String XQE_ROLAP_CUBE_SOURCES_FIELD = "sources";
	public final static String XQE_ROLAP_CUBE_STOPPED_SOURCES_FIELD = "stoppedSources";
	public final static String XQE_ROLAP_CUBE_RUNNING_DEPENDENTS_FIELD = "runningDependents";
	
	/**
	 * Class-name strings for a String parameter and for a String array, in the form returned by
	 * Class.getName.
	 */
	public final static String SIGNATURE_STRING = "java.lang.String";
	public final static String STRING_ARRAY_SIGNATURE = "[Ljava.lang.String;";

	// MDX package cache
	public final static String XQE_PKG_CACHE_STATE = "PackageCacheState";
	public final static String XQE_PKG_CACHE_STATE_DESC = "Package cache state";

	/**
	 * The running instance, or null when metrics are off; start, start(String, String) and stop
	 * change it under the class lock.
	 */
	private static MetricsService mMetricsService = null;

	private static final String XML_FILE_EXTENSION = ".xml";
	private static final String ZIP_FILE_EXTENSION = ".zip";
	private static final String LOG_FILE_NAME = "Metrics-";
	private static final String DOT = ".";
	
	/**
	 * Configuration keys read through XQEConfiguration for the XQE service; each names an
	 * attribute of the metrics element.
	 */
	private static final String XML_ELEMENT_TRACE_ATTRIBUTE_ENABLED = "metrics[@enabled]";
	private static final String XML_ELEMENT_TRACE_ATTRIBUTE_ZIPFILE = "metrics[@compressedFile]";
	private static final String DUMP_TO_DATABASE_ENABLED = "metrics[@databaseEnabled]";
	private static final String DATABASE_CONNECTION = "metrics[@databaseConnection]";
	private static final String DATABASE_UID = "metrics[@databaseUID]";
	private static final String DATABASE_PWD = "metrics[@databasePWD]";
	
	/**
	 * One map per active request. Values are either a String set by collectMetricInfo, or a
	 * List<Long> timing list that holds (elapsed, start) while an interval is open, and a single
	 * cumulative elapsed value once it is closed.
	 */
	private Map<RequestEnvironment, Map<String, Object>> mData = new Hashtable<RequestEnvironment, Map<String, Object>>();

	private static final String METRICS_TIME_TO_COMPARE_WITH = "requestTimes"; // list of times the request is in XQE
	
	private XQETrace mTrace = null;
	
	/**
	 * Writer wrapped around the log file stream; stopService closes it and sets it to null.
	 */
	private OutputStreamWriter mTraceWriter = null;
	
	/**
	 * Opened and closed within each dumpToDatabase call, so it is non-null only during that call.
	 */
	private Connection con = null;
	private static final String XML_ELEMENT_REQUEST = "request";
	public static final String V5QUERY_TO_BINARY = "v5QueryToBinaryTree";
	public static final String PLAN_V5_QUERY = "planV5Query";
	public static final String EXECUTEMDX_POPULATEHRESULT = "executeMDXPopulateHResult";
	public static final String GENERATE_XML_MDQUERY_SPEC = "generateXMLMDQuerySpec";
	public static final String GENERATE_RSAPI_XML = "generateRSAPIXML";
	public static final String MFW_REQUEST = "mfwRequest";
	public static final String OLD_STACK = "oldStack";
	public static final String NEW_STACK = "newStack";
	public static final String PLAN_V5_QUERY_SUCCESS = "isV5QueryPlanned";
	public static final String PREPARE_V5_QUERY_SUCCESS = "isQuerySetPrepared";
	public static final String RELEASE_V5_QUERY_SUCCESS = "isQuerySetReleased";
	public static final String EXECUTE_V5_QUERY_SUCCESS = "isV5QueryExecuted";
	public static final String REQUEST_TYPE = "requestType";
	public static final String INFO_TRUE = "true";
	public static final String INFO_FALSE = "false";
	public static final String INFO_FAILED = "failed";
	public static final String MACRO_PREFIX = "$";
 	public static final String BUILD_TAG = "build_tag";
 	public static final String BUILD_ID = "build_id";
 	public static final String METRICS_ENABLED = "metrics_enabled";
	public static final String DB_ENABLED = "database_enabled";
	/**
	 * JDBC parameter indices, in the order of the seven placeholders in the INSERT statement in
	 * dumpToDatabase.
	 */
	private static final int SQL_FIELD_POS_1 = 1;
	private static final int SQL_FIELD_POS_2 = 2;
	private static final int SQL_FIELD_POS_3 = 3;
	private static final int SQL_FIELD_POS_4 = 4;
	private static final int SQL_FIELD_POS_5 = 5;
	private static final int SQL_FIELD_POS_6 = 6;
	private static final int SQL_FIELD_POS_7 = 7;
	/**
	 * Last id handed out by dumpToDatabase when no build properties are set; it keeps each id
	 * strictly larger than the previous one.
	 */
	private long latestRequestId = 0;
	
	// JUnit related fields
	private String testcaseName = null;
	private String testcaseClassName = null;
	
	// log file name
	private static String metricsLogSubfolderName = null;
	
	/**
	 * Set in the static block below, which must run before the second static block reads it; Java
	 * runs static initializers in source order.
	 */
	private static boolean isHudsonBuild = false;
	static {
 		String buildTag = System.getProperty(BUILD_TAG);
 		String buildIDString = System.getProperty(BUILD_ID);
 		// A value starting with "$" is treated as not set, so both properties must be present and
 		// must not start with the macro prefix.
 		if (buildTag != null && !buildTag.startsWith(MACRO_PREFIX) && buildIDString != null && !buildIDString.startsWith(MACRO_PREFIX)) {
			isHudsonBuild = true;
 		}
	}
	
	private boolean isMetricsServiceEnabled = false;
	private boolean isDBEnabled = false;
	
	/**
	 * Per metric name, a two-element array of [start, end] in milliseconds, shared across all
	 * requests and used whether or not the singleton exists.
	 */
	private static Map<String, Long[]>latestMetricCollectTimeMap = new HashMap<String, Long[]>();
	/**
	 * Keeps any stored end time and replaces only the start slot; a new name gets a fresh array
	 * whose end slot stays null.
	 */
	public static void updateStartTimeForMetric(String serviceName, Long startTime) {
		Long[] timeList = latestMetricCollectTimeMap.get(serviceName);
		if(timeList == null){
			timeList = new Long[2];
		} 
		timeList[0] = startTime;
  
 		latestMetricCollectTimeMap.put(serviceName, timeList);
 	}
	
	/**
	 * Returns null for a name never started or ended.
	 */
	public static Long getStartTimeForMetric(String serviceName) {
		Long[] timeList = latestMetricCollectTimeMap.get(serviceName);
		if(timeList != null) {
			return timeList[0];
		}

		return null;
	}
	
	/**
	 * For a name with no entry, both slots are set to endTime, so a later read of the start gives
	 * the same value as the end.
	 */
	public static void updateEndTimeForMetric(String serviceName, Long endTime) {
		Long[] timeList = latestMetricCollectTimeMap.get(serviceName);
		if(timeList == null){
			timeList = new Long[2];
			timeList[0] = endTime;
		} 
		timeList[1] = endTime;
  
 		latestMetricCollectTimeMap.put(serviceName, timeList);
 	}
 	
	public static void initialize() {
	}

	private static XQELogger mErrorLogger;
	
	static {
		
		// Names the subfolder used for test-case logs: "Metrics-" followed by the build tag when
		// isHudsonBuild is set, otherwise "Metrics-" followed by the current local time formatted
		// as yyyy-MM-dd-HH-mm-ss.
		Calendar calendar = null;
		SimpleDateFormat df = null;
 		String buildTag = System.getProperty(BUILD_TAG);

 		if (isHudsonBuild) {
			metricsLogSubfolderName = LOG_FILE_NAME + buildTag;
 		} else {
			calendar = Calendar.getInstance();
			df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			metricsLogSubfolderName = LOG_FILE_NAME + df.format(calendar.getTime());
 		}
		mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE" , "Exception" , LogLevel.ERROR);		
	}
	
	/**
	 * Used by start(); with null test-case names, getNextLogFile picks numbered files directly in
	 * the logs folder.
	 */
	private MetricsService() {
		this(null, null);
	}
	
	/**
	 * The flags must be set before setNextLogOutputStream, which reads them. The two opened
	 * elements stay open until stopService closes them, and completed requests are nested inside
	 * completedRequests.
	 */
	private MetricsService(String testCaseName, String testClassName) {		
		testcaseName = testCaseName;
		testcaseClassName = testClassName;
		setMetricsServiceEnabledFlag();
		setNextLogOutputStream();
		if (mTrace != null) {
			mTrace.beginElement("metrics", -1);
			mTrace.beginElement("completedRequests", -1);
		}
	}
	
	// metrics are enabled by metrics[@enabled] or the metrics_enabled system property;
	// database output is only used when metrics are enabled
	private void setMetricsServiceEnabledFlag() {
		
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		boolean traceEnabledProperty = configuration.getBooleanProperty(XML_ELEMENT_TRACE_ATTRIBUTE_ENABLED, false);
		String traceEnabledFlag = System.getProperty(METRICS_ENABLED);
		boolean dbEnabledProperty = configuration.getBooleanProperty(DUMP_TO_DATABASE_ENABLED, false);
		String dbEnablebledFlag = System.getProperty(DB_ENABLED);
		// The system property is compared to "true" without regard to case; any other value, or no
		// value, leaves the configuration attribute to decide.
		if (traceEnabledProperty || Boolean.TRUE.toString().equalsIgnoreCase(traceEnabledFlag)) {
			isMetricsServiceEnabled = true;
		}
		if (isMetricsServiceEnabled) {
			if (dbEnabledProperty || Boolean.TRUE.toString().equalsIgnoreCase(dbEnablebledFlag)) {
				isDBEnabled = true;
			}
		}
	}
	
	/**
	 * With a test-case name, the path is logs/<subfolder>/Metrics-<class>.<test><ext>, and an
	 * existing file of that name is reused. Without one, the index counts up from 0 until no file
	 * of that name exists.
	 */
	private File getNextLogFile() {
		final XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		String xqeLogsFolder = configuration.getXqeLogsDirectory();
		boolean zipEnabled = configuration.getBooleanProperty(XML_ELEMENT_TRACE_ATTRIBUTE_ZIPFILE, false);
		File logFile = null;
		String ext = null;
		if (zipEnabled) {
			ext = ZIP_FILE_EXTENSION;
		} else {
			ext = XML_FILE_EXTENSION;
		}
		if (testcaseName != null) {
			StringBuilder fileNameBuf = new StringBuilder();
			fileNameBuf.append(testcaseClassName).append(DOT).append(testcaseName);
			StringBuilder folderName = new StringBuilder();
			folderName.append(xqeLogsFolder).append(File.separator).append(metricsLogSubfolderName);
			File folder = new File(folderName.toString());
			// mkdir creates only the last folder level, and its result is not checked.
			if(!folder.exists()){
				folder.mkdir();
			}
			String fileName = buildMetricsLogFileName(folderName.toString(), fileNameBuf.toString(), ext);
			logFile = new File(fileName);
		} else {
			int idx = 0;
			// For example, if Metrics-0.xml and Metrics-1.xml already exist, the loop stops at
			// Metrics-2.xml. Only files with the current extension are checked.
			do {
				String fileName = buildMetricsLogFileName(xqeLogsFolder, Integer.toString(idx++), ext);
				logFile = new File(fileName);
			} while (logFile.exists() );
		}
		return logFile;
	}
	
	/**
	 * Joins path, separator, the "Metrics-" prefix, the name and the extension. For example,
	 * "logs", "3", ".zip" gives logs/Metrics-3.zip on a system whose separator is "/".
	 */
	private static String buildMetricsLogFileName(String pathName, String fileName, String extension) {
		StringBuilder fullName = new StringBuilder();
		fullName.append(pathName).append(File.separator).append(LOG_FILE_NAME);
		fullName.append(fileName).append(extension);
		return fullName.toString();
	}

	/**
	 * Opening the file replaces any existing content. A missing or unwritable path is rethrown as
	 * XQERuntimeException, so creating the instance fails.
	 */
	private OutputStream getNextLogOutputStream(File logFile) {
		final XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		try {
			boolean zipEnabled = configuration.getBooleanProperty(XML_ELEMENT_TRACE_ATTRIBUTE_ZIPFILE, false);			
			OutputStream outputStream = null;
			
			if (zipEnabled) {
				ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(logFile));
				try {
					// The whole trace goes into one zip entry named trace.xml, which stays open
					// until the writer is closed in stopService.
					zipStream.putNextEntry(new ZipEntry("trace.xml"));
					outputStream = zipStream;
				} catch (IOException e) {
					throw new XQERuntimeException(e);
				}
			} else {
				outputStream = new BufferedOutputStream(new FileOutputStream(logFile));
			}
			return outputStream;
		} catch (FileNotFoundException e) {
			throw new XQERuntimeException(e);
		}
	}
	
	/**
	 * A trace file is opened only in file mode, when metrics are on and database output is off. In
	 * database mode mTrace stays null, and every trace call elsewhere is guarded by !isDBEnabled.
	 */
	private void setNextLogOutputStream() {
		if (isMetricsServiceEnabled && !isDBEnabled) {
			File logFile = getNextLogFile();
			OutputStream fos = getNextLogOutputStream(logFile);
			mTrace = new XQETrace();
			mTrace.setTraceLevelAll();
			if (fos != null) {
				try {
					mTraceWriter = new OutputStreamWriter(fos, "UTF-8");
					mTrace.addStream(mTraceWriter);
				}catch (UnsupportedEncodingException uee) {
					throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, uee);
				}
			}
		}
	}

	/**
	 * Does nothing when metrics are off; otherwise registers env and starts its overall request
	 * timer.
	 */
	public static void startRequest(final RequestEnvironment env) {
		if (mMetricsService != null) {
			mMetricsService.initRequest(env);
		}
	}
	
	/**
	 * A new instance with no trace and no database output means metrics are disabled, so it is
	 * dropped. The singleton therefore exists exactly when metrics are enabled by configuration or
	 * property.
	 */
	public synchronized static void start() {
		if (mMetricsService == null) {
			mMetricsService = new MetricsService();
			if (mMetricsService.mTrace == null) {
				if (!mMetricsService.isDBEnabled) {
					mMetricsService = null;
				}				
			}
		}
	}

	/**
	 * When an instance is already running, only the test-case names change. The open log file is
	 * kept, and later dumps record the new names.
	 */
	public synchronized static void start(final String traceFileName, final String testClassName) {
		if (mMetricsService == null) {
			mMetricsService = new MetricsService(traceFileName, testClassName);
			if (mMetricsService.mTrace == null) {
				if (!mMetricsService.isDBEnabled) {
					mMetricsService = null;
				}
			}
		} else {
			mMetricsService.testcaseName = traceFileName;
			mMetricsService.testcaseClassName = testClassName;
		}
	}

	/**
	 * stopService writes out requests that never reached endRequest before the reference is
	 * cleared.
	 */
	public synchronized static void stop() {
		if (mMetricsService != null) {
			mMetricsService.stopService();
			mMetricsService = null;
		}
	}
	
	public static boolean isEnabled() {
		if (mMetricsService != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Does nothing when metrics are off.
	 */
	public static void endRequest(final RequestEnvironment env) {
		if (mMetricsService != null) {
			mMetricsService.finalizeRequest(env);
		}
	}

	/**
	 * Replaces any map already stored for env, which discards that request's earlier values.
	 */
	private void initRequest(final RequestEnvironment env) {
		Map<String, Object> requestInfo = new Hashtable<String, Object>();
		mData.put(env, requestInfo);
		collectMetricStartTime(env, METRICS_TIME_TO_COMPARE_WITH);
	}

	// collect list of Start Time and elapsed time
	// complete time format:
	// (total elapsed time, start time)
	// completed time format:
	// (elapsed time)
	// if end time is called before start time is called, value using -1 instead
	private void collectMetricStartTime(final RequestEnvironment env, final String name) {
		// For example, a new name started at time 1000 becomes (0, 1000); ending it at 1250 leaves
		// (250). Starting again at 2000 gives (250, 2000), and ending at 2100 gives (350).
		Long startTime = new Long(System.currentTimeMillis());
		Map<String, Object> requestInfo = mData.get(env);
		// A request not yet registered is registered here, which also starts its requestTimes
		// timer before this name is timed.
		if (requestInfo == null) {
			initRequest(env);
			requestInfo = mData.get(env);
		}
		List<Long> timeInfo = null;
		// no start time, end time, nor elapsed time info for this metrics name
		if (requestInfo.get(name) == null) {
			timeInfo = new ArrayList<Long>(2);
			// 0 -- the total elapsed time
			// 1 -- the start time
			timeInfo.add(new Long(0));
			requestInfo.put(name, timeInfo);
		} else {
			// start time, end time, and/or last elapsed time exist for this metrics name
			timeInfo = (List) requestInfo.get(name);
		}
		// startTime has not been update yet and timeInfo is not error case (-1)
		if (timeInfo.size() != 2 && timeInfo.get(0) != -1) {
			timeInfo.add(startTime);
		} else {
			// start time already set or already in error: mark as error
			timeInfo.clear();
			timeInfo.add(new Long(-1));
		}
	}

	// collect list of elapsed time
	// complete time format:
	// (total elapsed time, start time)
	// completed time format:
	// (elapsed time)
	private void collectMetricTime(final RequestEnvironment env, final String name, Long time) {
		// Adds an externally measured time to the cumulative total. For example, an existing list
		// (250) with a time of 40 becomes (290).
		Map<String, Object> requestInfo = mData.get(env);
		if (requestInfo == null) {
			initRequest(env);
			requestInfo = mData.get(env);
		}
		List<Long> timeInfo = null;
		
		// no start time, end time, nor elapsed time info for this metrics name
		if (requestInfo.get(name) == null) {
			timeInfo = new ArrayList<Long>(1);
			timeInfo.add(new Long(time));
			requestInfo.put(name, timeInfo);
		} else {
			// start time, end time, and / or last elapsed time exist for this metrics name
			timeInfo = (List)requestInfo.get(name);
			// Any pending start time in a two-element list is discarded here, so a later end for
			// this name sees size 1 and records nothing.
			Long elapsedTime = new Long(timeInfo.get(0) + time.longValue());
			timeInfo.clear();
			timeInfo.add(elapsedTime);
		}
	}

	// collect list of End time and elapsed time
	// format:
	// (total elapsed time, start time)
	private void collectMetricEndTime(final RequestEnvironment env, final String name) {
		// Only an open interval (size 2) is closed. A missing request, an unknown name, a (-1)
		// list or a list that is already closed is left unchanged.
		Long endTime = new Long(System.currentTimeMillis());
		Map<String, Object> requestInfo = mData.get(env);
		
		if (requestInfo == null) {
			return;
		}
		
		List<Long> timeInfo = (List)requestInfo.get(name);
		
		if (timeInfo != null && timeInfo.size() == 2) {
			Long elapsedTime = timeInfo.get(0);
			Long startTime = timeInfo.get(1);
			elapsedTime = new Long(elapsedTime.longValue() + (endTime.longValue() - startTime.longValue()));
			timeInfo.clear();
			timeInfo.add(elapsedTime);
			
			// Each named metric other than the overall request timer also feeds the global
			// counters, with a null status that counts as a success and with the cumulative
			// elapsed time, not only this interval.
			if (name.compareTo(METRICS_TIME_TO_COMPARE_WITH) != 0) {
				collectMetric(env, name, null, elapsedTime);
			}
		}
	}

	// collect info for non-time metrics
	private void collectMetricData(final RequestEnvironment env, final String name, final String value) {	
		// Values for unregistered requests are dropped. A String value replaces any timing list
		// stored under the same name.
		Map<String, Object> requestInfo = mData.get(env);
		
		if (requestInfo != null) {
			requestInfo.put(name, value);
		}
	}

	private void finalizeRequest(final RequestEnvironment env) {
		// The overall timer is closed first, so the dump sees a single elapsed value instead of
		// -1.
		collectMetricEndTime(env, METRICS_TIME_TO_COMPARE_WITH);
		
		if (!isDBEnabled) {
			dumpToTrace(env);
		} else {
			dumpToDatabase(env);
		}
		// Removing the entry after the dump frees the request; a later endRequest for the same env
		// writes nothing because collectMetricEndTime finds no map.
		mData.remove(env);
	}

	/**
	 * In file mode the order matches the elements opened in the constructor: close
	 * completedRequests, write the remaining requests as a sibling inside metrics, then close
	 * metrics and flush before the writer is closed.
	 */
	private void stopService() {
		if (!isDBEnabled) {
			mTrace.endElement();
			clearRequests();
			mTrace.endElement();
			mTrace.flush();			
			if (mTraceWriter != null) {
				try {
					mTraceWriter.close();
				} catch (IOException e) {
					mErrorLogger.log(e);
				}
				mTraceWriter = null;
			}
		} else {
			clearRequests();
		}
	}

	/**
	 * Requests still in mData never reached endRequest. Their overall time is usually open, so
	 * they are written with totalElapsedTime -1, and the map is emptied afterwards.
	 */
	private void clearRequests() {
		Set requests = mData.keySet();
		Iterator requestIterator = requests.iterator();

		if (!isDBEnabled) {
			mTrace.beginElement("activeAndDeathRequests", -1);
			mTrace.attribute("numberRequests", requests.size());
		}
			
		while (requestIterator.hasNext()) {
			RequestEnvironment request = (RequestEnvironment) requestIterator.next();
			
			if (!isDBEnabled) {
				dumpToTrace(request);
			}
			else {
				dumpToDatabase(request);
			}
		}

		if (!isDBEnabled) {
			mTrace.endElement();
		}
		mData.clear();
	}

	// collect time info for Metrics related item
	public static void collectingMetric(final RequestEnvironment env, final String metricName, final Long time) {
		// Does nothing when metrics are off.
		if (mMetricsService != null) {
			mMetricsService.collectMetricTime(env, metricName, time);
		}
	}

	// start collect time info for metircsName
	public static void startCollectingMetric(final RequestEnvironment env, final String metricName) {
		// Without an instance, the time is kept per metric name in the shared static map instead
		// of per request.
		if (mMetricsService != null) {
			mMetricsService.collectMetricStartTime(env, metricName);
		}else {
			collectMetricsStartTime(env, metricName);
		}
	}

	// end collect time info for metricsName
	public static void endCollectingMetric(final RequestEnvironment env, final String metricName) {	
		// With an instance, the per-request interval is closed and may update global counters
		// through collectMetric. Without one, the shared per-name timing is closed with a null
		// status, which counts as a success.
		if (mMetricsService != null) {
			mMetricsService.collectMetricEndTime(env, metricName);
		} else {
			collectMetricsEndTime(env, metricName, null);
		}
	}
	
	public static void collectMetricInfo(final RequestEnvironment env, final String metricName, final String value) {
		// A time of 0 makes collectMetric skip the ROLAPCubeMetrics call while still counting the
		// request.
		collectMetricInfo(env, metricName, value, 0);
	}
	
	public static void collectMetricInfo(final RequestEnvironment env, final String metricName, final String value, long time) {
		if (mMetricsService != null) {
			mMetricsService.collectMetricData(env, metricName, value);
		}
		
		// Runs even when metrics are off, so the global MetricsManager counters are always
		// updated.
		collectMetric(env, metricName, value, time);
	}

	public static void collectMetric(final RequestEnvironment env, final String metricName, final String status, long time) {
		// Only "failed" or "false" count as failures; null or any other text counts as a success.
		boolean requestSucceeded = !INFO_FAILED.equals(status) && !INFO_FALSE.equals(status);		
		
		// Negative times are clamped to 0. Only a non-zero time is passed to ROLAPCubeMetrics.
		if (time < 0) {
			time = 0;
		}

		if (time != 0) {
			ROLAPCubeMetrics.recordGlobalMetrics(env, time, requestSucceeded);
		}
		
		MetricsManager.incrementCounter(XQE_REQUESTS_COUNTER);
		MetricsManager.incrementCounter(XQE_REQUESTS_TIME, time);

		// The planned and executed query counters are updated only for these two metric names, in
		// addition to the general request counters above.
		if (metricName.equals(PLAN_V5_QUERY_SUCCESS)) {
			MetricsManager.incrementCounter(XQE_QUERIES_PLANNED_COUNTER);
			MetricsManager.incrementCounter(XQE_QUERIES_PLANNED_TIME, time);
		} else if (metricName.equals(EXECUTE_V5_QUERY_SUCCESS)) {
			MetricsManager.incrementCounter(XQE_QUERIES_EXECUTED_COUNTER);
			MetricsManager.incrementCounter(XQE_QUERIES_EXECUTED_TIME, time);
		}
		
		if (requestSucceeded) {
			collectSuccessMetric(env, metricName, status, time);
		} else {
			collectFailureMetric(env, metricName, status, time);
		}
	}

	/**
	 * failed request
	 * 1. increment failed request counter
	 * 2. increment failed request time
	 * 3. record end time and response times for the metric
	 */
	public static void collectFailureMetric(final RequestEnvironment env, final String metricName, final String status, long time) {
		// collectMetricsEndTime receives a non-null status here, because this path runs only for
		// "failed" or "false". It adds its own measured interval to the failed and all-request
		// time counters, on top of the time added by this method and by collectMetric.
		MetricsManager.incrementCounter(XQE_FAILED_REQUESTS_COUNTER);
		MetricsManager.incrementCounter(XQE_FAILED_REQUESTS_TIME, time);
		collectMetricsEndTime(env, metricName, status);

		if (metricName.equals(PLAN_V5_QUERY_SUCCESS)) {
			MetricsManager.incrementCounter(XQE_QUERIES_PLANNED_FAILED_COUNTER);
			MetricsManager.incrementCounter(XQE_QUERIES_PLANNED_FAILED_TIME, time);
		}
		else if (metricName.equals(EXECUTE_V5_QUERY_SUCCESS)) {
			MetricsManager.incrementCounter(XQE_QUERIES_EXECUTED_FAILED_COUNTER);
			MetricsManager.incrementCounter(XQE_QUERIES_EXECUTED_FAILED_TIME, time);
		}
	}
	
	/**
	 * success request
	 * 1. increment successful request counter
	 * 2. increment successful request time
	 */
	public static void collectSuccessMetric(final RequestEnvironment env, final String metricName, final String status, long time) {
		MetricsManager.incrementCounter(XQE_SUCCESSFUL_REQUESTS_COUNTER);
		MetricsManager.incrementCounter(XQE_SUCCESSFUL_REQUESTS_TIME, time);
		
		if (metricName.equals(PLAN_V5_QUERY_SUCCESS)) {
			MetricsManager.incrementCounter(XQE_QUERIES_PLANNED_SUCCESS_COUNTER);
			MetricsManager.incrementCounter(XQE_QUERIES_PLANNED_SUCCESS_TIME, time);
		}
		else if (metricName.equals(EXECUTE_V5_QUERY_SUCCESS)) {
			MetricsManager.incrementCounter(XQE_QUERIES_EXECUTED_SUCCESS_COUNTER);
			MetricsManager.incrementCounter(XQE_QUERIES_EXECUTED_SUCCESS_TIME, time);
		}
	}
	
	/**
	 * start collect time info for metircsName
	 * 1. save curtent timing into startTime
	 */
	public static synchronized void collectMetricsStartTime(final RequestEnvironment env, final String name) {
		// Stored by metric name only, so calls for different requests with the same name overwrite
		// each other's start time.
		Long startTime = new Long(System.currentTimeMillis());
		
		updateStartTimeForMetric(name, startTime);
	}
	
	/**
	 * end collect time info for metricsName.
	 * 1. calculate elapsed time.
	 * 2. replace last response time with the elapsed time
	 * 3. reset high water mark value if the elapsed time is bigger than the one existed
	 * 4. reset low water mark value if the elapsed time is smaller than the one existed (except 0 which is initial value)
	 */
	public static synchronized void collectMetricsEndTime(final RequestEnvironment env, final String name, final String status) {
		Long startTime = getStartTimeForMetric(name);
		// With no recorded start, the start is set to now, so the measured time is about 0 ms.
		if( startTime == null || startTime == 0){ // in case the start time has not been collected
			startTime = new Long(System.currentTimeMillis());
			updateStartTimeForMetric(name, startTime);
		}
		Long endTime = new Long(System.currentTimeMillis());
		// update end time
		updateEndTimeForMetric(name, endTime);
		
		// For example, a start of 5000 and an end of 5120 give 120. The last response time becomes
		// 120, and the high water mark becomes 120 if it was below that.
		Long time = endTime - startTime;

		// update last response time 
		// previous value will be reset for each new endCollectingMetric()
		MetricsManager.resetCounter(XQE_LAST_RESPONSE_TIME);
		MetricsManager.incrementCounter(XQE_LAST_RESPONSE_TIME, time.longValue());
		
		// update high water mark
		long responseTimeHighWaterMark = MetricsManager.getCounterLongValue(XQE_RESPONSE_TIME_HIGH_WATER_MARK);
		if (responseTimeHighWaterMark < time) {
			MetricsManager.resetCounter(XQE_RESPONSE_TIME_HIGH_WATER_MARK);
			MetricsManager.incrementCounter(XQE_RESPONSE_TIME_HIGH_WATER_MARK, time.longValue());
		}
		
		// update low water mark if the time is smaller than current low water mark value, 0 is else case
		long responseTimeLowWaterMark = MetricsManager.getCounterLongValue(XQE_RESPONSE_TIME_LOW_WATER_MARK);
		// A low water mark of 0 is taken as not yet set, so the first positive time replaces it; a
		// time of 0 never becomes the low mark.
		if ((responseTimeLowWaterMark > time) || (responseTimeLowWaterMark == 0 && time > 0)) {
			MetricsManager.resetCounter(XQE_RESPONSE_TIME_LOW_WATER_MARK);
			MetricsManager.incrementCounter(XQE_RESPONSE_TIME_LOW_WATER_MARK, time.longValue());
		}
		
		// service time of all requests
		MetricsManager.incrementCounter(XQE_REQUESTS_TIME, time.longValue());
		
		if (status == null) {
			// service time of successful requests
			MetricsManager.incrementCounter(XQE_SUCCESSFUL_REQUESTS_TIME, time.longValue());
		}else {
			// service time of failed requests
			MetricsManager.incrementCounter(XQE_FAILED_REQUESTS_TIME, time.longValue());
		}
	}

	/**
	 * Writes one request element under the open trace element. The map is copied first, so
	 * removing requestTimes from the copy's key set leaves mData unchanged; the timing lists
	 * inside are shared, not copied. The monitor lock keeps request elements from interleaving in
	 * the trace.
	 */
	private synchronized void dumpToTrace(final RequestEnvironment env) {
		Map<String,Object> requestInfo = (Map<String,Object>)((Hashtable)mData.get(env)).clone();
		mTrace.beginElement(XML_ELEMENT_REQUEST, -1);
		
		Element infoElement = env.getInfo();
		
		if (infoElement != null) {
			Element reportElement = infoElement.element("report");
			
			if (reportElement != null) {
				mTrace.attribute("reportName", reportElement.getText());
			}
		}

		// With start() and no test-case names, both names are null and the string concatenation
		// gives "null.null".
		mTrace.attribute("testcase", testcaseClassName + DOT + testcaseName);
		List<Long> timeInfo = (List)requestInfo.get(METRICS_TIME_TO_COMPARE_WITH);
		// -1 unless the timing has completed
		long elapsedTime = -1;
		// A size of 2 means the timer was started but not ended, and (-1) means it was started
		// twice; both are reported as -1.
		if (timeInfo.size() == 1) {
			elapsedTime = timeInfo.get(0).longValue();
		}
		mTrace.attribute("totalElapsedTime", elapsedTime);
		Set<String> metrics = requestInfo.keySet();
		metrics.remove(METRICS_TIME_TO_COMPARE_WITH);
		Iterator<String> metricIterator = metrics.iterator();

		while (metricIterator.hasNext()) {
			String metric = metricIterator.next();
			Object obj = requestInfo.get(metric);
			mTrace.beginElement(metric, -1);
			
			// String values come from collectMetricInfo and are written as the info attribute;
			// timing lists are written as elapsedTime.
			if (obj instanceof String) {
				mTrace.attribute("info", obj);
			} else {
				timeInfo = (List) obj;
				elapsedTime = -1;
				if (timeInfo.size() == 1) {
					elapsedTime = timeInfo.get(0).longValue();
				}
				mTrace.attribute("elapsedTime", elapsedTime);
			}
			mTrace.endElement();
		}
		
		mTrace.endElement();
	}
	
	/**
	 * Inserts one row for the overall request time and one per other metric, with a new connection
	 * opened and closed on each call. Any failure, such as a missing driver, a bad connection or
	 * an unparsable build id, is logged, and rows already inserted stay in place.
	 */
	private synchronized void dumpToDatabase(final RequestEnvironment env) {
		try{
			XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			
			String conn = configuration.getStringProperty(DATABASE_CONNECTION, "");
			String uid = configuration.getStringProperty(DATABASE_UID, "");
			String pwd = configuration.getStringProperty(DATABASE_PWD, "");
			Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
			con = DriverManager.getConnection(conn, uid, pwd);
			PreparedStatement pstmt = con.prepareStatement("INSERT INTO Metrics(service, environment, name, info, time, testcase, build_id)VALUES (?,?,?,?,?,?,?);");

			String environment = "";
			if (testcaseName != null) {
				environment = testcaseName;
			}
			String info = "";
			Timestamp buildID = null;
			long time = -1;
						
			long currentID = System.currentTimeMillis();
			String service = System.getProperty(BUILD_TAG);
	 		String buildIDString = System.getProperty(BUILD_ID);

	 		// Without usable build properties, the service column gets a unique id. For example,
	 		// if latestRequestId is 1000 and the clock reads 1000, the id becomes 1001, and the
	 		// same value is used as the timestamp.
	 		if (service == null || service.startsWith(MACRO_PREFIX) || buildIDString == null || buildIDString.startsWith(MACRO_PREFIX)) {
				while (currentID <= latestRequestId) {
					currentID++;
				}
				latestRequestId = currentID;
				service = String.valueOf(currentID);
				buildID = new Timestamp(currentID);
		 	} else {
				SimpleDateFormat formater = new SimpleDateFormat();
				formater.applyPattern("yyyy-MM-dd'_'HH-mm-ss");
				
				// build_id must match yyyy-MM-dd'_'HH-mm-ss; otherwise parse throws, the exception
				// is logged and no row is written.
				Date buildIDDate = formater.parse(buildIDString);
				Calendar c1 = Calendar.getInstance();
				c1.setTime(buildIDDate);
				buildID = new Timestamp(c1.getTimeInMillis());
		 	}

			Map<String, Object> requestInfo = (Map<String, Object>)((Hashtable) mData.get(env)).clone();
			Element infoElement = env.getInfo();

			if (infoElement != null) {
				Element reportElement = infoElement.element("report");
				
				if (reportElement != null) {
					// The report name, when present, replaces the test-case name in the
					// environment column.
					environment = reportElement.getText();
				}
			}
			
			String name = METRICS_TIME_TO_COMPARE_WITH;
			List<Long> timeInfo = (List<Long>) requestInfo.get(METRICS_TIME_TO_COMPARE_WITH);
			// -1 unless the timing has completed
			if (timeInfo.size() == 1) {
				time = timeInfo.get(0).longValue();
			}

			// info is still empty at this point, so the overall row is written only for a positive
			// completed time. Otherwise the method returns without writing rows for any other
			// metric.
			if (time > 0 || info.length() != 0) {
				pstmt.setString(SQL_FIELD_POS_1, service);
				pstmt.setString(SQL_FIELD_POS_2, environment);
				pstmt.setString(SQL_FIELD_POS_3, name);
				pstmt.setString(SQL_FIELD_POS_4, info);
				pstmt.setLong(SQL_FIELD_POS_5, time);
				pstmt.setString(SQL_FIELD_POS_6, testcaseClassName + DOT + testcaseName);
				pstmt.setTimestamp(SQL_FIELD_POS_7, buildID);
				pstmt.execute(); 
			} else {
				return;
			}
			
			Set<String> metrics = requestInfo.keySet();
			metrics.remove(METRICS_TIME_TO_COMPARE_WITH);
			Iterator<String> metricIterator = metrics.iterator();

			while (metricIterator.hasNext()) {
				String metric = metricIterator.next();
				Object obj = requestInfo.get(metric);
				info = "";
				time = -1;
				
				if (obj instanceof String) {
					info = (String) obj;
				} else {
					timeInfo = (List<Long>) obj;

					if (timeInfo.size() == 1) {
						time = timeInfo.get(0).longValue();
					}
				}

				// A row is skipped when its timing list is open or in the (-1) state with no text,
				// and when its elapsed time is 0.
				if (time > 0 || info.length() != 0) {
					pstmt.setString(SQL_FIELD_POS_1, service);
					pstmt.setString(SQL_FIELD_POS_2, environment);
					pstmt.setString(SQL_FIELD_POS_3, metric);
					pstmt.setString(SQL_FIELD_POS_4, info);
					pstmt.setLong(SQL_FIELD_POS_5, time); 
					pstmt.setString(SQL_FIELD_POS_6, testcaseClassName + DOT + testcaseName);
					pstmt.setTimestamp(SQL_FIELD_POS_7, buildID);
					pstmt.execute();
				}
			}
		} catch(Exception e) {
			mErrorLogger.log(e);
		} finally {
			// The connection is closed and cleared even after a failure, so the next call opens a
			// fresh one.
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {
					mErrorLogger.log(e);
				}
				con = null;
			}
		}
	}
}
