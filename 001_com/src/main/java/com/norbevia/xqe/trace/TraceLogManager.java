package com.norbevia.xqe.trace;

import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.query.engine.TransformationLibraryManager;
import com.norbevia.xqe.util.V5SpecificationGeneration;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.time.DateFormatUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

public final class TraceLogManager
{
	private static final String UTF_8 = "UTF-8";
    private static final String CONTROL_REPLACE = "_";
    private static final String SUBQUERY_NAME_JOIN = "-";
    private static final TraceLogManager INSTANCE = new TraceLogManager();
    private static final int BUFFER_SIZE = 16384;
    private static final int MAX_REPORT_NAME_LENGTH = 60;
    private static final String UNKNOWN = "UNKNOWN";
    private static final String LOG_VERSION = "1.2.0.v10.1";
    private static final String V5SPEC_FILENAME = "aSubquerySpecification.xml";
    
    
	private Map<String, File> directoryMap = Collections.synchronizedMap(new HashMap<String, File>());
	private ConcurrentMap<String, Manifest> manifestMap = new ConcurrentHashMap<String, Manifest>(); 

    
    /**
     * This will return the global object for the TraceLogManager
     * 
     * @return the instance for the Trace manager
     */
    public static TraceLogManager getInstance()
    {
        return INSTANCE;
    }


    /**
     * This constructor is private to prevent instantiation.
     */
    private TraceLogManager()
    {

    }

    /**
     * Create a trace writer the output of the XQE Query Engine planning
     * phase. Note it is assumed the environment passed in has been
     * checked for tracing enablement, so this function does not have to 
     * query that flag.
     * 
     * @param reqEnv read access to configuration settings that the trace file
     * will be based from
     * @return null if traces are not enabled, otherwise a writer wrapper that
     * implements Writer and Closeable
     */
    public Writer createPlanningTraceWriter(IRequestEnvironment reqEnv)
    {
         return createTraceOutputWriter(reqEnv,
        		 QueryEngineLoggingUtils.isPlanningTraceEnabled(reqEnv),
                                        "planningLog.xml");
    }

    
    /**
     * Create a trace writer the output of the XQE Query Engine v5 subquery specification
     * phase. Note it is assumed the environment passed in has been
     * checked for tracing enablement, so this function does not have to 
     * query that flag.
     * 
     * This trace file is generated during query execution.
     * 
     * @param reqEnv read access to configuration settings that the trace file
     * will be based from
     * @return null if traces are not enabled, otherwise a writer wrapper that
     * implements Writer and Closeable
     */
    public Writer createSubqueryTraceWriter(IRequestEnvironment reqEnv)
    {
         return createTraceOutputWriter(reqEnv,
        		 QueryEngineLoggingUtils.isLogV5SubquerySpecificationGenerationTraceEnabled(reqEnv.getExecutionEnvironment().getMultiRequestContext()),
                                        V5SPEC_FILENAME);
    }

    /**
     * Returns a request environment's reqID or a placeholder ID if none exists
     * @param reqEnv the IRequestEnvironment
     * @return  id
     */
    private String getSafeRequestID(IRequestEnvironment reqEnv)
    {
    	String requestId = reqEnv.getRequestID();
    	if(requestId != null)
    		return requestId;
    	return UNKNOWN;
    }
    /**
     * Create an trace writer for the output of the XQE Query Engine planning
     * loop at a specific pass. Note it is assumed the environment passed in has
     * been checked for tracing enablement, so this function does not have to
     * query that flag.
     * 
     * @param reqEnv
     *            read access to configuration settings that the trace file will
     *            be based from
     * @return null if traces are not enabled, otherwise a writer wrapper that
     *         implements Writer and Closeable
     */
    public Writer createPlanningPassTraceWriter(IRequestEnvironment reqEnv,
            int passNumber)
    {
    	// Pass numbers are padded to three digits, such as pass 7 giving planningLog_pass_007.xml,
    	// so files sort in order up to pass 999.
    	Formatter formatter = new Formatter();
    	formatter.format("planningLog_pass_%03d.xml",passNumber);
    	
    	return createTraceOutputWriter(reqEnv, QueryEngineLoggingUtils
                    .isPlanningTraceEnabled(reqEnv), formatter.toString());
    }
        
            
   
    /**
     * Create a trace writer the output of the XQE Query Engine runtree to 
     * type building.Note it is assumed the environment passed in has been
     * checked for tracing enablement, so this function does not have to 
     * query that flag.
     * 
     * @param reqEnv read access to configuration settings that the trace file
     * will be based from
     * @return null if traces are not enabled, otherwise a writer wrapper that
     * implements Writer and Closeable
     */
    public Writer createRuntreeTraceWriter(
    		IRequestEnvironment reqEnv)
    {
         return createTraceOutputWriter(reqEnv, 
        		    QueryEngineLoggingUtils.isExecutionTraceEnabled(reqEnv), 
        		    "runtreeLog.xml");
    }    
    
    /**
     * Create a trace writer the output of the XQE Query Engine execution.
     * Note it is assumed the environment passed in has been
     * checked for tracing enablement, so this function does not have to 
     * query that flag.
     * 
     * @param reqEnv read access to configuration settings that the trace file
     * will be based from
     * @return null if traces are not enabled, otherwise a writer wrapper that
     * implements Writer and Closeable
     */
    public Writer createExecutionTraceWriter(
    		IRequestEnvironment reqEnv)
    {
         return createTraceOutputWriter(reqEnv, 
        		    QueryEngineLoggingUtils.isExecutionTraceEnabled(reqEnv), 
        		    "executionLog.xml");
    }    
        
    

    /**
     * Create a trace file name for the output of the XQE Query Engine JDBC trace
     * output. Note it is assumed the environment passed in has been
     * checked for tracing enablement, so this function does not have to 
     * query that flag.
     * 
     * @param reqEnv read access to configuration settings that the trace file
     * will be based from
     * @return null if traces are not enabled, otherwise the absolute path of
     * the trace file
     */
	public String createJDBCTraceWriter(IRequestEnvironment reqEnv)
    {
         return createJDBCTraceFileName(reqEnv, QueryEngineLoggingUtils.isJDBCTraceEnabled(), "JDBCLog.txt");
    }
	
    /**
     * Create a sink stream writer for needs of profiling events. Note it is assumed the environment passed in has 
     * been checked for tracing enablement, so this function does not have to query that flag.
     * 
     * @param reqEnv
     *            read access to configuration settings that the trace file will
     *            be based from
     * @return null if traces are not enabled, otherwise a buffered output
     *         stream to the trace file
     */
    public OutputStream createProfilingTraceOutputStream(IRequestEnvironment reqEnv)
    {
        return createNextProfilingOutputStream(reqEnv, "profilingLog-");
    }

    /**
     * Attempt to find a profiling trace output stream target from sequentially increasing integer suffixes until one is availble
     * @param reqEnv the request environment
     * @param prefix the fixed name prefix
     * @return a stream to an unused file, or null if execution tracing is disabled
     */
    private OutputStream createNextProfilingOutputStream(IRequestEnvironment reqEnv, String prefix) {
        if(!QueryEngineLoggingUtils.isExecutionTraceEnabled(reqEnv)) {
            return null;
        }

        File logDir  = getLogDirectory(reqEnv);
        File logFile = null;
        
        StringBuilder sBuffer = new StringBuilder();

        int idx  = 0;
        
        // Probes profilingLog-0.xml, profilingLog-1.xml and so on until a name does not exist; the
        // check and the later open are separate steps, so two concurrent callers can pick the same
        // name.
        do {
            sBuffer.setLength(0);
            sBuffer.append(prefix);        	
            sBuffer.append(idx++);
            sBuffer.append(".xml");        	
            logFile = new File(logDir, sBuffer.toString());
        } while (logFile.exists());
        
        try 
        {
            return new BufferedOutputStream(new FileOutputStream(logFile));
        } catch (FileNotFoundException e) {
            throw new XQERuntimeException(e);
        }
    }

    
    public void packageTraceOutput(IRequestEnvironment reqEnv)
	{
		if (!QueryEngineLoggingUtils.isTracingEnabled(reqEnv))
			return;
		XQEConfiguration configuration = XQEConfigurationManager.getInstance()
				.getConfiguration(ServiceEnumeration.XQE);
		boolean isCompressionEnabled = configuration.getBooleanProperty(
				"general.compressTraceLogs", false);

		if (!isCompressionEnabled)
			return;

		String requestId = getSafeRequestID(reqEnv);
		String subRequestId = reqEnv.getSubRequestID();
		boolean isSubRequest = isSubRequest(requestId, subRequestId);
		
		requestId = getKey(reqEnv, requestId);
		
		// Sub-requests are never archived on their own; their files sit inside the parent
		// directory that is zipped.
		if (!isSubRequest)
		{
			// The top-level directory must already be cached; archiving a request that never
			// traced throws.
			if (directoryMap.get(requestId) == null)
				throw new XQERuntimeException();

			File logDir = getLogDirectory(reqEnv);
			// The archive sits beside the log directory with the same name plus ".xql"; the
			// directory is deleted only after the zip closes without error.
			String logArchiveName = logDir.getPath() + ".xql";
			try
			{
				ZipOutputStream zos = new ZipOutputStream(
						new BufferedOutputStream(new FileOutputStream(
								logArchiveName)));

				// Entry names start with the log directory's own name, so the archive unpacks into
				// one folder.
				addDirectory(zos, logDir, logDir.getName());
				zos.close();
			}
			catch (IOException e)
			{
				throw new XQERuntimeException(e);
			}
			// deleteDirectory ignores failed deletes; leftover files stay silently.
			deleteDirectory(logDir);
		}
	}

    /**
     * Metadata and getParameters operations get their own key by appending the operation name, so
     * they use separate directory and manifest entries from a normal request with the same ID.
     */
    private String getKey(IRequestEnvironment reqEnv, String requestId)
    {
    	String operationName = reqEnv.getOperationName();
    	
    	if(operationName == null)
    		return requestId;

    	if (operationName.equals("Metadata"))
    		requestId += operationName;
        
    	if(operationName.equals("getParameters"))
    		requestId += operationName;
    	
    	return requestId;
    }

	public static boolean isSubRequest(String requestId, String subRequestId)
	{
		boolean isSubRequest = true;
		
		// A sub-request is one whose sub ID is set, differs from the request ID and does not start
		// the request ID; a request ID that begins with the sub ID counts as the top-level
		// request.
		if (subRequestId == null || requestId.equals(subRequestId))
			isSubRequest = false;
		else if (requestId.indexOf(subRequestId) == 0)
				isSubRequest = false;
		
		return isSubRequest;
	}

    private void deleteDirectory(File dir)
    {
        if(!dir.exists())
        {
            return;
        }

        File[] files = dir.listFiles();

        for(File f : files)
        {
            if(f.isDirectory())
            {
                deleteDirectory(f);
            }
            else
            {
                f.delete();
            }
        }
        dir.delete();
    }

    private void addDirectory(ZipOutputStream zos, File dir,
            String baseDirName)
    {
        if(!dir.isDirectory())
        {
            return;
        }

        byte[] buf = new byte[BUFFER_SIZE];
        File[] files = dir.listFiles();

        for(File f : files)
        {
            StringBuilder sb = new StringBuilder(baseDirName);
            sb.append(File.separatorChar);
            sb.append(f.getName());

            if(f.isDirectory())
            {
                addDirectory(zos, f, sb.toString());
            }
            else
            {

                FileInputStream fis;
                try
                {
                    zos.putNextEntry(new ZipEntry(sb.toString()));
                    fis = new FileInputStream(f);
                    int len;

                    // On an IO error the input stream is not closed before the exception is
                    // thrown.
                    while((len = fis.read(buf)) > 0)
                    {
                        zos.write(buf, 0, len);
                    }
                    fis.close();
                    zos.closeEntry();
                }
                catch(IOException e)
                {
                    throw new XQERuntimeException(e);
                }
            }
        }
    }

	public File getLogDirectory(IRequestEnvironment reqEnv)
	{
		String requestId = getSafeRequestID(reqEnv);
		String subRequestId = reqEnv.getSubRequestID();
		boolean isSubRequest = isSubRequest(requestId, subRequestId);
		
		StringBuilder sb = new StringBuilder();
		File dir = null;

		// The cache is looked up under the sub-request key for sub-requests and the request key
		// otherwise; both pass through getKey so they match what createDirectory stored.
		String key = isSubRequest ? subRequestId : requestId;
		key = getKey(reqEnv, key);
		
		// The cache is keyed by strings; when no entry exists for the key, a new timestamped
		// directory is created.
		dir = directoryMap.get(key);
		if (dir != null)
			return dir;

		File fd = null;
		
		// need to find the parent request directory 
		if (isSubRequest)
		{
			// The parent directory is needed first because sub-request directories are nested
			// under its "subqueries" folder.
			key = getKey(reqEnv, requestId);
			dir = directoryMap.get(key);
			
			// create the directory for the parent request if needed
			if ( dir == null)
			{
				dir = createRequestDirectory(reqEnv);
				
				if(dir == null)
					throw new XQERuntimeException();
			}

			sb.append("subqueries");
			sb.append(File.separatorChar);
			
			// create subrequest directory for query id
			key = getKey(reqEnv, subRequestId);
			// The subquery directory name comes from the manifest's subquery type and name, so
			// setSubqueryInfo must run before the first sub-request directory is made for the name
			// to include them.
			String subDirectoryName = createSubqueryDirectoryName(key, reqEnv);
			fd = createDirectory(dir, subDirectoryName, sb.toString(), reqEnv);
		}
		else
		{
			fd = createRequestDirectory(reqEnv);
		}
		
		return fd;
	}
	
	private File createRequestDirectory(IRequestEnvironment reqEnv)
	{
		String key =getKey(reqEnv, getSafeRequestID(reqEnv));
		StringBuilder sb = new StringBuilder();
		
        XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
        sb.append(configuration.getXqeLogsDirectory());
        
        if(reqEnv.getCubeName() != null) {
		    sb.append(File.separatorChar);
		    sb.append("Cube_");
		    sb.append(reqEnv.getCubeName());
        }

        sb.append(File.separatorChar);

        return createDirectory(null, key, sb.toString(), reqEnv);		
	}

    /**
     * Appends a correctly formated timestamp of the current time to a string builder
     * @param sb
     */
    public static void appendTimestamp(StringBuilder sb)
    {
        // preformat the datetime prefix
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH'h'mm'm'SS's'");
        Date d = new Date();
        sb.append(dateFormat.format(d));
    }
    
	private File createDirectory(File baseDir, String key, String path, IRequestEnvironment reqEnv)
	{
		StringBuilder sb = new StringBuilder();
		if(baseDir == null) 
		{
		    // A top-level directory name is a timestamp plus an optional Metadata marker and
		    // report or package name, so two requests in the same second with the same report
		    // share a name; mkdirs then reuses the existing directory.
		    appendTimestamp(sb);

			// directory name 
			// For Metadata request, append a Metadata marker
			boolean isMetadata = false;
			String operationName = reqEnv.getOperationName();
			
			if(operationName != null)
				isMetadata = operationName.equals("Metadata");
			if(isMetadata)
			{
				sb.append(CONTROL_REPLACE);
				sb.append("Metadata");
			}
			
			
			String suffixName = reqEnv.getReportName();
			// The report name "unknown" is replaced by the package name; a null report name is
			// left out instead.
			if ("unknown".equals(suffixName))
			{
				suffixName = reqEnv.getPackageName();
			}
            if(suffixName != null)
            {
				sb.append(CONTROL_REPLACE);
				if(suffixName.length() > MAX_REPORT_NAME_LENGTH)
				{
					sb.append(escapeName(suffixName.substring(0,
							MAX_REPORT_NAME_LENGTH)));
				}
				else
				{
					sb.append(escapeName(suffixName));
				}
            }
		}
		else 
		{
			sb.append(escapeName(key));
		}
		File dir = null;

		if (baseDir != null)
		{
			dir = new File(baseDir, path);
			if(!dir.exists())
				dir.mkdirs();
			// Subdirectories go under baseDir/path, with the escaped key as the last name part.
			dir = new File(dir, sb.toString());
		}
		else
		{
			dir = new File(path, sb.toString());
		}
		dir.mkdirs();
		// Registers the directory under the unescaped key, the same key getLogDirectory looks up.
		directoryMap.put(key, dir);
		
		// create the manifest
		getOrCreateManifest(key, true);		
		
		
		return dir;
	}

	private void writeElementWithUnknown(Element root, String tag, String value)
	{
		Element reportElement = root.addElement(tag);

		if(value == null)
			reportElement.setText(UNKNOWN);
		else
			reportElement.setText(value);
	}

    public static String escapeName(String name)
    {
    	String newName;
    	
    	try
      	{
    		newName = URLEncoder.encode(name, UTF_8);			
      	}
    	catch (UnsupportedEncodingException e)
    	{
    			XQELog.logConsole(e.getLocalizedMessage(), LogLevel.WARN);
    			newName = name;
    	}
    	
    	// Runs after URL encoding, so this replaces separators and other file-system characters as
    	// well as '*', which URLEncoder leaves unchanged.
    	newName = newName.replaceAll("[&\\\\/<>\\?\\s\\*:]", CONTROL_REPLACE);
    	//quote and percent contaminate URI encoding URLEncoder
    	newName = newName.replace("\"", CONTROL_REPLACE).replace("%", CONTROL_REPLACE);
    	
       	// Caps every escaped name at 60 characters.
       	if(newName.length() > MAX_REPORT_NAME_LENGTH)
    		return newName.substring(0, MAX_REPORT_NAME_LENGTH);

    	return newName;
    }

	private Writer createTraceOutputWriter(
			IRequestEnvironment reqEnv, boolean isTracing,
			String logFileName)
	{
        if(isTracing) 
        {
            File logDir  = getLogDirectory(reqEnv);

            File logFile = new File(logDir, logFileName);
            Writer sink = new TraceLogWriter(logFile);

            return sink;
        }
        return null;
	}
	
	/**
	 * @param reqEnv
	 * @param isTracing
	 * @param logFileName
	 * @return absolute path of file
	 */
	private String createJDBCTraceFileName(IRequestEnvironment reqEnv, boolean isTracing,String logFileName)
	{
		 if(isTracing)
	        {
	            File logDir  = getLogDirectory(reqEnv);
	            File logFile = new File(logDir, logFileName);		         
		        return logFile.getAbsolutePath();
	        }
	        return null;
	}
    public void setSubqueryInfo(IRequestEnvironment reqEnv, String subqueryType, String subqueryName)
    {
    	this.setManifestProperty(reqEnv, Manifest.SUBQUERY_NAME, subqueryName);
    	this.setManifestProperty(reqEnv, Manifest.SUBQUERY_TYPE, subqueryType);
    }

    
    public void closeTrace(IRequestEnvironment reqEnv)
    {
    	File dir = getLogDirectory(reqEnv);
    	if(dir == null)
    		throw new XQERuntimeException();
    	
    	File manifestFile = new File(dir, "manifest.xml");
    	
    	// The manifest is written only once per directory; later calls find the file and do
    	// nothing.
    	if(!manifestFile.exists())
    	{
    		String key = getKey(reqEnv, getSafeRequestID(reqEnv));
    		// Uses the same key rules as getManifest so the manifest filled during tracing is the
    		// one written.
    		if (TraceLogManager.isSubRequest(getSafeRequestID(reqEnv), reqEnv.getSubRequestID()))
    				key = getKey(reqEnv, reqEnv.getSubRequestID());
    		if(key == null)
    			throw new XQERuntimeException();
				
    		Manifest m = getOrCreateManifest(key, false);
    		
    		if( m == null)
    			throw new XQERuntimeException();
    		
    		try 
    		{
    			m.dumpFile(reqEnv, manifestFile);
			} 
    		finally {
    			// The manifest is removed even when writing fails, so a later call creates a new,
    			// empty one.
    			removeManifest(key);
	        }    	
    	}    			
    }
        
    
	private class Manifest
	{
		private static final int MAX_CHAR = 127;
		public static final String SUBQUERY_TYPE = "subqueryType";
		public static final String SUBQUERY_NAME = "subqueryName";
		public static final String V5SPEC = "v5Spec";
		
		// should use ordered or concurrent Map
		private Map<String, String> properties = new HashMap<String, String>();
		private Map<V5Query.QueryHint, Object> hints = new HashMap<V5Query.QueryHint, Object>();
		
	    void dumpFile(IRequestEnvironment reqEnv, File logFileManifest) 
	    {
	    	Document document = createManifestDocument(reqEnv);

	    	OutputStreamWriter writer = null;
	    	try
	    	{
		       	XMLWriter xmlWriter = new XMLWriter();
 	
		  		StringWriter strWriter = new StringWriter();

		  		xmlWriter.setWriter(strWriter);
		  		// Characters above 127 are written as character references, keeping the manifest
		  		// ASCII.
		  		xmlWriter.setMaximumAllowedCharacter(MAX_CHAR);
		  		xmlWriter.write(document);
		  	
	  	
		  		writer = new OutputStreamWriter(new BufferedOutputStream(
		                                           new FileOutputStream(logFileManifest)), UTF_8);
		  		// The whole document is built in memory first, so a write failure never leaves
		  		// half-serialized XML from the writer.
		  		writer.append(strWriter.toString());
	    	}
		  		catch (IOException e)
		  		{
		  			throw new XQERuntimeException(e);
		  		}
		  		finally
		  		{
	  			if(writer !=null)
	  			{
		   		try
		   		{
		   			writer.close();
		   		}
		   		catch(IOException e)
		   		{
		   			throw new XQERuntimeException(e);
		   		}
	  			}
		  		}
	    }
	    

		private Document createManifestDocument(IRequestEnvironment reqEnv)
		{
			
			Document document = DocumentHelper.createDocument();
      	Element root = document.addElement("xqetraceInfo");
      	      	
      	Element date = root.addElement("date");
      	date.setText(DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.format(new Date()));
      	
      	writeElementWithUnknown(root, "reportName", reqEnv.getReportName());
      	writeElementWithUnknown(root, "reportPath", reqEnv.getReportPath());
      	writeElementWithUnknown(root, "packageName", reqEnv.getPackageName());
      	writeElementWithUnknown(root, "modelPath", reqEnv.getModelPath());
      	
      	
		Element logVersion = root.addElement("logVersion");
		logVersion.setText(LOG_VERSION);
		
		writeElementWithUnknown(root, "requestId",reqEnv.getRequestID());	
		if(reqEnv.getOperationName() != null)
			writeElementWithUnknown(root, "operationName",reqEnv.getOperationName());
		if(reqEnv.getSubRequestID() != null)
			writeElementWithUnknown(root, "subRequestId",reqEnv.getSubRequestID());
		
		writeElementWithUnknown(root, "version",QueryEngineLoggingUtils.class.getPackage().getImplementationVersion());
		Element numberPasses = root.addElement("expectedNumberOfPasses");
		numberPasses.setText(String.valueOf(TransformationLibraryManager.getInstance().getMaximumPassNumber()));
		
		if (!properties.isEmpty())
		{
			Element subqueryMememto = root.addElement("properties");

			for(String  propertyName : properties.keySet())
			{
				Element subqueryNameMemento =    subqueryMememto.addElement(propertyName);  
				subqueryNameMemento.setText(properties.get(propertyName));  
			}
		}
		
		if (!hints.isEmpty())
		{
			Element subqueryMememto = root.addElement("queryHints");

			for(V5Query.QueryHint  hint : hints.keySet())
			{
				Element subqueryNameMemento =    subqueryMememto.addElement("queryHint"); 
				subqueryNameMemento.addElement("name", hint.getPropertyName());
				Object value = hints.get(hint);
				if(value != null)
					subqueryNameMemento.addElement("value", value.toString());  
			}
		}
		
		return document;
		}

		void setProperty(String propertyName, String propertyValue)
		{
			properties.put(propertyName, propertyValue);
		}

		String getProperty(String propertyName)
		{
			 return properties.get(propertyName);
		}
		
		public void addQueryHint(V5Query.QueryHint hint, Object value)
		{
			// A null value never replaces a value already recorded for the hint; a non-null value
			// always overwrites.
			if (value == null)
			{
				if(hints.containsKey(hint))
					return;
			}
			hints.put(hint, value);
		}

		public void addQueryHint(String hint, Object value)
		{
			// Hint names matching no QueryHint property name are silently ignored.
			for(V5Query.QueryHint queryHint: V5Query.QueryHint.values())
				if(queryHint.getPropertyName().equals(hint))
				{
					addQueryHint(queryHint, value);
					return;
				}
		}

	}

    public void setManifestProperty(IRequestEnvironment requestEnvironment, String propertyName, String propertyValue)
    {
        if (!isValidEnvironment(requestEnvironment))
        {
            return;
        }

        getManifest(requestEnvironment).setProperty(propertyName, propertyValue);

    }
    
    private Manifest getManifest(IRequestEnvironment requestEnvironment)
	{
    	String requestEnvironmentId = getKey(requestEnvironment, getSafeRequestID(requestEnvironment));
		
    	if (TraceLogManager.isSubRequest(getSafeRequestID(requestEnvironment), requestEnvironment.getSubRequestID()))
			requestEnvironmentId =  getKey(requestEnvironment, requestEnvironment.getSubRequestID());
		
    	Manifest manifest = getOrCreateManifest(requestEnvironmentId, true);
    	return manifest;
	}


	private Manifest getOrCreateManifest(String id, boolean create)
	{
		Manifest manifest;
		if(create)
		{
			manifest = new Manifest();
			// putIfAbsent keeps one manifest per key when threads race; the losing new instance is
			// discarded.
			Manifest current = manifestMap.putIfAbsent(id,manifest);
			if(current == null )
				return manifest;
			return current;
		}
			
		// With create=false this returns null for an unknown key rather than creating an entry.
		return manifestMap.get(id);
	}


	private void removeManifest(String key)
	{
		manifestMap.remove(key);
	}

	
    public void logQueryHint(IRequestEnvironment requestEnvironment, String hint, Object value)
    {
        if (!isValidEnvironment(requestEnvironment))
        {
            return;
        }

        getManifest(requestEnvironment).addQueryHint(hint, value);
    }


	/**
	 * Manifest updates are skipped with no request, a null request ID or tracing off, so callers
	 * need not check.
	 */
	private boolean isValidEnvironment(IRequestEnvironment requestEnvironment)
	{
		if (requestEnvironment == null)
            return false;
		if (requestEnvironment.getRequestID() == null)
            return false;
     
        return QueryEngineLoggingUtils.isTracingEnabled(requestEnvironment);
	}
	

	public void logV5QuerySet(V5QuerySet querySet, IRequestEnvironment reqEnv)
	{
		Writer logWriter = null;
			
		logWriter =TraceLogManager.getInstance().createSubqueryTraceWriter(reqEnv);
		
		if(logWriter == null)
			return;
		
	   	V5SpecificationGeneration visitor = new V5SpecificationGeneration();
		visitor.visit(querySet);
		String output = visitor.dumpToString();
		
		try
		{
			logWriter.write(output);
			logWriter.close();
		}
		catch (IOException e)
		{
			// On a write error the trace writer is left unclosed and the manifest does not record
			// the spec file.
			return;
		}
		
	    Manifest manifest = getManifest(reqEnv);
	    // Records the spec file name only after it was written and closed successfully.
	    manifest.setProperty(Manifest.V5SPEC, V5SPEC_FILENAME);
		
	}


	private String createSubqueryDirectoryName(String key, IRequestEnvironment reqEnv)
	{
		StringBuilder sb = new StringBuilder();
		String type = getManifest(reqEnv).getProperty(Manifest.SUBQUERY_TYPE);
		
		if(type != null)
			sb.append(type);
		String metadata = getManifest(reqEnv).getProperty(Manifest.SUBQUERY_NAME);
		
		if(metadata != null)
		{
			// Keeps the combined type and name within MAX_REPORT_NAME_LENGTH by dropping
			// characters from the front of the name, so its tail survives. Example: type length 20
			// and name length 50 give overflow 10, so the name keeps its last 40 characters.
			int overflow = metadata.length() + (type == null ? 0 : type.length()) - MAX_REPORT_NAME_LENGTH; 
			if(overflow > 0)
				metadata = metadata.substring(overflow); 
			sb.append(SUBQUERY_NAME_JOIN);
			sb.append(metadata);
		}
		
		if(sb.length() >0)
			sb.append(SUBQUERY_NAME_JOIN);
		sb.append(key);
		
		// escapeName cuts the result to 60 characters, so with a long type and name the request
		// key at the end can be cut off.
		return escapeName(sb.toString());
	}

	public static String formatMemberNames(List<IMember> members) {
		// A single member is shown by unique name; several are joined by plain names with '_'. An
		// empty list throws at members.get(-1).
		if(members.size() == 1) {
			return members.get(0).getUniqueName();
		}
		
		StringBuilder sb = new StringBuilder();
		
		for(int i = 0; i < members.size()-1; i++)
		{
			IMember member = members.get(i);
			sb.append(member.getName());
			sb.append("_");
		}

		sb.append(members.get(members.size()-1).getName());
		
		return sb.toString();
	}

}
