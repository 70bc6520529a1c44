package com.norbevia.xqerdp.flint;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.collators.CollatorPoolFactory;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.data.providers.relational.TraceRelationalDataProvider;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCLog;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.IInstrumentedPooledConnection;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.caching.CachedResultSet;
import com.norbevia.xqe.resultsets.caching.CachedResultSetManager;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.datasets.IFlintServerManager;
import com.norbevia.xqemoser.MoserModuleManager;
import com.ibm.ba.flint.client.BorrowedFlintClient;
import com.ibm.ba.flint.client.FlintClient;
import com.ibm.ba.flint.client.FlintClientPool;
import com.ibm.ba.flint.thrift.core.AnalysisException;
import com.ibm.ba.flint.thrift.core.CancellationException;
import com.ibm.ba.flint.thrift.core.GeneralException;
import com.ibm.ba.flint.thrift.core.TimeoutException;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.transport.TTransportException;

/**
 * A pooled connection to the Flint server: it borrows a Flint client per request from a shared
 * client pool, tracks the client id of the active request so it can be cancelled, and keeps a
 * per-connection result set cache keyed by SQL text.
 */
public class FlintConnection extends AbstractConnection implements ClientRequestExecutor, IInstrumentedPooledConnection
{
    private final FlintApiFacade apiFacade;
    private IFlintServerManager flintServerMgr;
    private FlintClientPool clientPool;
    private CachedResultSetManager cacheMgr;

    private ZoneId serverZoneId;

    /*
     * Set to the current Flint client id while there is an active query in
     * progress. Set to -1L to indicate that there is no active query.
     */
    private volatile long currentClientId = -1L;

    private IDataSourceCapabilities capabilities;
    /**
     * Plain HashMap: the shown code gives no synchronization, so properties are meant to be set
     * and read by one thread at a time.
     */
    private Map<String, Object> properties = new HashMap<>();

    public FlintConnection(IDataSource theDataSource)
    {
        super(theDataSource);

        XQEConfiguration config = XQEConfigurationManager.getInstance().
                getConfiguration(ServiceEnumeration.XQE);
        // Caching is on only when general result set caching is enabled (default true) and Flint
        // SQL caching is enabled (default false), so by default Flint results are not cached.
        boolean cachingEnabled = config.getBooleanProperty("general.cacheResultSets[@enabled]", true) &&
                config.getBooleanProperty("queryExecution.flintServer.cache[@sqlEnabled]", false);
        int memory = config.getIntProperty("general.cacheResultSets[@maxMemory]", 64);
        int threshold = config.getIntProperty("general.cacheResultSets[@threshold]", 10);
        //Create the logger for writing info about the CacheManager to the log. This is so that we know what kind of values
        //were used when the FlintConnection was created
        XQELogger infoLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "CacheManager", LogLevel.INFO);
        //Create the CacheManager using the relevant configuration values
        cacheMgr = new CachedResultSetManager(cachingEnabled, memory, threshold);
        if (cachingEnabled)
        {
            infoLogger.log(String.format("Flint Native result set caching is enabled [maxMemory=%1$d, threshold=%2$d].", memory, threshold));
        }
        else
        {
            infoLogger.log("Flint Native result set caching is disabled.");
        }
        // Created last, after the cache manager, because the facade receives this connection as
        // its executor.
        this.apiFacade = new FlintApiFacadeImpl(this);
    }

    @Override
    public void connect(Locale runLocale) throws XQEException
    {
        // The client pool is fetched only once per connect cycle; disconnect() clears it, so the
        // next connect() fetches it again.
        if (null == clientPool)
        {
            flintServerMgr = MoserModuleManager.getDatasetManager().getFlintServerManagerInstance();
            clientPool = flintServerMgr.getClientPool();
        }

        if (null == capabilities)
        {
            // cache the capabilities here, this doesn't require a connection to flint
            capabilities = ConnectionUtil.getCapabilitiesFromColumnarConnection(this.dataSource);
        }

        // A non-null pair means another connection of this provider already worked out the
        // collation, so no lookup is needed here.
        Pair dbCollationSequenceAndCharset = null;
        // this should have already been set but check just in case
        IDataProvider provider = ProviderManager.getInstance().getProvider(dataSource.getType());
        //if we're getting the data provider via the XQEDataProviderFactory, it will be wrapped if Trace is enabled
        if (provider instanceof TraceRelationalDataProvider)
        {
            // Unwrap the trace wrapper; otherwise the instanceof check below would fail and the
            // shared collation cache would be skipped.
            provider = ((TraceRelationalDataProvider) provider).getProvider();
        }

        if (provider instanceof FlintDataProvider)
        {
            dbCollationSequenceAndCharset = ((FlintDataProvider) provider).getDBCollationSequenceAndCharset(
                    this.getConnectionString(), null);
        }
        if (dbCollationSequenceAndCharset != null)
        {
            setDatabaseCollationSequence((String) dbCollationSequenceAndCharset.getFirst());
            // Only the first element (the collation name) is used; the charset in the pair is not
            // applied to this connection.
            return;
        }

        // need to retrieve the information and set it for future connections
        String dbCollationSequenceName = retrieveDBSessionInfo();


        // fill the info in the provider (so future connections get this info)
        if (provider instanceof FlintDataProvider)
        {
            ((FlintDataProvider) provider).cacheDBCollationSequenceAndCharset(this.getConnectionString(), null,
                    dbCollationSequenceName, null);
        }
    }

    /**
     * Builds the collation name from the capability "collation.sequence.mapping.FLINT", whose
     * value is "sequence,weight". Given a value "seq, w", the result is "seq" alone or "seq:" plus
     * the level returned for "w". Needs capabilities set by connect(); the property must exist and
     * hold a comma, or the split or index throws.
     */
    private String retrieveDBSessionInfo()
    {
        String collationSequenceMappingName;
        StringBuilder collationSequenceName = new StringBuilder();

        // the mapping name is fixed for Flint
        collationSequenceMappingName = "FLINT";
        String property = capabilities.getStringValue(
                    String.format("collation.sequence.mapping.%1$s", collationSequenceMappingName), null);
        String[] seqAndWeight = property.split(",");
        collationSequenceName.append(seqAndWeight[0].trim());
        String collatorWeight = CollatorPoolFactory.getCollationLevel(seqAndWeight[1].trim());
        if (collatorWeight != null)
        {
            collationSequenceName.append(":");
            collationSequenceName.append(collatorWeight);
        }
        String ret = collationSequenceName.toString();
        // Also stored on this connection, so the caller gets the name both as the return value and
        // in the properties.
        setDatabaseCollationSequence(ret);
        return ret;
    }

    public IFlintServerManager getFlintServerManager()
    {
        return flintServerMgr;
    }

    @Override
    public String getConnectionString()
    {
        return getDataSource().getDataSourceConnection().getConnectionString(null);
    }

    /*
     * The database collation sequence name is kept in the connection properties.
     */
    @Override
    public String getDatabaseCollationSequence()
    {
        return (String) getProperty("databaseCollationSequenceName");
    }

    private void setDatabaseCollationSequence(String collationName)
    {
        setProperty("databaseCollationSequenceName", collationName);
    }

    public Object getProperty(String key)
    {
        return properties.get(key);
    }

    public void setProperty(String key, Object val)
    {
        properties.put(key, val);
    }

    @Override
    public String getConnectionCollationSequence()
    {
        return null;
    }

    /*
     * No charset is reported for Flint connections.
     */
    @Override
    public String getDatabaseCharset()
    {
        return null;
    }

    public void disconnect()
    {
        // The cache is released here, but cacheMgr is not recreated, so a later connect() runs
        // with the released cache manager.
        cacheMgr.release();

        /*
         * Drop the client pool reference; connect() fetches it again from the
         * Flint server manager.
         */
        clientPool = null;

    }

    /*
     * Can be called at any time to attempt to determine the overall connection status
     * to the Flint server.  Will return true if there is an existing, open connection,
     * and false in all other cases.
     */
    public boolean isConnected()
    {
        // Without a pool (before connect() or after disconnect()) the connection is never reported
        // as open.
        if (null == clientPool)
        {
            return false;
        }
        // Borrowing and returning a client just to check isOpen(); any failure, including one from
        // the pool, counts as not connected.
        try (BorrowedFlintClient borrowed = new BorrowedFlintClient(clientPool))
        {
            return borrowed.client().isOpen();
        }
        catch (Exception ex)
        {
            JDBCLog.getLogger().log(LogLevel.ERROR, ex);
            return false;
        }
    }

    public ZoneId getServerZoneId()
    {
        if (null == serverZoneId)
        {
            // the zone id is fetched once and cached for the lifetime of this connection
            serverZoneId = getApiFacade().getServerZoneId();
        }
        return serverZoneId;
    }

    /**
     * Runs a request on a borrowed client and maps Thrift failures to XQE exceptions. The client
     * id is published for the whole call so cancelActiveRequest() can target it, and it is reset
     * in finally on every path.
     */
    @Override
    public void execute(ClientRequest request) throws TException
    {
        assertConnected();
        try (BorrowedFlintClient borrowed = new BorrowedFlintClient(clientPool))
        {
            FlintClient client = borrowed.client();
            try
            {
                // Set before the request starts so a cancel issued while the request runs finds
                // this client id.
                currentClientId = client.getClientId();
                request.execute(client);
            }
            catch (TApplicationException | TProtocolException | TTransportException clientEx)
            {
                JDBCLog.getLogger().log(LogLevel.ERROR, clientEx);
                // destroy the connection in the pool, it is no longer usable
                borrowed.setNotReusable();

                throw new XQERuntimeException(XQEMessageKeys.DAT_DataSourceAdapterError,
                        clientEx, clientEx.toString());
            }
            catch (GeneralException | AnalysisException clientEx)
            {
                JDBCLog.getLogger().log(LogLevel.ERROR, clientEx);
                throw new XQERuntimeException(XQEMessageKeys.DAT_DataSourceAdapterError,
                        clientEx, clientEx.toString());
            }
            catch (CancellationException ex)
            {
                JDBCLog.getLogger().log(LogLevel.ERROR, ex);
                // A cancellation with no reason is treated the same as a plain user cancel.
                if (null == ex.getReason())
                {
                    throw new RequestCanceledException(ex);
                }
                switch (ex.getReason())
                {
                case SERVER_STOPPING:
                    throw new XQERuntimeException(
                            XQEMessageKeys.FLT_ComputeServiceRequestCanceledByShutdown, ex);
                case WORKLOAD_MANAGEMENT:
                    throw new XQERuntimeException(
                            XQEMessageKeys.FLT_ComputeServiceRequestCanceledByWLM, ex);
                default:
                    throw new RequestCanceledException(ex);
                }
            }
            catch (TimeoutException ex)
            {
                JDBCLog.getLogger().log(LogLevel.ERROR, ex);
                throw new XQERuntimeException(XQEMessageKeys.FLT_ComputeServiceRequestTimeout, ex);
            }
            catch (TException ex)
            {
                JDBCLog.getLogger().log(LogLevel.ERROR, ex);
                throw ex;
            }
            finally
            {
                currentClientId = -1L;
            }
        }
    }

    /**
     * Same error mapping and client id handling as execute(ClientRequest), but the request's
     * result is returned. Keep the two catch lists in step.
     */
    @Override
    public <R> R executeWithResponse(ClientRequestWithResponse<R> request) throws TException
    {
        assertConnected();
        try (BorrowedFlintClient borrowed = new BorrowedFlintClient(clientPool))
        {
            FlintClient client = borrowed.client();
            try
            {
                currentClientId = client.getClientId();
                return request.execute(client);
            }
            catch (TApplicationException | TProtocolException | TTransportException clientEx)
            {
                JDBCLog.getLogger().log(LogLevel.ERROR, clientEx);
                // destroy the connection in the pool, it is no longer usable
                borrowed.setNotReusable();

                throw new XQERuntimeException(XQEMessageKeys.DAT_DataSourceAdapterError,
                        clientEx, clientEx.toString());
            }
            catch (GeneralException | AnalysisException clientEx)
            {
                JDBCLog.getLogger().log(LogLevel.ERROR, clientEx);
                throw new XQERuntimeException(XQEMessageKeys.DAT_DataSourceAdapterError,
                        clientEx, clientEx.toString());
            }
            catch (CancellationException ex)
            {
                JDBCLog.getLogger().log(LogLevel.ERROR, ex);
                if (null == ex.getReason())
                {
                    throw new RequestCanceledException(ex);
                }
                switch (ex.getReason())
                {
                case SERVER_STOPPING:
                    throw new XQERuntimeException(
                            XQEMessageKeys.FLT_ComputeServiceRequestCanceledByShutdown, ex);
                case WORKLOAD_MANAGEMENT:
                    throw new XQERuntimeException(
                            XQEMessageKeys.FLT_ComputeServiceRequestCanceledByWLM, ex);
                default:
                    throw new RequestCanceledException(ex);
                }
            }
            catch (TimeoutException ex)
            {
                JDBCLog.getLogger().log(LogLevel.ERROR, ex);
                throw new XQERuntimeException(XQEMessageKeys.FLT_ComputeServiceRequestTimeout, ex);
            }
            catch (TException ex)
            {
                JDBCLog.getLogger().log(LogLevel.ERROR, ex);
                throw ex;
            }
            finally
            {
                currentClientId = -1L;
            }
        }
    }

    public FlintApiFacade getApiFacade()
    {
        return apiFacade;
    }

    /**
     * factory method to create the tabular result set for the current data source
     *
     * @return cached or Flint tabular result set as appropriate
     */
    ITabularResultSet getResultSet(XDataContext nonCacheableContext, IPooledConnection pooledConnection, SQLQueryArguments queryArgs, Integer nodeId, FlintDataProvider dataProvider)
    {
        // The SQL text alone is the cache key, so identical SQL from any caller shares one entry.
        String key = queryArgs.getSQLQuery();

        boolean useCachedResults = queryArgs.isCacheable() && cacheMgr.isCachingEnabled();
        if (useCachedResults)
        {
            CachedResultSet flintTabularResult = (CachedResultSet) cacheMgr.getCachedResultSet(key);
            if (flintTabularResult != null)
            {
                // the cached result needs no connection, so give it back to the pool
                pooledConnection.returnConnection();
                return flintTabularResult;
            }
        }
        XDataContext context;
        boolean cacheResultSet = useCachedResults;
        if (cacheResultSet)
        {
            // The result may be cached, so run it in a detached context that shares
            // the environment and the query options of the parent context.
            context = new XDataContext(null, nonCacheableContext.getEnvironment());
            context.setOptions(nonCacheableContext.getOptions());
        }
        else
        {
            context = nonCacheableContext;
        }

        FlintTabularResult flintTabularResult = getResultSetImpl(context, pooledConnection, queryArgs, nodeId, dataProvider);
        // if this result has no columns it is likely a data manipulation statement
        // (or other statement that returns no data)

        IRowsetInfo rowsetInfo = flintTabularResult.getTabularRowsetInfo();

        ITabularResultSet resultSet = flintTabularResult;
        // A null rowset info means no columns, such as a statement that returns no data, so
        // nothing is cached.
        if (cacheResultSet && rowsetInfo != null)
        {
            // result sets with blob columns are not cached
            cacheResultSet = true;
            for (IColumnInfo columnInfo : rowsetInfo.getColumnInfos())
            {
                if (columnInfo.getDataType().isBlob())
                {
                    cacheResultSet = false;
                    break;
                }
            }
            if (cacheResultSet)
            {
                IDataSource ds = queryArgs.getDataSource();
                resultSet = cacheMgr.createCachedResultSet(context, flintTabularResult, flintTabularResult,
                        dataProvider.getResourceTracker(), key, ds.getName());
                // The cache manager may decline to cache and return the same result set; caching
                // is flagged only when it wrapped it.
                if(resultSet != flintTabularResult)
                {
                    flintTabularResult.setIsCaching(true);
                }
            }
        }

        // If the result was not cached after all, the detached context would otherwise have no
        // owner, so it is attached to the parent to share its lifetime.
        if (flintTabularResult == resultSet && nonCacheableContext != context)
        {
            // nothing is caching the result set, so attach the detached context to the parent context
            context.attachToParentAndTakeReference(nonCacheableContext);
        }

        return resultSet;
    }

    /**
     * inner factory method to create the tabular result set for the current data source
     *
     * @return a FlintTabularResult
     */
    FlintTabularResult getResultSetImpl(XDataContext context, IPooledConnection pooledConnection, SQLQueryArguments queryArgs, Integer nodeId, FlintDataProvider dataProvider)
    {
        return new FlintTabularResult(context, pooledConnection, queryArgs, nodeId, dataProvider);
    }

    @Override
    public Set<Object> getCachingStatistics()
    {
        return cacheMgr.getCachedEntrySet();
    }

    public void removeResultSet(String key)
    {
        cacheMgr.removeResultSet(key);
    }

    /**
     * Cancels the active Flint request on this connection, if any, by its client id.
     *
     * @return true if cancellation succeeded or there was no active request
     */
    boolean cancelActiveRequest()
    {
        long clientId = currentClientId;
        if (-1L != clientId)
        {
            JDBCLog.getLogger().log(LogLevel.ERROR, String.format("Attempting to cancel Flint client id: %1$d.", clientId));
            return getApiFacade().cancelByClientId(clientId);
        }
        else
        {
            JDBCLog.getLogger().log(LogLevel.ERROR, "No Flint client id to cancel.");
            return true;
        }
    }

    /**
     * Guards execute paths: connect() must have run and disconnect() must not have run since.
     */
    private void assertConnected()
    {
        if (null == clientPool)
        {
            throw new IllegalStateException("Not connected");
        }
    }
}
