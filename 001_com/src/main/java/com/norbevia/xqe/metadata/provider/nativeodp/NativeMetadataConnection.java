/*
 * Serves OLAP metadata (catalogs and cubes) for one data source by wrapping an
 * IOLAPMetadataProvider that it obtains from ProviderManager for the data source's type.
 * connect(MetadataQueryArguments) must run first: it sets the connected flag, gets the provider,
 * triggers the lazy build of a root namespace from the provider's catalog records and picks a
 * default catalog. Catalog and cube lookups each check the connection state, then walk that root
 * namespace; cube lookup by catalog and cube name first consults a cube cache that the
 * package-private putCachedCube fills. release() clears the flag and releases the provider, after
 * which lookups throw. Relational-model methods throw, and most of the remaining interface methods
 * return null, false, zero or nothing.
 */
package com.norbevia.xqe.metadata.provider.nativeodp;

import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IMultiRequestGateway;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IPhysicalTable;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.v5tocogsql.util.aggregateAwareness.IAggregateAwareness;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.IMetadataContextManager;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.IUndirectedGraph;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.IParameterMaps;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * <p>
 * The {@link MetadataConnection} for the native ODP.
 * <p>
 * Is responsible for getting metadata from the {@link IOLAPMetadataProvider}
 * that exposes the metadata for a given data source.
 */
public class NativeMetadataConnection implements MetadataConnection {

    /**
     * Event group under which getLogger registers the shared logger; the LOGMSG constants are the
     * prefixes that connect and release put before the connection string in their trace messages.
     */
    private static final String LOG_EVENT_GROUP = "MetadataConnection.NativeODP";
    private static final String LOGMSG_RELEASING = "Releasing connection ";
    private static final String LOGMSG_CONNECTED = "Established connection ";
    private static final String LOGMSG_CONNECTION_FAILED = "Connection failed ";
    private static final String LOGMSG_CAUSED_BY = "; Caused by: ";

    /**
     * Created lazily by getLogger on first use and then shared by every instance of this class.
     */
    private static XQELogger logger = null;

    /**
     * Set by connect to the data source's connection string and used as the root namespace's name;
     * getModelName and getModelPath return it, so they give "" before connect.
     */
    private String rootName;
    private IDataSource dataSource;
    private IOLAPMetadataProvider metadataProvider;
    /**
     * Flipped only through compareAndSet, so exactly one connect can move it to true and exactly
     * one release can move it back; a second connect throws and a second release returns quietly.
     */
    private final AtomicBoolean connected;
    /**
     * Volatile and assigned only after the namespace is fully filled, so the lock-free null check
     * in initializeRootNamespace sees either null or a complete namespace.
     */
    private volatile NativeNamespace rootNamespace;
    /**
     * Guards the one-time build of rootNamespace so concurrent first callers don't each query the
     * provider for catalogs.
     */
    private final Object rootNamespaceInitLock;
    /**
     * Chosen in connect: the catalog named by the "catalog" metadata property, else the first root
     * child, else a placeholder built from that name; it stays null before connect or when the
     * provider was null.
     */
    private NativeCatalog defaultCatalog;
    /**
     * Keyed by a MetadataKey of (catalog name, cube name); the HashMap is not thread-safe on its
     * own, so every access goes through cubeCacheLock.
     */
    private final Map<MetadataKey, NativeCube> cubeCache;
    private final ReadWriteLock cubeCacheLock;

    public NativeMetadataConnection() {
        super();
        this.rootName = "";
        this.dataSource = null;
        this.metadataProvider = null;
        this.connected = new AtomicBoolean(false);
        this.rootNamespace = null;
        this.rootNamespaceInitLock = new Object();
        this.defaultCatalog = null;
        this.cubeCache = new HashMap<MetadataKey, NativeCube>();
        // The true argument makes the lock fair, so waiting writers are not starved by a stream of
        // readers; readers share the lock while putCachedCube holds it alone.
        this.cubeCacheLock = new ReentrantReadWriteLock(true);
    }

    @Override
    public List<IMetadata> queryMetadata(String queryString) {
        throw new UnsupportedOperationException();
    }

    public String getModelName() {
        return this.rootName;
    }

    /**
     * Package-private so other classes here can query the provider directly; it is null before
     * connect, when the provider factory returned null, and after release.
     */
    IOLAPMetadataProvider getMetadataProvider() {
        return this.metadataProvider;
    }

    /**
     * @see MetadataConnection#bindMetadataReference(java.lang.String)
     */
    public IMetadata bindMetadataReference(String ref) {
        throw new UnsupportedOperationException();
    }

    /**
     * Will not be implemented for the native ODP; shouldn't be called.
     */
    public List<IMetadata> getPhysicalMetadata(String aDataSource,
                                               String aCatalog,
                                               String aSchema,
                                               String name,
                                               boolean isTable,
                                               boolean mdCallbackEnabled) {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
            NativeMetadataConnection.class.getSimpleName() + ".getPhysicalMetadata()");
    }

    /**
     * @see MetadataConnection#isConnected()
     */
    public boolean isConnected() {
        return this.connected.get();
    }

    /**
     * @see MetadataConnection#isStale(boolean, boolean)
     */
    public boolean isStale(boolean ignoreRetainPeriod, boolean isMetadataRequest) {
        // OLAP metadata is never treated as stale.
        return false;
    }

    /**
     * Will not be implemented for the native ODP; shouldn't be called.
     * @deprecated
     */
    @Deprecated
    public void connect(String connectionString, String expressionLocale, IExecutionEnvironment execEnv,
        MFWRequestContext requestContext) {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
            NativeMetadataConnection.class.getSimpleName() + ".connect()");
    }

    /**
     * Connects to the metadata provider.
     * @param queryArguments the arguments for the connection;
     * may not be {@code null}
     * @throws IllegalArgumentException if {@code queryArguments} is
     * {@code null}
     */
    public void connect(MetadataQueryArguments queryArguments) {
        // Rejects null before any state is touched, so a bad call leaves the connection
        // unconnected.
        if (null == queryArguments) {
            throw new IllegalArgumentException("queryArguments");
        }

        // Assigned before the flag check so that the already-open error below can report this data
        // source's connection string.
        this.dataSource = queryArguments.getDataSource();

        // Only the caller that moves the flag from false to true continues. The flag is set before
        // the provider exists, so a lookup in this window passes the released check but throws
        // MD_ProviderNotConnected.
        if (!this.connected.compareAndSet(false, true)) {
            // already connected
            throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionAlreadyOpen,
                this.dataSource.getDataSourceConnection().getConnectionString(null));
        }

        Map<String, Object> metadataProps = queryArguments.getDataSource().getMetadataProperties();
        // The optional "catalog" metadata property names the default catalog; null selects the
        // first catalog the provider reports.
        String catalogName = (String) metadataProps.get("catalog"); //$NON-NLS-1$

        XQELogger traceLogger = getLogger();
        try {
            // Get ODPProvider
            IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(this.dataSource.getType());
            // rootName must be set before getRootNamespace below, because initializeRootNamespace
            // names the root namespace with it.
            this.rootName = this.dataSource.getDataSourceConnection().getConnectionString(null);
            // The provider may return null; then no root namespace or default catalog is built and
            // every later checked lookup throws MD_ProviderNotConnected.
            this.metadataProvider = dataProvider.getMetadataProvider(queryArguments);

            if (null != this.metadataProvider) {
                // Works only because connected was set above; otherwise checkConnectionStatus
                // inside getRootNamespace would throw GEN_ResourceWasReleased.
                INamespace root = getRootNamespace();
                // With a name, findChild searches the root's catalogs and may return null. Without
                // one, get(0) on an empty catalog list throws IndexOutOfBoundsException, which the
                // catch below wraps as MD_MetadataConnectionFailed.
                if (null != catalogName) {
                    this.defaultCatalog = (NativeCatalog) MetadataUtil.findChild(root,
                        MetadataType.CATALOG, catalogName);
                } else {
                    // get first catalog in list
                    this.defaultCatalog = (NativeCatalog) root.getChildMetadataObjects().get(0);
                }
                // Reached when a named catalog is not among the provider's catalogs: a catalog is
                // built from a record whose name, unique name and caption are all the requested
                // name, with the root as its parent.
                if (null == this.defaultCatalog) {
                    CatalogRecord record = new CatalogRecord();
                    record.setName(catalogName);
                    record.setUniqueName(catalogName);
                    record.setCaption(catalogName);
                    this.defaultCatalog = new NativeCatalog(this, record, (NativeNamespace) root);
                }
            }

        } catch (Exception ex) {
            // Any exception from the provider lookup or namespace build is logged at ERROR with
            // its cause and rethrown as MD_MetadataConnectionFailed. The connected flag stays true
            // on this path, so a later release() still runs its cleanup.
            if (traceLogger.isOn(LogLevel.ERROR)) {
                StringBuilder logBuf = new StringBuilder();
                logBuf.append(LOGMSG_CONNECTION_FAILED)
                    .append(this.dataSource.getDataSourceConnection().getConnectionString(null));
                logBuf.append(LOGMSG_CAUSED_BY);
                traceLogger.log(LogLevel.ERROR, logBuf.toString(), ex);
            }
            throw new XQERuntimeException(XQEMessageKeys.MD_MetadataConnectionFailed, ex,
                this.dataSource.getDataSourceConnection().getConnectionString(null));
        }

        // Success is traced at whatever level the logger is on, after the try block so that it
        // only runs when no exception was thrown.
        if (traceLogger.isOn()) {
            StringBuilder logBuf = new StringBuilder();
            logBuf.append(LOGMSG_CONNECTED)
                .append(this.dataSource.getDataSourceConnection().getConnectionString(null));
            traceLogger.log(logBuf.toString());
        }

    }

    /**
     * Returns null when no catalog child of the root has the given name; the root namespace is
     * built on first use if needed.
     */
    public ICatalog getCatalog(String catalogName) {
        checkConnectionStatus();

        INamespace root = getRootNamespace();
        return (ICatalog) MetadataUtil.findChild(root, MetadataType.CATALOG, catalogName);
    }

    public ICatalog[] getCatalogs() {
        checkConnectionStatus();

        INamespace root = getRootNamespace();
        // findChildren keeps only CATALOG children of the root; they are copied into the array in
        // the list's order, so an empty list gives an empty array, not null.
        List<IMetadata> catalogs = MetadataUtil.findChildren(root, MetadataType.CATALOG);
        ICatalog[] result = new ICatalog[catalogs.size()];
        int i = 0;
        for (IMetadata catalog: catalogs) {
           result[i++] = (ICatalog)catalog;
        }
        return result;
    }

    /**
     * @return the default catalog
     */
    public ICatalog getDefaultCatalog() {
        // Does no connection check, so it can be read after release; it returns null when connect
        // never ran or the provider was null.
        return this.defaultCatalog;
    }

    /**
     * @see MetadataConnection#getCube()
     */
    public ICube getCube() {
        throw new UnsupportedOperationException();
    }

    /**
     * @see MetadataConnection#getCube(String)
     */
    public ICube getCube(String cubeName) {
        checkConnectionStatus();
        // Delegates to the default catalog chosen in connect; this overload never consults the
        // cube cache.
        return getDefaultCatalog().getCube(cubeName);
    }

    public ICube getCube(String catalogName, String cubeName) {
        checkConnectionStatus();
        // A cache hit is returned without touching the catalog. This method never writes to the
        // cache; on a miss it resolves the catalog by name and asks it for the cube.
        ICube result = getCachedCube(catalogName, cubeName);
        if (null != result) {
            return result; // cached
        }
        ICatalog catalog = this.getCatalog(catalogName);
        // An unknown catalog gives null rather than an exception, and so does the catalog's own
        // answer when it lacks the cube.
        if (null == catalog) {
            return null;
        }
        return catalog.getCube(cubeName);
    }

    /**
     * @see MetadataConnection#getCubes()
     */
    public ICube[] getCubes() {
        checkConnectionStatus();
        // Delegates to the default catalog chosen in connect.
        return getDefaultCatalog().getCubes();
    }

    public ICube[] getCubes(String catalogName) {
        checkConnectionStatus();

        // Returns null, not an empty array, when no catalog has the given name.
        ICatalog catalog = this.getCatalog(catalogName);
        if (null == catalog) {
            return null;
        }
        return catalog.getCubes();
    }

    /**
     * Will not be implemented for the native ODP; shouldn't be called.
     * @see MetadataConnection#getModelDataSources()
     */
    public List<IModelDataSource> getModelDataSources() {
        // Model data sources belong to the relational model, so this connection raises
        // GEN_MethodNotImplemented_INTERNAL instead of returning a list.
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
            NativeMetadataConnection.class.getSimpleName() + ".getDatasources()");
    }

    /**
     * Will not be implemented for the native ODP; shouldn't be called.
     * @see MetadataConnection#getModelFunctionSetVendorIDs()
     */
    public List<String> getModelFunctionSetVendorIDs() {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
            NativeMetadataConnection.class.getSimpleName() + ".getModelFunctionSetVendorIDs()");
    }

    /**
     * Will not be implemented for the native ODP; shouldn't be called.
     */
    public IModelDataSource getModelDataSource(String dataSourceName) {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
            NativeMetadataConnection.class.getSimpleName() + ".getDatasource()");
    }

    /**
     * Will not be implemented for the native ODP; shouldn't be called.
     */
    public Map<String, String> getDataSourceProperties() {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
            NativeMetadataConnection.class.getSimpleName() + ".getDataSourceProperties()");
    }

    /**
     * Will not be implemented for the native ODP; shouldn't be called.
     */
    public String getNamedAttribute(IMetadata object, String attribute) {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
            NativeMetadataConnection.class.getSimpleName() + ".getNamedAttribute()");
    }

    /**
     * @see MetadataConnection#getParentObject(com.norbevia.xqe.metadata.IMetadata)
     */
    public IMetadata getParentObject(IMetadata child) {
        checkConnectionStatus();
        // Checks the connection first, then relies on the object's own parent link; for the root
        // namespace that link is null.
        return child.getParentObject();
    }

    /**
     * @see MetadataConnection#getRootNamespace()
     */
    public INamespace getRootNamespace() {
        // The status check comes first so initializeRootNamespace only runs with connected true
        // and a non-null provider to ask for catalogs.
        checkConnectionStatus();
        initializeRootNamespace();
        return this.rootNamespace;
    }

    /**
     * Will not be implemented for the native ODP; shouldn't be called.
     * @deprecated
     */
    @Deprecated
    public IMetadata initialiseObjectChildren(IMetadata object) {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
            NativeMetadataConnection.class.getSimpleName() + ".initializeObjectChildren()");
    }

    /**
     * Will not be implemented for the native ODP; shouldn't be called.
     * @deprecated
     */
    @Deprecated
    public IMetadata initialiseObjectProperties(IMetadata object) {
        throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
            NativeMetadataConnection.class.getSimpleName() + ".initializeObjectProperties()");
    }

    /**
     * @see MetadataConnection#release()
     */
    public synchronized void release() {
        // synchronized plus compareAndSet means only the first release after a connect proceeds;
        // later calls, or a call before connect, return at once.
        if (!this.connected.compareAndSet(true, false)) {
            return; // already released
        }

        XQELogger traceLogger = getLogger();
        if (traceLogger.isOn()) {
            StringBuilder logBuf = new StringBuilder();
            logBuf.append(LOGMSG_RELEASING)
                .append(this.dataSource.getDataSourceConnection().getConnectionString(null));
            traceLogger.log(logBuf.toString());
        }
        // The finally block drops the provider reference even when the provider's release throws;
        // the flag is already false, so later lookups fail with GEN_ResourceWasReleased.
        try {
            if (null != this.metadataProvider) {
                this.metadataProvider.release();
            }
        } finally {
            this.metadataProvider = null;
        }
    }

    /**
     * The released state is checked before the provider so that a released connection reports
     * GEN_ResourceWasReleased and a connected one without a provider reports
     * MD_ProviderNotConnected.
     */
    private void checkConnectionStatus() {
        if (!this.connected.get()) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_ResourceWasReleased);
        } else if (null == this.metadataProvider) {
            throw new XQERuntimeException(XQEMessageKeys.MD_ProviderNotConnected);
        }
    }

    /**
     * Builds the key as (catalogName, cubeName) in that order, the same order putCachedCube uses;
     * returns null on a miss. The read lock lets many lookups run together.
     */
    NativeCube getCachedCube(String catalogName, String cubeName) {
        final MetadataKey key = new MetadataKey(new Object[]{catalogName, cubeName});
        try {
            this.cubeCacheLock.readLock().lock();
            return this.cubeCache.get(key);
        } finally {
            this.cubeCacheLock.readLock().unlock();
        }
    }

    void putCachedCube(NativeCube theCube) {
        // The key comes from the cube's own catalog name and cube name, so a later getCachedCube
        // with those two names finds it; putting a cube under an existing pair replaces the
        // earlier entry.
        final MetadataKey key = new MetadataKey(new Object[]{theCube.getCatalog().getName(), theCube.getName()});
        try {
            this.cubeCacheLock.writeLock().lock();
            this.cubeCache.put(key, theCube);
        } finally {
            this.cubeCacheLock.writeLock().unlock();
        }
    }

    /**
     * Double-checked initialization: the first test avoids the lock once the namespace exists, and
     * the second, inside the lock, stops a thread that waited from building it again.
     */
    private void initializeRootNamespace() {
        if (null != this.rootNamespace) {
            return; // already initialized
        }

        synchronized (this.rootNamespaceInitLock) {
            if (null != this.rootNamespace) {
                return; // already initialized by another thread
            }
            /*
             * The namespace is filled through a local reference and only
             * published to rootNamespace once all catalogs have been added.
             */
            NativeNamespace root = new NativeNamespace(this, this.rootName);
            MetadataRestriction restrictions = new MetadataRestriction();
            // Passes a fresh restriction object with nothing set on it, and turns each returned
            // catalog record into a catalog child of the new root.
            List<CatalogRecord> catalogRecords = this.metadataProvider.getCatalogs(restrictions);
            for (CatalogRecord record : catalogRecords) {
                root.addChildObject(new NativeCatalog(this, record, root));
            }
            // Assigning the volatile field last is what publishes the fully filled namespace to
            // other threads.
            this.rootNamespace = root;
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(NativeMetadataConnection.class.getName());
        // dataSource is null only when connect never reached its assignment, which is the only
        // case reported as not connected.
        if (null == this.dataSource) {
            buf.append("(not connected)");
        } else {
            IDataSourceConnection dsConn = this.dataSource.getDataSourceConnection();
            buf.append("(providerType=").append(this.dataSource.getType());
            buf.append(", connectionString=").append(dsConn.getConnectionString(null)).append(")");
        }

        return buf.toString();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getParameterMapsModel()
     */
    public IParameterMaps getParameterMapsModel() {
        throw new UnsupportedOperationException();
    }

    /**
     * The first call registers the logger under the XQE service with INFO as its default level;
     * later calls reuse the stored instance.
     */
    private static XQELogger getLogger() {
        if (null == logger) {
            logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
                LOG_EVENT_GROUP, LogLevel.INFO);
        }
        return logger;
    }

    /**
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getQIParameterMapsModel()
     */
    public IParameterMaps getQIParameterMapsModel() {
        throw new UnsupportedOperationException();
    }

    public IDataSource getDataSource() {
        return this.dataSource;
    }

    /**
     * @see MetadataConnection#getFunction(java.lang.String)
     */
    public IMetadata getFunction(String name) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see MetadataConnection#getScopeRelationships(java.lang.String)
     */
    public IScopeRelationship[] getScopeRelationships(String id) {
        throw new UnsupportedOperationException();
    }

    public List<IMetadata> getShortcuts() {
        throw new UnsupportedOperationException();
    }

    /**
     * @see MetadataConnection#getRelationships()
     */
    public List<IMetadata> getRelationships() {
        throw new UnsupportedOperationException();
    }

    /**
     * @see MetadataConnection#getRelationshipShortcuts()
     */
    public List<IMetadata> getRelationshipShortcuts() {
        throw new UnsupportedOperationException();
    }

    /**
     * @see MetadataConnection#getJoins(com.norbevia.xqe.util.Governors)
     */
    public List<IMetadata> getJoins(Governors governors) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see MetadataConnection#getDummyRelationships(com.norbevia.xqe.util.Governors)
     */
    public List<IMetadata> getDummyRelationships(Governors governors) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see MetadataConnection#getEntities()
     */
    public List<IMetadata> getEntities() {
        throw new UnsupportedOperationException();


    }

    /**
     * @see MetadataConnection#getGraph(com.norbevia.xqe.util.Governors)
     */
    public IUndirectedGraph getGraph(Governors governors) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see MetadataConnection#getIdToJoinMap(com.norbevia.xqe.util.Governors)
     */
    public HashMap<String, IMetadata> getIdToJoinMap(Governors governors) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getContentLocale()
     */
    public Locale getContentLocale() {
        // Locales are not tracked for this connection, so each locale getter returns null.
        return null;
    }

    /**
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getExpressionLocale()
     */
    public Locale getExpressionLocale() {
        return null;
    }

    /**
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getProductLocale()
     */
    public Locale getProductLocale() {
        return null;
    }

    /**
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getDefaultLocale(com.norbevia.xqe.metadata.IMetadata)
     */
    public Locale getDefaultLocale(IMetadata obj) {
        return null;
    }

    /**
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getPhysicalTable(java.lang.String,
     * java.lang.String, java.lang.String, java.lang.String)
     */
    public IPhysicalTable getPhysicalTable(String theDataSource, String theCatalog, String theSchema, String theName)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getID(com.norbevia.xqe.metadata.IMetadata)
     */
    public String getID(IMetadata obj)
    {
        // Identifiers come from the metadata object itself; the connection adds nothing.
        return obj.getID();
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getV5UniqueName(com.norbevia.xqe.metadata.IMetadata)
     */
    public String getV5UniqueName(IMetadata obj)
    {
        return obj.getV5UniqueName();
    }

    /**
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getModelPath()
     */
    public String getModelPath() {
        // The model path is the model name, which connect sets to the data source's connection
        // string.
        return getModelName();
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getAllShortcuts(com.norbevia.xqe.metadata.IMetadata)
     */
    public List<IShortcut> getAllShortcuts(IMetadata shortcutOrQuerySubject)
    {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getDefaultLocaleString()
     */
    public String getDefaultLocaleString()
    {
        return null;
    }

    /** @see com.norbevia.xqe.metadata.provider.MetadataConnection#getPackageName() */
    public String getPackageName()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getModelDataSecurityObjects
     */
    public List<String> getModelDataSecurityObjects(IRequestEnvironment reqEnv)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getModelModificationTime(java.lang.String,
     * com.norbevia.pogo.pdk.BIBusEnvelope)
     */
    public long getModelModificationTime(String passport, BIBusEnvelope envelope)
    {
        // No modification time is tracked, so 0 is returned for any passport and envelope.
        return 0;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#isTreatedAsAlias(com.norbevia.xqe.metadata.IShortcut, com.norbevia.xqe.util.Governors)
     */
    public boolean isTreatedAsAlias(IShortcut sc, Governors governors)
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getTargetOfReferenceShortcut(com.norbevia.xqe.metadata.IMetadata)
     */
    public IMetadata getTargetOfReferenceShortcut(IMetadata metadata)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#updateIDToMetadataReferenceMap(java.lang.String,
     * com.norbevia.xqe.metadata.IMetadata)
     */
    public IMetadata updateIDToMetadataReferenceMap(String ref, IMetadata metadata)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#verifyModelPath(java.lang.String)
     */
    public String verifyModelPath(String modelPath)
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#toFile()
     */
    public boolean toFile()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getGateway()
     */
    public IMultiRequestGateway getGateway()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getModelConnectionItem(java.lang.String)
     */
    public Object getModelConnectionItem(String item)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getAggregateAwareness()
     */
    public IAggregateAwareness getAggregateAwareness()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getMetadataContextManager()
     */
    public IMetadataContextManager getMetadataContextManager()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getModelType()
     */
    public String getModelType()
    {
        return null;
    }

    /**
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#refreshMetadata()
     */
    public void refreshMetadata()
    {
    }

    /**
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#transferNags(com.norbevia.xqe.query.engine.IExecutionEnvironment)
     */
    public void transferNags(IExecutionEnvironment execEnv)
    {
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#getJoinGraph()
     */
    public String getJoinGraph() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.metadata.provider.MetadataConnection#setJoinGraph(java.lang.String)
     */
    public void setJoinGraph(String joinGraph) {
    }

}
