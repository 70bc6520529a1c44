package com.norbevia.xqe.trace;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.util.V5SpecificationGeneration;
import com.norbevia.xqe.util.usage.UsageTrackingService;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

/**
 * A class for collect various run-time artifacts as files in a directory. Artifacts include:
 * <ul>
 * <li>the JAXB specification tree root for a V5 query
 * <li>the SQL generated at execution of a single V5 query
 * <li>the Runtree
 * <li>the usage tracking data
 * <li>the FM model
 * </ul>
 * In each case, a single file is generated using various file extensions.
 */
public class CollectXQELogs {

	// Directory where the information will be written - may be null.
	private  File mLogsDir = null;
	
	//Class data member which determines whether XQE logs will be collected or not. It is read from the
	//configuration on the first call to isLoggingEnabled and later stays the same for the JVM.
	private static Boolean collectXQELogs = null;

    /**
     * Constructs a new instance.
     * 
     * @param logsDir The directory where the logs are written, or <code>null</code> to disable logging
     */
    public CollectXQELogs(File logsDir)
    {
        mLogsDir = logsDir;
    }
    
    /**
     * Dump out the request adapter spec block as data collection from an v5 request.
     */
    @SuppressWarnings("unchecked")
	public void logV5Request(V5QuerySet querySet)
    {
        if (!loggingEnabled()) {
        	return;
        }
        
        String queryName;
        // 101055 is the node type of a V5 query result definition
        IXQEQueryNode[] qrds = querySet.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        // Only a single result definition yields a query-specific file name; zero or several fall
        // back to a fixed name, so only the first such set per directory is kept.
        if (qrds.length == 1) {

            V5QueryResultDefinition qrd = (V5QueryResultDefinition) qrds[0];
            // A null reference query property produces a file name starting with "null".
            queryName = qrd.getRefQueryProperty();
        }
        else {
            queryName = "V5Queries";
        }

        // The "_v5" suffix keeps this file apart from the runtree and SQL files that may share the
        // same query name.
        Writer logWriter = createTraceOutputWriter(queryName, "_v5", ".xml");

        if (logWriter == null)
            return;

        V5SpecificationGeneration visitor = new V5SpecificationGeneration();
        visitor.visit(querySet);

        String output = visitor.dumpToString();
        // Write and I/O failures are ignored so that trace collection never interrupts the
        // request; the writer is left unclosed if write throws.
        try {
            logWriter.write(output);
            logWriter.close();
        }
        catch (IOException e) {
        }
    }
    
	/**
	 * The request environment argument is not used; the answer depends only on the XQE
	 * configuration.
	 */
	public static boolean isLoggingEnabled(IRequestEnvironment reqEnv) {
		// The flag is read from configuration once and cached in a static; later configuration
		// changes are not seen until the JVM restarts. The check and assignment are not
		// synchronized, so two first callers may both read the configuration, which is harmless
		// because they store the same value.
		if (collectXQELogs == null) {

			XQEConfiguration config = 
					XQEConfigurationManager.getInstance().getConfiguration(
					ServiceEnumeration.XQE);
			
			Boolean enabled = config.getBooleanProperty(
					"general.collectXQELogs", false);
			collectXQELogs = enabled;
		}
		return collectXQELogs.booleanValue();
	}

    
    /**
     * Create the trace output Writer
     * 
     * @param baseFileName the base file name (prefix)
     * @param fileSuffix suffix to come after the base file name and before the extension
     * @param fileExtension the file extension
     * @return a Writer object on the file or <code>null</code> if it cannot be created.
     */
    private Writer createTraceOutputWriter(String baseFileName, String fileSuffix, String fileExtension) 
    {
        // File names come from the query or report name with path separators replaced, so the
        // file stays in the logs directory; other characters the file system rejects make
        // creation fail.
        String safeBaseName = String.valueOf(baseFileName).replace('/', '_').replace('\\', '_');
        String logFileName = safeBaseName + fileSuffix + fileExtension;

        File logFile = new File(mLogsDir, logFileName);
        // Each artifact is written at most once per directory; a second query or report with the
        // same name is silently dropped rather than overwriting, so names like "Usage" or "model"
        // are kept only for the first call.
        if (logFile.exists())   // Don't write over files
            return null;

        // The writer is opened here and must be closed by the caller; every log method closes it
        // on the success path only.
        return new TraceLogWriter(logFile);
    }


    /**
     * Capture the trace of the SQL generated for a V5 query.
     * 
     * @param queryName the base name of the SQL log file.
     * @param sql    the SQL text
     */
    public void logSQL(String queryName, String sql)
    {
    	if (!loggingEnabled()) {
        	return;
        }

        // With no suffix, two SQL statements for the same query name share one file name, so only
        // the first is kept.
        Writer logWriter = createTraceOutputWriter(queryName, "", ".sql"); 
        if (logWriter == null)
            return;

        try {
        	logWriter.write(sql);
            logWriter.close();
        } catch (IOException e) {
        }
    }
    
    /**
     * Capture the trace of the runtree (per query) including variable
     * references.
     * 
     * @param reqEnv the request environment
     * @param queryName the request name for filepath
     * @param runtree the root of the tree to generate a trace from
     */
    public void logRuntree(IRequestEnvironment reqEnv, String queryName,
            XNode runtree)
    {

    	if (!loggingEnabled()) {
        	return;
        }
        Writer logWriter = createTraceOutputWriter(queryName, "_runtree", ".xml");
        if (logWriter == null)
            return;
        
        // The writer is registered on both the request environment and the trace so the dump
        // reaches it; both registrations must be undone before closing, or later trace output
        // would go to a closed writer.
        reqEnv.setCurrentTraceWriter(logWriter);
        XQETrace trace = reqEnv.getExecutionEnvironment().getTrace();
        trace.addStream(logWriter);
        // If the dump throws, the writer stays attached to the trace and the request environment,
        // because the cleanup is not in a finally block.
        runtree.dump(trace);
        try {
            trace.removeStream(logWriter);
            reqEnv.setCurrentTraceWriter(null);
            logWriter.close();
        }
        catch (IOException e) {
            
        }
    }

    /**
     * Capture the usage tracking data to an XML file
     * 
     * @param reportName The report ID
     */
    public void logUsage(String reportName) {
        if(!loggingEnabled())
            return;

        Writer logWriter = createTraceOutputWriter("Usage", "", ".xml");
        if(logWriter == null)
            return;

        // Usage data is written before the reset below; swapping the order would write empty or
        // default data.
        UsageTrackingService.writePerfDataForReport(logWriter, reportName);
        try {
            logWriter.close();
        }
        catch(IOException e) {
            // A failed close skips the reset, so usage data from this report carries into the next
            // one.
            return;
        }

        // Reset the usage data so that it doesn't spill over to the
        // next report request
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(
                ServiceEnumeration.XQE);
        // Re-reading the tracking settings from configuration clears the gathered usage data for
        // the next report request.
        UsageTrackingService.readUsageTrackingFromConfig(configuration);
    }

    /**
     * @return true if logging was enabled
     */
    private boolean loggingEnabled() {
        // Logging for an instance is controlled only by whether a directory was given, independent
        // of the static configuration flag.
        return (mLogsDir != null);
    }

    /**
     * Capture the FM model for a package
     * 
     * @param modelContent contents of the model as a string
     */
    public void dumpFMModel(String modelContent) {
        if (!loggingEnabled()) {
            return;
        }

        Writer logWriter = null;
        // The fixed name "model" means only the first model dumped into a directory is kept.
        logWriter = createTraceOutputWriter("model", "", ".xml");
        if (logWriter == null)
            return;
        
        try {
            logWriter.write(modelContent);
            logWriter.close();
        }
        catch (IOException e) {
        }        
        
   }
}
