/*
 * Sends XMLA provider diagnostics to the XQE trace loggers and, when an event group is on at
 * TRACE, writes SOAP requests, responses, metrics and parsed rowsets or datasets to files under
 * the configured XQE logs directory. Each dump method reads the current XMLALogContext and builds
 * a relative path from a template. It fills the template with the report name, request id, request
 * number and operation detail, then writes the file. Request bodies and metric reports are written
 * in one go. Responses are wrapped together with a file stream in a ForwardingInputStream, which
 * the caller reads in place of the original.
 */
package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLADataset;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLARowset;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.StringSubstitutionEngine;
import com.norbevia.xqe.util.io.ForwardingInputStream;
import com.norbevia.xqe.util.xml.stax.StaxUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.ArrayUtils;

public class XMLALog {

    private static final String OTHER = "OTHER";

    /**
     * Discover paths take five values in order: report name ($1), request id ($2), request number
     * ($3), metadata operation ($4) and discover rowset ($5). Each message therefore gets its own
     * file under a per-report, per-request folder.
     */
    private static final String DISCOVER_REQUEST_FILENAME =
        "/providers/olap/xmla/$1/$2/DiscoverRequest/$3_$4_$5.xml";
    private static final String DISCOVER_RESPONSE_FILENAME =
        "/providers/olap/xmla/$1/$2/DiscoverResponse/$3_$4_$5.xml";
    private static final String DISCOVER_METRICS_FILENAME =
        "/providers/olap/xmla/$1/$2/DiscoverMetrics/$3_$4_$5.txt";
    private static final String DISCOVER_ROWSETS_FILENAME =
        "/providers/olap/xmla/$1/$2/DiscoverRowsets/$3_$4_$5.xml";

    /**
     * Execute paths have no metadata operation or rowset, so $4 is the execute hint from the log
     * context.
     */
    private static final String EXECUTE_REQUEST_FILENAME =
        "/providers/olap/xmla/$1/$2/ExecuteRequest/$3_$4.xml";
    private static final String EXECUTE_RESPONSE_FILENAME =
        "/providers/olap/xmla/$1/$2/ExecuteResponse/$3_$4.xml";
    private static final String EXECUTE_METRICS_FILENAME =
        "/providers/olap/xmla/$1/$2/ExecuteMetrics/$3_$4.txt";
    private static final String EXECUTE_DATASETS_FILENAME =
        "/providers/olap/xmla/$1/$2/ExecuteDatasets/$3_$4.xml";

    /**
     * Cancel dumps reuse the Execute naming, with the execute hint as $4.
     */
    private static final String CANCEL_REQUEST_FILENAME =
        "/providers/olap/xmla/$1/$2/CancelRequest/$3_$4.xml";
    private static final String CANCEL_RESPONSE_FILENAME =
        "/providers/olap/xmla/$1/$2/CancelResponse/$3_$4.xml";

    /**
     * Session begin and end dumps are keyed only by request number and do not sit under a report
     * or request-id folder. They can therefore be written without an execution environment.
     */
    private static final String BEGIN_SESSION_REQUEST_FILENAME =
        "/providers/olap/xmla/BeginSessionRequest/$1.xml";
    private static final String BEGIN_SESSION_RESPONSE_FILENAME =
        "/providers/olap/xmla/BeginSessionResponse/$1.xml";

    private static final String END_SESSION_REQUEST_FILENAME =
        "/providers/olap/xmla/EndSessionRequest/$1.xml";
    private static final String END_SESSION_RESPONSE_FILENAME =
        "/providers/olap/xmla/EndSessionResponse/$1.xml";

    /**
     * Removed from report names and request ids so that each value stays a single folder name.
     * Characters such as '/', '\\' or ':' would otherwise add directory levels or a drive prefix.
     */
    private static final char [] ILLEGAL_PATH_CHARS =
        {'<', '>', ':', '"', '/', '\\', '|', '?', '*'};

    /**
     * Event group names; each one selects its own logger. Callers can pass them to isOn to check a
     * group before building expensive output.
     */
    public static final String EVENT_GROUP_HTTP_STATE = "Http.State";
    public static final String EVENT_GROUP_HTTP_POST = "Http.Post";
    public static final String EVENT_GROUP_SOAP_REQUEST = "Soap.Request";
    public static final String EVENT_GROUP_SOAP_RESPONSE = "Soap.Response";
    public static final String EVENT_GROUP_METRICS = "Metrics";
    public static final String EVENT_GROUP_ROWSETS = "Rowsets";
    public static final String EVENT_GROUP_DATASETS = "Datasets";

    /**
     * Folder name used when no request id can be found, so the dump path still has a value at $2.
     */
    private static final String UNKNOWN_REQUESTID = "0";
    private static final String MS = " ms";
    private static final String BYTES = " bytes";
    /**
     * Metric files use the platform line separator, so they open as normal text on the host that
     * wrote them.
     */
    private static final String NEWLINE =
        System.getProperty("line.separator");

    /**
     * Keys for the name=value lines in the metrics files; the values come from the log context.
     */
    private static final String RETRY_COUNT = "RetryCount=";
    private static final String FIRST_RESPONSE_TIME = "FirstResponseTime=";
    private static final String PARSE_TIME = "ParseTime=";
    private static final String RESPONSE_SIZE = "ResponseSize=";
    private static final String NUM_EXPECTED_EDGES = "NumExpectedEdges=";
    private static final String AXIS_COUNT = "AxisCount=";
    private static final String MEMBER_COUNT = "MemberCount=";
    private static final String TUPLE_COUNTS = "TupleCounts=";
    private static final String TUPLE_CARDINALITIES = "TupleCardinalities=";
    private static final String CELL_COUNT = "CellCount=";
    private static final String ROW_COUNT = "RowCount=";

    /**
     * Level passed to XQELog when a caller asks for a logger without naming one.
     */
    private static final LogLevel DEFAULT_LOG_LEVEL = LogLevel.INFO;

    /**
     * Picks the event group for logging from the current context. Data requests are checked first,
     * then metadata, then cancel. "Unspecified" is returned when there is no context or none of
     * the three flags is set.
     */
    private static String getEventGroupFromContext() {
        XMLALogContext logCtx = XMLALogContext.get();
        String logGroup = "Unspecified";
        if (null != logCtx) {
            if (logCtx.isDataRequest()) {
                logGroup = "DataQuery";
            } else if (logCtx.isMetadataRequest()) {
                logGroup = "Metadata";
            } else if (logCtx.isCancelRequest()) {
                logGroup = "Cancel";
            }
        }
         return logGroup;
    }

    /**
     * Checks one named event group. The dump methods use this as a guard, so they return before
     * any path building or file I/O when tracing is off.
     */
    public static boolean isOn(String eventGroup, LogLevel logLevel) {
        return getLogger(eventGroup).isOn(logLevel);
    }

    /**
     * Same check, but for the group derived from the current request context.
     */
    public static boolean isOn(LogLevel logLevel) {
        return getLogger().isOn(logLevel);
    }

    /**
     * Logger for whichever group the current context maps to: DataQuery, Metadata, Cancel or
     * Unspecified.
     */
    public static XQELogger getLogger() {
        return getLogger(getEventGroupFromContext());
    }

    // Will log at default level
    public static XQELogger getLogger(String eventGroup) {
        return XQELog.getLogger(ServiceEnumeration.XQEODP, "XMLA",
            eventGroup, DEFAULT_LOG_LEVEL);
    }

    /**
     * Used by the dump methods to report I/O failures under the "Exception" group at WARN or
     * ERROR.
     */
    public static XQELogger getLogger(String eventGroup,
            LogLevel logLevel) {

        return XQELog.getLogger(ServiceEnumeration.XQEODP,
            "XMLA", eventGroup, logLevel);
    }

    /**
     * Logs the cookies and the HTTP auth user name held in the client state. The password is never
     * added to the message.
     */
    public static void logHttpState(HttpState httpState) {
        if (isOn(EVENT_GROUP_HTTP_STATE, LogLevel.INFO)) {
            StringBuilder buf = new StringBuilder();
            Cookie [] cookies = httpState.getCookies();
            UsernamePasswordCredentials cred =
                (UsernamePasswordCredentials)httpState.getCredentials(AuthScope.ANY);

            // ArrayUtils.toString prints "{}" for a null array, so a state with no cookies still
            // produces a readable line.
            buf.append("HTTP State: \n=> Cookies: ").append(ArrayUtils.toString(cookies));
            // http auth
            if (null != cred) {
                buf.append("\n=> HTTP Auth user: ").append(cred.getUserName());
            }
            getLogger(EVENT_GROUP_HTTP_STATE).log(LogLevel.INFO, buf.toString());
        }
    }

    /**
     * Logs the target host, port and path with the request headers, marked as the START of the
     * post. logAfterHttpPost writes the matching END entry.
     */
    public static void logBeforeHttpPost(PostMethod postMethod,
            HostConfiguration configuration) {

        if (isOn(EVENT_GROUP_HTTP_POST, LogLevel.INFO)) {
            StringBuilder buf = new StringBuilder();
            List<Header> filteredHeaders = new ArrayList<Header>();

            for (Header header : postMethod.getRequestHeaders()) {
                // The Authorization header is left out of the logged list so that credentials do
                // not reach the log. Only a header with exactly this name is excluded.
                if (!(header.getName().equals("Authorization"))) { // http auth header
                    filteredHeaders.add(header);
                }
            }
            buf.append("HTTP Post: ").append(configuration.getHost()).append(":")
                .append(configuration.getPort()).append(postMethod.getPath());
            buf.append("\n=> Request Headers: ").append(filteredHeaders);
            getLogger(EVENT_GROUP_HTTP_POST).log(LogLevel.INFO, OperationEnum.START, buf.toString());
        }
    }

    /**
     * The status line, headers and footers are built only when the HTTP post group is on at TRACE.
     * The entry itself is written at INFO and marked END, to pair with the START entry.
     */
    public static void logAfterHttpPost(PostMethod postMethod) {
        if (isOn(EVENT_GROUP_HTTP_POST, LogLevel.TRACE)) {
            StringBuilder buf = new StringBuilder();
            buf.append("HTTP Response: ").append(postMethod.getStatusLine());
            buf.append("\n=> Response Headers: ").append(
                ArrayUtils.toString(postMethod.getResponseHeaders()));
            buf.append("\n=> Response Footers: ").append(
                ArrayUtils.toString(postMethod.getResponseFooters()));

            getLogger(EVENT_GROUP_HTTP_POST).log(LogLevel.INFO, OperationEnum.END, buf.toString());
        }
    }

    /**
     * Writes the outgoing Discover SOAP body to its own file. Expects XMLALogContext.get() to
     * return a context that carries an execution environment, because both are dereferenced
     * without a null check.
     */
    public static void dumpDiscoverRequest(CharSequence requestBody) {
        if (!isOn(EVENT_GROUP_SOAP_REQUEST, LogLevel.TRACE)) {
            return;
        }

        XMLALogContext logCtx = XMLALogContext.get(); 

        IExecutionEnvironment execEnv = logCtx.getEnvironment();

        // A null metadata operation becomes OTHER, so the file name never contains "null" for it.
        String metadataOp = OTHER;
        if (null != logCtx.getMetadataOp()) {
            metadataOp = logCtx.getMetadataOp().toString();
        }

        // Example: report "Sales Q1/EU", request id "r42", request number 3, no metadata operation
        // and rowset "X". This gives
        // "/providers/olap/xmla/SalesQ1EU/r42/DiscoverRequest/3_OTHER_X.xml". The space and slash
        // are removed by filterIllegalPathChars; the rowset value is not filtered.
        String fileName = StringSubstitutionEngine.substitute(DISCOVER_REQUEST_FILENAME,
            new String [] {
                filterIllegalPathChars(execEnv.getRequestEnvironment().getReportName()),
                filterIllegalPathChars(extractRequestID(execEnv)),
                String.valueOf(logCtx.getRequestNumber()),
                metadataOp,
                logCtx.getDiscoverRowset()
            });

        // The request text is written in full before the log line below reports the file name.
        dumpRequestBody(fileName, requestBody, logCtx);

        XQELogger logger = getLogger(EVENT_GROUP_SOAP_REQUEST);
        logger.log(LogLevel.TRACE, "Dumped Discover request to " + fileName);
    }

    /**
     * Same flow as the Discover dump, with the execute hint taking the place of the operation and
     * rowset in the file name.
     */
    public static void dumpExecuteRequest(CharSequence requestBody) {
        if (!isOn(EVENT_GROUP_SOAP_REQUEST, LogLevel.TRACE)) {
            return;
        }

        XMLALogContext logCtx = XMLALogContext.get();

        IExecutionEnvironment execEnv = logCtx.getEnvironment();

        String fileName = StringSubstitutionEngine.substitute(EXECUTE_REQUEST_FILENAME,
            new String [] {
                filterIllegalPathChars(execEnv.getRequestEnvironment().getReportName()),
                filterIllegalPathChars(extractRequestID(execEnv)),
                String.valueOf(logCtx.getRequestNumber()),
                logCtx.getExecuteHint()
            });

        dumpRequestBody(fileName, requestBody, logCtx);

        XQELogger logger = getLogger(EVENT_GROUP_SOAP_REQUEST);
        logger.log(LogLevel.TRACE, "Dumped Execute request to " + fileName);
    }

    /**
     * Cancel requests are named like Execute requests but go into the CancelRequest folder.
     */
    public static void dumpCancelRequest(CharSequence requestBody) {
        if (!isOn(EVENT_GROUP_SOAP_REQUEST, LogLevel.TRACE)) {
            return;
        }

        XMLALogContext logCtx = XMLALogContext.get();

        IExecutionEnvironment execEnv = logCtx.getEnvironment();

        String fileName = StringSubstitutionEngine.substitute(CANCEL_REQUEST_FILENAME,
            new String [] {
                filterIllegalPathChars(execEnv.getRequestEnvironment().getReportName()),
                filterIllegalPathChars(extractRequestID(execEnv)),
                String.valueOf(logCtx.getRequestNumber()),
                logCtx.getExecuteHint()
            });

        dumpRequestBody(fileName, requestBody, logCtx);

        XQELogger logger = getLogger(EVENT_GROUP_SOAP_REQUEST);
        logger.log(LogLevel.TRACE, "Dumped Cancel request to " + fileName);
    }

    /**
     * Needs only the log context's request number; no execution environment is read.
     */
    public static void dumpBeginSessionRequest(CharSequence requestBody) {
        if (!isOn(EVENT_GROUP_SOAP_REQUEST, LogLevel.TRACE)) {
            return;
        }

        XMLALogContext logCtx = XMLALogContext.get();

        String fileName = StringSubstitutionEngine.substitute(BEGIN_SESSION_REQUEST_FILENAME,
            new String [] {
                String.valueOf(logCtx.getRequestNumber())
            });

        dumpRequestBody(fileName, requestBody, logCtx);

        XQELogger logger = getLogger(EVENT_GROUP_SOAP_REQUEST);
        logger.log(LogLevel.TRACE, "Dumped BeginSession request to " + fileName);
    }

    public static void dumpEndSessionRequest(CharSequence requestBody) {
        if (!isOn(EVENT_GROUP_SOAP_REQUEST, LogLevel.TRACE)) {
            return;
        }

        XMLALogContext logCtx = XMLALogContext.get();

        String fileName = StringSubstitutionEngine.substitute(END_SESSION_REQUEST_FILENAME,
            new String [] {
                String.valueOf(logCtx.getRequestNumber())
            });

        dumpRequestBody(fileName, requestBody, logCtx);

        XQELogger logger = getLogger(EVENT_GROUP_SOAP_REQUEST);
        logger.log(LogLevel.TRACE, "Dumped EndSession request to " + fileName);
    }

    /**
     * Shared writer for request bodies and metric reports. It resolves the path against the
     * configured logs directory and creates missing folders. It then writes the text with the
     * platform default charset, replacing any existing file. I/O errors are logged under
     * "Exception" at WARN and not rethrown, so a failed dump does not stop the request.
     */
    private static void dumpRequestBody(String fileName, CharSequence requestBody, XMLALogContext logCtx) {

        String logsFolder = XQEConfigurationManager.getInstance()
                                .getConfiguration(ServiceEnumeration.XQEODP)
                                .getXqeLogsDirectory();

        // Every template starts with '/', so it is appended directly to the configured folder.
        File dumpFile = new File(logsFolder + fileName);

        Writer writer = null;

        // The return value of mkdirs is not checked. If the folders cannot be made, opening the
        // file fails and lands in the IOException handler below.
        dumpFile.getParentFile().mkdirs();

        try {
            writer = new OutputStreamWriter(new FileOutputStream(dumpFile));
            writer.append(requestBody);
            writer.flush();
        }
        catch (IOException ex) {
            if (isOn("Exception", LogLevel.WARN)) {
                getLogger("Exception", LogLevel.WARN).log(ex);
            }
        } finally {
            // The writer is closed even after a failed append, so the file handle is released
            // either way.
            if (null != writer) {
                try {
                    writer.close();
                }
                catch (IOException ex) {
                    if (isOn("Exception", LogLevel.WARN)) {
                        getLogger("Exception", LogLevel.WARN).log(ex);
                    }
                }
            }
        }
    }

    /**
     * Returns the stream the caller must read from. When tracing is off, this is the original
     * stream untouched. When it is on, it is a wrapper that also feeds the dump file. The "Dumped"
     * message is logged before any response data has been read.
     */
    public static InputStream dumpDiscoverResponse(InputStream responseStream) {
        if (!isOn(EVENT_GROUP_SOAP_RESPONSE, LogLevel.TRACE)) {
            return responseStream;
        }

        XMLALogContext logCtx = XMLALogContext.get();

        IExecutionEnvironment execEnv = logCtx.getEnvironment();

        String metadataOp = OTHER;
        if (null != logCtx.getMetadataOp()) {
            metadataOp = logCtx.getMetadataOp().toString();
        }

        String fileName = StringSubstitutionEngine.substitute(DISCOVER_RESPONSE_FILENAME,
            new String [] {
                filterIllegalPathChars(execEnv.getRequestEnvironment().getReportName()),
                filterIllegalPathChars(extractRequestID(execEnv)),
                String.valueOf(logCtx.getRequestNumber()),
                metadataOp,
                logCtx.getDiscoverRowset()
            });

        XQELogger logger = getLogger(EVENT_GROUP_SOAP_RESPONSE);
        logger.log(LogLevel.TRACE, "Dumped Discover response to " + fileName);

        // Callers must read from this returned stream rather than the original one for the dump
        // file to receive the response.
        return dumpResponseStream(fileName, responseStream, logCtx);
    }

    /**
     * Writes a name=value text report from counters held in the log context. Example output lines:
     * "RetryCount=0", "FirstResponseTime=120 ms", "ParseTime=35 ms", "ResponseSize=2048 bytes",
     * "RowCount=12". The file name is built like the other Discover dumps.
     */
    public static void dumpDiscoverMetrics(XMLARowset rowset) {
        if (!isOn(EVENT_GROUP_METRICS, LogLevel.TRACE)) {
            return;
        }

        XMLALogContext logCtx = XMLALogContext.get();

        IExecutionEnvironment execEnv = logCtx.getEnvironment();

        String metadataOp = OTHER;
        if (null != logCtx.getMetadataOp()) {
            metadataOp = logCtx.getMetadataOp().toString();
        }

        String fileName = StringSubstitutionEngine.substitute(DISCOVER_METRICS_FILENAME,
            new String [] {
                filterIllegalPathChars(execEnv.getRequestEnvironment().getReportName()),
                filterIllegalPathChars(extractRequestID(execEnv)),
                String.valueOf(logCtx.getRequestNumber()),
                metadataOp,
                logCtx.getDiscoverRowset()
            });

        StringBuilder metricsReport = new StringBuilder();

        // All metrics are dumped as a plain name=value text file
        metricsReport.append(RETRY_COUNT).append(logCtx.getRetryCount()).append(NEWLINE);
        metricsReport.append(FIRST_RESPONSE_TIME)
            .append(logCtx.getFirstResponseTime()).append(MS).append(NEWLINE);
        metricsReport.append(PARSE_TIME)
            .append(logCtx.getParseTime()).append(MS).append(NEWLINE);
        metricsReport.append(RESPONSE_SIZE)
            .append(logCtx.getResponseSize()).append(BYTES).append(NEWLINE);
        metricsReport.append(ROW_COUNT)
            .append(logCtx.getRowCount()).append(NEWLINE);

        // A StringBuilder is a CharSequence, so the metrics report goes through the same file
        // writer as request bodies.
        dumpRequestBody(fileName, metricsReport, logCtx);

        XQELogger logger = getLogger(EVENT_GROUP_METRICS);
        logger.log(LogLevel.TRACE, "Dumped Discover metrics to " + fileName);
    }

    /**
     * Serialises the parsed rowset as XML through a StAX writer, into the DiscoverRowsets folder.
     * Failures are logged at ERROR under "Exception", and the success message is then skipped.
     */
    public static void dumpDiscoverRowset(XMLARowset rowsetData) {
        if (!isOn(EVENT_GROUP_ROWSETS, LogLevel.TRACE)) {
            return;
        }

        XMLALogContext logCtx = XMLALogContext.get();

        IExecutionEnvironment execEnv = logCtx.getEnvironment();

        String metadataOp = OTHER;
        if (null != logCtx.getMetadataOp()) {
            metadataOp = logCtx.getMetadataOp().toString();
        }

        String fileName = StringSubstitutionEngine.substitute(DISCOVER_ROWSETS_FILENAME,
            new String [] {
                filterIllegalPathChars(execEnv.getRequestEnvironment().getReportName()),
                filterIllegalPathChars(extractRequestID(execEnv)),
                String.valueOf(logCtx.getRequestNumber()),
                metadataOp,
                logCtx.getDiscoverRowset()
            });

        String logsFolder = XQEConfigurationManager.getInstance()
            .getConfiguration(ServiceEnumeration.XQEODP)
            .getXqeLogsDirectory();

        File dumpFile = new File(logsFolder + fileName);

        FileOutputStream fos = null;

        dumpFile.getParentFile().mkdirs();

        // No streaming response for the rowset data
        //
        try {
            fos = new FileOutputStream(dumpFile);
            XMLStreamWriter writer = StaxUtil.createXMLStreamWriter(fos);
            rowsetData.dumpXML(writer);
            // Under the StAX contract, closing the XMLStreamWriter does not close the
            // FileOutputStream beneath it. That stream is closed in the finally block.
            writer.close();
        }
        catch (Exception ex) {
            if (isOn("Exception", LogLevel.ERROR)) {
                getLogger("Exception", LogLevel.ERROR).log(ex);
            }
            // The return still runs the finally block, so the file stream is closed before the
            // method exits.
            return;
        }
        finally {
            if (null != fos) {
                try {
                    fos.close();
                }
                catch (IOException ex) {
                    if (isOn("Exception", LogLevel.ERROR)) {
                        getLogger("Exception", LogLevel.ERROR).log(ex);
                    }
                    return;
                }
            }
        }

        XQELogger logger = getLogger(EVENT_GROUP_ROWSETS);
        logger.log(LogLevel.TRACE, "Dumped Discover rowset to " + fileName);
    }

    /**
     * Same wrapping as the Discover response, named by request number and execute hint in the
     * ExecuteResponse folder.
     */
    public static InputStream dumpExecuteResponse(InputStream responseStream) {
        if (!isOn(EVENT_GROUP_SOAP_RESPONSE, LogLevel.TRACE)) {
            return responseStream;
        }

        XMLALogContext logCtx = XMLALogContext.get();

        IExecutionEnvironment execEnv = logCtx.getEnvironment();

        String fileName = StringSubstitutionEngine.substitute(EXECUTE_RESPONSE_FILENAME,
            new String [] {
                filterIllegalPathChars(execEnv.getRequestEnvironment().getReportName()),
                filterIllegalPathChars(extractRequestID(execEnv)),
                String.valueOf(logCtx.getRequestNumber()),
                logCtx.getExecuteHint()
            });

        XQELogger logger = getLogger(EVENT_GROUP_SOAP_RESPONSE);
        logger.log(LogLevel.TRACE, "Dumped Execute response to " + fileName);

        return dumpResponseStream(fileName, responseStream, logCtx);
    }

    /**
     * Adds the Execute-only counters to the common timing and size lines: expected edges, axes,
     * members, tuple counts, tuple cardinalities and cells. The tuple collections are printed
     * through toString, so the context must hold non-null values for them.
     */
    public static void dumpExecuteMetrics(XMLADataset dataset) {
        if (!isOn(EVENT_GROUP_METRICS, LogLevel.TRACE)) {
            return;
        }
        XMLALogContext logCtx = XMLALogContext.get();

        IExecutionEnvironment execEnv = logCtx.getEnvironment();

        String fileName = StringSubstitutionEngine.substitute(EXECUTE_METRICS_FILENAME,
            new String [] {
                filterIllegalPathChars(execEnv.getRequestEnvironment().getReportName()),
                filterIllegalPathChars(extractRequestID(execEnv)),
                String.valueOf(logCtx.getRequestNumber()),
                logCtx.getExecuteHint()
            });

        StringBuilder metricsReport = new StringBuilder();

        // All metrics are dumped as a plain name=value text file
        metricsReport.append(RETRY_COUNT).append(logCtx.getRetryCount()).append(NEWLINE);
        metricsReport.append(FIRST_RESPONSE_TIME)
            .append(logCtx.getFirstResponseTime()).append(MS).append(NEWLINE);
        metricsReport.append(PARSE_TIME)
            .append(logCtx.getParseTime()).append(MS).append(NEWLINE);
        metricsReport.append(RESPONSE_SIZE)
            .append(logCtx.getResponseSize()).append(BYTES).append(NEWLINE);
        metricsReport.append(NUM_EXPECTED_EDGES)
            .append(logCtx.getNumExpectedEdges()).append(NEWLINE);
        metricsReport.append(AXIS_COUNT)
            .append(logCtx.getAxisCount()).append(NEWLINE);
        metricsReport.append(MEMBER_COUNT)
            .append(logCtx.getMemberCount()).append(NEWLINE);

        metricsReport.append(TUPLE_COUNTS)
            .append(logCtx.getTupleCounts().toString()).append(NEWLINE);
        metricsReport.append(TUPLE_CARDINALITIES)
            .append(logCtx.getTupleCardinalities().toString()).append(NEWLINE);

        metricsReport.append(CELL_COUNT)
            .append(logCtx.getCellCount()).append(NEWLINE);

        dumpRequestBody(fileName, metricsReport, logCtx);

        XQELogger logger = getLogger(EVENT_GROUP_METRICS);
        logger.log(LogLevel.TRACE, "Dumped Execute metrics to " + fileName);
    }

    /**
     * Writes the parsed dataset as XML in the same way as dumpDiscoverRowset. Failures here are
     * logged at WARN rather than ERROR.
     */
    public static void dumpExecuteDataset(XMLADataset dataset) {
        if (!isOn(EVENT_GROUP_DATASETS, LogLevel.TRACE)) {
            return;
        }

        XMLALogContext logCtx = XMLALogContext.get();

        IExecutionEnvironment execEnv = logCtx.getEnvironment();

        String fileName = StringSubstitutionEngine.substitute(EXECUTE_DATASETS_FILENAME,
            new String [] {
                filterIllegalPathChars(execEnv.getRequestEnvironment().getReportName()),
                filterIllegalPathChars(extractRequestID(execEnv)),
                String.valueOf(logCtx.getRequestNumber()),
                logCtx.getExecuteHint()
            });

        String logsFolder = XQEConfigurationManager.getInstance()
            .getConfiguration(ServiceEnumeration.XQEODP)
            .getXqeLogsDirectory();

        File dumpFile = new File(logsFolder + fileName);

        FileOutputStream fos = null;

        dumpFile.getParentFile().mkdirs();

        // No streaming response for the dataset
        //
        try {
            fos = new FileOutputStream(dumpFile);

            XMLStreamWriter writer = StaxUtil.createXMLStreamWriter(fos);
            dataset.dumpXML(writer);
            writer.close();
        }
        catch (Exception ex) {
            if (isOn("Exception", LogLevel.WARN)) {
                getLogger("Exception", LogLevel.WARN).log(ex);
            }
            return;
        }
        finally {
            if (null != fos) {
                try {
                    fos.close();
                }
                catch (IOException ex) {
                    if (isOn("Exception", LogLevel.WARN)) {
                        getLogger("Exception", LogLevel.WARN).log(ex);
                    }
                    // Returning here skips the success message when the close fails, even though
                    // the XML was already written.
                    return;
                }
            }
        }

        XQELogger logger = getLogger(EVENT_GROUP_DATASETS);
        logger.log(LogLevel.TRACE, "Dumped Execute dataset to " + fileName);
    }

    /**
     * Response counterpart of dumpCancelRequest. It returns either the original stream or a
     * wrapper that copies into the CancelResponse file.
     */
    public static InputStream dumpCancelResponse(InputStream responseStream) {
        if (!isOn(EVENT_GROUP_SOAP_RESPONSE, LogLevel.TRACE)) {
            return responseStream;
        }

        XMLALogContext logCtx = XMLALogContext.get();

        IExecutionEnvironment execEnv = logCtx.getEnvironment();

        String fileName = StringSubstitutionEngine.substitute(CANCEL_RESPONSE_FILENAME,
            new String [] {
                filterIllegalPathChars(execEnv.getRequestEnvironment().getReportName()),
                filterIllegalPathChars(extractRequestID(execEnv)),
                String.valueOf(logCtx.getRequestNumber()),
                logCtx.getExecuteHint()
            });

        XQELogger logger = getLogger(EVENT_GROUP_SOAP_RESPONSE);
        logger.log(LogLevel.TRACE, "Dumped Cancel response to " + fileName);

        return dumpResponseStream(fileName, responseStream, logCtx);
    }

    /**
     * Keyed only by request number, like the matching request dump. It returns the stream the
     * caller should read.
     */
    public static InputStream dumpBeginSessionResponse(InputStream responseStream) {
        if (!isOn(EVENT_GROUP_SOAP_RESPONSE, LogLevel.TRACE)) {
            return responseStream;
        }

        XMLALogContext logCtx = XMLALogContext.get();

        String fileName = StringSubstitutionEngine.substitute(BEGIN_SESSION_RESPONSE_FILENAME,
            new String [] {
                String.valueOf(logCtx.getRequestNumber())
            });

        XQELogger logger = getLogger(EVENT_GROUP_SOAP_RESPONSE);
        logger.log(LogLevel.TRACE, "Dumped BeginSession response to " + fileName);

        return dumpResponseStream(fileName, responseStream, logCtx);
    }

    /**
     * Same as the BeginSession response dump, but into the EndSessionResponse folder.
     */
    public static InputStream dumpEndSessionResponse(InputStream responseStream) {
        if (!isOn(EVENT_GROUP_SOAP_RESPONSE, LogLevel.TRACE)) {
            return responseStream;
        }

        XMLALogContext logCtx = XMLALogContext.get();

        String fileName = StringSubstitutionEngine.substitute(END_SESSION_RESPONSE_FILENAME,
            new String [] {
                String.valueOf(logCtx.getRequestNumber())
            });

        XQELogger logger = getLogger(EVENT_GROUP_SOAP_RESPONSE);
        logger.log(LogLevel.TRACE, "Dumped EndSession response to " + fileName);

        return dumpResponseStream(fileName, responseStream, logCtx);
    }

    /**
     * Opens a buffered file stream and wraps the response with it. If the file cannot be opened,
     * the error is logged at ERROR and the original stream is returned, so the response is still
     * read without a dump. The file stream is reachable only through the returned
     * ForwardingInputStream.
     */
    private static InputStream dumpResponseStream(String fileName, InputStream responseStream,
            XMLALogContext logCtx) {

        // Dump the response to the file; all responses are streamed
        //
        String logsFolder = XQEConfigurationManager.getInstance()
            .getConfiguration(ServiceEnumeration.XQEODP)
            .getXqeLogsDirectory();

        File dumpFile = new File(logsFolder + fileName);
        dumpFile.getParentFile().mkdirs();

        OutputStream fileStream = null;
        try {
            fileStream = new BufferedOutputStream(new FileOutputStream(dumpFile));
        }
        catch (IOException ex) {
            if (isOn("Exception", LogLevel.ERROR)) {
                getLogger("Exception", LogLevel.ERROR).log(ex);
            }
            return responseStream;
        }
        return new ForwardingInputStream(responseStream, fileStream);
    }

    /**
     * Request id used as a folder name. It falls back to "0" when the environment, its request
     * environment, or the id is null, and also when the id is empty.
     */
    private static String extractRequestID(IExecutionEnvironment execEnv) {
        if (null == execEnv) { return UNKNOWN_REQUESTID; }

        // The request environment is cast to RequestEnvironment because getRequestID is read from
        // that type.
        RequestEnvironment reqEnv =
            (RequestEnvironment)execEnv.getRequestEnvironment();

        if (null == reqEnv) { return UNKNOWN_REQUESTID; }

        String reqId = reqEnv.getRequestID();
        if (null == reqId || reqId.length() == 0) { return UNKNOWN_REQUESTID; }

        return reqId;
    }

    /**
     * Keeps only characters above the space character that are not in ILLEGAL_PATH_CHARS. Spaces,
     * tabs and other control characters are dropped. For example, "Q1 Sales: EU/West" becomes
     * "Q1SalesEUWest". Null is returned as null. A value made up only of removed characters
     * becomes empty, and then its folder level disappears from the path.
     */
    private static String filterIllegalPathChars(String value) {
        if (null == value) { return null; }

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // The comparison drops every character at or below ' ', which covers space, tab, CR
            // and LF. Characters above it, including non-ASCII letters, are kept unless listed as
            // illegal.
            if (c > ' ') {
                if (!ArrayUtils.contains(ILLEGAL_PATH_CHARS, c)) {
                    result.append(c);
                }
            }
        }

        return result.toString();
    }
}
