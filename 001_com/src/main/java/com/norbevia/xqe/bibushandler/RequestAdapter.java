package com.norbevia.xqe.bibushandler;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * Base class for request adapters.
 */
public abstract class RequestAdapter
{
    /**
     * Used in the exception to indicate that the cancelableRequestRegistry was missing.
     */
    private static final String NULL_CANCELABLE_REQUEST_REGISTRY = "null == cancelableRequestRegistry"; //$NON-NLS-1$
    
    /**
     * Per-instance counter appended to log file names to keep them distinct; starts at 0 and is
     * shared by the unnamed and duplicate-name cases.
     */
    protected AtomicInteger requestNumber = new AtomicInteger(0);
    
    protected static final String CONSOLE_LOGGED_INFO_QUERYPLANNED = "Query planned by XQE..."; //$NON-NLS-1$
    protected static final String CONSOLE_LOGGED_INFO_QUERYNOTPLANNED = "Query not planned by XQE..."; //$NON-NLS-1$

    // Used for returning a false value for metricsCollected.
    protected static final String STRING_FALSE = "false"; //$NON-NLS-1$

    protected static final String STRING_DOT_XML = ".xml"; //$NON-NLS-1$

    protected static final String STRING_UNDERSCORE = "_"; //$NON-NLS-1$

    // logs to specific dirs based on whether the query has been planned or not
    protected static final String V5QUERY_NOT_PLANNED_DIR = "queriesNotPlanned"; //$NON-NLS-1$
    protected static final String V5QUERY_PLANNED_DIR = "queriesPlanned"; //$NON-NLS-1$
    protected static final String V5QUERY_UNRESOLVED_PARAMS_DIR = "queriesUnresolvedParameters"; //$NON-NLS-1$

    private static final int NAME_LENGTH = "@name='".length(); //$NON-NLS-1$

    /**
     * Shared response with no content and no elements, for adapters that have nothing to return.
     */
    protected static final SimpleResponseAdapter NULL_RESPONSE_ADAPTER = new SimpleResponseAdapter(null, Collections
            .<Element> emptyList());

    protected static final String XML_CONTENT_TYPE_HEADER = "Content-Type: text/xml; charset=utf-8\r\n\r\n";

    
    /**
     * The query engine
     */
    private QueryEngine engine;
    
    /**
     * Description: Error logger...
     */
    protected static XQELogger mErrorLogger = 
                                    XQELog.getLogger(ServiceEnumeration.XQE, 
                                                     "XQE", //$NON-NLS-1$
                                                     "Exception", //$NON-NLS-1$
                                                     LogLevel.ERROR);

    /**
     * Query engine should be synchronized through this method
     */
    protected synchronized QueryEngine getEngine()
    {
        // Synchronized with setEngine so a thread sees the most recently set engine.
        return engine;
    }
    
    public void init()
    {
    }
    
    /**
     * sets the <code>Engine</code> that will be used
     * 
     * @param newEngine
     */
    public synchronized void setEngine(QueryEngine newEngine)
    {
        this.engine = newEngine;

    }
    

    /**
     * @param requestEnvironment
     *            The bibus request.
     * @return The bibus response. It is allowable to return null in this case.
     * @throws XQEException
     */
    public abstract ResponseAdapter executeRequest(RequestEnvironment requestEnvironment) throws XQEException,
            IOException;

    /**
     * @return Returns the name of the operation. This will be used directly in the SOAP body element.
     */
    public abstract String getOperationName();

    /**
     * @return Returns true if the request will have a compressed attachment. If true the content type will be
     *         multipart/related. If false the content type will be text/xml. Defaults to false.
     */
    public boolean hasCompressedAttachment()
    {
        return false;
    }

    /**
     * @return If true the request will be registered as a cancelable request.
     */
    protected boolean requiresCancelableRegistration()
    {
        // Subclasses return false to skip both registration and deregistration.
        return true;
    }

    /**
     * @return Returns true if requests of this type should be sequentialized when they are in the same session. In
     *         almost every case the first request adapters added should do this to avoid any possibility of out of
     *         order processing of requests coming from the same client. However special cases may not want this, for a
     *         good example look at the cancel request adapter.
     */
    public boolean sequentializeRequestsInSession()
    {
        return true;
    }

    /**
     * @return Returns true if requests of this type should get a special multi request context. This is generally a
     *         good idea, the only case where it should be false is for requests which do not perform queries or
     *         operate in the cache, for example suspend and resume. Otherwise the clear cache could be called
     *         prematurely.
     * 
     */
    public boolean requiresMultiRequestContext()
    {
        return true;
    }

    /**
     * If cancelable registration is required, then register this request as a cancelable request.
     * 
     * @param requestEnvironment
     */
    public void registerCancelable(RequestEnvironment requestEnvironment)
    {
        if (requiresCancelableRegistration())
        {
            String requestID = requestEnvironment.getRequestID();
            // Requests without an ID are never registered, as nothing could address them for
            // cancellation.
            if (requestID != null)
            {
                CancelableRequestRegistry cancelableRequestRegistry = requestEnvironment.getCancelableRequestRegistry();
                // A request with an ID but no registry is treated as an internal error rather than
                // silently skipped.
                if (null == cancelableRequestRegistry)
                {
                    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            NULL_CANCELABLE_REQUEST_REGISTRY);
                }
                // The cancel manager is registered under the request ID so a later cancel request
                // with the same ID can reach this execution.
                cancelableRequestRegistry.registerCancelable(requestID, requestEnvironment.getExecutionEnvironment()
                        .getCancelManager());
            }
        }
    }

    /**
     * If cancelable registration is required, then deregister this request as a cancelable request.
     * 
     * @param requestEnvironment
     */
    public void deregisterCancelable(RequestEnvironment requestEnvironment)
    {
        if (requiresCancelableRegistration())
        {
            String requestID = requestEnvironment.getRequestID();
            if (requestID != null)
            {
                CancelableRequestRegistry cancelableRequestRegistry = requestEnvironment.getCancelableRequestRegistry();
                if (null == cancelableRequestRegistry)
                {
                    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            NULL_CANCELABLE_REQUEST_REGISTRY);
                }
                // Must mirror registerCancelable with the same ID and cancel manager so the
                // registry entry is removed once the request ends.
                cancelableRequestRegistry.deregisterCancelable(requestID, requestEnvironment.getExecutionEnvironment()
                        .getCancelManager());
            }
        }
    }

    
    /**
     * 
     * Write V5 query to files
     * 
     * Method details:
     * 
     * @param v5Request
     * @param logDir
     *            It is the final part of the configuration property name after "queryPlanning.logV5Query."; the
     *            files are written to a directory of this name under the XQE logs directory.
     * @param reportName
     *            User-friendly report name
     */
    protected void logV5Request(Element v5Request, String logDir, String reportName)
    {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        /***************************************************************************************************************
         * Retrieve desired property from the configuration file.
         **************************************************************************************************************/
        StringBuffer configPath = new StringBuffer("queryPlanning.logV5Query."); //$NON-NLS-1$
        configPath.append(logDir).append(".[@enabled]"); //$NON-NLS-1$

        // Logging is off unless the "enabled" attribute for this directory is explicitly true; a
        // missing property counts as false.
        if (!configuration.getBooleanProperty(configPath.toString(), false)) {
            return;
        }

        StringBuilder logsDirectory = new StringBuilder(configuration.getXqeLogsDirectory());

        /***************************************************************************************************************
         * Create the final directory if it is non-existent.
         **************************************************************************************************************/
        logsDirectory.append(File.separatorChar).append(logDir);

        File directory = new File(logsDirectory.toString());
        if (!directory.exists()) {
            // mkdir creates only the last level, so the logs directory itself must already exist;
            // a failed mkdir is ignored and surfaces later when the file cannot be opened.
            directory.mkdir();
        }

        /***************************************************************************************************************
         * Create a file to log the v5 request.
         **************************************************************************************************************/
        // log V5 report xml under the last logDir directory
        logsDirectory.append(File.separatorChar).append(getClass().getSimpleName());
        logsDirectory.append(STRING_UNDERSCORE);
        if (reportName == null || reportName.length() == 0) { // if the reportName is empty,
            // then use "V5Request" followed by the request number
            logsDirectory.append("V5Request").append(requestNumber.getAndAdd(1)); //$NON-NLS-1$
        } else {
            // parse report name. It could be something like "kk/hk@name='lll'"
            if (reportName.indexOf("/") != -1) {
                // Keeps only the text after the last "@name='"; for "kk/hk@name='lll']" the index
                // points at "@name='", adding NAME_LENGTH (7) skips it, leaving "lll']", and the
                // replace below strips the "']" to give "lll". If the marker is absent,
                // lastIndexOf returns -1 and the substring starts at 6, cutting off the first six
                // characters instead.
                int indexOfReportName = reportName.lastIndexOf("@name='");
                reportName = reportName.substring(indexOfReportName + NAME_LENGTH);
                reportName = reportName.replace("']", "");
            }
            logsDirectory.append("V5_").append(reportName);

            // if the reportName is not empty, use it to name the file
            File logFile = new File(logsDirectory.toString() + ".xml"); //$NON-NLS-1$

            // if the reportName has been used, the request number is appended at the end
            if (logFile.exists()) {
                logsDirectory.append(STRING_UNDERSCORE);
                logsDirectory.append(requestNumber.getAndAdd(1));
            }
        }

        logsDirectory.append(STRING_DOT_XML);

        File file = new File(logsDirectory.toString());
        OutputStream outStream;
        try {
            // the log file must be written directly into the log directory
            if (!directory.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
                return;
            }

            outStream = new BufferedOutputStream(new FileOutputStream(file));

            XMLWriter writer = new XMLWriter(outStream);
            // Only the masked copy is written, so the passport value never reaches the log file.
            writer.write(obfuscateV5Request(v5Request));
            // Closing is skipped if write throws, leaving the stream open; the exception is only
            // logged.
            writer.close();
        } catch (Exception e) {
            // Any failure while logging is recorded and swallowed so that writing a diagnostic
            // file never fails the request.
            mErrorLogger.log(e);
        }

    }

    /**
     * 
     * obfuscateV5Request
     * 
     * Method details: returns a detached copy of the v5Request with the CAM passport value masked
     * 
     * @param v5Request
     * @return the masked copy
     */
    public static Element obfuscateV5Request(Element v5Request)
    {
        // Works on a detached clone so masking the passport never alters the live request still
        // being processed, and the copy can be written without its original parent.
        Element strippedRequest = (Element) v5Request.clone();
        strippedRequest.detach();
        
        // Mask the CAM passport for obfuscation.
        Element connection = strippedRequest.element("connection");
        if (null != connection) {
            Element camPassport = connection.element("CAMPassport");
            if (null != camPassport) {
                // Assumes a CAMPassport element always has a "value" attribute; without one,
                // attribute() returns null and this line throws.
                camPassport.attribute("value").setValue("*****"); //$NON-NLS-1$
            }
        }
        
        return strippedRequest;
    }

    
    
    /**
     * 
     * failQuery
     * 
     * Method details: invoked when query fails to plan
     * 
     * @param environment
     *            RequestEnvironment
     * @param v5RootElement
     *            V5 Request
     * @param metricName
     *            name of the metric to be set
     * @param cause
     *            nullable
     * 
     */
    protected void failQuery(RequestEnvironment environment,
                             Element v5RootElement,
                             String metricName,
                             Throwable cause)
    {
        // toss the throwable if provided...
        if (null != cause)
        {
            mErrorLogger.log(cause);
        }
        
        // Log some information to help triage the failure at a glance
        XQELog.logConsole(CONSOLE_LOGGED_INFO_QUERYNOTPLANNED);
        
        // Records failure for the given metric as the string "false".
        MetricsService.collectMetricInfo(environment, metricName, STRING_FALSE);
        
        // Log the V5Query that failed to plan
        logV5Request(v5RootElement, V5QUERY_NOT_PLANNED_DIR, environment.getReportName());
    }

    
    
    /**
     * 
     * failQueryReThrowAsXQERTE
     * 
     * Method details: invoked by the adapter when a planning or execution failure occurs
     * 
     * @param t
     *            is the cause (null if not provided)
     * 
     * @param metricName
     *            The name of the metric to collect
     * 
     */
    protected void failQueryReThrowAsXQERTE(RequestEnvironment environment,
                                            Element v5RootElement,
                                            Throwable t,
                                            String metricName)
    {
        
        XQERuntimeException xqeRTException = null;

        if (t == null) // null if no exception info is provided
        {
            xqeRTException = new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
        else // XQE Runtime exception if one wasn't already provided
        {
            if (t instanceof XQERuntimeException)
            {
                // An existing XQERuntimeException is rethrown unchanged to keep its original
                // message key; other throwables are wrapped as a plan failure.
                xqeRTException = (XQERuntimeException) t;
            }
            else
            {
                xqeRTException = new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed, t);
            }
        }

        // toss the throwable into the XQE Error log, set metrics data indicating failure and logs the plan
        failQuery(environment, v5RootElement, metricName, xqeRTException);

        // Always throws, so callers never continue after this method; the same exception has
        // already been logged by failQuery.
        throw xqeRTException;
        
    }

}
