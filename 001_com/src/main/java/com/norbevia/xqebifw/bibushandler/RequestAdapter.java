package com.norbevia.xqebifw.bibushandler;

import com.norbevia.xqe.bibushandler.CancelableRequestRegistry;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.ResponseAdapter;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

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
 * Each bibus operation will be handled by a class that extends this class.
 */
abstract public class RequestAdapter {

   // Used to detect errors if a request adapter does not
   // pass in a valid CancelableRequestRegistry
   private static final String NULL_CANCELABLE_REQUEST_REGISTRY =
                                           "null == cancelableRequestRegistry";

   protected static final String CONSOLE_LOGGED_INFO_QUERYPLANNED =
                                               "Query planned by XQE...";
   
   protected static final String CONSOLE_LOGGED_INFO_QUERYNOTPLANNED =
                                               "Query not planned by XQE...";
                                               
   // Value of the 'dirname' parameter for querying queriesNotPlanned
   protected static final String V5QUERY_NOT_PLANNED_DIR = "queriesNotPlanned";
   // Value of the 'dirname' parameter for querying queriesPlanned
   protected static final String V5QUERY_PLANNED_DIR = "queriesPlanned";
   // Value of the 'dirname' parameter for logging queries with unresolved parameters.
   protected static final String V5QUERY_UNRESOLVED_PARAMS_DIR = "queriesUnresolvedParameters";

    // AtomicInteger guarantees thread safety for
    // naming unnamed reports
    protected AtomicInteger requestNumber =
                                  new AtomicInteger(0);

    // common strings
   protected static final String STRING_FALSE = "false";
   protected static final String STRING_DOT_XML = ".xml";
   protected static final String STRING_UNDERSCORE = "_";

   protected boolean binaryAttachment = false;
   
   // attachment types
   protected static final byte[] XML_STREAM_TYPE = "xml".getBytes();
   protected static final byte[] BIN_STREAM_TYPE = "bin".getBytes();
   // Length of the "@name=" marker plus the opening quote
   private static final int NAME_LENGTH = 7;

   // Shared response for the operations that return no response envelope
   // and no attachments.
   protected static final SimpleResponseAdapter NULL_RESPONSE_ADAPTER =
                  new SimpleResponseAdapter(null, Collections.EMPTY_LIST);

   protected static final String XML_CONTENT_TYPE_HEADER =
                                        "Content-Type: text/xml; charset=utf-8\r\n\r\n";

    private QueryEngine engine; // Singleton reference

    protected static XQELogger mErrorLogger =
        XQELog.getLogger(
            ServiceEnumeration.XQE,
            "XQE",
            "Exception",
            LogLevel.ERROR );

    /**
     * Return a reference to the single instance of the QueryEngine
     *
     * @return handle to query engine
     */
    synchronized protected QueryEngine getEngine() {
        return engine;
    }

    public void init() {
    }

    /**
     * Don't call this method, it is used to pass the single
     * QueryEngine instance to request adapters
     */
    synchronized public void setEngine( QueryEngine newEngine ) {
        engine = newEngine;
    }

    /**
     * This method is called when a request is given to the XQE service for a specific
     * operation.
     */
    abstract public ResponseAdapter executeRequest(RequestEnvironment reqEnv)
                                       throws XQEException, IOException;

    /**
     * Returns the name of the operation
     * implemented by this adapter.
     */
    abstract public String getOperationName();

    /**
     * This method should be overridden by those operations which require access to
     * the cube which is attached to the compressed BIBus attachment. The default
     * is to return false.
     */
    public boolean hasCompressedAttachment() {
       return false;
    }
    
    /**
     * This method identifies whether the adapter should add
     * itself the session's cancelable registry.
     */
    protected boolean requiresCancelableRegistration() {
      return true; // default is true
    }

    /** 
     * This method indicates whether requests are queued per session (true)
     * or if they can be handled in parallel (false )
     */
    public boolean sequentializeRequestsInSession() {
      return true;
    }

    /**
     * This method returns the flag indicating the need for a 
     * multi-request context.
     */
    public boolean requiresMultiRequestContext() {
      return true;
    }

    /**
     * This method is used to register the request to the CancelableRequestRegistry
     * by calling the registerCancelable() method on the CancelableRequestRegistry passed in
     * 
     * @param requestEnvironment
     */
    public void registerCancelable(RequestEnvironment requestEnvironment) {
      if (requiresCancelableRegistration()) {
        String requestID = requestEnvironment.getRequestID();
        // Requests without an ID are never registered, and deregisterCancelable skips them the
        // same way.
        if(requestID != null) {
          CancelableRequestRegistry cancelableRequestRegistry =
                                  requestEnvironment.getCancelableRequestRegistry();
          // With a request ID present, a missing registry is treated as an internal error rather
          // than skipped.
          if (null == cancelableRequestRegistry) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                          NULL_CANCELABLE_REQUEST_REGISTRY);
          }
          cancelableRequestRegistry.registerCancelable(requestID, 
                                                       requestEnvironment.getExecutionEnvironment().getCancelManager());
        }
      }
    }

    /**
     * This method is used to deregister the request from the CancelableRequestRegistry
     * by calling the deregisterCancelable() method on the CancelableRequestRegistry passed in
     * 
     * @param requestEnvironment
     */
    public void deregisterCancelable(RequestEnvironment requestEnvironment) {
      if (requiresCancelableRegistration()) {
        String requestID = requestEnvironment.getRequestID();
        if(requestID != null) {
          CancelableRequestRegistry cancelableRequestRegistry =
                                  requestEnvironment.getCancelableRequestRegistry();
          if (null == cancelableRequestRegistry) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                          NULL_CANCELABLE_REQUEST_REGISTRY);
          }
          cancelableRequestRegistry.deregisterCancelable(requestID, 
                                                         requestEnvironment.getExecutionEnvironment().getCancelManager());
        }
      }
    }
    
    /**
     * Log's the v5Request to a file based on what the directory is passed in.
     * <BR><BR>
     * If configuration for specified log directory is not enabled, 
     * no logging occurs.<br>
     * Logs are written to the XQE logs directory.<br>
     * 
     * 
     * @param v5Request
     *         the query as a v5Request Element
     * 
     * @param logDir
     *         the name of the directory for logging v5Requests
     *          
     * @param reportName
     *         the name of the report for the v5Request
     *         the reportName is used to name the file
     */
    protected void logV5Request(
            final Element v5Request,
            final String logDir,
            String reportName ) {
        MultiRequestContext mrc = ExecutionEnvironmentContext.getExecutionEnvironment()
                .getMultiRequestContext();
        XQEConfiguration config = mrc.getXQEConfiguration();

        // Retrieve the configuration setting indicating whether logging is enabled for this directory
        StringBuilder configPath = new StringBuilder("queryPlanning.logV5Query.");
                configPath.append(logDir);
                configPath.append(".[@enabled]");
                
                // Logging is off unless the per-directory "enabled" setting is present and true,
                // so nothing is written by default.
                if ( !mrc.fetchBooleanConfiguration(configPath.toString(), false) ) {
                    return;
                }

        // Create the root directory for called logV5Request
        // will be the same for multiple reports
        StringBuilder logsDirectory = new StringBuilder(config.getXqeLogsDirectory());
        logsDirectory.append(File.separatorChar);
        logsDirectory.append(logDir);

        File f = new File(logsDirectory.toString());
        if (!f.exists()) {
            // Only the last path level is created, and the result of mkdir is ignored; if the logs
            // directory itself is missing, the write below fails and is only logged.
            f.mkdir();
        }

        // Add adapter name to logging directory path
        logsDirectory.append(File.separatorChar);
        logsDirectory.append(this.getClass().getSimpleName());
        logsDirectory.append(STRING_UNDERSCORE);

        // Create the v5Request file path name using the name of the report as the file name.
        // If Report name is null then assign the file path name as generic name with the
        // request number.
        // If a report name cannot be obtained for the relevant request adapters
        // the "generic report name" suffix will be incremented.
        if ((reportName == null) || reportName.length() == 0) {
          logsDirectory.append("V5Request");
          // getAndAdd keeps the number unique across threads that log through the same adapter at
          // once.
          logsDirectory.append(requestNumber.getAndAdd(1));
        }
        else {
          String quote;
          int indexOfReportName;
          
          // Some report names are of the format "/content/package[@name='Sales report']/report[@name='Sales report']"
          // Only the last name (the report name) is used for the file name, so parse it out
          // of every path containing '/'
          if((reportName.indexOf("/"))!= -1){

              // Takes the text after the last "@name=" marker; for ".../report[@name='Sales
              // report']" the index lands just past the opening quote, so the rest is "Sales
              // report']".
              indexOfReportName = reportName.lastIndexOf("@name=")+NAME_LENGTH;
              // The character just before the name is the opening quote, so single- or
              // double-quoted names both work when the closing "quote]" is stripped next.
              quote = reportName.substring((indexOfReportName-1),indexOfReportName);
              reportName = reportName.substring(indexOfReportName);
              // Removes every occurrence of the closing quote plus bracket, leaving "Sales report"
              // in the example above.
              reportName = reportName.replace( quote + "]", "");

          } 
          // The report name is used as a single file name component
          reportName = reportName.replace('/', '_').replace('\\', '_');
          logsDirectory.append("V5_");
          logsDirectory.append(reportName);
          
          File logFile = new File(logsDirectory.toString() + STRING_DOT_XML);
          // An existing file of the same name is never overwritten; the request counter is
          // appended as a suffix instead, for example "V5_Sales report_3.xml".
          if (logFile.exists()) {
            logsDirectory.append(STRING_UNDERSCORE);
            logsDirectory.append(requestNumber.getAndAdd(1));
          }
        }

        logsDirectory.append(STRING_DOT_XML);
        File file = new File(logsDirectory.toString());

        try {
            OutputStream outStream = new BufferedOutputStream(new FileOutputStream(file));
            XMLWriter writer = new XMLWriter(outStream);
            // The passport value is masked before anything reaches disk, so credentials never
            // appear in the log file.
            writer.write(obfuscateV5Request(v5Request));
            writer.close();
        } catch (Exception ex) {
            // A logging failure is only recorded and never interrupts the request being handled.
            mErrorLogger.log(ex);
        }

    }

    /*
     * Returns a clone of the V5Request with the CAM Passport Value replaced with *****.
     *
     * @param v5Request incoming V5Request element
     *
     * @return clone of the V5Request with obfuscated passport information.
     */
    public static  Element obfuscateV5Request( final Element v5Request) {

        // Strip connection cam passport if it exists
        // using a copy, so the original v5Request is left untouched
        Element strippedRequest = (Element) v5Request.clone();

        // The clone is detached so that it can be written as its own root without altering the
        // parent of the original request.
        strippedRequest.detach();
        Element connection = strippedRequest.element("connection");
        if (null != connection) {
            final Element camPassport = connection.element("CAMPassport");
            if (null != camPassport) {
                // Assumes that a CAMPassport element always carries a value attribute; without one
                // this line throws.
                camPassport.attribute("value").setValue("*****");
            }
        }

        return strippedRequest;
    }

    /**
     * This method logs the cause to the error log and a message to the console.
     * It also logs the V5 request (if diagnostic logging for queries is enabled)
     * and logs metric information
     *
     * @param reqEnv the Request Environment for this request
     * @param v5request the original V5 request
     * @param metricName the metric name for this query to be collected by 
     *                   the metrics logging service
     * @param cause the failure cause, may be null
     */
    protected void failQuery(
                           final RequestEnvironment reqEnv,
                           final Element v5request,
                           final String metricName,
                           final Throwable cause) {
      if ( cause != null ) {
        mErrorLogger.log( cause );
      }

        //  Job Receipt console message
        XQELog.logConsole(CONSOLE_LOGGED_INFO_QUERYNOTPLANNED);
        
        // Capture Metrics Information
        MetricsService.collectMetricInfo( reqEnv, metricName, STRING_FALSE );

        // Capture query_not_planned
        logV5Request( v5request,
                      V5QUERY_NOT_PLANNED_DIR,
                      reqEnv.getReportName() );

    }

    /**
     * This method fails the query and throws the given throwable
     * as an XQERuntimeException.
     *
     * @param reqEnv the Request Environment for this request
     * @param v5request the original V5 request
     * @param t throwable thrown as the begining of this sequence
     * @param metricName the metric name for this query
     */
    protected void failQueryReThrowAsXQERTE(
                          final RequestEnvironment reqEnv,
                          final Element  v5request,
                          final Throwable t,
                          final String metricName) {

      XQERuntimeException xqeRTException = null;
      if(t == null){
        xqeRTException = new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
      } else if (t instanceof XQERuntimeException) {
              // An existing XQERuntimeException is rethrown as is, keeping its message key rather
              // than wrapping it as a plan failure.
              xqeRTException = (XQERuntimeException)t;
      } else {
        xqeRTException = new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed, t);
      }
      
      failQuery( reqEnv, v5request, metricName, xqeRTException );
      
      // The failure is logged and counted before it is thrown, so callers need not call failQuery
      // themselves.
      throw xqeRTException;
    }
    
    /**
     * Called when the engine is shutting down. Allows the operation to stop any threads, etc.
     * that it has started.
     */
    public void release() {
    }

}
