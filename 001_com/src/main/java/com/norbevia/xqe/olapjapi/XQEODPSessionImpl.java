/*
 * Provides a metadata-only OLAP session for one data source. initialize loads an OLAP data
 * provider for the data source type and gets a metadata provider from it, and each later lookup
 * delegates to that metadata provider. Each lookup first checks that the session is initialized
 * and not released. It then enters a trace context tagged with request and session ids, plus an
 * execution-environment context, and exits both in a finally block. When manageMultiRequestContext
 * is set, the session holds one reference on the environment's multi-request context from
 * initialize until release. initialize must run before any lookup.
 */
package com.norbevia.xqe.olapjapi;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.MetadataRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

/**
 * {@link IXQEODPSession} implementation
 */
class XQEODPSessionImpl implements IXQEODPSession {

    /**
     * Set by initialize and used only there to obtain the metadata provider.
     */
    private IOLAPDataProvider          dataProvider             = null;
    /**
     * Every lookup delegates to this provider; release calls its release and then sets it to null.
     */
    private IOLAPMetadataProvider      metadataProvider         = null;
    /**
     * Volatile so that other threads see the flag; it becomes true only after both providers have
     * loaded without error.
     */
    private volatile boolean           initialized              = false;
    private final IDataSource          dataSource;
    private final ExecutionEnvironment execEnv;
    private final Locale               designLocale;
    private final boolean              manageMultiRequestContext;
    /**
     * Once true it stays true, and assertSessionIsValid then rejects every lookup.
     */
    private volatile boolean           released                 = false;
    /**
     * Shared separator in the trace messages that print a catalog and a cube.
     */
    private static final String        CUBE_PREFIX              = ", cube =";
    /**
     * Used for the TRACE lookup messages and the INFO message on release.
     */
    private static final XQELogger     LOGGER                   = XQELog.getLogger(
                                                                    ServiceEnumeration.XQEODP, "XQEODP", "XQEODPSessionImpl", LogLevel.INFO);
    /**
     * Records only the fallback in getExecutionEnvironment, when no environment is current on the
     * thread.
     */
    private static final XQELogger     ERROR_LOGGER             = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    /**
     * Parameters are already assumed to have been validated; the design locale string is converted to a {@link Locale}.
     */
    XQEODPSessionImpl(IDataSource theDataSource, ExecutionEnvironment theExecEnv, String theDesignLocale, boolean shouldManageMultiRequestContext) {
        dataSource = theDataSource;
        execEnv = theExecEnv;
        // The design locale is fixed here and returned unchanged by getDesignLocale.
        designLocale = LocaleConverter.strToLocale(theDesignLocale);
        manageMultiRequestContext = shouldManageMultiRequestContext;
    }

    /**
     * Validate that the XQE service is initialized and set up this session.
     * 
     * @exception XQERuntimeException if the XQE service is not initialized, the reference count is unexpected or a
     *                provider cannot be loaded
     */
    void initialize() {
        // Fails before the reference count or any context is touched, so nothing needs undoing.
        if (!XQEService.isInitialized()) {
            throw new XQERuntimeException(XQEMessageKeys.INI_XQEServiceWasNotInitialized);
        }
        if (manageMultiRequestContext) {
            // The returned count must be exactly 1, meaning this session is the only holder; a
            // context already held elsewhere would return 2 and fail here.
            if (1 != execEnv.getMultiRequestContext().incrementRefCount()) {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Expected ref count 1, but found " + execEnv.getMultiRequestContext().getRefCount()); 
            }
        }
        // Both contexts are entered before the providers load, so loading runs with this request's
        // ids and environment; the finally block exits them in reverse order.
        TraceContext traceContext = enterTraceContext();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(execEnv);
        try {
            // The provider is chosen by the data source type, and a null result is treated as a
            // load failure.
            dataProvider = ProviderManager.getInstance().getOLAPProvider(dataSource.getType());
            if (null == dataProvider) {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Failed to load OLAP Data Provider"); //$NON-NLS-1$
            }
            // The anonymous subclass makes the metadata provider resolve its environment at each
            // call: the thread's current context first, and this session's environment as the
            // fallback.
            MetadataQueryArguments mdQueryArgs = new MetadataQueryArguments(dataSource, null, designLocale) {
                @Override
                public ExecutionEnvironment getExecutionEnvironment() {
                    return XQEODPSessionImpl.this.getExecutionEnvironment();
                }
            };
            metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);
            if (null == metadataProvider) {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Failed to load OLAP Metadata Provider"); //$NON-NLS-1$
            }
        } catch (RuntimeException ex) {
            if (manageMultiRequestContext) {
                execEnv.getMultiRequestContext().decrementRefCount();
            }
            throw ex;
        } finally {
            executionEnvironmentContext.exit(); 
            traceContext.exit();
        }
        // Reached only when both providers loaded, so a failed initialize leaves the session
        // unusable.
        initialized = true;
    }

    /**
     * Prefers the environment bound to the current thread. If none is bound, it logs an error and
     * falls back to the environment given to the constructor, so callers never get null from here.
     */
    private ExecutionEnvironment getExecutionEnvironment() {
        ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        if (null == executionEnvironment) {
            ERROR_LOGGER.log(LogLevel.ERROR, "XQEODPSessionImpl.getExecutionEnvironment(): null == executionEnvironment");
            executionEnvironment = execEnv;
        }
        return executionEnvironment;
    }

    /**
     * @deprecated {@link #getRequestEnvelope()} should be used instead
     * @see com.norbevia.xqe.olapjapi.IXQEODPSession#getBIBusHeader()
     */
    @Override
    @Deprecated
    public Element getBIBusHeader() {
        // Reads the header from the environment current at call time, not from the one captured at
        // construction.
        return getExecutionEnvironment().getRequestEnvironment().getBibusHeader();
    }

    @Override
    public BIBusEnvelope getRequestEnvelope() {
        // Like the locale getters below, this resolves through the current environment on each
        // call.
        return getExecutionEnvironment().getRequestEnvironment().getRequestEnvelope();
    }

    @Override
    public IDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public Locale getProductLocale() {
        return getExecutionEnvironment().getRequestEnvironment().getProductLocale();
    }

    @Override
    public Locale getRunLocale() {
        return getExecutionEnvironment().getRequestEnvironment().getRunLocale();
    }

    @Override
    public Locale getDesignLocale() {
        // Comes from the constructor, unlike the product and run locales, which follow the current
        // request.
        return designLocale;
    }

    @Override
    public List<String> getDataSourceLocales(String catalog, String cube) {
        // The validity check runs before any context is entered, so an invalid session throws
        // IllegalStateException without needing cleanup.
        assertSessionIsValid();
        IRestrictions restrictions = new MetadataRestriction();
        // Null arguments are simply left out of the restrictions; for example, catalog "Sales"
        // with a null cube produces only a CATALOG restriction.
        if (null != catalog) {
            restrictions.add(RestrictionType.CATALOG, catalog);
        }
        if (null != cube) {
            restrictions.add(RestrictionType.CUBE, cube);
        }
        TraceContext traceContext = enterTraceContext();
        // Enters the environment resolved at call time, which may differ from the one captured at
        // construction.
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(getExecutionEnvironment());
        try {
            // The message is built only when TRACE is enabled, which avoids string work on every
            // call.
            if (LOGGER.isOn(LogLevel.TRACE)) {
                StringBuilder logBuf = new StringBuilder();
                logBuf.append("Fetching data source locales for catalog =").append(catalog).append(CUBE_PREFIX).append(cube);
                LOGGER.log(LogLevel.TRACE, logBuf.toString());
            }
            return metadataProvider.getDatasourceLocales(restrictions);
        } finally {
            executionEnvironmentContext.exit(); 
            traceContext.exit();
        }
    }

    @Override
    public List<String> getDataSourceLocales(IRestrictions restrictions) {
        // This overload passes the caller's restrictions through as given; the trace reads back
        // the CATALOG and CUBE values only for logging.
        assertSessionIsValid();
        TraceContext traceContext = enterTraceContext();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(getExecutionEnvironment());
        try {
            if (LOGGER.isOn(LogLevel.TRACE)) {
                StringBuilder logBuf = new StringBuilder();
                logBuf.append("Fetching data source locales for catalog=").append(restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class)).append(CUBE_PREFIX)
                        .append(restrictions.getTypedValueOf(RestrictionType.CUBE, String.class));
                LOGGER.log(LogLevel.TRACE, logBuf.toString());
            }
            return metadataProvider.getDatasourceLocales(restrictions);
        } finally {
            executionEnvironmentContext.exit(); 
            traceContext.exit();
        }
    }

    @Override
    public List<String> getNamedSetLevelUniqueNames(String catalog, String cube, String setUniqueName) {
        // Builds on the same pattern as getDataSourceLocales and adds a SET restriction when
        // setUniqueName is non-null.
        assertSessionIsValid();
        IRestrictions restrictions = new MetadataRestriction();
        if (null != catalog) {
            restrictions.add(RestrictionType.CATALOG, catalog);
        }
        if (null != cube) {
            restrictions.add(RestrictionType.CUBE, cube);
        }
        if (null != setUniqueName) {
            restrictions.add(RestrictionType.SET, setUniqueName);
        }
        TraceContext traceContext = enterTraceContext();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(getExecutionEnvironment());
        try {
            if (LOGGER.isOn(LogLevel.TRACE)) {
                StringBuilder logBuf = new StringBuilder();
                logBuf.append("Fetching named set LUNs for catalog=").append(catalog).append(CUBE_PREFIX).append(cube)
                        .append(",set =").append(setUniqueName);
                LOGGER.log(LogLevel.TRACE, logBuf.toString());
            }
            return metadataProvider.getNamedSetLevelUniqueNames(restrictions);
        } finally {
            executionEnvironmentContext.exit(); 
            traceContext.exit();
        }
    }

    @Override
    public List<String> getNamedSetLevelUniqueNames(IRestrictions restrictions) {
        // Logs the CATALOG, CUBE and SET values read from the caller's restrictions, then
        // delegates unchanged.
        assertSessionIsValid();
        TraceContext traceContext = enterTraceContext();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(getExecutionEnvironment());
        try {
            if (LOGGER.isOn(LogLevel.TRACE)) {
                StringBuilder logBuf = new StringBuilder();
                logBuf.append("Fetching named set LUNs for catalog =").append(restrictions.getTypedValueOf(RestrictionType.CATALOG, String.class))
                        .append(CUBE_PREFIX).append(restrictions.getTypedValueOf(RestrictionType.CUBE, String.class))
                        .append(", set =").append(restrictions.getTypedValueOf(RestrictionType.SET, String.class));
                LOGGER.log(LogLevel.TRACE, logBuf.toString());
            }
            return metadataProvider.getNamedSetLevelUniqueNames(restrictions);
        } finally {
            executionEnvironmentContext.exit(); 
            traceContext.exit();
        }
    }

    @Override
    public String getCubeDefaultMeasure(IRestrictions restrictions) {
        assertSessionIsValid();
        // The catalog and cube values are read and cast to String on every call, even with tracing
        // off, but they are used only in the trace message.
        String catalog = (String) restrictions.getValueOf(RestrictionType.CATALOG);
        String cube = (String) restrictions.getValueOf(RestrictionType.CUBE);
        TraceContext traceContext = enterTraceContext();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(getExecutionEnvironment());
        try {
            if (LOGGER.isOn(LogLevel.TRACE)) {
                StringBuilder logBuf = new StringBuilder();
                logBuf.append("Fetching default cube measure for catalog =").append(catalog).append(CUBE_PREFIX).append(cube);
                LOGGER.log(LogLevel.TRACE, logBuf.toString());
            }
            return metadataProvider.getCubeDefaultMeasure(restrictions);
        } finally {
            executionEnvironmentContext.exit(); 
            traceContext.exit();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.olapjapi.IXQEODPSession#getMetadata(com.norbevia.xqe.olapjapi.MetadataQueryArgs)
     */
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T extends MetadataRecord> List<T> getMetadata(MetadataQueryArgs args) {
        // Operation and restrictions are taken from args before the contexts are entered.
        assertSessionIsValid();
        MetadataOperation operation = args.getOperation();
        IRestrictions restrictions = args.getRestrictions();
        TraceContext traceContext = enterTraceContext();
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(getExecutionEnvironment());
        try {
            if (LOGGER.isOn(LogLevel.TRACE)) {
                StringBuilder logBuf = new StringBuilder();
                logBuf.append("Fetching metadata with arguments ").append(args);
                LOGGER.log(LogLevel.TRACE, logBuf.toString());
            }
            // MetadataOperation.invoke dispatches the requested operation to the metadata
            // provider. The unchecked double cast lets the caller pick the record subtype, so a
            // wrong T shows up only when the elements are used.
            return (List<T>) (List) MetadataOperation.invoke(operation, metadataProvider, restrictions);
        } finally {
            executionEnvironmentContext.exit(); 
            traceContext.exit();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.olapjapi.IXQEODPSession#getMetadata(com.norbevia.xqe.olapjapi.MetadataQueryArgs,
     * com.norbevia.xqe.query.engine.ExecutionEnvironment)
     */
    @Override
    @Deprecated
    public <T extends MetadataRecord> List<T> getMetadata(MetadataQueryArgs args, ExecutionEnvironment theExecEnv) {
        // theExecEnv is ignored; the environment is resolved as in every other lookup.
        return getMetadata(args);
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.olapjapi.IXQEODPSession#executeQuery(com.norbevia.xqe.olapjapi.MDXQueryArgs)
     */
    @Override
    public ICubeResultSet executeQuery(MDXQueryArgs args) {
        // The session is validated and the arguments traced, but the call then always throws.
        assertSessionIsValid();
        if (LOGGER.isOn(LogLevel.TRACE)) {
            StringBuilder logBuf = new StringBuilder();
            logBuf.append("Executing data query with arguments ").append(args);
            LOGGER.log(LogLevel.TRACE, logBuf.toString());
        }
        // Data queries are not supported by this session
        throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL, "XQEODPSessionImpl.executeQuery()");
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.olapjapi.IXQEODPSession#release()
     */
    @Override
    public synchronized void release() {
        // Synchronized with an early return, so a second call, or a call before a successful
        // initialize, does nothing.
        if ((!initialized) || (released)) {
            return;
        }
        // Marked released before the reference check, so even if that check throws, the session
        // rejects further lookups and the provider is still released below.
        released = true;
        LOGGER.log(LogLevel.INFO, "Releasing XQEODPSessionImpl");
        ExecutionEnvironmentContext ctx = ExecutionEnvironmentContext.enter(getExecutionEnvironment());
        try {
            if (manageMultiRequestContext) {
                // Releasing the single reference taken in initialize must bring the count back to
                // 0; any other value is reported as an internal error.
                if (0 != execEnv.getMultiRequestContext().decrementRefCount()) {
                    throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Expected ref count 0, but found " + execEnv.getMultiRequestContext().getRefCount()); 
                }
            }
        } finally {
            // The nested finally sets the provider to null and exits the context even if the
            // provider's own release throws.
            try {
                metadataProvider.release();
            } finally {
                metadataProvider = null;
                ctx.exit();
            }
        }
    }

    /**
     * Guards every lookup. It throws IllegalStateException both before a successful initialize and
     * after release.
     */
    private void assertSessionIsValid() {
        if ((!initialized) || (released)) {
            throw new IllegalStateException("Session no longer valid");
        }
    }

    /**
     * The request and session ids come from the constructor's environment, not from the
     * environment current on the thread.
     */
    private TraceContext enterTraceContext() {
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("requestId", execEnv.getRequestEnvironment().getRequestID());
        traceContext.addAttribute("sessionId", execEnv.getMultiRequestContext().getSessionContextID());
        return traceContext;
    }

}
