/*
 * Wraps another relational data provider and forwards every interface call to it, adding tracing
 * around a few of them. The query path times each call with a ZipiTimer. Through the SQL logger it
 * also writes a START entry with the arguments and SQL text, ERROR entries for failures, and an
 * END entry whatever the outcome. Creation and release are announced when the provider logger is
 * on. The only state is the wrapped provider and the two loggers, all fixed at construction.
 */
package com.norbevia.xqe.data.providers.relational;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.resource.ReleasableResourceTracker;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.List;
import java.util.Locale;

/**
 * Class used to instrument relational data provider methods for tracing
 */
public class TraceRelationalDataProvider implements IRelationalDataProvider 
{
    /**
     * Shared prefix of the creation and release messages; the instance name and a verb are
     * appended, so a provider named P gives "Relational data provider P is created."
     */
    private static final String RELATIONAL_DATA_PROVIDER = "Relational data provider "; //$NON-NLS-1$
    
    /**
     * Underlying relational DP to which all calls are forwarded
     */
    private final IRelationalDataProvider provider;
    
    /**
     * Custom logger used to log SQL queries
     */
    private final XQELogger ipfSQLLogger;
    
    /**
     * Custom logger that decides whether start-up and release of the traced provider are logged
     */ 
    private final XQELogger ipfProviderLogger;
    
    /**
     * Constructor
     * 
     * @param aProvider Relational DP to be traced
     */
    public TraceRelationalDataProvider(IRelationalDataProvider aProvider)
    {
        // The wrapped provider must be set before the logging below, which reads its instance
        // name. A null provider fails there when the provider logger is on, and otherwise on the
        // first forwarded call.
        this.provider = aProvider;
        
        // Both loggers are requested at TRACE level under separate categories, so SQL tracing and
        // provider life-cycle tracing can be switched on independently.
        this.ipfSQLLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QueryService.SQL", LogLevel.TRACE); //$NON-NLS-1$ //$NON-NLS-2$
        this.ipfProviderLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "QueryService.Provider", LogLevel.TRACE); //$NON-NLS-1$ //$NON-NLS-2$
        
        // The provider logger only decides whether the message is built; the message itself is
        // written through the SQL logger, as it is again in release.
        if (this.ipfProviderLogger.isOn()) {
            final StringBuilder logBuffer = new StringBuilder(RELATIONAL_DATA_PROVIDER);
            logBuffer
                .append(this.provider.getProviderInstanceName())
                .append(" is created.");  //$NON-NLS-1$
            
            this.ipfSQLLogger.log(logBuffer.toString());
        }
    }

    /**
     * @see com.norbevia.xqe.data.providers.relational.IRelationalDataProvider#getConnectionFactory()
     */
    @Override
    public IConnectionFactory getConnectionFactory()
    {
        // This and the other methods without tracing forward straight to the wrapped provider and
        // return its result unchanged.
        return this.provider.getConnectionFactory();
    }

    /**
     * @see com.norbevia.xqe.data.providers.relational.IRelationalDataProvider#getConnectionSelector()
     */
    @Override
    public IConnectionSelector getConnectionSelector()
    {
        return this.provider.getConnectionSelector();
    }

    /**
     * @see com.norbevia.xqe.data.providers.relational.IRelationalDataProvider#query(com.norbevia.xqe.runtree.XDataContext, com.norbevia.xqe.data.providers.relational.SQLQueryArguments)
     */
    @Override
    public ITabularResultSet query(final XDataContext context,
            final SQLQueryArguments theQueryArgument) throws XQEException, LogonFailureException
    {
        // The timer is keyed on the query's data source and the current QRD name. A null timer
        // means no timing is taken, and the finally block stops a started timer even when the
        // query throws.
        final ZipiTimer zipiTimer = ZipiBridge.startTimer(theQueryArgument.getDataSource(), ZipiContext.getQRDName());
        try {
            return tryToQuery(context, theQueryArgument);
        } finally {
            if (zipiTimer != null) {
                zipiTimer.stop();
            }
        }
    }

    /**
     * Does the logged part of query: a START entry, the forwarded call, an ERROR entry for either
     * checked failure, and an END entry in every case.
     */
    private ITabularResultSet tryToQuery(final XDataContext context, final SQLQueryArguments theQueryArgument) throws XQEException,
            LogonFailureException
    {
        // The START message joins the argument's toString with the SQL text in double quotes, so
        // it is built only when the SQL logger is on, sparing that string work otherwise.
        if (this.ipfSQLLogger.isOn()) {
            final StringBuilder logBuffer = new StringBuilder();
            logBuffer.append("SQL query started with arguments ");  //$NON-NLS-1$
            logBuffer.append(theQueryArgument.toString());            
            logBuffer.append("; SQL: \"");  //$NON-NLS-1$
            logBuffer.append(theQueryArgument.getSQLQuery()).append("\""); //$NON-NLS-1$
            
            final String msg = logBuffer.toString();
            this.ipfSQLLogger.log(OperationEnum.START, msg);                                                                                        
        }
        
        try {
            // The result set is returned as produced by the wrapped provider; nothing about its
            // rows is traced.
            final ITabularResultSet rs = this.provider.query(context, theQueryArgument);
            
            return rs;
            
        } catch (final XQEException ex) {
            
            // Error entries are gated on the ERROR level, separately from the START and END
            // entries, which use the logger's default level check.
            if (this.ipfSQLLogger.isOn(LogLevel.ERROR)) {
                this.ipfSQLLogger.log(LogLevel.ERROR, "SQL query failed with exception: ", ex);                                                        //$NON-NLS-1$
            }
            
            // The same exception object is rethrown, so callers see exactly what the wrapped
            // provider raised; the finally block still writes END before it leaves this method.
            throw ex;
            
        } catch (final LogonFailureException ex) {
            
            if (this.ipfSQLLogger.isOn(LogLevel.ERROR)) {
                this.ipfSQLLogger.log(LogLevel.ERROR, "SQL query failed with logon failure: ", ex);                                                //$NON-NLS-1$
            }
            
            throw ex;
            
        } finally {
            // END is written on success, on either caught exception and on any unchecked
            // exception, so every START gets a matching END while the logger stays on.
            if (this.ipfSQLLogger.isOn()) {
                this.ipfSQLLogger.log(OperationEnum.END, "SQL query completed."); //$NON-NLS-1$
            }
        }
    }

    /**
     * @see com.norbevia.xqe.data.providers.relational.IRelationalDataProvider#borrowConnection(com.norbevia.xqe.pool.connection.ConnectionParameters, com.norbevia.xqe.query.engine.IExecutionEnvironment)
     */
    @Override
    public IPooledConnection borrowConnection(
            final ConnectionParameters connectionParameters,
            final IExecutionEnvironment executionEnvironment)
    {
        return this.provider.borrowConnection(connectionParameters, executionEnvironment);
    }

    /**
     * @see com.norbevia.xqe.data.providers.relational.IRelationalDataProvider#norbeviaUNToNativeUN(java.lang.String, com.norbevia.xqe.metadata.IHierarchy, java.lang.String)
     */
    @Override
    public String norbeviaUNToNativeUN(final String providerType,
            final IHierarchy hierarchy, final String norbeviaUN)
    {
        return this.provider.norbeviaUNToNativeUN(providerType, hierarchy, norbeviaUN);
    }

    /**
     * @see com.norbevia.xqe.data.providers.relational.IRelationalDataProvider#getProperty(java.lang.String)
     */
    @Override
    public String getProperty(final String propertyName)
    {
        return this.provider.getProperty(propertyName);
    }

    /**
     * @see com.norbevia.xqe.data.providers.relational.IRelationalDataProvider#getProviderInstanceName()
     */
    @Override
    public String getProviderInstanceName()
    {
        return this.provider.getProviderInstanceName();
    }
    
    /**
     * @see com.norbevia.xqe.data.providers.relational.IRelationalDataProvider#getResourceTracker()
     */
    @Override
    public ReleasableResourceTracker getResourceTracker()
    {
        return this.provider.getResourceTracker();
    }

    /**
     * @see com.norbevia.xqe.data.providers.relational.IRelationalDataProvider#nativeUNToNorbeviaUN(java.lang.String, java.lang.String)
     */
    @Override
    public String nativeUNToNorbeviaUN(final String providerType,
            final String nativeUN)
    {
        return this.provider.nativeUNToNorbeviaUN(providerType, nativeUN);
    }

    /**
     * @see com.norbevia.xqe.data.providers.relational.IRelationalDataProvider#testConnection(com.norbevia.xqe.data.providers.ConnectionTestQueryArguments)
     */
    @Override
    public List<XQEMessage> testConnection(
            final ConnectionTestQueryArguments theQueryArguments)
    {
        return this.provider.testConnection(theQueryArguments);
    }

    /**
     * @see com.norbevia.xqe.data.providers.relational.IRelationalDataProvider#release()
     */
    @Override
    public void release()
    {
        // The wrapped provider is released first and the message is written afterwards, so the
        // name in the message is read from the already released provider.
        this.provider.release();
        
        if (this.ipfProviderLogger.isOn()) {
            final StringBuilder logBuffer = new StringBuilder(RELATIONAL_DATA_PROVIDER);
            logBuffer
                .append(this.provider.getProviderInstanceName())
                .append(" is released.");  //$NON-NLS-1$
            
            this.ipfSQLLogger.log(logBuffer.toString());
        }
    }

    /**
     * @see com.norbevia.xqe.data.providers.relational.IRelationalDataProvider#resolveDataSourceCapabilities(com.norbevia.xqe.query.engine.IExecutionEnvironment, com.norbevia.xqe.data.model.IDataSource, java.util.Locale)
     */
    @Override
    public void resolveDataSourceCapabilities(
            final IExecutionEnvironment executionEnv, final IDataSource dataSource,
            final Locale exprLocale)
    {
        this.provider.resolveDataSourceCapabilities(executionEnv, dataSource, exprLocale);
    }

    /**
     * @see com.norbevia.xqe.data.providers.relational.IRelationalDataProvider#getConnectionExpirationPolicy()
     */
    @Override
    public IExpirationPolicy getConnectionExpirationPolicy()
    {
        return this.provider.getConnectionExpirationPolicy();
    }

    /**
     * Returns local reference of the traced provider.
     *   
     * @return underlying Data Provider instance
     */
    public IRelationalDataProvider getProvider()
    { 
        // Calls made on the returned object bypass all the tracing and timing done here.
        return this.provider;
    }
}
