/*
 * Runs the child query to get a V5 result set, hands a wrapper of it to an external
 * post-processing filter that collects edge update specs and ordinal suppression specs, then
 * builds an XV5ExternalResultSet that applies those specs and wraps it in a V5HybridResultSet.
 * Internal requests skip all of this and get the source result set back unchanged. Optional
 * tracing writes XML dumps of the result before and after filtering, either under the XQE logs
 * directory or under a custom directory below the working directory. The filter that executeImpl
 * invokes is supplied beforehand through setPostProcessingFilter.
 */
package com.norbevia.xqe.runtree.v5.edgeupdate;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IExecutable;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.v5.V5HybridResultSet;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.TraceLogManager;
import com.norbevia.xqe.trace.TraceLogWriter;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.norbevia.xqe.resultsdk.IPostProcessingFilter;
import com.ibm.norbevia.xqe.resultsdk.util.DumpResultSetPostProcessingFilter;
import com.ibm.norbevia.xqe.resultsdk.util.PostProcessingFilterLoader;
import com.ibm.norbevia.xqe.resultsdk.wrapper.V5ResultSetWrapper;

import java.io.File;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * XV5ExternalUpdate
 * 
 * This is the update runtree object for the dataset. This node cannot be used during planning, it is used as a
 * placeholder to apply updated data during execution.
 * 
 */
public final class XV5ExternalUpdate extends AbstractXV5EdgeUpdate
{
    private static final String         COULD_NOT_MAKE_DIRECTORY = "Could not make directory: ";
    private static final long           serialVersionUID         = 0;
    /**
     * Middle part of the automatic trace directory name, which is built as timestamp, then this
     * marker, then the escaped request id.
     */
    private static final String         TRACE_DIR_NAME           = "_resultsdk_";
    /**
     * Suffixes for the before and after dumps, appended to the escaped dataset unique id or to the
     * report name.
     */
    public static final String          TRACE_FILE_NAME_BEFORE   = "_result_before.xml";
    public static final String          TRACE_FILE_NAME_AFTER    = "_result_after.xml";
    
    /**
     * Manual trace file names are built as refQueryName, then this marker, then the escaped
     * request id, then TRACE_FILE_TYPE.
     */
    private static final String         TRACE_MANUAL_FILE_NAME   = "_result_";
    private static final String         TRACE_FILE_TYPE          = ".xml";
    /**
     * Configuration key whose value is parsed as the dispatcher URL passed to the filter.
     */
    private static final String         INTERNAL_DISPATCHER      = "internalDispatcher";
    /**
     * Handed to each XV5ExternalResultSet built here, whose releaseImpl calls release with the
     * request id and then drops it.
     */
    IPostProcessingFilter mPostProcessingFilter;
                                         
    /**
     * Returns the node type identifier.
     */
    @Override
    public int getType()
    {
        return XNodeTypeEnum.XV5EXTERNALUPDATE;
    }

    /**
     * executeImpl This method is called at execution time and is responsible for creating the V5EdgeUpdateResultSet
     * base class as well as the necessary wrapper classes to encapsulate the underlying in-flight result set data.
     * 
     * @param context
     * @return
     */
    @Override
    protected IValue executeImpl(final XDataContext context)
    {
        // Child 0 runs first; until the source result set is passed to XV5ExternalResultSet it is
        // owned here, so the failure paths below release it before rethrowing.
        IV5ResultSet sourceResultSet = (IV5ResultSet) ((IExecutable) getChild(0)).execute(context);

        RequestEnvironment reqEnv = (RequestEnvironment) context.getEnvironment().getRequestEnvironment();

        // Internal requests bypass filtering, tracing and spec collection entirely.
        if (reqEnv.isInternal())
            return sourceResultSet;

        if (!reqEnv.isInternal())
        {
            // Records this node's id on the request environment as the external query id before
            // the filter runs.
            reqEnv.setExternalQueryId(this.getId());
        }
        
        // retrieve the passport and request id
        BiBusHeader bibusHeader = ContentManager.buildBiBusHeader(reqEnv);
        // Passport and request id are passed both to the customer filter and to each trace dump.
        CAMPassport passport = bibusHeader.getCAM().getCAMPassport();
        String requestID = reqEnv.getRequestID();
        
        // EdgeUpdateSpecs list holds potentially multiple edges with multiple updates.
        RSAPIDataset rsapiDataset = (RSAPIDataset) getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        // One spec slot per edge of the enclosing dataset; the filter fills it through the
        // wrapper, and XV5ExternalResultSet later looks specs up by edge positional ordinal.
        XEdgeUpdateForResult edgeUpdateSpecs = new XEdgeUpdateForResult(rsapiDataset.getNumEdges());
        List<XSuppressByOrdinalSpec> suppressSpecs = new ArrayList<XSuppressByOrdinalSpec>();
        // retrieve the dispatcher url
        URL dispatcher = null;
        // A configuration failure or an unparsable dispatcher value releases the source result set
        // and surfaces as a RuntimeException.
        try
        {
            ICCLConfiguration cclConfig = null;
            cclConfig = XQECCLConfigurationFactory.getInstance();
            cclConfig.init();
            dispatcher = new URL(cclConfig.getValue(INTERNAL_DISPATCHER, false));
        }
        catch (CCLConfigurationException e)
        {
            sourceResultSet.release();
            throw new RuntimeException(e);
        }
        catch (MalformedURLException e)
        {
            sourceResultSet.release();
            throw new RuntimeException(e);
        }

        // wrap the source result set for the post processing filter

        XQETrace manualTrace = createManualTrace(context);
        // The two spec collections are filled by the filter through this wrapper; manualTrace is
        // null when no manual trace directory is configured.
        V5ResultSetWrapper resultSetWrapper = new V5ResultSetWrapper(sourceResultSet, rsapiDataset, edgeUpdateSpecs, suppressSpecs, requestID,
                manualTrace);
        // check if the XQEConfiguration is enabled to trace the result
        boolean traceConfig = false;
        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration( ServiceEnumeration.XQE );
        // Tracing stays off unless this property is present and true.
        boolean tracing = config.getBooleanProperty( "general.ResultSDKTrace[@enabled]", false );
        if( tracing)
        {
            traceConfig = true;
        }

        File traceDir = null;
        // A custom trace directory name takes precedence: both dumps are then written whenever the
        // directory exists, regardless of the config and wrapper flags.
        String traceDirName = PostProcessingFilterLoader.getCustomTraceDirName();
        if( traceDirName == null)
        {
            // The directory is created if any of the three flags is set, but each dump has its own
            // condition; for example with only getTraceOriginalResultSet true, the directory is
            // made and the before dump written, while the after dump is not.
            if( traceConfig || resultSetWrapper.getTraceResultSet() || resultSetWrapper.getTraceOriginalResultSet() )
            {
                traceDir = createTraceDirectory(reqEnv, config);
            }
            if( ( traceConfig || resultSetWrapper.getTraceOriginalResultSet() ) && traceDir != null )
            {
                traceResult(context, passport, dispatcher, sourceResultSet, traceDir, TRACE_FILE_NAME_BEFORE );
            }
        }
        else
        {
            traceDir = createTraceDirectory(reqEnv, traceDirName);
            if( traceDir != null )
            {
                traceResultToCustomDir(context, passport, dispatcher, sourceResultSet, traceDir, TRACE_FILE_NAME_BEFORE );
            }
        }
        try
        {
            // endTrace runs only after the filter returns normally; on XQERuntimeException the
            // source is released and the exception rethrown.
            mPostProcessingFilter.filterResultSet(requestID, passport, dispatcher, resultSetWrapper);
            resultSetWrapper.endTrace();
        }
        catch (XQERuntimeException e)
        {
            sourceResultSet.release();
            throw e;
        }

        // From here the new result set holds the source result set, the collected edge updates and
        // the filter, so its release also releases the filter for this request id.
        XV5ExternalResultSet  v5ResultSet = new XV5ExternalResultSet(context, this, sourceResultSet, edgeUpdateSpecs, mPostProcessingFilter, requestID);
        // Ordinal suppression is set up only when the filter produced at least one suppression
        // spec.
        if( suppressSpecs.size() > 0)
        {
            // if we got suppression specs then set them up now
            v5ResultSet.setupOrdinalBasedSuppression(suppressSpecs);
        }
        
        if( traceDirName == null)
        {
            if( ( traceConfig || resultSetWrapper.getTraceResultSet() ) && traceDir != null )
            {
                // This dump reads through the new result set, so it shows the edge updates and
                // suppression already applied.
                traceResult(context, passport, dispatcher, v5ResultSet, traceDir, TRACE_FILE_NAME_AFTER );
            }
        }
        else
        {
            if( traceDir != null )
            {
                traceResultToCustomDir(context, passport, dispatcher, v5ResultSet, traceDir, TRACE_FILE_NAME_AFTER );
            }
        }

        // wrap that in a hybrid result set so later updates in the dataset are not optimized away.
        return new V5HybridResultSet(context, v5ResultSet, getId());
        
    }

    /**
     * @param postProcessingFilter the postProcessingFilter to set
     */
    public void setPostProcessingFilter(final IPostProcessingFilter postProcessingFilter)
    {
        mPostProcessingFilter = postProcessingFilter;
    }
    
    /**
     * Planning Capture. 
     */
    @Override
    public void capture(final PlanningEnvironment env, final Element inputNode )
    {
        // This node only exists at execution time, so planning capture is rejected.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void dumpExtraInfo( XQETrace trace, boolean includeRuntimeSpecifics )
    {
        super.dumpExtraInfo( trace, includeRuntimeSpecifics );
    }

    /**
     * Builds the automatic trace directory under the XQE logs directory; a null request id throws
     * before any directory is created.
     */
    public File createTraceDirectory(RequestEnvironment reqEnv, XQEConfiguration config)
    {
        String requestId = reqEnv.getRequestID();
        if (requestId == null)
            throw new XQERuntimeException();

        StringBuilder dirName = new StringBuilder();
        TraceLogManager.appendTimestamp(dirName);
        dirName.append(TRACE_DIR_NAME);
        dirName.append(TraceLogManager.escapeName(requestId));
        return createDir(config, dirName.toString());
    }
    
    /**
     * Create the log trace directory if it does not exists
     * 
     * @param reqEnv
     * @param traceDirName
     * @return File pointer to the log trace directory
     */
    public File createTraceDirectory(RequestEnvironment reqEnv, String traceDirName)
    {
            // Resolved against the JVM working directory rather than the logs directory; an
            // existing directory is reused.
            String parentDir = System.getProperty("user.dir");
            File dir = new File(parentDir, traceDirName);
            if ( !dir.exists() && !dir.mkdirs())
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, COULD_NOT_MAKE_DIRECTORY + dir.getAbsolutePath());
            }
            return dir;
    }
    
    /**
     * Dumps the given result set to traceDir using the dump filter; null spec collections are
     * passed since dumping makes no updates, and the file is named from the escaped dataset unique
     * id plus the given suffix.
     */
    private void traceResult(XDataContext context, CAMPassport passport, URL dispatcher, IV5ResultSet v5ResultSet, File traceDir, String fileName)
    {
        XQETrace trace = new XQETrace();
        trace.setTraceLevelAll();

        String requestID = context.getEnvironment().getRequestID();

        RSAPIDataset rsapiDataset = (RSAPIDataset) getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        StringBuilder sb = new StringBuilder(TraceLogManager.escapeName(rsapiDataset.getUniqueID()));
        sb.append(fileName);
        File logFile = new File(traceDir, sb.toString());

        Writer logWriter = new TraceLogWriter(logFile);
        trace.addStream(logWriter);

        V5ResultSetWrapper resultSetWrapper = new V5ResultSetWrapper(v5ResultSet, rsapiDataset, null, null, requestID, trace);
        DumpResultSetPostProcessingFilter traceFilter = new DumpResultSetPostProcessingFilter();
        traceFilter.filterResultSet(requestID, passport, dispatcher, resultSetWrapper);
        resultSetWrapper.endTrace();

    }

    /**
     * Same dump as traceResult, but the file name comes from the report name through
     * createTraceFileName.
     */
    private void traceResultToCustomDir(XDataContext context, CAMPassport passport, URL dispatcher, IV5ResultSet v5ResultSet, File traceDir, String fileName)
    {
        XQETrace trace = new XQETrace();
        trace.setTraceLevelAll();

        RequestEnvironment reqEnv = (RequestEnvironment) context.getEnvironment().getRequestEnvironment();
        String reportName = reqEnv.getReportName();
        File logFile = new File(traceDir, createTraceFileName(fileName, reportName));

        Writer logWriter = new TraceLogWriter(logFile);
        trace.addStream(logWriter);

        RSAPIDataset rsapiDataset = (RSAPIDataset) getAncestorOfType(RSAPINodeTypeEnum.DATASET);

        String requestID = context.getEnvironment().getRequestID();
        V5ResultSetWrapper resultSetWrapper = new V5ResultSetWrapper(v5ResultSet, rsapiDataset, null, null, reportName, trace);
        DumpResultSetPostProcessingFilter traceFilter = new DumpResultSetPostProcessingFilter();
        traceFilter.filterResultSet(requestID, passport, dispatcher, resultSetWrapper);
        resultSetWrapper.endTrace();
    }

    /**
     * For report name Sales and TRACE_FILE_NAME_BEFORE this yields the escaped form of Sales
     * followed by _result_before.xml; a null or empty report name yields
     * unknowReportName_result_before.xml.
     */
    public static String createTraceFileName(String fileName, String reportName)
    {
        StringBuilder sb = new StringBuilder();
        if( reportName != null && !reportName.isEmpty() )
        {
            sb.append( TraceLogManager.escapeName( reportName) );
        }
        else
        {
            sb.append("unknowReportName" );
        }
        sb.append(fileName);
        return sb.toString();
        
    }
    
    public XQETrace createManualTrace(XDataContext context)
    {
        // if "[@dirName]" is set to a name in the XQEConfiguration file then trace the result to that file
        // regardless of "[@enabled]"
        // the file name will be [queryName]_result_[requestId].xml
        // [queryName] is in "query[@refQuery]"

        XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration( ServiceEnumeration.XQE );
        // An empty default means manual tracing is off unless the property sets a directory name.
        String dirName = config.getStringProperty( "general.ResultSDKManualTrace[@dirName]", "");
        
        if( dirName.equals( "") )
        {
            return null;
        }
        
        String requestId = context.getEnvironment().getRequestID();
        // A null request id throws before the directory is created or any file is opened.
        if (requestId == null)
            throw new XQERuntimeException();

        // The manual trace directory lives under the XQE logs directory and is created if missing.
        File traceDir = createDir( config, dirName );

        RSAPIDataset rsapiDataset = (RSAPIDataset) getAncestorOfType(RSAPINodeTypeEnum.DATASET);

        XQETrace trace = new XQETrace();
        trace.setTraceLevelAll();

        StringBuilder fileName = new StringBuilder();
        fileName.append(rsapiDataset.getRefQueryName());
        fileName.append(TRACE_MANUAL_FILE_NAME);
        fileName.append(TraceLogManager.escapeName(requestId));
        fileName.append(TRACE_FILE_TYPE);

        File logFile = new File(traceDir, fileName.toString());

        Writer logWriter = new TraceLogWriter(logFile);
        trace.addStream(logWriter);
        // The returned trace has its log stream attached; the caller passes it into the result set
        // wrapper and ends it through endTrace.
        return trace;
    }

    private File createDir(XQEConfiguration config, String dirName)
    {
        StringBuilder parentDir = new StringBuilder();
        // With a configuration, dirName is placed under the XQE logs directory followed by the
        // platform separator.
        if (config != null)
        {
            parentDir.append(config.getXqeLogsDirectory());
            parentDir.append(File.separatorChar);
        }

        File dir = new File(parentDir.toString(), dirName);
        // An existing directory is reused; if it is missing and mkdirs fails, an
        // XQERuntimeException carrying the absolute path is thrown.
        if (!dir.exists() && !dir.mkdirs())
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, COULD_NOT_MAKE_DIRECTORY + dir.getAbsolutePath());
        }
        return dir;
    }
}
