/*
 * Decorates another IOLAPDataProvider: every interface call reaches the wrapped provider, and some
 * calls are also bracketed with log entries. Connection tests, metadata provider creation, data
 * queries, creation and release each get start/end (or single) messages, and failures are logged
 * and then rethrown unchanged, so callers see the same exceptions as with the bare provider. Data
 * queries additionally run under a timer, write an audit record of the native MDX text before
 * executing, and at TRACE level dump the returned cube result set as XML. toString, equals and
 * hashCode delegate, so the wrapper prints, compares and hashes the way the wrapped provider does.
 */
package com.norbevia.xqe.data.providers.olap;

import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultsets.util.CubeResultSetWriter;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

/**
 * Wraps a specific OLAP data provider with tracing
 */
public class TracingOLAPDataProvider
    implements IOLAPDataProvider
{

	/**
	 * Message fragments shared by the log calls below; RSAPI_DATA_SET_NAME starts with a space so
	 * it can be appended straight after the preceding text.
	 */
	private static final String RSAPI_DATA_SET_NAME = " RSAPIDataSet name: ";
	private static final String OLAP_DATA_PROVIDER = "OLAP data provider ";
	private static final String FINISHED_CREATING_IOLAP_METADATA_PROVIDER = "Finished creating IOLAPMetadataProvider";
	private static final String DATA_QUERY_COMPLETED = "Data query completed";
	
    /**
     * The wrapped provider; every method, including the logging ones, ends up calling it for the
     * actual work.
     */
    private final IOLAPDataProvider provider;

    /**
     * Loggers come in pairs: component loggers under XQEODP, scoped by theComponentName, and XQE
     * loggers with fixed "XQE" names. Each traced event is written to both loggers of a pair, so
     * it appears under both services.
     */
    private final XQELogger providerLogger;
    private final XQELogger connectionLogger;
    private final XQELogger metadataLogger;
    private final XQELogger dataQueryLogger;
    private final XQELogger resultSetLogger;
    private final XQELogger ipfMDXLogger;
    private final XQELogger ipfMetadataLogger;
    private final XQELogger ipfProviderLogger;
    
    /**
     * Constructor
     * 
     * @param theProvider
     *            Real OLAP dataProvider
     * @param theComponentName
     *            For filtering purposes, use the class package name typically
     */
    public TracingOLAPDataProvider(IOLAPDataProvider theProvider, String theComponentName)
    {
        provider = theProvider;
        
        providerLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Provider", LogLevel.TRACE);
        connectionLogger = XQELog.getLogger(ServiceEnumeration.XQEODP, theComponentName, "Connection", LogLevel.INFO);
        metadataLogger = XQELog.getLogger(ServiceEnumeration.XQEODP, theComponentName, "Metadata", LogLevel.INFO);
        dataQueryLogger = XQELog.getLogger(ServiceEnumeration.XQEODP, theComponentName, "DataQuery", LogLevel.INFO);
        resultSetLogger = XQELog.getLogger(ServiceEnumeration.XQEODP, theComponentName, "DataQuery.ResultSet",
                LogLevel.TRACE);
        ipfMDXLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QueryService.MDX", LogLevel.TRACE);
        ipfMetadataLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QueryService.Metadata", LogLevel.TRACE);
        ipfProviderLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QueryService.Provider", LogLevel.TRACE);
        
        // The creation message is only built when at least one of the two provider loggers is on,
        // and then it is passed to both. Building it calls getProviderInstanceName on the wrapped
        // provider.
        if (ipfProviderLogger.isOn() || providerLogger.isOn())
        {
        	StringBuilder logBuffer = new StringBuilder(OLAP_DATA_PROVIDER) ;
        	logBuffer.append(provider.getProviderInstanceName()).append(" is created.");
            ipfProviderLogger.log(logBuffer.toString());
            providerLogger.log(logBuffer.toString());
        }
    }

    public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments)
    {
        // The START message calls theQueryArguments.toString(), so a null argument throws a
        // NullPointerException here, but only when INFO is enabled.
        if (connectionLogger.isOn(LogLevel.INFO))
        {
        	StringBuilder logBuffer = new StringBuilder();
            logBuffer.append("Connection test started with arguments " );
            logBuffer.append(theQueryArguments.toString());
            
            connectionLogger.log(LogLevel.INFO,OperationEnum.START, logBuffer.toString());
        }
        
        // Stays null unless the wrapped call returns normally; the method never returns on the
        // failure path.
        List<XQEMessage> connectionDetails = null;
        try
        {
            connectionDetails = provider.testConnection(theQueryArguments);
        }
        catch (RuntimeException ex)
        {
            if (connectionLogger.isOn(LogLevel.ERROR))
            {
            	connectionLogger.log(LogLevel.ERROR,"Connection test failed: ", ex);
            }
            throw ex;
        }
        finally
        {           
            if (connectionLogger.isOn(LogLevel.INFO))
            {             
                connectionLogger.log(LogLevel.INFO, OperationEnum.END, "Connection test completed");
            }
        }
        return connectionDetails;
    }

    public IOLAPMetadataProvider getMetadataProvider(MetadataQueryArguments theQueryArguments)
    {       
        IOLAPMetadataProvider answer = null;
        
        // The component logger is checked at INFO while the QueryService logger is checked with
        // plain isOn(); a message goes to both once either check passes.
        if (metadataLogger.isOn(LogLevel.INFO) || ipfMetadataLogger.isOn())
        {
            StringBuilder logBuffer = new StringBuilder();
            logBuffer.append("Started creating IOLAPMetadataProvider with arguments ");
            logBuffer.append(theQueryArguments.toString());
            
            String msg = logBuffer.toString();
            metadataLogger.log(LogLevel.INFO, OperationEnum.START, msg);
            ipfMetadataLogger.log(OperationEnum.START, msg);
        }
        try
        {
            answer = provider.getMetadataProvider(theQueryArguments);
        }
        catch (RuntimeException ex)
        {
            // Either logger being on at ERROR causes both to receive the failure with its stack
            // trace before it is rethrown.
            if (metadataLogger.isOn(LogLevel.ERROR) || ipfMetadataLogger.isOn(LogLevel.ERROR))
            {
                String msg = "Failed to create IOLAPMetadataProvider: ";
                metadataLogger.log(LogLevel.ERROR, msg, ex);
                ipfMetadataLogger.log(LogLevel.ERROR, msg, ex);
            }
            throw ex;
        }
        finally
        {
            if (metadataLogger.isOn(LogLevel.INFO) || ipfMetadataLogger.isOn())
            {
                metadataLogger.log(LogLevel.INFO, OperationEnum.END, FINISHED_CREATING_IOLAP_METADATA_PROVIDER);
                ipfMetadataLogger.log(OperationEnum.END, FINISHED_CREATING_IOLAP_METADATA_PROVIDER);
            }
        }
        return answer;
    }
    
    public ICubeResultSet query(XDataContext xDataContext, MDXQueryArguments theQueryArguments)
    {
        // The timer is keyed by the query's data source and the current QRD name. startTimer may
        // return null, which the finally block allows for; stopping in finally means failed
        // queries are timed too.
        ZipiTimer zipiTimer = ZipiBridge.startTimer(theQueryArguments.getDataSource(), ZipiContext.getQRDName());
        try
        {
            return tryToQuery(xDataContext, theQueryArguments);
        }
        finally
        {
            if (zipiTimer != null)
                zipiTimer.stop();
        }
    }
    
    /**
     * Steps run in a fixed order: START entry, audit record, delegated query, error entry and
     * rethrow on failure, END entry, then the optional result-set dump. The dump is reached only
     * when the query returned normally.
     */
    private ICubeResultSet tryToQuery(XDataContext xDataContext, MDXQueryArguments theQueryArguments)
    {
        ICubeResultSet answer = null;
        if (dataQueryLogger.isOn(LogLevel.INFO) || ipfMDXLogger.isOn())
        {
            StringBuilder logBuffer = new StringBuilder();
            logBuffer.append("Data query started with arguments ");
            logBuffer.append(RSAPI_DATA_SET_NAME).append(xDataContext.getRsapiDatasetName());
            logBuffer.append(" - ").append(theQueryArguments.toString());
            
            String msg = logBuffer.toString();
            dataQueryLogger.log(LogLevel.INFO, OperationEnum.START, msg);
            ipfMDXLogger.log(OperationEnum.START, msg);
        }
        try
        {
            // The audit record is written before the provider runs the query, so the MDX text is
            // recorded even if execution then fails.
            logIPFNativeQuery(xDataContext.getEnvironment(), theQueryArguments);
            answer = provider.query(xDataContext, theQueryArguments);
        }
        catch (RuntimeException ex)
        {
            if (dataQueryLogger.isOn(LogLevel.ERROR) || ipfMDXLogger.isOn(LogLevel.ERROR))
            {
                String msg = "Data query failed: ";
                dataQueryLogger.log(LogLevel.ERROR, msg, ex);
                ipfMDXLogger.log(LogLevel.ERROR, msg, ex);
            }
            throw ex;
        }
        finally
        {
            if (dataQueryLogger.isOn(LogLevel.INFO) || ipfMDXLogger.isOn())
            {
                StringBuilder logBuffer = new StringBuilder();
                logBuffer.append(DATA_QUERY_COMPLETED);
                logBuffer.append(RSAPI_DATA_SET_NAME).append(xDataContext.getRsapiDatasetName());
                logBuffer.toString();
                dataQueryLogger.log(LogLevel.INFO, OperationEnum.END, DATA_QUERY_COMPLETED);
                ipfMDXLogger.log(OperationEnum.END, DATA_QUERY_COMPLETED);
            }
        }
        
        // The result set is serialized through an XMLWriter into an in-memory StringWriter and
        // logged as one TRACE entry. Any Throwable during serialization is caught and logged at
        // WARN with whatever XML was written so far, so a dump problem never fails a query that
        // already succeeded.
        if (resultSetLogger.isOn(LogLevel.TRACE))
        {
            StringWriter writer = new StringWriter();
            XMLWriter xmlWriter = new XMLWriter();
            xmlWriter.addStream(writer);
            CubeResultSetWriter cubeWriter = new CubeResultSetWriter(answer, xmlWriter);
            try
            {
                cubeWriter.toXML();
                resultSetLogger.log(LogLevel.TRACE, writer.toString());
            }
            catch (Throwable e)
            {
                resultSetLogger.log(LogLevel.WARN, writer.toString(), e);
            }
        }
        return answer;
    }

    /**
     * This and the following pass-through methods, except release, forward to the wrapped provider
     * without any logging.
     */
    public ConnectionParameters createConnectionParameters(IExecutionEnvironment env, MDXQueryArguments queryArgs)
    {
        return provider.createConnectionParameters(env, queryArgs);
    }

    public IConnectionSelector getConnectionSelector(String providerType, Object securityContext)
    {
        return provider.getConnectionSelector(providerType, securityContext);
    }

    public Object getSecurityContext(ConnectionParameters params)
    {
        return provider.getSecurityContext(params);
    }

    public String getProperty(String propertyName)
    {
        return provider.getProperty(propertyName);
    }

    public String getProviderInstanceName()
    {
        return provider.getProviderInstanceName();
    }

    public String norbeviaUNToNativeUN(String providerType, IHierarchy hierarchy, String norbeviaUN)
    {
        return provider.norbeviaUNToNativeUN(providerType, hierarchy, norbeviaUN);
    }

    public String nativeUNToNorbeviaUN(String providerType, String nativeUN)
    {
        return provider.nativeUNToNorbeviaUN(providerType, nativeUN);
    }

    public IConnectionFactory getConnectionFactory()
    {
        return provider.getConnectionFactory();
    }

    public IPooledConnection borrowConnection(ConnectionParameters connParams,
        IExecutionEnvironment executionEnvironment)
    {
        return provider.borrowConnection(connParams, executionEnvironment);
    }

    /**
     * The release message is logged before delegating, so the instance name is read while the
     * wrapped provider is still unreleased.
     */
    public void release()
    {
        if (ipfProviderLogger.isOn() || providerLogger.isOn())
        {
            StringBuilder logBuffer = new StringBuilder(OLAP_DATA_PROVIDER);
        	logBuffer.append(provider.getProviderInstanceName()).append(" is released.");
            ipfProviderLogger.log(logBuffer.toString());
            providerLogger.log(logBuffer.toString());
        }
        provider.release();
    }

    public String toString()
    {
        return provider.toString();
    }

    /**
     * Delegates to the wrapped provider's equals with the argument unchanged, so whether a wrapper
     * equals its own wrapped provider, or another wrapper, depends entirely on that provider's
     * implementation.
     */
    public boolean equals(Object o)
    {
        return provider.equals(o);
    }
    
    public int hashCode()
    {
        return provider.hashCode();
    }

    public ReleasableResourceTracker getResourceTracker()
    {
        return provider.getResourceTracker();
    }

    public void resolveDataSourceCapabilities(IExecutionEnvironment executionEnv, IDataSource dataSource,
        Locale exprLocale)
    {
        provider.resolveDataSourceCapabilities(executionEnv, dataSource, exprLocale);
    }
    
    
    public Object getCubeUniqueId(ConnectionParameters params, MDXQueryArguments args)
    {
        return provider.getCubeUniqueId(params, args);
    }

    public IExpirationPolicy getConnectionExpirationPolicy()
    {
        return provider.getConnectionExpirationPolicy();
    }

    /**
     * Writes one audit entry carrying the query's MDX text, tagged with the thread, request and
     * session when known. It is protected, so a subclass may override or suppress it.
     */
    protected void logIPFNativeQuery(IExecutionEnvironment executionEnvironment, MDXQueryArguments mdxQueryArg)
    {
        LogTypedLogger ipfLog = LogTypedLogger.getInstance("Audit.RTUsage.XQE.V5DataServer", LogAuditIndication.class);
        // Returns early when the audit logger is not enabled at the level that the record below is
        // given, before any indication is built.
        if (!ipfLog.isEnabled(20000))
        {
            return;
        }
        // Nothing is audited without arguments or MDX text; the text is read again below after
        // this check.
        if ((mdxQueryArg == null) || (mdxQueryArg.getMDXText() == null))
        {
            return;
        }
        String mdx = mdxQueryArg.getMDXText();
        LogAuditIndication indication = new LogAuditAccessIndication("XQE", 0);
        indication.setLevel(20000);
        // The thread ID is the numeric id of the thread running the query, rendered as a string.
        indication.setThreadID(String.valueOf(Thread.currentThread().getId()));
        indication.setOperation("NativeQuery");
        indication.setLogData(mdx);
        // Request and session IDs are attached one by one, each only when its source and value are
        // non-null, so a partially populated environment still yields a record with whatever it
        // has.
        if (executionEnvironment != null)
        {
            // Audit traces should only include this information if it is available
            String requestId = executionEnvironment.getRequestID();
            if (requestId != null)
            {
                indication.setRequestID(requestId);
            }
            if (executionEnvironment.getRequestEnvironment() != null)
            {
                String camSessionId = executionEnvironment.getRequestEnvironment().getCAMUserSessionID();
                if (camSessionId != null)
                {
                    indication.setSessionID(camSessionId);
                }
            }
        }
        ipfLog.log(indication);
    }
}
