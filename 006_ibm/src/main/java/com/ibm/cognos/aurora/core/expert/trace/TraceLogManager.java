package com.ibm.cognos.aurora.core.expert.trace;

import com.ibm.cognos.aurora.core.expert.bibusservice.RequestEnvironment;
import com.ibm.cognos.aurora.core.expert.config.ServiceEnumeration;
import com.ibm.cognos.aurora.core.expert.config.XQEConfiguration;
import com.ibm.cognos.aurora.core.expert.exception.XQERuntimeException;
import com.ibm.cognos.aurora.core.expert.inference.QueryEngineLoggingUtils;
import com.ibm.norbevia.aurora.core.expert.config.XQEConfigurationManager;
import com.norbevia.xqe.trace.TraceLogWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Creates the trace files of a request's query planning: each request gets a folder of its own
 * (named after its request ID, or its sub-request ID beneath it) in the logs folder of the
 * configuration, and closing the trace writes the folder's manifest.
 */
public final class TraceLogManager {

    private static final TraceLogManager INSTANCE = new TraceLogManager();
    private static final String UNKNOWN = "UNKNOWN";
    private static final String MANIFEST = "manifest.xml";

    public static TraceLogManager getInstance() {
        return INSTANCE;
    }

    private TraceLogManager() {
    }

    /**
     * @return the writer of the planning log, or null when planning tracing is off.
     */
    public Writer createPlanningTraceWriter(RequestEnvironment reqEnv) {
        return createTraceOutputWriter(reqEnv, "planningLog.xml");
    }

    /**
     * @return the writer of one planning pass's log (planningLog_pass_007.xml for pass 7), or null
     *         when planning tracing is off.
     */
    public Writer createPlanningPassTraceWriter(RequestEnvironment reqEnv, int passNumber) {
        // %03d pads to three digits, so names sort by pass number up to 999. Pass 1000 gives
        // planningLog_pass_1000.xml.
        return createTraceOutputWriter(reqEnv, String.format("planningLog_pass_%03d.xml", passNumber));
    }

    /**
     * Writes the manifest of the request's trace folder (the request, and the files traced), once.
     */
    public void closeTrace(RequestEnvironment reqEnv) {
        File dir = getLogDirectory(reqEnv);
        File manifestFile = new File(dir, MANIFEST);
        // An existing manifest means the trace was already closed. No directory means nothing was
        // traced, so no folder is made here.
        if (manifestFile.exists() || !dir.isDirectory()) {
            return;
        }
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("manifest");
        root.addAttribute("requestID", getSafeRequestID(reqEnv));
        // The manifest records the sub-request ID even when it equals the request ID, unlike the
        // folder path.
        if (reqEnv.getSubRequestID() != null) {
            root.addAttribute("subRequestID", reqEnv.getSubRequestID());
        }
        // Listed before the manifest file is created, so the manifest doesn't name itself. A null
        // from list() counts as no files.
        String[] names = dir.list();
        for (String name : names == null ? new String[0] : names) {
            root.addElement("file").addAttribute("name", name);
        }
        // The stream is closed even if writing fails, and I/O errors become unchecked.
        try (OutputStream out = new FileOutputStream(manifestFile)) {
            XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
            writer.write(doc);
            writer.flush();
        } catch (IOException e) {
            throw XQERuntimeException.wrap(e);
        }
    }

    public File getLogDirectory(RequestEnvironment reqEnv) {
        XQEConfiguration configuration = XQEConfigurationManager.getInstance()
                .getConfiguration(ServiceEnumeration.AURORA);
        // A null request ID gives an UNKNOWN folder, shared by all such requests.
        File dir = new File(configuration.getXqeLogsDirectory(), getSafeRequestID(reqEnv));
        String subRequestId = reqEnv.getSubRequestID();
        // A sub-request with its own ID goes under <requestID>/subqueries/<subRequestID>. One
        // equal to the request ID shares the request's folder.
        if (subRequestId != null && !subRequestId.equals(reqEnv.getRequestID())) {
            dir = new File(new File(dir, "subqueries"), subRequestId);
        }
        return dir;
    }

    private Writer createTraceOutputWriter(RequestEnvironment reqEnv, String logFileName) {
        // Checked on each call, so callers must handle a null writer.
        if (!QueryEngineLoggingUtils.isPlanningTraceEnabled(reqEnv)) {
            return null;
        }
        return new TraceLogWriter(new File(getLogDirectory(reqEnv), logFileName));
    }

    private static String getSafeRequestID(RequestEnvironment reqEnv) {
        String requestId = reqEnv.getRequestID();
        return requestId != null ? requestId : UNKNOWN;
    }
}
