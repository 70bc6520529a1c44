/*
 * Runs one ROLAP cube through its whole life: loading its schema, starting, pausing, stopping and
 * deleting it, reserving cache revisions for queries, and exposing its settings and diagnostics
 * through JMX. The constructor reads the cube's configuration, builds the state machine, creates
 * four per-cube named locks, registers the MBean and loads the schema. A query calls reserve to
 * pin a member, data and security cache revision into the thread's ROLAPContext, reads them
 * through the get*InContext methods, and must call unreserve to release them. Admin operations
 * register the calling thread, run their work only in allowed states through the state machine's
 * testAndExecuteAtomically, and report the outcome as cube messages. Cache refreshes go through
 * three cache processors that ROLAPCacheUpdater drives, and a force stop cancels registered
 * reservations and interrupts registered threads.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.EventManagementService_PortType;
import com.norbevia.developer.schemas.bibus._3.EventManagementService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.Guid;
import com.norbevia.developer.schemas.bibus._3.MonitorOptionEnum;
import com.norbevia.developer.schemas.bibus._3.MonitorOptionGUID;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.CMException;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMUser;
import com.norbevia.xqe.cache.CacheMetricsTracker;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEAxisFaultException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.management.XqeMBeanServer;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.DiskBackedCubeResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.ICachedCubeResultSet;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.ICubeResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.IResultSetCacheVisitor;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.IncrementAwareDiskBackedResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.MetadataResolver;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPNamedSet;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPFolder;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPNamespace;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPProvider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadLogger;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QueryDetailedInfoLogger;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QuerySummaryInfoLogger;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.IROLAPCacheFactory;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheBase;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCubeSoftReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPDataCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPDataCacheFactory;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPMemberCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPResultSetCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPResultSetCacheKeyMaker;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPSecurityCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPSecurityCacheFactory;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPSharedDimensionCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCubeModel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaFacts;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMdSchema;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaObject;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.SecManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.SecViewCombinationRestriction;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.SecurityLookupQueryCache;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.ConcurrentRefCountingMap;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.V5ExpressionUtils;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.IncrementManager;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.IncrementMetrics;
import com.norbevia.xqe.runtree.olap.mdx.util.ConnectionPropertyUtilities;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.TraceLogManager;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.ILocalizedString;
import com.norbevia.xqe.util.IReleasable;
import com.norbevia.xqe.util.ParameterMapCM;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.concurrent.locks.CannotAcquireLockInExclusiveModeException;
import com.norbevia.xqe.util.concurrent.locks.LockManager;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqebifw.cubingservices.DQServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;
import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Stub;
import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Element;

public abstract class ROLAPCube extends Cube implements IReleasable, ROLAPCubeMBean, IROLAPCube
{
    private static final String COMMA_AND_SPACE = ", ";
    public static final String EXPRESSION_ONE = "1";
    private static final String SEMICOLON = ";";
    private static final String OPEN_BRACKET = "[";
    private static final String CLOSED_BRACKET = "]";
    /**
     * ObjectName prefix for this cube's MBean; the constructor and release build the same string
     * inline, with the cube name appended.
     */
    private static final String MBEAN_NAME = "com.norbevia.xqe.rolap:type=cubes,name=";
    public static final String LEVEL_MEMBERS_CACHE_KEYS = "LEVEL_MEMBERS_CACHE_KEYS";
    /**
     * Number of bytes in one megabyte. The result set cache size limit is configured in megabytes
     * and multiplied by this same figure, so a limit of 50 becomes 52428800 bytes.
     */
    private static final long BYTES_PER_MEGABYTE = 1048576L;
    public static final String CUBE_NAME = "cubeName";
    protected static final String CUBE_NAME_DESCRIPTION = "Cube name";
    protected static final String CUBE_ID = "id";
    protected static final String CUBE_LIST = "cubeList";
    /**
     * Item names for one row of a cube list table. Their order must match the description and
     * OpenType arrays in the static initializer and the value arrays built in the metric methods.
     */
    protected static final String[] CUBE_NAME_FIELDS = { CUBE_ID, CUBE_NAME };
    protected static final CompositeType CUBE_NAME_TYPE;
    protected static final TabularType CUBE_LIST_TYPE;
    private static final String ITEM_PROPERTY = "item";
    private static final String VALUE_PROPERTY = "value";

    /**
     * Builds the shared open types for cube list tables once per class. An OpenDataException is
     * rethrown unchecked, so a bad type definition fails class initialization instead of leaving
     * the types null.
     */
    static
    {
        try
        {
            // Each row pairs an Integer ordinal ("id") with a String cube name.
            CUBE_NAME_TYPE = new CompositeType(CUBE_NAME,
                                               CUBE_NAME_DESCRIPTION,
                                               CUBE_NAME_FIELDS,
                                               new String[] { "Cube list entry ordinal number", CUBE_NAME_DESCRIPTION },
                                               new OpenType[] { SimpleType.INTEGER, SimpleType.STRING });
            // The table is indexed by "id", so every row must carry a distinct ordinal; the metric
            // methods number their rows 0, 1, 2 and so on for that reason.
            CUBE_LIST_TYPE = new TabularType(CUBE_LIST,
                                             "List of cube names",
                                             CUBE_NAME_TYPE,
                                             new String[] { CUBE_ID });
        }
        catch (OpenDataException e)
        {
            throw new XQERuntimeException(e);
        }
    }

    /**
     * Count of outstanding reservations. reserve raises it and unreserve lowers it, each through a
     * compare-and-set loop; stop and pause wait for it to reach zero, and stopCubeImpl forces it
     * back to zero.
     */
    protected AtomicInteger reservationCount;
    /**
     * Number of incrementallyLoad calls in progress; it is raised on entry and lowered in a
     * finally block, and calls beyond the second are turned away.
     */
    protected AtomicInteger loadNextIncrementCount = new AtomicInteger(0);
    /**
     * Reservations recorded through registerReservation, mapped to the execution environments
     * using them. Cancellation, the JMX reservation table and the oldest active increment id all
     * walk this map.
     */
    private final ConcurrentRefCountingMap<ROLAPCubeReservation, IExecutionEnvironment> mReservations =
        new ConcurrentRefCountingMap<>();
    /**
     * Open types for the JMX reservation table, built in the constructor from RESERVATION_FIELDS.
     */
    private CompositeType reservationsCompositeType;
    private TabularType reservationsTabularType;
    public static final String ROLAPDATASOURCE_TYPE = "cm:rolapDataSource";
    public static final String ROLAPVIRTUALDATASOURCE_TYPE = "cm:rolapVirtualDataSource";
    private static final String CM_ROLAPDATASOURCE_SEARCH_PATH_TEMPLATE =
        "CAMID(\":\")/rolapDataSource[@name='NAME']";
    private static final String CM_ROLAPVIRTUALDATASOURCE_SEARCH_PATH_TEMPLATE =
        "CAMID(\":\")/rolapVirtualDataSource[@name='NAME']";
    /**
     * Matches the literal NAME placeholder in the search path templates; replaceAll swaps in the
     * cube name.
     */
    private static final Pattern PATTERN = Pattern.compile("NAME");
    private static final String MSG_CUBE_STOP_FAILED = "Cube stop failed.";
    /**
     * Header element under which fireTriggerImpl attaches the bus header to the event management
     * service stub.
     */
    public static final QName BI_BUS_HEADER_QNAME =
        new QName("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader");
    protected final ROLAPNamespace namespace;
    protected String defaultLocale = null;
    /**
     * The configuration object that every getConfig/setConfig accessor reads and writes.
     * setConfiguration assigns it and reports its unsupported properties as cube messages.
     */
    protected ROLAPCubeConfiguration configuration;
    /**
     * Datasource base path plus "/model"; getSchemaFromCM opens its metadata connection at this
     * path, so the constructor sets it before calling loadSchema.
     */
    private String modeSearchPath = null;
    /**
     * Holds the cube's lifecycle state and runs work atomically against it. Most public operations
     * go through testAndExecuteAtomically with an explicit set of allowed states.
     */
    protected final ROLAPCubeStateMachine mStateMachine;
    /**
     * Set by delete before it force-stops the cube.
     */
    private volatile boolean isDeleted = false;
    /**
     * Built lazily by getMetadataResolver; stopCubeImpl resets it to null so the next use after a
     * restart builds a fresh one.
     */
    private MetadataResolver metadataResolver = null;
    private ROLAPProvider provider;
    /**
     * Used as a concurrent set: each dependent cube is both key and value.
     */
    private final ConcurrentHashMap<ROLAPCube, ROLAPCube> mDependentCubes =
        new ConcurrentHashMap<>();
    /**
     * Flattened, transitive list of dependent cube names. updateDependentMetric replaces the whole
     * list with an unmodifiable one, so readers iterate a stable snapshot without locking.
     */
    private List<String> mAllDependentCubeNamesMetricValue = new ArrayList<>();
    /**
     * Null while the result set cache is disabled or the cube is stopped; stopCubeImpl releases it
     * and sets it back to null.
     */
    private ICubeResultSetCache resultSetCache = null;
    /**
     * Owns the member cache revisions, and each member cache owns its own data and security cache
     * managers. Several readers check it for null before use.
     */
    protected ROLAPCacheManager<ROLAPMemberCache> mMemberCacheManager;
    /**
     * Lock names are resolved through this manager. Shared mode is used for routine access and
     * exclusive mode for cache swaps, builds, startup and force stop.
     */
    private final LockManager lockManager;
    /**
     * Timeout applied by acquireLock when the caller supplies no wait budget of its own.
     */
    private final long lockWaitTime;
    /**
     * Lock names derived from the cube name so that cubes never share them. newCache serializes
     * building new revisions; currentCache guards reserving versus swapping the current revision;
     * registration guards thread and reservation registration against a force stop; startup keeps
     * two starts from overlapping.
     */
    private final String newCacheUniqueName;
    private final String currentCacheUniqueName;
    private final String registrationUniqueName;
    private final String startupUniqueName;
    private final Boolean multHierSupport = null;
    protected static final String CURRENT_VERSION_NAME = "currentVersion";
    protected static final String TIMESTAMP_NAME = "timestamp";
    protected static final String RESERVATIONS_NAME = "Reservations";
    protected static final String SOFT_RESERVATIONS_NAME = "softReservations";
    protected static final String RESERVATION_ID_NAME = "reservationID";
    protected static final String MEMBER_CACHE_NAME = "MemberCaches";
    protected static final String MEMBER_CACHE_ID_NAME = "memberCacheID";
    /**
     * Item order for one member cache row. It must match the OpenType array in
     * buildJMXCacheDiagnosticInfo and the value array built in getCacheInfo, and the item names
     * double as their descriptions.
     */
    static final String[] MEMBER_CACHE_FIELDS = new String[] { CURRENT_VERSION_NAME,
                                                               MEMBER_CACHE_ID_NAME,
                                                               RESERVATIONS_NAME,
                                                               SOFT_RESERVATIONS_NAME,
                                                               "memberCount",
                                                               "dataCaches",
                                                               "securityCaches",
                                                               TIMESTAMP_NAME };
    protected static final String DATA_CACHE_NAME = "DataCaches";
    protected static final String DATA_CACHE_ID_NAME = "dataCacheID";
    /**
     * Item order for one data cache row; it must match the OpenType array in
     * buildJMXCacheDiagnosticInfo and the values built in getCacheInfo.
     */
    protected static final String[] DATA_CACHE_FIELDS = new String[] { CURRENT_VERSION_NAME,
                                                                      DATA_CACHE_ID_NAME,
                                                                      RESERVATIONS_NAME,
                                                                      SOFT_RESERVATIONS_NAME,
                                                                      "cacheMisses",
                                                                      TIMESTAMP_NAME };
    protected static final String SECURITY_CACHE_NAME = "SecurityCaches";
    protected static final String SECURITY_CACHE_ID_NAME = "securityCacheID";
    /**
     * Item order for one security cache row; the timestamp sits fifth here, unlike the other cache
     * tables, and the OpenType and value arrays follow that order.
     */
    protected static final String[] SECURITY_CACHE_FIELDS =
        new String[] { CURRENT_VERSION_NAME,
                       SECURITY_CACHE_ID_NAME,
                       RESERVATIONS_NAME,
                       SOFT_RESERVATIONS_NAME,
                       TIMESTAMP_NAME,
                       "queryCacheSize",
                       "totalCachedMemberCount" };
    /**
     * Item order for one reservation row; it must match the OpenTypes built in the constructor and
     * the values built in getReservationInfo.
     */
    protected static final String[] RESERVATION_FIELDS = new String[] { RESERVATION_ID_NAME,
                                                                        MEMBER_CACHE_ID_NAME,
                                                                        DATA_CACHE_ID_NAME,
                                                                        SECURITY_CACHE_ID_NAME,
                                                                        TIMESTAMP_NAME };
    /**
     * JMX cache diagnostic types, which stay null until buildJMXCacheDiagnosticInfo runs;
     * getCacheInfo depends on them.
     */
    protected CompositeType memberCacheCompositeType;
    protected TabularType memberCacheTabularType;
    protected CompositeType dataCacheCompositeType;
    protected TabularType dataCacheTabularType;
    protected CompositeType securityCacheCompositeType;
    protected TabularType securityCacheTabularType;
    /**
     * Created at the end of the constructor, after the schema has loaded.
     */
    protected ROLAPCubeMetrics mCubeMetrics;
    protected ROLAPCubeMessages mMessages = new ROLAPCubeMessages();
    /**
     * True while a force stop owns the cube. Only registerCurrentThreadAsForceStopOperation sets
     * it, with a compare-and-set, and the matching deregistration clears it.
     */
    private final AtomicBoolean isForceStopping = new AtomicBoolean(false);
    /**
     * Threads currently running an operation on this cube, each mapped to its own cancellation
     * flag. cancelCurrentThreads sets the flags, and throwExceptionIfCurrentThreadIsInterrupted
     * checks the caller's flag.
     */
    private final ConcurrentHashMap<Thread, AtomicBoolean> currentThreads =
        new ConcurrentHashMap<>();
    protected WorkloadLogger workloadLogger = null;
    protected ROLAPMetaMdSchema schema;
    /**
     * Cached by getModelDataSource; getSchemaFromCM clears it whenever it installs a new metadata
     * connection.
     */
    private IModelDataSource datasource = null;
    private ROLAPCubeInfo mCubeInfo;
    /**
     * Runs the trigger web call under its account and supplies the CM request executor to internal
     * query environments.
     */
    protected ROLAPAccessAccountManager mAccountManager;

    public abstract boolean isVirtual();

    public abstract boolean isValidateCube();

    public abstract boolean isCubingServicesCompatible();

    /**
     * Order matters throughout: the configuration comes first because it supplies the initial
     * state; the lock manager exists before the state machine that uses it; the locks are created
     * before anything can acquire them; and the search path is set before loadSchema reads it.
     */
    protected ROLAPCube(String cubeName,
                      ROLAPCubeInfo cubeInfo)
    {
        super(cubeName, "ROLAP Catalog", System.currentTimeMillis());
        this.mCubeInfo = cubeInfo;
        this.reservationCount = new AtomicInteger();
        // The manager may create the configuration on demand when the cube has none yet.
        ROLAPCubeConfiguration cubeConfiguration = getLatestConfiguration();
        setConfiguration(cubeConfiguration);
        ROLAPCubeStateEnum initialState = cubeConfiguration.getInitialState();
        ROLAPCubeManager cubeManager = ROLAPCubeManager.getInstance();
        this.lockManager = cubeManager.getLockManager();
        this.lockWaitTime = cubeManager.getLockWaitTime();
        this.mStateMachine = new ROLAPCubeStateMachine(initialState,
                                                       new ROLAPCubeStateContext(this),
                                                       this.lockManager,
                                                       this.lockWaitTime);
        // Each of the four names combines the cube name with a fixed suffix, which keeps lock
        // names distinct per cube.
        this.newCacheUniqueName = UniqueNameGenerator.createUniqueName(cubeName, "newCache");
        this.currentCacheUniqueName = UniqueNameGenerator.createUniqueName(cubeName, "currentCache");
        this.registrationUniqueName = UniqueNameGenerator.createUniqueName(cubeName, "registration");
        this.startupUniqueName = UniqueNameGenerator.createUniqueName(cubeName, "startup");
        this.lockManager.createLocks(this.newCacheUniqueName, this.currentCacheUniqueName, this.registrationUniqueName, this.startupUniqueName);
        DateTimeValue t = DataValueFactory.createTimestampValue();
        t.set(System.currentTimeMillis());
        setCreatedDate(t);
        setSchemaUpdatedDate(t);
        setUpdatedDate(t);
        // The path is built from the regular or the virtual datasource template, chosen by
        // isVirtual.
        this.modeSearchPath = constructDatasourceBasePath() + "/model";
        namespace = new ROLAPNamespace(this.name, this);
        try
        {
            MBeanServer mbs = XqeMBeanServer.getInstance();
            ObjectName name = new ObjectName("com.norbevia.xqe.rolap:type=cubes,name=" + getName());
            // Registering only when the name is free avoids the InstanceAlreadyExistsException
            // that MBeanServer throws for a duplicate name.
            if (!mbs.isRegistered(name))
            {
                mbs.registerMBean(this, name);
            }
            this.reservationsCompositeType = new CompositeType("Reservations",
                                                               "Reservations",
                                                               RESERVATION_FIELDS,
                                                               RESERVATION_FIELDS,
                                                               new OpenType[] { SimpleType.INTEGER,
                                                                                SimpleType.INTEGER,
                                                                                SimpleType.INTEGER,
                                                                                SimpleType.INTEGER,
                                                                                SimpleType.DATE });
            this.reservationsTabularType = new TabularType("Reservations",
                                                           "Reservations",
                                                           this.reservationsCompositeType,
                                                           new String[] { "reservationID" });
            // The schema is loaded eagerly here. stopCubeImpl clears it, and startCubeImpl loads
            // it again when it is missing.
            this.schema = loadSchema();
            this.defaultLocale = this.schema.getDefaultLocale();
        }
        catch (Throwable th)
        {
            // On any failure, release removes the locks and the MBean registration made so far
            // before the error is rethrown as a cube init failure.
            release();
            throw new XQERuntimeException(XQEMessageKeys.ROL_CubeInitFailed, th,
                new ROLAPCubeNameWrapper(getName()));
        }
        // The workload logger type depends on the auto aggregation setting, so it is created only
        // after the configuration is in place.
        this.workloadLogger = createWorkloadLogger();
        this.mCubeMetrics = new ROLAPCubeMetrics(this);
    }

    /**
     * With auto aggregate optimization On, the summary logger is used; every other setting gets
     * the detailed logger. This method is protected so subclasses can supply their own logger.
     */
    protected WorkloadLogger createWorkloadLogger()
    {
        WorkloadLogger workloadLoggerInstance = null;
        if (getConfigAutoAggrOptimizationEnum() == ROLAPCubeConfiguration.AutoAggrOptimization.On)
        {
            workloadLoggerInstance = new QuerySummaryInfoLogger(this);
        }
        else
        {
            workloadLoggerInstance = new QueryDetailedInfoLogger(this);
        }
        return workloadLoggerInstance;
    }

    public ROLAPMetaMdSchema getSchema()
    {
        return this.schema;
    }

    public ROLAPCubeMetrics getMetrics()
    {
        return this.mCubeMetrics;
    }

    public String getDefaultLocale()
    {
        return this.defaultLocale;
    }

    public ROLAPCubeMessages getMessages()
    {
        return this.mMessages;
    }

    public abstract void init(ROLAPProvider provider);

    /**
     * Each change to the direct dependents recomputes the flattened list that the
     * running-dependents metric reads.
     */
    public void addDependentCube(ROLAPCube dependent)
    {
        this.mDependentCubes.put(dependent, dependent);
        updateDependentMetric();
    }

    /**
     * Walks dependents depth first, adding each cube's own dependents before the cube itself. For
     * example, if A depends on B and B on C, A's list is [C, B]. A cube reachable by two paths
     * appears twice; getRunningDependentCubesMetricValues drops the repeats.
     */
    public void updateDependentMetric()
    {
        ArrayList<String> allDependents = new ArrayList<>();
        getAllDependents(this, allDependents);
        this.mAllDependentCubeNamesMetricValue = Collections.unmodifiableList(allDependents);
    }

    public void removeDependentCube(ROLAPCube dependent)
    {
        this.mDependentCubes.remove(dependent);
        updateDependentMetric();
    }

    /**
     * Returns the live key view of the concurrent map, so it reflects later additions and
     * removals.
     */
    public Set<ROLAPCube> getDependentCubes()
    {
        return this.mDependentCubes.keySet();
    }

    /**
     * Prefers the configuration the cube manager already holds for this name and creates one
     * through the manager otherwise. Both the constructor and updateConfiguration use it.
     */
    protected ROLAPCubeConfiguration getLatestConfiguration()
    {
        String cubeName = getName();
        ROLAPCubeManager cubeManager = ROLAPCubeManager.getInstance();

        ROLAPCubeConfiguration cubeConfiguration = cubeManager.getCubeConfiguration(cubeName);

        if (cubeConfiguration == null)
        {
            cubeConfiguration = cubeManager.createCubeConfiguration(cubeName, isVirtual());
        }
        return cubeConfiguration;
    }

    protected void setConfiguration(ROLAPCubeConfiguration cubeConfiguration)
    {
        this.configuration = cubeConfiguration;
        cubeConfiguration.reportUnsupportedProperties(getMessages());
    }

    /**
     * Must run before getCacheInfo. The data and security table types are built first because the
     * member cache row nests them as items. Any failure is reported as a cube init failure.
     */
    protected void buildJMXCacheDiagnosticInfo()
    {
        try
        {
            this.dataCacheCompositeType = new CompositeType("DataCaches",
                                                            "DataCaches",
                                                            DATA_CACHE_FIELDS,
                                                            DATA_CACHE_FIELDS,
                                                            new OpenType[] { SimpleType.BOOLEAN,
                                                                             SimpleType.INTEGER,
                                                                             SimpleType.INTEGER,
                                                                             SimpleType.INTEGER,
                                                                             SimpleType.LONG,
                                                                             SimpleType.DATE });
            this.dataCacheTabularType = new TabularType("DataCaches",
                                                        "DataCaches",
                                                        this.dataCacheCompositeType,
                                                        new String[] { "dataCacheID" });
            this.securityCacheCompositeType = new CompositeType("SecurityCaches",
                                                               "SecurityCaches",
                                                               SECURITY_CACHE_FIELDS,
                                                               SECURITY_CACHE_FIELDS,
                                                               new OpenType[] { SimpleType.BOOLEAN,
                                                                                SimpleType.INTEGER,
                                                                                SimpleType.INTEGER,
                                                                                SimpleType.INTEGER,
                                                                                SimpleType.DATE,
                                                                                SimpleType.INTEGER,
                                                                                SimpleType.INTEGER });
            this.securityCacheTabularType = new TabularType("SecurityCaches",
                                                            "SecurityCaches",
                                                            this.securityCacheCompositeType,
                                                            new String[] { "securityCacheID" });
            this.memberCacheCompositeType = new CompositeType("MemberCaches",
                                                              "MemberCaches",
                                                              MEMBER_CACHE_FIELDS,
                                                              MEMBER_CACHE_FIELDS,
                                                              new OpenType[] { SimpleType.BOOLEAN,
                                                                               SimpleType.INTEGER,
                                                                               SimpleType.INTEGER,
                                                                               SimpleType.INTEGER,
                                                                               SimpleType.INTEGER,
                                                                               this.dataCacheTabularType,
                                                                               this.securityCacheTabularType,
                                                                               SimpleType.DATE });
            this.memberCacheTabularType = new TabularType("MemberCaches",
                                                          "MemberCaches",
                                                          this.memberCacheCompositeType,
                                                          new String[] { "memberCacheID" });
        }
        catch (Throwable t)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_CubeInitFailed, t,
                new ROLAPCubeNameWrapper(getName()));
        }
    }

    public INamespace getNamespace()
    {
        return this.namespace;
    }

    public int getReservationCount()
    {
        return this.reservationCount.get();
    }

    /**
     * Makes a single compare-and-set attempt from the value just read; if another thread changes
     * the count between the read and the set, nothing is written.
     */
    public void setReservationCount(int count)
    {
        changeReservationCount(getReservationCount(), count);
    }

    /**
     * The count changes only if it still equals from. On success, adminNotify is sent on the same
     * AtomicInteger that stop and pause pass to adminWait while waiting for zero, which wakes them
     * to recheck.
     */
    public boolean changeReservationCount(int from,
                                          int to)
    {
        if (this.reservationCount.compareAndSet(from, to))
        {
            if (ROLAPLog.isOn("ROLAPCubes.Reservation", LogLevel.INFO))
                ROLAPLog.log("ROLAPCubes.Reservation", "Changed reservation count from " + from +
                    " to " + to);
            ROLAPCubeManager.adminNotify(this.reservationCount);
            return true;
        }
        return false;
    }

    /**
     * A paused cube still counts as up.
     */
    public boolean isUp()
    {
        return (isRunning()) || (isPaused());
    }

    public boolean isRunning()
    {
        return this.mStateMachine.getState().isRunning();
    }

    public boolean isPaused()
    {
        return this.mStateMachine.getState().isPaused();
    }

    public boolean isStopped()
    {
        return this.mStateMachine.getState().isStopped();
    }

    public boolean isEnabled()
    {
        return this.mStateMachine.getState() != ROLAPCubeStateEnum.DISABLED;
    }

    public boolean isDeleted()
    {
        return this.isDeleted;
    }

    /**
     * Holds currentCache in shared mode so a revision swap, which takes it exclusively, cannot
     * happen mid-reservation. The soft reservation supplies preferred revisions; without one, each
     * manager receives null. The member cache is reserved first because the data and security
     * managers are obtained from it.
     */
    protected ROLAPCubeReservation reserveImpl(final ROLAPCubeSoftReservation softRes,
                                               ROLAPCubeReservation[] sourceReservations)
    {
        acquireLock(this.currentCacheUniqueName, false);
        try
        {
            ROLAPMemberCache memberCache = null;
            ROLAPDataCache dataCache = null;
            ROLAPSecurityCache securityCache = null;
            if (softRes != null)
            {
                memberCache = softRes.getMemberCache();
                dataCache = softRes.getDataCache();
                securityCache = softRes.getSecurityCache();
            }
            memberCache = this.mMemberCacheManager.reserve(memberCache);
            dataCache = memberCache.getDataCacheManager().reserve(dataCache);
            securityCache = memberCache.getSecurityCacheManager().reserve(securityCache);
            return new ROLAPCubeReservation(this, memberCache, dataCache, securityCache, sourceReservations);
        }
        finally
        {
            releaseLock(this.currentCacheUniqueName, false);
        }
    }

    /**
     * Releases in the reverse order of reserveImpl: security, then data, then member cache. The
     * notify comes after the lock is released and wakes waitUntilNewCacheCanBeCreated, which waits
     * on the member cache manager for a revision to free up.
     */
    protected void unreserveImpl(ROLAPCubeReservation reservation,
                                 ROLAPContext ctx)
    {
        acquireLock(this.currentCacheUniqueName, false);
        try
        {
            ROLAPMemberCache memberCache = reservation.getMemberCache();
            memberCache.getSecurityCacheManager().unreserve(reservation.getSecurityCache());
            memberCache.getDataCacheManager().unreserve(reservation.getDataCache());
            this.mMemberCacheManager.unreserve(memberCache);
        }
        finally
        {
            releaseLock(this.currentCacheUniqueName, false);
        }
        ROLAPCubeManager.adminNotify(this.mMemberCacheManager);
    }

    /**
     * Pins cache revisions for execEnv and records them in its ROLAPContext. Every successful call
     * raises reservationCount by one, including a call that reuses a reservation the context
     * already holds, so each call must be matched by exactly one unreserve.
     */
    public ROLAPCubeReservation reserve(final IExecutionEnvironment execEnv,
                                        final ROLAPCubeSoftReservation softRes)
    {
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());

        boolean registered = false;
        try
        {
            // Returns false when this thread is already registered, for example a nested reserve,
            // so the finally block leaves the outer registration in place.
            registered = registerCurrentThread(false);

            // The work runs inside the state machine as a Runnable, so the reservation is carried
            // out through this holder.
            final AtomicReference<ROLAPCubeReservation> resHolder = new AtomicReference<>();
            final ROLAPCube cubeToReserve = this;
            Runnable work = new Runnable()
            {
                @Override
                public void run()
                {
                    ROLAPContext context = ROLAPContext.get(execEnv);
                    if (ROLAPCube.this.isPaused())
                        throw new XQERuntimeException(XQEMessageKeys.ROL_CubePaused, new ROLAPCubeNameWrapper(ROLAPCube.this.getName()));

                    ROLAPCubeReservation res = context.getReservation(cubeToReserve);
                    // While the cube is STARTING or STOPPING, only a thread that already holds a
                    // reservation may reserve again; a fresh reservation is refused as "not
                    // running".
                    if ((res == null) && ((
                        ROLAPCube.this.mStateMachine.getState() == ROLAPCubeStateEnum.STARTING) || (ROLAPCube.this.mStateMachine.getState() == ROLAPCubeStateEnum.STOPPING)))
                    {
                        throw new XQERuntimeException(XQEMessageKeys.ROL_CubeNotRunning, new ROLAPCubeNameWrapper(ROLAPCube.this.getName()));
                    }
                    int count;
                    // The count is raised before the caches are reserved, so a concurrent stop or
                    // pause waiting for zero sees this reservation in flight.
                    do
                    {
                        count = ROLAPCube.this.reservationCount.get();
                    }
                    while (!ROLAPCube.this.changeReservationCount(count, count + 1));
                    boolean reserved = false;
                    try
                    {
                        // A reservation already in the context is reused; otherwise new revisions
                        // are reserved.
                        if (res == null)
                            res = ROLAPCube.this.reserveImpl(softRes, null);
                        context.addReservation(res, execEnv);
                        reserved = true;
                    }
                    finally
                    {
                        // If reserving or recording fails, the increment above is undone so the
                        // count stays matched to real reservations.
                        if (!reserved)
                        {
                            do
                            {
                                count = ROLAPCube.this.reservationCount.get();
                            }
                            while (!ROLAPCube.this.changeReservationCount(count, count - 1));
                        }
                    }
                    resHolder.set(res);
                }
            };
            // PAUSED is accepted here only so the work can raise the specific paused error; any
            // state outside this set gets the generic not-running error.
            Set<ROLAPCubeStateEnum> set = new HashSet<>();
            set.add(ROLAPCubeStateEnum.RUNNING);
            set.add(ROLAPCubeStateEnum.STARTING);
            set.add(ROLAPCubeStateEnum.STOPPING);
            set.add(ROLAPCubeStateEnum.PAUSED);
            if (!this.mStateMachine.testAndExecuteAtomically(set, work, new ROLAPCubeStateContext(this)))
            {
                throw new XQERuntimeException(XQEMessageKeys.ROL_CubeNotRunning, new ROLAPCubeNameWrapper(getName()));
            }
            return resHolder.get();
        }
        finally
        {
            deregisterCurrentThread(false, registered);
            traceContext.exit();
        }
    }

    /**
     * Uses the thread's current execution environment and no soft reservation.
     */
    public ROLAPCubeReservation reserve()
    {
        return reserve((ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment(), null);
    }

    public void unreserve(ROLAPCubeReservation reservation)
    {
        unreserve(reservation, null);
    }

    /**
     * Accepts PAUSING as well as the states reserve accepts, so queries can still release while
     * pause waits for the count to fall to zero.
     */
    public void unreserve(final ROLAPCubeReservation reservation,
                          final ROLAPContext ctx)
    {
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());
        boolean registered = false;
        try
        {
            registered = registerCurrentThread(false);
            final ROLAPCube cubeToUnreserve = this;
            Runnable work = new Runnable()
            {
                @Override
                public void run()
                {
                    ROLAPContext context;
                    if (ctx != null)
                        context = ctx;
                    else
                        context = ROLAPContext.get();
                    try
                    {
                        // removeReservation decides whether the caches are actually released; when
                        // it returns false, only the count is lowered.
                        if (context.removeReservation(reservation))
                            ROLAPCube.this.unreserveImpl(reservation, context);
                    }
                    finally
                    {
                        // The count drops by one for every call, whether or not caches were freed;
                        // a count already at zero or below raises IllegalStateException.
                        int count;
                        do
                        {
                            count = ROLAPCube.this.reservationCount.get();
                            if (count <= 0)
                                throw new IllegalStateException("Reservation count was in an unexpected range (<= 0).");
                        }
                        while (!ROLAPCube.this.changeReservationCount(count, count - 1));
                    }
                }
            };
            Set<ROLAPCubeStateEnum> set = new HashSet<>();
            set.add(ROLAPCubeStateEnum.RUNNING);
            set.add(ROLAPCubeStateEnum.STARTING);
            set.add(ROLAPCubeStateEnum.STOPPING);
            set.add(ROLAPCubeStateEnum.PAUSED);
            set.add(ROLAPCubeStateEnum.PAUSING);
            if (!this.mStateMachine.testAndExecuteAtomically(set, work, new ROLAPCubeStateContext(this)))
            {
                throw new XQERuntimeException(XQEMessageKeys.ROL_CubeNotRunning, new ROLAPCubeNameWrapper(getName()));
            }
        }
        finally
        {
            deregisterCurrentThread(false, registered);
            traceContext.exit();
        }
    }

    /**
     * The storage, cache and dimension accessors below read from the revisions this thread has
     * reserved, and they throw IllegalStateException when no reservation is in the context.
     */
    public ICacheEngine getMetadataStorage()
    {
        return getMemberCacheInContext().getMetadataStorage();
    }

    public void setMetadataStorage(ICacheEngine cacheEngine)
    {
        getMemberCacheInContext().setMetadataStorage(cacheEngine);
    }

    /**
     * Returns null when the reservation holds no data cache.
     */
    public CacheMetricsTracker getTupleStorageMetrics()
    {
        CacheMetricsTracker metricsTracker = null;
        ROLAPDataCache dataCache = getDataCacheInContext();
        if (dataCache != null)
            metricsTracker = dataCache.getTupleStorageMetrics();
        return metricsTracker;
    }

    /**
     * Empty hook; subclasses that keep on-disk files may override it.
     */
    public void createCubeDirectory()
        throws ProviderException
    {
    }

    public IBlockTupleStorage getBlockTupleStorage()
    {
        return getDataCacheInContext().getBlockTupleStorage();
    }

    public IBlockTupleStorage getAggregateCache()
    {
        return getDataCacheInContext().getAggregateStorage();
    }

    public Provider getProvider()
    {
        return this.provider;
    }

    protected void setProvider(ROLAPProvider aProvider)
    {
        this.provider = aProvider;
    }

    public ROLAPCubeConfiguration getCubeConfiguration()
    {
        return this.configuration;
    }

    public ICubeResultSetCache getResultSetCache()
    {
        return this.resultSetCache;
    }

    /**
     * Compares only the last identifier of the name, so "[Measures].[Sales]" matches a measure
     * named "Sales". Invisible measures are included and the first match wins. A null name gives
     * null.
     */
    public IMember getMeasure(String measureName)
        throws MetadataException
    {
        if (measureName == null)
        {
            return null;
        }
        String unqualifiedMeasureName;
        try
        {
            unqualifiedMeasureName = UniqueNameParser.parseLastIdentifier(measureName);
        }
        catch (UniqueNameParserException e)
        {
            throw new XQERuntimeException(e);
        }
        if (unqualifiedMeasureName != null)
        {
            IMember[] allMeasures = getMeasures(true);
            for (IMember m : allMeasures)
            {
                if (unqualifiedMeasureName.equals(m.getName()))
                {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Reads the members of level 0 of the measures dimension, then filters them through the
     * reserved security manager using the hierarchy of the first member. An empty result skips the
     * filter.
     */
    public IMember[] getMeasures(boolean includeInVisibleMeasures)
    {
        IMember[] result = new IMember[0];
        Level measuresLevel = (Level)getMeasuresDimension().getLevel(0);
        result = measuresLevel.getMembers(false, includeInVisibleMeasures).toArray(new IMember[0]);
        SecurityManagerInterface securityManager = getSecurityManager(getProvider());
        if ((securityManager != null) && (result.length > 0))
        {
            result = securityManager.applySecurity(result, result[0].getHierarchy());
        }
        return result;
    }

    public IMember[] getMeasures()
    {
        return getMeasures(false);
    }

    /**
     * Returns the first dimension of type MEASURE, or null when there is none.
     */
    protected IDimension getMeasuresDimension()
    {
        List<IDimension> dimList = getDimensions();
        for (int i = 0; i < dimList.size(); i++)
        {
            IDimension dim = dimList.get(i);
            if (dim.getType() == DimensionTypeEnum.MEASURE)
            {
                return dim;
            }
        }
        return null;
    }

    /**
     * Looks in the cube's own members first and falls back to the metadata resolver, whose errors
     * are logged and turned into null. A member that security hides is also returned as null, so
     * hidden and unknown members look the same to callers.
     */
    public IMember findROLAPMember(String memberName)
    {
        IMember member = findMember(memberName);
        if (member == null)
            try
            {
                member = getMetadataResolver().resolveMember(memberName);
            }
            catch (InterpreterException ie)
            {
                ROLAPLog.logError("ROLAPCubes.Management", "", ie);
                return null;
            }
        if (member != null)
        {
            SecurityManagerInterface securityManager = getSecurityManager(getProvider());
            if (securityManager != null)
            {
                IMember[] members = { member };
                members = securityManager.applySecurity(members, member.getHierarchy());
                if (members.length == 0)
                {
                    member = null;
                }
            }
            return member;
        }
        return null;
    }

    /**
     * Tries a direct lookup, then the resolver; resolver errors are logged and the result stays
     * null. Unlike findROLAPMember, no security filter is applied.
     */
    public IHierarchy findROLAPHierarchy(String hierName)
    {
        IHierarchy hierarchy = getHierarchy(hierName);
        if (hierarchy == null)
            try
            {
                hierarchy = getMetadataResolver().resolveHierarchy(hierName);
            }
            catch (InterpreterException ie)
            {
                ROLAPLog.logError("ROLAPCubes.Management", "", ie);
            }
        return hierarchy;
    }

    /**
     * Created on first use from the current provider and this cube.
     */
    private MetadataResolver getMetadataResolver()
    {
        if (this.metadataResolver == null)
        {
            this.metadataResolver = new MetadataResolver(this.provider, this);
        }
        return this.metadataResolver;
    }

    public void setMetadataResolver(MetadataResolver mr)
    {
        this.metadataResolver = mr;
    }

    public String getStateStr()
    {
        return this.mStateMachine.getState().name();
    }

    public ROLAPCubeStateEnum getState()
    {
        return this.mStateMachine.getState();
    }

    /**
     * Removes the cube's named locks and state machine locks and unregisters the MBean. Failures
     * are logged, not thrown, so the constructor's error path and delete can carry on.
     */
    public void release()
    {
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());
        try
        {
            this.lockManager.removeLocks(this.newCacheUniqueName, this.currentCacheUniqueName, this.registrationUniqueName, this.startupUniqueName);

            this.mStateMachine.removeLocks();

            MBeanServer mbs = XqeMBeanServer.getInstance();
            ObjectName name = new ObjectName("com.norbevia.xqe.rolap:type=cubes,name=" +
                getName());
            if (mbs.isRegistered(name))
            {
                mbs.unregisterMBean(name);
                ROLAPLog.log("ROLAPCubes.Management", "Cube released succeeded.");
            }
        }
        catch (Throwable t)
        {
            ROLAPLog.logError("ROLAPCubes.Management", "Cube released failed.", t);
        }
        finally
        {
            traceContext.exit();
        }
    }

    public abstract ROLAPMetaCube getModelCube();

    /**
     * Hook returning no storage; subclasses may override it.
     */
    protected IBlockTupleStorage createBlockTupleStorage()
        throws ProviderException
    {
        return null;
    }

    /**
     * The getConfig and setConfig pairs below are JMX attributes delegating to configuration;
     * unless noted, a setter only stores the value for later use.
     */
    public boolean getConfigIsDisabled()
    {
        return this.configuration.isDisabled();
    }

    public boolean getConfigIsEnableDynamicMemberCaching()
    {
        return this.configuration.isEnableDynamicMemberCaching();
    }

    public int getConfigMemberCacheLimit()
    {
        return this.configuration.getMemberCacheLimit();
    }

    public String getConfigStartupTriggerName()
    {
        return this.configuration.getStartupTriggerName();
    }

    public boolean getConfigIsDisableResultSetCache()
    {
        return this.configuration.isDisableResultSetCache();
    }

    public int getConfigResultSetCacheSizeLimit()
    {
        return this.configuration.getResultSetCacheSizeLimit();
    }

    public int getConfigPredicateThreshold()
    {
        return this.configuration.getPredicateThreshold();
    }

    public boolean getConfigIsDisableExternalAggregates()
    {
        return this.configuration.isDisableExternalAggregates();
    }

    public boolean getConfigIsAggregateLoggingEnabled()
    {
        return this.configuration.isAggregateLoggingEnabled();
    }

    public int getConfigMultiDimensionalQuerySizeLimit()
    {
        return this.configuration.getMultiDimensionalQuerySizeLimit();
    }

    public int getConfigMaxDataCacheSize()
    {
        return this.configuration.getMaxDataCacheSize();
    }

    public int getConfigMaxAggregateCacheSize()
    {
        return this.configuration.getMaxAggregateCacheSize();
    }

    public void setConfigIsDisabled(boolean disable)
    {
        this.configuration.setDisabled(disable);
    }

    public void setConfigIsEnableDynamicMemberCaching(boolean enableCaching)
    {
        this.configuration.setEnableDynamicMemberCaching(enableCaching);
    }

    public void setConfigMemberCacheLimit(int limit)
    {
        this.configuration.setMemberCacheLimit(limit);
    }

    public void setConfigStartupTriggerName(String triggerName)
    {
        this.configuration.setStartupTriggerName(triggerName);
    }

    /**
     * Enabling the cache while the cube runs with no cache creates it at once. Disabling only
     * records the flag; an existing cache stays until stopCubeImpl releases it.
     */
    public void setConfigIsDisableResultSetCache(boolean disableCache)
    {
        this.configuration.setDisableResultSetCache(disableCache);
        if ((!disableCache) && (isRunning()) && (null == this.resultSetCache))
            try
            {
                initializeResultSetCache();
            }
            catch (IOException e)
            {
                ROLAPLog.logError("ROLAPCubes.Management", "Failed to initialize Result Set Cache.", e);

                ROLAPCubeManager.handleExceptionInJMX(e);
            }
    }

    /**
     * Converts megabytes to bytes, so 20 gives 20971520. The field is read once into a local, so a
     * concurrent stop nulling it cannot break the call, and runMaintenance makes a smaller limit
     * take effect now.
     */
    public void setConfigResultSetCacheSizeLimit(int size)
    {
        this.configuration.setResultSetCacheSizeLimit(size);
        ICubeResultSetCache currentResultSetCache = this.resultSetCache;
        if (null != currentResultSetCache)
        {
            currentResultSetCache.setMaxCacheSize(1048576L * size);
            currentResultSetCache.runMaintenance();
        }
    }

    public void setConfigPredicateThreshold(int threshold)
    {
        this.configuration.setPredicateThreshold(threshold);
    }

    public void setConfigIsDisableExternalAggregates(boolean disableAggregates)
    {
        this.configuration.setDisableExternalAggregates(disableAggregates);
    }

    public void setConfigIsAggregateLoggingEnabled(boolean loggingEnabled)
    {
        this.configuration.setAggregateLoggingEnabled(loggingEnabled);
    }

    public void setConfigMultiDimensionalQuerySizeLimit(int size)
    {
        this.configuration.setMultiDimensionalQuerySizeLimit(size);
    }

    public void setConfigMaxDataCacheSize(int size)
    {
        this.configuration.setMaxDataCacheSize(size);
    }

    public void setConfigMaxAggregateCacheSize(int size)
    {
        this.configuration.setMaxAggregateCacheSize(size);
    }

    public String getConfigPostInMemoryTriggerName()
    {
        return this.configuration.getPostInMemoryTriggerName();
    }

    public void setConfigPostInMemoryTriggerName(String triggerName)
    {
        this.configuration.setPostInMemoryTriggerName(triggerName);
    }

    public int getConfigMaxHierarchyLoadThreads()
    {
        return this.configuration.getMaxHierarchyLoadThreads();
    }

    public void setConfigMaxHierarchyLoadThreads(int threads)
    {
        this.configuration.setMaxHierarchyLoadThreads(threads);
    }

    public int getConfigMaxAggregateLoadThreads()
    {
        return this.configuration.getMaxAggregateLoadThreads();
    }

    public void setConfigMaxAggregateLoadThreads(int threads)
    {
        this.configuration.setMaxAggregateLoadThreads(threads);
    }

    public int getConfigMeasuresThreshold()
    {
        return this.configuration.getMeasuresThreshold();
    }

    public void setConfigMeasuresThreshold(int threshold)
    {
        this.configuration.setMeasuresThreshold(threshold);
    }

    /**
     * String form of the enum value, as JMX exposes it.
     */
    public String getConfigAutoAggrOptimization()
    {
        return getConfigAutoAggrOptimizationEnum().getValue();
    }

    public ROLAPCubeConfiguration.AutoAggrOptimization getConfigAutoAggrOptimizationEnum()
    {
        return this.configuration.getAutoAggrOptimization();
    }

    public void setConfigAutoAggrOptimization(String optimization)
    {
        this.configuration.setAutoAggrOptimization(optimization);
    }

    public boolean isAutonomicAggregateOptimizationEnabled()
    {
        return getConfigAutoAggrOptimizationEnum() == ROLAPCubeConfiguration.AutoAggrOptimization.On;
    }

    /**
     * Runs while the cube is STARTING. The result set cache is created first when enabled, the
     * schema is reloaded only if a stop cleared it, and the cube's CM info is reloaded and pushed
     * to the manager. Any failure is wrapped, and start then undoes it with stopCubeImpl.
     */
    protected void startCubeImpl(boolean forceStart)
    {
        try
        {
            if (!getConfigIsDisableResultSetCache()) {
                initializeResultSetCache();
            }
            if (this.schema == null)
            {
                this.schema = loadSchema();
                this.defaultLocale = this.schema.getDefaultLocale();
            }
            this.mCubeInfo = loadCubeInfo(getName());
            ROLAPCubeManager.getInstance().updateCubeInfo(getName(), this, this.mCubeInfo);
        }
        catch (Throwable t)
        {
            throw XQERuntimeException.wrap(t);
        }
    }

    /**
     * Clears the reservation registry and count, drops the resolver, shared dimensions, result set
     * cache, schema and cached plans for this cube, then closes the superclass. Any failure is
     * rethrown wrapped.
     */
    protected void stopCubeImpl()
    {
        try
        {
            this.mReservations.clear();

            this.reservationCount.set(0);

            setMetadataResolver(null);

            ROLAPSharedDimensionCache.getInstance().removeSharedDimensions(this);
            if (null != this.resultSetCache)
            {
                this.resultSetCache.release();
                this.resultSetCache = null;
            }
            this.schema = null;

            ROLAPCubeManager.getInstance().clearPlansForCube(this);

            super.close(false);
        }
        catch (Throwable t)
        {
            throw XQERuntimeException.wrap(t);
        }
    }

    /**
     * Package-level helpers taking the newCache and currentCache locks in exclusive mode, charging
     * the wait to the caller's shared budget.
     */
    void acquireNewCacheLock(AtomicLong waitTime)
    {
        acquireLock(this.newCacheUniqueName, true, waitTime);
    }

    void releaseNewCacheLock()
    {
        releaseLock(this.newCacheUniqueName, true);
    }

    void acquireCurrentCacheLock(AtomicLong waitTime)
    {
        acquireLock(this.currentCacheUniqueName, true, waitTime);
    }

    void releaseCurrentCacheLock()
    {
        releaseLock(this.currentCacheUniqueName, true);
    }

    public ROLAPCacheManager<ROLAPMemberCache> getMemberCacheManager()
    {
        return this.mMemberCacheManager;
    }

    /**
     * Data cache refresh strategy for ROLAPCacheUpdater. It builds and initializes a new data
     * revision under the current member cache, installs it as the new revision, then stamps the
     * update time, fires the startup trigger and loads in-memory aggregates. Unlike the member and
     * security strategies, it makes no temporary reservation while building.
     */
    ROLAPCacheUpdater.IROLAPCacheProcessor mDataCacheProcessor = new ROLAPCacheUpdater.IROLAPCacheProcessor()
    {
        public ROLAPCacheBase buildCache(ROLAPCacheUpdater updater)
        {
            ROLAPDataCache dataCache = (ROLAPDataCache)getCacheManager(updater.getCube()).newRevision();
            dataCache.initialize();
            return dataCache;
        }

        public void setCurrentCache(ROLAPCacheUpdater updater, ROLAPCacheBase cache)
        {
            ((ROLAPCacheManager)getCacheManager(updater.getCube())).setNewRevision((ROLAPDataCache)cache);
        }

        // Resolved through the member cache that is current at call time, so a data refresh
        // targets whichever member revision is current then.
        public ROLAPCacheManager<?> getCacheManager(ROLAPCube cube)
        {
            return cube.getMemberCacheManager().getCurrentRevision().getDataCacheManager();
        }

        public void postUpdateActions(ROLAPCube cube)
        {
            DateTimeValue t = DataValueFactory.createTimestampValue();
            t.set(System.currentTimeMillis());
            cube.setUpdatedDate(t);
            cube.fireStartupTrigger();

            cube.loadInMemoryAggregatesAsynchronously();
        }

        public IMessageKey.Param0 getFailedMessage()
        {
            return XQEMessageKeys.RLU_DataCacheRefreshFailed;
        }

        public IMessageKey.Param0 getStartMessage()
        {
            return XQEMessageKeys.RLU_DataCacheRefreshExecuting;
        }

        public IMessageKey.Param1 getIndirectStartMessage()
        {
            return XQEMessageKeys.RLU_DataCacheIndirectRefreshExecuting;
        }

        public IMessageKey.Param0 getSuccessMessage()
        {
            return XQEMessageKeys.RLU_DataCacheRefreshSucceeded;
        }

        public ROLAPCube getCube()
        {
            return ROLAPCube.this;
        }
    };
    /**
     * Member cache refresh strategy. buildCache resets the session calculated member counter and
     * initializes a new member revision with the current security manager. It then reserves that
     * revision in the thread's context, together with any leaf reservations ROLAPContext reports
     * missing, and keeps all of them on the updater.
     */
    ROLAPCacheUpdater.IROLAPCacheProcessor mMemberCacheProcessor = new ROLAPCacheUpdater.IROLAPCacheProcessor()
    {
        public ROLAPCacheBase buildCache(ROLAPCacheUpdater updater)
        {
            ROLAPMemberCache cache = updater.getCube().getMemberCacheManager().newRevision();

            updater.getCube().resetSessionCalculatedMemberIDCounter();
            cache.initialize(updater.getCubeAction(), updater.getCube().getCurrentSecurityManager());
            ROLAPCubeReservation res = new ROLAPCubeReservation(updater.getCube(), cache, cache.getDataCacheManager().getCurrentRevision(), cache.getSecurityCacheManager().getCurrentRevision());

            ROLAPContext.get().addReservation(res, (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment());
            updater.setReservation(res);
            ArrayList<ROLAPCubeReservation> missingRes = new ArrayList<>();
            ROLAPContext.get().reserveMissingLeaves(updater.getCube(), missingRes);
            updater.setMissingLeafReservations(missingRes);

            return cache;
        }

        // Drops the build-time reservations first and only then installs the new revision.
        public void setCurrentCache(ROLAPCacheUpdater updater, ROLAPCacheBase cache)
        {
            ROLAPContext.get().unreserveMissingLeaves(updater.getMissingLeafReservations());
            ROLAPContext.get().removeReservation(updater.getReservation());
            updater.getCube().getMemberCacheManager().setNewRevision((ROLAPMemberCache)cache);
        }

        public ROLAPCacheManager<?> getCacheManager(ROLAPCube cube)
        {
            return cube.getMemberCacheManager();
        }

        // Member metadata has changed, so cached plans are cleared and both the schema and update
        // dates move forward before the trigger fires and aggregates load.
        public void postUpdateActions(ROLAPCube cube)
        {
            ROLAPCubeManager.getInstance().clearPlansForCube(cube);
            DateTimeValue t = DataValueFactory.createTimestampValue();
            t.set(System.currentTimeMillis());
            cube.setSchemaUpdatedDate(t);
            cube.setUpdatedDate(t);
            cube.fireStartupTrigger();

            cube.loadInMemoryAggregatesAsynchronously();
        }

        public IMessageKey.Param0 getFailedMessage()
        {
            return XQEMessageKeys.RLU_MemberCacheRefreshFailed;
        }

        public IMessageKey.Param0 getStartMessage()
        {
            return XQEMessageKeys.RLU_MemberCacheRefreshExecuting;
        }

        public IMessageKey.Param1 getIndirectStartMessage()
        {
            return XQEMessageKeys.RLU_MemberCacheIndirectRefreshExecuting;
        }

        public IMessageKey.Param0 getSuccessMessage()
        {
            return XQEMessageKeys.RLU_MemberCacheRefreshSucceeded;
        }

        public ROLAPCube getCube()
        {
            return ROLAPCube.this;
        }
    };
    /**
     * Security refresh strategy. It builds a new security revision alongside the current member
     * and data caches and reserves that trio in the thread's context while building. It then
     * installs the revision into the current member cache's security manager.
     */
    ROLAPCacheUpdater.IROLAPCacheProcessor mSecurityCacheProcessor = new ROLAPCacheUpdater.IROLAPCacheProcessor()
    {
        public ROLAPCacheBase buildCache(ROLAPCacheUpdater updater)
        {
            ROLAPSecurityCache securityCache = (ROLAPSecurityCache)getCacheManager(updater.getCube()).newRevision();
            securityCache.initialize(updater.getCubeAction(), updater.getCube().getCurrentSecurityManager());
            ROLAPCubeReservation res = new ROLAPCubeReservation(updater.getCube(),
                updater.getCube().getMemberCacheManager().getCurrentRevision(),
                updater.getCube().getMemberCacheManager().getCurrentRevision().getDataCacheManager().getCurrentRevision(),
                securityCache);
            ROLAPContext.get().addReservation(res, (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment());
            updater.setReservation(res);
            ArrayList<ROLAPCubeReservation> missingRes = new ArrayList<>();
            ROLAPContext.get().reserveMissingLeaves(updater.getCube(), missingRes);
            updater.setMissingLeafReservations(missingRes);

            return securityCache;
        }

        public void setCurrentCache(ROLAPCacheUpdater updater, ROLAPCacheBase cache)
        {
            ROLAPContext.get().unreserveMissingLeaves(updater.getMissingLeafReservations());
            ROLAPContext.get().removeReservation(updater.getReservation());
            ((ROLAPCacheManager)getCacheManager(updater.getCube())).setNewRevision((ROLAPSecurityCache)cache);
        }

        public ROLAPCacheManager<?> getCacheManager(ROLAPCube cube)
        {
            return cube.getMemberCacheManager().getCurrentRevision().getSecurityCacheManager();
        }

        // Clears plans and moves only the schema date; no trigger fires and no aggregates load
        // after a security refresh.
        public void postUpdateActions(ROLAPCube cube)
        {
            ROLAPCubeManager.getInstance().clearPlansForCube(cube);
            DateTimeValue t = DataValueFactory.createTimestampValue();
            t.set(System.currentTimeMillis());
            cube.setSchemaUpdatedDate(t);
        }

        public IMessageKey.Param0 getFailedMessage()
        {
            return XQEMessageKeys.RLU_SecurityRefreshFailed;
        }

        public IMessageKey.Param0 getStartMessage()
        {
            return XQEMessageKeys.RLU_SecurityRefreshExecuting;
        }

        public IMessageKey.Param1 getIndirectStartMessage()
        {
            return XQEMessageKeys.RLU_SecurityIndirectRefreshExecuting;
        }

        public IMessageKey.Param0 getSuccessMessage()
        {
            return XQEMessageKeys.RLU_SecurityRefreshSucceeded;
        }

        public ROLAPCube getCube()
        {
            return ROLAPCube.this;
        }
    };
    private ROLAPFolder rootMeasureFolder;
    /**
     * Parameter key for the user name; auditUserSecurity uses the same key written literally.
     */
    private final static String USERNAME = "account.personalInfo.userName";

    /**
     * Builds the first member cache for a START action. The exclusive newCache lock serializes
     * builds, and the build runs outside currentCache so readers keep using the old revision. The
     * exclusive currentCache lock is held only for the swap, after which plans are cleared and the
     * dates move forward.
     */
    protected void buildMemberCache()
    {
        acquireLock(this.newCacheUniqueName, true);
        try
        {
            waitUntilNewCacheCanBeCreated(this.mMemberCacheProcessor.getCacheManager(this), new AtomicLong(ROLAPCubeManager.setUpAdminWait()));
            ROLAPCacheUpdater updater = new ROLAPCacheUpdater(this, this.mMemberCacheProcessor, ROLAPCubeAction.START);
            ROLAPMemberCache cache = (ROLAPMemberCache)this.mMemberCacheProcessor.buildCache(updater);
            acquireLock(this.currentCacheUniqueName, true);
            try
            {
                this.mMemberCacheProcessor.setCurrentCache(updater, cache);
            }
            finally
            {
                releaseLock(this.currentCacheUniqueName, true);
            }
        }
        finally
        {
            releaseLock(this.newCacheUniqueName, true);
        }
        ROLAPCubeManager.getInstance().clearPlansForCube(this);
        DateTimeValue t = DataValueFactory.createTimestampValue();
        t.set(System.currentTimeMillis());
        setSchemaUpdatedDate(t);
        setUpdatedDate(t);
    }

    private void clearWorkloadLogImpl()
    {
        this.workloadLogger.clearLogs();
    }

    /**
     * Reads the current revisions directly rather than a reservation, returning null when the
     * manager or any current revision is missing.
     */
    private SecurityManagerInterface getCurrentSecurityManager()
    {
        SecurityManagerInterface currentSecurityManager = null;

        if (this.mMemberCacheManager == null)
            return null;
        ROLAPMemberCache currentMemberCache = this.mMemberCacheManager.getCurrentRevision();
        if (currentMemberCache != null)
        {
            ROLAPCacheManager<ROLAPSecurityCache> securityCacheManager = currentMemberCache.getSecurityCacheManager();
            ROLAPSecurityCache currentSecurityCache = securityCacheManager.getCurrentRevision();
            if (currentSecurityCache != null)
            {
                currentSecurityManager = currentSecurityCache.getSecurityManager();
            }
        }
        return currentSecurityManager;
    }

    /**
     * Waits until cacheManager permits a new revision. Each pass compresses revisions: for a data
     * or security manager, the member manager is compressed first, and the given manager only when
     * that freed nothing. When the budget runs out, the wait fails with a refresh error.
     */
    void waitUntilNewCacheCanBeCreated(ROLAPCacheManager<?> cacheManager, AtomicLong waitTime)
    {
        long timeLeft = waitTime.get();
        long startTime = System.nanoTime();
        try
        {
            if (cacheManager.createAllowed())
            {
                return;
            }
            while (true)
            {
                if (cacheManager != this.mMemberCacheManager)
                {
                    if (!this.mMemberCacheManager.compress())
                    {
                        cacheManager.compress();
                    }
                }
                else
                {
                    cacheManager.compress();
                }
                if (cacheManager.createAllowed())
                {
                    return;
                }
                if (timeLeft <= 0L)
                {
                    throw new XQERuntimeException(XQEMessageKeys.ROL_CacheRefreshError,
                        new ROLAPCubeNameWrapper(getName()));
                }
                throwExceptionIfCurrentThreadIsInterrupted();
                // adminWait sleeps on the member cache manager, which unreserveImpl notifies, and
                // returns the time still left.
                timeLeft = ROLAPCubeManager.adminWait(timeLeft, this.mMemberCacheManager);
            }
        }
        finally
        {
            // Charges the time spent here to the caller's waitTime, so consecutive waits share a
            // single budget.
            ROLAPCubeManager.updateRemainingWaitTime(waitTime, startTime);
        }
    }

    /**
     * Does nothing when no startup trigger name is configured.
     */
    private void fireStartupTrigger()
    {
        fireTrigger(getConfigStartupTriggerName(), 
            XQEMessageKeys.RLU_FireStartupTriggerFailed,
            XQEMessageKeys.ROL_StartupTriggerCouldNotBeFired);
    }

    protected void firePostInMemoryAggrTrigger()
    {
        fireTrigger(getConfigPostInMemoryTriggerName(), 
            XQEMessageKeys.RLU_FirePostInMemoryTriggerFailed,
            XQEMessageKeys.ROL_PostInMemoryTriggerCouldNotBeFired);
    }

    /**
     * An empty or null name is skipped. The trigger fires only in RUNNING or PAUSED. Every failure
     * becomes a cube message using the wrapped cause when there is one, and nothing propagates to
     * the caller.
     */
    private void fireTrigger(final String triggerName, IMessageKey.Param1 failedMsg,
        final IMessageKey.Param2 failedError)
    {
        if ((triggerName == null) || (triggerName.length() <= 0))
            return;
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());
        boolean registered = false;
        try
        {
            registered = registerCurrentThread(false);

            ROLAPLog.log("ROLAPCubes.Management", String.format("Firing of trigger \"%s\" began.", new Object[] { triggerName }));

            Runnable work = new Runnable()
            {
                public void run()
                {
                    ROLAPCube.this.fireTriggerImpl(triggerName, failedError);
                }
            };
            Set<ROLAPCubeStateEnum> set = new HashSet<>();
            set.add(ROLAPCubeStateEnum.RUNNING);
            set.add(ROLAPCubeStateEnum.PAUSED);
            if (!this.mStateMachine.testAndExecuteAtomically(set, work, new ROLAPCubeStateContext(this)))
            {
                throw new XQERuntimeException(XQEMessageKeys.ROL_CubeNotRunning,
                    new ROLAPCubeNameWrapper(getName()));
            }
            ROLAPLog.log("ROLAPCubes.Management", String.format("Firing of \"%s\" succeeded.",
                new Object[] { triggerName }));
        }
        catch (Throwable t)
        {
            Throwable cause = t.getCause();
            if (cause == null)
                cause = t;
            getMessages().addMessage(failedMsg, triggerName, cause);
            ROLAPCubeManager.handleExceptionInJMX(t);
        }
        finally
        {
            deregisterCurrentThread(false, registered);
            traceContext.exit();
        }
    }

    /**
     * Targets the internal dispatcher by GUID through a monitor option and calls the event
     * management service at the dispatcher URI. The call runs under the account manager with a bus
     * header built from its envelope. If zero schedules are activated, that counts as a failure.
     */
    private void fireTriggerImpl(String triggerName, IMessageKey.Param2 failedError)
    {
        try
        {
            ROLAPCubeManager cubeManager = ROLAPCubeManager.getInstance();
            String internalDispatcherURI = cubeManager.getInternalDispatcherURI();
            String internalDispatcherGuid = cubeManager.getInternalDispatcherGuid();
            MonitorOptionGUID monitorOptionGUID = new MonitorOptionGUID();
            Guid guid = new Guid();
            guid.set_value(internalDispatcherGuid);
            monitorOptionGUID.setName(MonitorOptionEnum.dispatcherID);
            monitorOptionGUID.setValue(guid);
            Option[] triggerOptions = { monitorOptionGUID };
            ROLAPLog.log("ROLAPCubes.Management", String.format("Trigger \"%s\" is targeting execution of the job on the dispatcher with URI \"%s\" and guid \"%s\"", new Object[] { triggerName, internalDispatcherURI, internalDispatcherGuid }));
            final EventManagementService_PortType eventManagementService = new EventManagementService_ServiceLocator().geteventManagementService(new URL(internalDispatcherURI));

            final AtomicInteger activatedScheduleCount = new AtomicInteger();
            this.mAccountManager.execute(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        BiBusHeader biBusHeader = ContentManager.buildBiBusHeaderFrom(ROLAPCube.this.mAccountManager.getEnvelope());
                        ((Stub)eventManagementService).setHeader(ROLAPCube.BI_BUS_HEADER_QNAME.getNamespaceURI(), ROLAPCube.BI_BUS_HEADER_QNAME.getLocalPart(), biBusHeader);

                        activatedScheduleCount.set(eventManagementService.triggerWithOptions(triggerName, triggerOptions));
                    }
                    catch (RemoteException e)
                    {
                        throw new XQERuntimeException(e);
                    }
                }
            });
            if (activatedScheduleCount.get() <= 0)
                throw new XQERuntimeException(XQEMessageKeys.ROL_StartupTriggerRequestActivatedNoSchedules, triggerName);
            ROLAPLog.log("ROLAPCubes.Management", String.format("The Event Management Service activated %d schedule(s) with the trigger \"%s\".", new Object[] { Integer.valueOf(activatedScheduleCount.get()), triggerName }));
        }
        catch (Throwable t)
        {
            Throwable cause = t;
            if ((t instanceof AxisFault))
            {
                cause = new XQEAxisFaultException((AxisFault)t);
            }
            // Every failure, with an AxisFault first wrapped for its details, is rethrown under
            // failedError naming the trigger and the cube.
            throw new XQERuntimeException(failedError, cause, triggerName, new ROLAPCubeNameWrapper(getName()));
        }
    }

    /**
     * Normal start: fires the startup trigger and loads in-memory aggregates, without forcing and
     * without the crash-recovery delay.
     */
    public void start()
    {
        start(true, false, true, false);
    }

    public void forceStart()
    {
        forceStart(false);
    }

    /**
     * onStartup enables the crash-recovery delay before the cube loads.
     */
    public void forceStart(boolean onStartup)
    {
        start(true, true, true, onStartup);
    }

    /**
     * The startup lock is taken exclusively, so a second concurrent start logs and returns. A
     * paused cube is only unpaused. Otherwise the cube moves to STARTING, loads, and becomes
     * RUNNING; on a load failure it passes through STOPPING, is cleaned up, and returns to its
     * configured initial state.
     */
    private void start(boolean fireStartupTrigger, boolean forceStart, boolean loadInMemoryAggregates, boolean onStartup)
    {
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());
        try
        {
            try
            {
                checkOperationAllowed(true);
            }
            catch (Throwable t)
            {
                getMessages().addMessage(XQEMessageKeys.RLU_CubeStartFailed, t);
                ROLAPCubeManager.handleExceptionInJMX(t);
            }
            try
            {
                acquireLock(this.startupUniqueName, true);
            }
            catch (CannotAcquireLockInExclusiveModeException e)
            {
                ROLAPLog.log("ROLAPCubes.Management", "Cube start attempted, but is already in progress");
                return;
            }
            try
            {
                if (isPaused())
                {
                    unpause();
                    return;
                }
                boolean registered = false;
                try
                {
                    registered = registerCurrentThread(false);

                    ROLAPCubeStateContext cubeStateContext = new ROLAPCubeStateContext(this);

                    // False means the state machine refused to enter STARTING, and the start ends
                    // here without a message.
                    if (!this.mStateMachine.transitionToStartingState(cubeStateContext))
                        return;
                    if (onStartup)
                    {
                        delayCubeStartOnCrash();
                    }
                    getMessages().addMessage(XQEMessageKeys.RLU_CubeStartExecuting);
                    try
                    {
                        startCubeImpl(forceStart);

                        this.mStateMachine.extendedTransition(ROLAPCubeStateEnum.RUNNING, cubeStateContext);
                    }
                    catch (Throwable t)
                    {
                        try
                        {
                            // Undoes a partial start so the cube is not left in STARTING; a
                            // failure of this cleanup is only logged, and the original error is
                            // rethrown.
                            this.mStateMachine.setState(ROLAPCubeStateEnum.STOPPING);
                            stopCubeImpl();
                            this.mStateMachine.setState(this.configuration.getInitialState());
                        }
                        catch (Throwable stopException)
                        {
                            ROLAPLog.logError("ROLAPCubes.Management", "Cube stop failed.", stopException);
                        }
                        throw t;
                    }
                    DateTimeValue t = DataValueFactory.createTimestampValue();
                    t.set(System.currentTimeMillis());
                    setUpdatedDate(t);
                    setSchemaUpdatedDate(t);
                    // Named set, calculated member and aggregate validation run only when
                    // isValidateCube is false. Their errors are recorded as a message and do not
                    // stop the now-running cube.
                    try
                    {
                        if (!isValidateCube())
                        {
                            validateNamedSets();
                            validateCalculatedMembers();
                            validateAggregateCubes();
                        }
                    }
                    catch (Throwable e)
                    {
                        getMessages().addMessage(XQEMessageKeys.RLU_ErrorValidatingCube, e);
                    }
                    getMessages().addMessage(XQEMessageKeys.RLU_CubeStartSucceeded);
                    getMetrics().recordCubeStartTime(System.currentTimeMillis());
                }
                catch (Throwable t)
                {
                    getMessages().addMessage(XQEMessageKeys.RLU_CubeStartFailed, t);
                    ROLAPCubeManager.handleExceptionInJMX(t);
                }
                finally
                {
                    deregisterCurrentThread(false, registered);
                }
                // These steps run after the thread is deregistered but still under the startup
                // lock, and they run whatever the outcome above; fireTrigger itself refuses unless
                // the cube is RUNNING or PAUSED.
                if (fireStartupTrigger)
                {
                    fireStartupTrigger();
                }
                if (loadInMemoryAggregates)
                {
                    loadInMemoryAggregatesAsynchronously();
                }
            }
            finally
            {
                releaseLock(this.startupUniqueName, true);
            }
        }
        finally
        {
            traceContext.exit();
        }
    }

    /**
     * Only when the server is recovering from a crash, waits the configured number of seconds, for
     * example 30 becomes 30000 ms. adminWait can return early when notified, so the loop waits
     * again until no time is left.
     */
    private void delayCubeStartOnCrash()
    {
        if (DQServer.isRecoveringFromCrash())
        {
            long delayInSeconds = ROLAPCubeManager.getInstance().getConfig().getCubeStartDelayOnRecovery();
            getMessages().addMessage(XQEMessageKeys.RLU_CubeStartDelayed, Long.toString(delayInSeconds));
            long timeLeft = TimeUnit.SECONDS.toMillis(delayInSeconds);
            while (timeLeft > 0L)
                timeLeft = ROLAPCubeManager.adminWait(timeLeft, this);
        }
    }

    /**
     * Runs the unpause hook, then moves PAUSED to RUNNING; failures are recorded, not thrown.
     */
    private void unpause()
    {
        try
        {
            getMessages().addMessage(XQEMessageKeys.RLU_CubeStartExecuting);
            unpauseImpl();
            ROLAPCubeStateContext cubeStateContext = new ROLAPCubeStateContext(this);
            this.mStateMachine.extendedTransition(ROLAPCubeStateEnum.RUNNING, cubeStateContext);
            getMessages().addMessage(XQEMessageKeys.RLU_CubeStartSucceeded);
        }
        catch (Throwable t)
        {
            getMessages().addMessage(XQEMessageKeys.RLU_CubeStartFailed, t);
            ROLAPCubeManager.handleExceptionInJMX(t);
        }
    }

    protected void unpauseImpl()
    {
    }

    /**
     * Finds calculated default members that break planning. The expression "1" is validated first
     * with no mask; after each failure, the next hierarchy in list order is masked and the
     * validation retried, stopping at the first success. Example: with H1, H2 and H3, if the first
     * two attempts fail and the third succeeds, the defaults of H1 and H2 are reset to null and
     * logged.
     */
    protected void validateCalculatedDefaultMember()
    {
        List<IHierarchy> hiersWithCalcDefaultMember = hierarchiesWithCalculatedDefaultMember();
        if (hiersWithCalcDefaultMember.size() > 0)
        {
            ArrayList<IHierarchy> maskHiers = new ArrayList<>();
            HashMap<String, Object> queryProperties = null;
            StringBuilder planningException = null;
            StringBuilder lastException = null;
            // The bound is inclusive, so the final attempt runs with every listed hierarchy
            // masked.
            for (int i = 0; i <= hiersWithCalcDefaultMember.size(); i++)
            {
                if (i > 0)
                {
                    queryProperties = new HashMap<>();
                    queryProperties.put("calculatedDefaultMembersMaskList", maskHiers);
                }
                planningException = new StringBuilder();
                try
                {
                    V5ExpressionUtils.validateSimpleExpression(this, "1", planningException, queryProperties, false);
                }
                catch (OperationCanceledException cancelException)
                {
                    throw cancelException;
                }
                catch (Exception e) { 
                }
                if (planningException.length() > 0)
                {
                    if (i < hiersWithCalcDefaultMember.size())
                    {
                        maskHiers.add(hiersWithCalcDefaultMember.get(i));
                    }
                    lastException = planningException;
                }
                else {
                    break;
                }
            }
            // Resets are skipped only when every hierarchy was masked and the last attempt still
            // failed; if masking all of them succeeded, they are all reset.
            if ((maskHiers.size() > 0) && ((maskHiers.size() != hiersWithCalcDefaultMember.size()) || (planningException.length() <= 0)))
            {
                StringBuilder hiers = new StringBuilder();
                for (IHierarchy h : maskHiers)
                {
                    ((ROLAPHierarchy)h).setDefaultMember(null);
                    hiers.append(h.getUniqueName());
                    hiers.append(", ");
                }
                String errorMessage = XQEMessages.getMessage(XQEMessageKeys.ROL_InvalidCalculatedDefaultMember_INTERNAL, XQEMessages.getCurrProductLocale(), new Object[] { hiers.toString(), lastException.toString() });

                ROLAPLog.logError("ROLAPCubes.Loader", errorMessage, new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL));
            }
        }
    }

    /**
     * Calls isCalculatedMember on each hierarchy's default member, so every hierarchy is expected
     * to supply one.
     */
    protected List<IHierarchy> hierarchiesWithCalculatedDefaultMember()
    {
        List<IHierarchy> result = new ArrayList<>();
        List<IHierarchy> hierarchies = getHierarchies();
        for (IHierarchy h : hierarchies)
        {
            IMember m = h.getDefaultMember();
            if (m.isCalculatedMember())
            {
                result.add(h);
            }
        }
        return result;
    }

    protected abstract void validateCalculatedMembers();

    /**
     * Validates each named set of the reserved member cache inside an internal query environment.
     * Expressions containing "#" or "?" are only syntax-checked; others are executed, and the
     * first member found is stored on the set. A set that raises XQERuntimeException is logged and
     * removed, and the schema date moves forward.
     */
    protected void validateNamedSets()
    {
        QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
        envHelper.setCMRequestExecutor(getAccountManager());
        envHelper.setInternalUse(true);
        envHelper.setUpEnvironment(true);
        try
        {
            ROLAPCubeReservation reservation = reserve();

            boolean needToRemoveCurrentCubeName = ROLAPContext.setCurrentCubeName(getName());
            try
            {
                ROLAPMemberCache currMemberCache = getMemberCacheInContext();
                Map<String, IROLAPNamedSet> namedSetMap = currMemberCache.getNamedSets();
                if (namedSetMap == null)
                {
                    // Returning here still runs both finally blocks, so the reservation is
                    // released and the environment torn down.
                    return;
                }
                List<IROLAPNamedSet> invalidNamedSets = new ArrayList<>();
                Iterator<IROLAPNamedSet> namedSets = namedSetMap.values().iterator();
                while (namedSets.hasNext())
                {
                    IROLAPNamedSet namedSet = namedSets.next();
                    try
                    {
                        ROLAPLog.logOpStart(LogLevel.TRACE, "ROLAPCubes.Loader", "Validating named set: " + namedSet.getName());

                        String v5Expression = namedSet.getExpression();
                        if ((v5Expression.contains("#")) || (v5Expression.contains("?")))
                        {
                            V5ExpressionUtils.checkV5ExpressionSyntax(v5Expression);
                        }
                        else
                        {
                            HashSet<IMember> hierarchyMembers = V5ExpressionUtils.executeAndFetchMembers(null, this, v5Expression);
                            if (hierarchyMembers.iterator().hasNext())
                            {
                                namedSet.setFirstMember(hierarchyMembers.iterator().next());
                            }
                        }
                    }
                    catch (OperationCanceledException cancelException)
                    {
                        // Cancellation passes through unchanged; any exception other than
                        // XQERuntimeException also escapes the loop.
                        throw cancelException;
                    }
                    catch (XQERuntimeException e)
                    {
                        String errorMessage = XQEMessages.getMessage(XQEMessageKeys.ROL_InvalidNamedSetDefinition, XQEMessages.getCurrProductLocale(), new Object[] { namedSet.getName(), getName() });

                        ROLAPLog.logError("ROLAPCubes.Loader", errorMessage, e);

                        invalidNamedSets.add(namedSet);
                    }
                    finally
                    {
                        ROLAPLog.logOpEnd(LogLevel.TRACE, "ROLAPCubes.Loader", "Finished validating named set: " + namedSet.getName());
                    }
                }
                currMemberCache.removeNamedSets(invalidNamedSets);
                if (invalidNamedSets.size() > 0)
                {
                    DateTimeValue t = DataValueFactory.createTimestampValue();
                    t.set(System.currentTimeMillis());
                    setSchemaUpdatedDate(t);
                }
            }
            finally
            {
                unreserve(reservation);
                ROLAPContext.removeCurrentCubeName(needToRemoveCurrentCubeName);
            }
        }
        finally
        {
            envHelper.tearDownEnvironment();
        }
    }

    /**
     * Stores the name in brackets, so "Margin" becomes "[Margin]".
     */
    public void addInvalidCalculatedMember(IHierarchy hierarchy, String calculatedMemberName)
    {
        getMemberCacheInContext().addInvalidCalculatedMember(hierarchy, String.format("[%s]", new Object[] { calculatedMemberName }));
    }

    private Set<String> getInvalidCalculatedMembers(IHierarchy hierarchy)
    {
        return getMemberCacheInContext().getInvalidCalculatedMembers(hierarchy);
    }

    /**
     * Adds a message only when the hierarchy has at least one invalid calculated member recorded.
     */
    protected void addMessageInvalidCalculatedMembersWereRemoved(IHierarchy hierarchy)
    {
        Set<String> invalidCalculatedMembers = getInvalidCalculatedMembers(hierarchy);
        if ((invalidCalculatedMembers != null) && (!invalidCalculatedMembers.isEmpty()))
        {
            getMessages().addMessage(XQEMessageKeys.RLU_InvalidCalculatedMembersWereRemoved, invalidCalculatedMembers.toString(), hierarchy.getUniqueName());
        }
    }

    public void stop()
    {
        stop(false);
    }

    public void forceStop()
    {
        stop(true);
    }

    /**
     * A normal stop waits, within the admin wait budget, for the reservation count to reach zero;
     * on timeout or cancellation the cube goes back to RUNNING. A force stop first claims
     * isForceStopping, then cancels reservations and interrupts registered threads before moving
     * to STOPPING. After stopCubeImpl the state returns to the configured initial state even if
     * cleanup failed.
     */
    private void stop(final boolean forceStop)
    {
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());
        boolean registered = false;
        try
        {
            registered = registerCurrentThread(forceStop);

            // A disabled cube cannot be stopped; virtual cubes may be.
            checkOperationAllowed(true);
            if (forceStop)
            {
                // A false result means another force stop already owns the cube, so this one
                // returns.
                if (!registered)
                    return;
                getMessages().addMessage(XQEMessageKeys.RLU_CubeStopExecuting);
                cancelAndWaitForCurrentThreads();
            }
            ROLAPCubeStateContext cubeStateContext = new ROLAPCubeStateContext(this, forceStop);

            // When the transition is refused, for example because the cube is already stopped, a
            // force stop still reports success.
            if (!this.mStateMachine.extendedTransition(ROLAPCubeStateEnum.STOPPING, cubeStateContext))
            {
                if (forceStop)
                    getMessages().addMessage(XQEMessageKeys.RLU_CubeStopSucceeded);
                return;
            }
            try
            {
                if (!forceStop)
                {
                    getMessages().addMessage(XQEMessageKeys.RLU_CubeStopExecuting);
                    long timeLeft = ROLAPCubeManager.setUpAdminWait();
                    while (getReservationCount() != 0)
                    {
                        if (timeLeft <= 0L)
                        {
                            throw new XQERuntimeException(XQEMessageKeys.ROL_CubeLocked,
                                new ROLAPCubeNameWrapper(getName()));
                        }
                        throwExceptionIfCurrentThreadIsInterrupted();
                        timeLeft = ROLAPCubeManager.adminWait(timeLeft, this.reservationCount);
                    }
                }
            }
            catch (Throwable t)
            {
                this.mStateMachine.setState(ROLAPCubeStateEnum.RUNNING);
                throw t;
            }
            try
            {
                stopCubeImpl();
            }
            finally
            {
                this.mStateMachine.setState(this.configuration.getInitialState());
            }
            getMessages().addMessage(XQEMessageKeys.RLU_CubeStopSucceeded);
            getMetrics().recordCubeStartTime(0L);
        }
        catch (Throwable t)
        {
            getMessages().addMessage(XQEMessageKeys.RLU_CubeStopFailed, t);
            ROLAPCubeManager.handleExceptionInJMX(t);
        }
        finally
        {
            deregisterCurrentThread(forceStop, registered);
            traceContext.exit();
        }
    }

    /**
     * Refreshes the data cache through ROLAPCacheUpdater with the data strategy. Virtual cubes are
     * rejected by the pre-check, whose failure is recorded as a refresh-failed message and then
     * passed to the JMX handler.
     */
    public void clearDataCache()
    {
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());
        boolean registered = false;
        try
        {
            registered = registerCurrentThread(false);
            try
            {
                checkOperationAllowed(false);
            }
            catch (Throwable t)
            {
                getMessages().addMessage(XQEMessageKeys.RLU_DataCacheRefreshFailed, t);
                throw t;
            }
            ROLAPCacheUpdater.synchronizeUpdate(this, this.mDataCacheProcessor, ROLAPCubeAction.REFRESH_DATA_CACHE);
        }
        catch (Throwable t)
        {
            ROLAPCubeManager.handleExceptionInJMX(t);
        }
        finally
        {
            deregisterCurrentThread(false, registered);
            traceContext.exit();
        }
    }

    /**
     * After refreshing the member cache, names any shareable dimensions in a message saying they
     * were not refreshed by this operation.
     */
    public void refreshMemberCache()
    {
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());

        boolean registered = false;
        try
        {
            registered = registerCurrentThread(false);
            try
            {
                checkOperationAllowed(false);
            }
            catch (Throwable t)
            {
                getMessages().addMessage(XQEMessageKeys.RLU_MemberCacheRefreshFailed, t);
                throw t;
            }
            ROLAPCacheUpdater.synchronizeUpdate(this, this.mMemberCacheProcessor, ROLAPCubeAction.REFRESH_MEMBER_CACHE);

            ROLAPMemberCache cache = this.mMemberCacheManager.getCurrentRevision();
            List<IDimension> dims = cache.getDimensions();
            ArrayList<String> list = new ArrayList<>();
            for (IDimension dim : dims)
            {
                if (dim.isShareable())
                {
                    list.add(dim.getName());
                }
            }
            if (!list.isEmpty())
            {
                getMessages().addMessage(XQEMessageKeys.RLU_SharedDimensionsNotRefreshed, list.toString());
            }
        }
        catch (Throwable t)
        {
            ROLAPCubeManager.handleExceptionInJMX(t);
        }
        finally
        {
            deregisterCurrentThread(false, registered);
            traceContext.exit();
        }
    }

    /**
     * Marks the cube deleted, force-stops it if it is enabled, removes it from the manager and
     * releases its locks and MBean. Each step is logged to both the info and audit logs, and
     * failures are logged there too instead of being thrown.
     */
    public void delete()
    {
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());
        try
        {
            ROLAPLog.log("ROLAPCubes.Info", XQEMessages.getMessage(XQEMessageKeys.RLU_CubeDeleteBegan, XQEMessages.getCurrProductLocale()));
            ROLAPLog.logWarn("ROLAPCubes.Audit", XQEMessages.getMessage(XQEMessageKeys.RLU_CubeDeleteBegan, XQEMessages.getCurrProductLocale()));

            this.isDeleted = true;
            if (isEnabled()) {
                forceStop();
            }
            ROLAPCubeManager.getInstance().removeCube(this);
            ROLAPLog.log("ROLAPCubes.Info", XQEMessages.getMessage(XQEMessageKeys.RLU_CubeDeleteSucceeded, XQEMessages.getCurrProductLocale()));
            ROLAPLog.logWarn("ROLAPCubes.Audit", XQEMessages.getMessage(XQEMessageKeys.RLU_CubeDeleteSucceeded, XQEMessages.getCurrProductLocale()));

            release();
        }
        catch (Throwable t)
        {
            ROLAPLog.logError("ROLAPCubes.Info", XQEMessages.getMessage(XQEMessageKeys.RLU_CubeDeleteFailed, XQEMessages.getCurrProductLocale()), t);
            ROLAPLog.logError("ROLAPCubes.Audit", XQEMessages.getMessage(XQEMessageKeys.RLU_CubeDeleteFailed, XQEMessages.getCurrProductLocale()), t);
            ROLAPCubeManager.handleExceptionInJMX(t);
        }
        finally
        {
            traceContext.exit();
        }
    }

    /**
     * Rebuilds the security cache through ROLAPCacheUpdater; not allowed on virtual cubes.
     */
    public void refreshSecurity()
    {
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());
        boolean registered = false;
        try
        {
            registered = registerCurrentThread(false);
            try
            {
                checkOperationAllowed(false);
            }
            catch (Throwable t)
            {
                getMessages().addMessage(XQEMessageKeys.RLU_SecurityRefreshFailed, t);
                throw t;
            }
            ROLAPCacheUpdater.synchronizeUpdate(this, this.mSecurityCacheProcessor, ROLAPCubeAction.REFRESH_SECURITY);
        }
        catch (Throwable t)
        {
            ROLAPCubeManager.handleExceptionInJMX(t);
        }
        finally
        {
            deregisterCurrentThread(false, registered);
            traceContext.exit();
        }
    }

    /**
     * Clears the workload logs only when the cube is in a steady state; the transitional states
     * are refused with the stopping-cube error.
     */
    public void clearWorkloadLog()
    {
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());
        boolean registered = false;
        try
        {
            registered = registerCurrentThread(false);

            checkOperationAllowed(false);
            getMessages().addMessage(XQEMessageKeys.RLU_ClearWorkloadLogExecuting);
            ROLAPLog.logWarn("ROLAPCubes.Audit", XQEMessages.getMessage(XQEMessageKeys.RLU_ClearWorkloadLogExecuting, XQEMessages.getCurrProductLocale()));
            Runnable work = new Runnable()
            {
                public void run()
                {
                    ROLAPCube.this.clearWorkloadLogImpl();
                }
            };
            Set<ROLAPCubeStateEnum> set = new HashSet<>();
            set.add(ROLAPCubeStateEnum.RUNNING);
            set.add(ROLAPCubeStateEnum.DISABLED);
            set.add(ROLAPCubeStateEnum.STOPPED);
            set.add(ROLAPCubeStateEnum.PAUSED);
            if (!this.mStateMachine.testAndExecuteAtomically(set, work, new ROLAPCubeStateContext(this)))
            {
                throw new XQERuntimeException(XQEMessageKeys.ROL_CannotUseStoppingCube,
                    new ROLAPCubeNameWrapper(getName()));
            }
            getMessages().addMessage(XQEMessageKeys.RLU_ClearWorkloadLogSucceeded);
            ROLAPLog.logWarn("ROLAPCubes.Audit", XQEMessages.getMessage(XQEMessageKeys.RLU_ClearWorkloadLogSucceeded, XQEMessages.getCurrProductLocale()));
        }
        catch (Throwable t)
        {
            getMessages().addMessage(XQEMessageKeys.RLU_ClearWorkloadLogFailed, t);
            ROLAPLog.logError("ROLAPCubes.Audit", XQEMessages.getMessage(XQEMessageKeys.RLU_ClearWorkloadLogFailed, XQEMessages.getCurrProductLocale()), t);
            ROLAPCubeManager.handleExceptionInJMX(t);
        }
        finally
        {
            deregisterCurrentThread(false, registered);
            traceContext.exit();
        }
    }

    /**
     * Stops, then starts without the trigger or aggregates, and fires them once at the end, after
     * the thread is deregistered. Because this thread is already registered, the nested stop and
     * start get false from registerCurrentThread and do not remove the registration made here.
     */
    public void restart()
    {
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());
        boolean registered = false;
        try
        {
            registered = registerCurrentThread(false);

            getMessages().addMessage(XQEMessageKeys.RLU_CubeRestartExecuting);
            stop();
            start(false, false, false, false);
            getMessages().addMessage(XQEMessageKeys.RLU_CubeRestartSucceeded);
        }
        catch (Throwable t)
        {
            getMessages().addMessage(XQEMessageKeys.RLU_CubeRestartFailed, t);
            ROLAPCubeManager.handleExceptionInJMX(t);
        }
        finally
        {
            deregisterCurrentThread(false, registered);
            traceContext.exit();
        }
        fireStartupTrigger();
        loadInMemoryAggregatesAsynchronously();
    }

    /**
     * Only a RUNNING cube can be paused, and an already paused cube is left alone. The cube moves
     * to PAUSING, which refuses new reservations while still allowing releases. It then cancels
     * queries on registered reservations and waits for the count to reach zero; on timeout it
     * returns to RUNNING.
     */
    public void pause()
    {
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());
        boolean registered = false;
        try
        {
            checkOperationAllowed(true);
            if (isPaused())
                return;
            if (!isRunning()) {
                throw new XQERuntimeException(XQEMessageKeys.ROL_CubeNotRunning, getName());
            }
            registered = registerCurrentThread(false);
            // False means this thread is already inside an operation on this cube, so the pause
            // returns quietly.
            if (!registered)
                return;
            getMessages().addMessage(XQEMessageKeys.RLU_CubePauseExecuting);

            ROLAPCubeStateContext cubeStateContext = new ROLAPCubeStateContext(this);
            try
            {
                if (!this.mStateMachine.extendedTransition(ROLAPCubeStateEnum.PAUSING, cubeStateContext))
                    return;
            }
            catch (CannotAcquireLockInExclusiveModeException e)
            {
                throw new XQERuntimeException(XQEMessageKeys.ROL_CubeBusyCannotBePaused, e,
                    new ROLAPCubeNameWrapper(getName()));
            }
            try
            {
                cancelQueries();
                long timeLeft = ROLAPCubeManager.setUpAdminWait();
                while (getReservationCount() != 0)
                {
                    if (timeLeft <= 0L)
                    {
                        throw new XQERuntimeException(XQEMessageKeys.ROL_CubeLocked,
                            new ROLAPCubeNameWrapper(getName()));
                    }
                    throwExceptionIfCurrentThreadIsInterrupted();
                    timeLeft = ROLAPCubeManager.adminWait(timeLeft, this.reservationCount);
                }
            }
            catch (Throwable t)
            {
                this.mStateMachine.setState(ROLAPCubeStateEnum.RUNNING);
                throw t;
            }
            pauseImpl();

            this.mStateMachine.extendedTransition(ROLAPCubeStateEnum.PAUSED, cubeStateContext);
            getMessages().addMessage(XQEMessageKeys.RLU_CubePauseSucceeded);
        }
        catch (Throwable t)
        {
            getMessages().addMessage(XQEMessageKeys.RLU_CubePauseFailed, t);
            ROLAPCubeManager.handleExceptionInJMX(t);
        }
        finally
        {
            deregisterCurrentThread(false, registered);
            traceContext.exit();
        }
    }

    protected void pauseImpl()
    {
    }

    /**
     * A refused transition, an illegal state or an interruption all surface as a cube init
     * failure.
     */
    public void waitForStart(boolean indefinitely)
    {
        try
        {
            if (!this.mStateMachine.waitForTransition(ROLAPCubeStateEnum.STARTING,
                ROLAPCubeStateEnum.RUNNING, new ROLAPCubeStateContext(this), indefinitely))
            {
                throw new XQERuntimeException(XQEMessageKeys.ROL_CubeInitFailed, new ROLAPCubeNameWrapper(getName()));
            }
        }
        catch (IllegalStateException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_CubeInitFailed, e, new ROLAPCubeNameWrapper(getName()));
        }
        catch (InterruptedException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_CubeInitFailed, e, new ROLAPCubeNameWrapper(getName()));
        }
    }

    protected String constructDatasourceBasePath()
    {
        if (isVirtual())
        {
            return constructVirtualDatasourceBasePath(getName());
        }
    	return PATTERN.matcher("CAMID(\":\")/rolapDataSource[@name='NAME']").replaceAll(getName());
    }

    private static String constructVirtualDatasourceBasePath(String name)
    {
        return PATTERN.matcher("CAMID(\":\")/rolapVirtualDataSource[@name='NAME']").replaceAll(name);
    }

    public String getModelSearchPath()
    {
        return this.modeSearchPath;
    }

    /**
     * Cube details loaded from Content Manager: whether it is virtual, its default name, and a
     * name per locale. toString prints them as
     * [virtual:false;defaultName:Sales;names:en=Sales,fr=Ventes], with locales in HashMap order.
     */
    public static class ROLAPCubeInfo
    {
        private final boolean virtual;
        private final Map<String, String> nameMap = new HashMap<>();
        private String defaultName;

        ROLAPCubeInfo(boolean virtualCube)
        {
            this.virtual = virtualCube;
        }

        public boolean isVirtual()
        {
            return this.virtual;
        }

        public void setDefaultName(String name)
        {
            this.defaultName = name;
        }

        public String getDefaultName()
        {
            return this.defaultName;
        }

        public void setName(String locale, String name)
        {
            this.nameMap.put(locale, name);
        }

        public Map<String, String> getNameMap()
        {
            return this.nameMap;
        }

        @Override
        public String toString()
        {
            StringBuilder buf = new StringBuilder("[");
            buf.append("virtual:").append(isVirtual()).append(";");
            buf.append("defaultName:").append(getDefaultName()).append(";");
            buf.append("names:");
            boolean firstSeen = false;
            for (String locale : this.nameMap.keySet())
            {
                if (firstSeen)
                {
                    buf.append(",");
                }
                buf.append(locale).append("=").append(this.nameMap.get(locale));
                firstSeen = true;
            }
            buf.append("]");
            return buf.toString();
        }
    }

    /**
     * Queries the regular and the virtual datasource paths together, joined with " | ", and uses
     * the first result; its CM class name decides whether the cube is virtual. Each item under the
     * name property supplies one locale-to-name pair. No result returns null without logging; a CM
     * error becomes a cube init failure.
     */
    public static ROLAPCubeInfo loadCubeInfo(String cubeName)
    {
        ROLAPCubeInfo cubeInfo = null;
        try
        {
            String dataSourceBasePath = PATTERN.matcher("CAMID(\":\")/rolapDataSource[@name='NAME']").replaceAll(cubeName) + " | " + PATTERN.matcher("CAMID(\":\")/rolapVirtualDataSource[@name='NAME']").replaceAll(cubeName);

            List<CMClass> resultList = ContentManager.getProperties(dataSourceBasePath, new String[] { PropEnum.defaultName.getValue(), PropEnum.name.getValue() });

            Iterator<CMClass> it = resultList.iterator();
            if (!it.hasNext())
            {
                return null;
            }
            CMClass cls = it.next();
            cubeInfo = new ROLAPCubeInfo(cls.getCMClassName().equals("cm:rolapVirtualDataSource"));

            Element elt = cls.getPropertyAsElement(PropEnum.defaultName.getValue());
            if (elt != null)
            {
                cubeInfo.setDefaultName(elt.element("value").getText());
            }
            elt = cls.getPropertyAsElement(PropEnum.name.getValue());
            if (elt != null)
            {
                elt = elt.element("value");
                if (elt != null)
                {
                    List<Element> items = CollectionCast.uncheckedCast(elt.elements("item"));
                    for (Element anItem : items)
                    {
                        cubeInfo.setName(anItem.element("locale").getText(), anItem.element("value").getText());
                    }
                }
            }
        }
        catch (CMException e)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_CubeInitFailed, e.getCause(), new ROLAPCubeNameWrapper(cubeName));
        }
        ROLAPLog.log("ROLAPCubes.Info", "Cube information loaded: " + cubeInfo.toString());
        return cubeInfo;
    }

    /**
     * Reads the reservation from this thread's ROLAPContext, so this thread must have called
     * reserve first.
     */
    public ROLAPMemberCache getMemberCacheInContext()
    {
        ROLAPContext context = ROLAPContext.get();
        ROLAPCubeReservation res = context.getReservation(this);
        if (res == null)
        {
            throw new IllegalStateException(String.format("Cannot retrieve member cache reference, ROLAP cube \"%s\" has not been reserved.", new Object[] { getName() }));
        }
        return res.getMemberCache();
    }

    public ROLAPDataCache getDataCacheInContext()
    {
        ROLAPContext context = ROLAPContext.get();
        ROLAPCubeReservation res = context.getReservation(this);
        if (res == null)
        {
            throw new IllegalStateException(String.format("Cannot retrieve data cache reference, ROLAP cube \"%s\" has not been reserved.", new Object[] { getName() }));
        }
        return res.getDataCache();
    }

    /**
     * Returns null when the reservation has no data cache.
     */
    public IncrementManager getIncrementManagerInContext()
    {
        ROLAPDataCache dc = getDataCacheInContext();
        if (dc == null)
        {
            return null;
        }
        return dc.getIncrementManager();
    }

    /**
     * Holds the registration lock in shared mode, so a force stop, which takes it exclusively,
     * cannot slip in between the check and the put. Once a force stop is under way, new
     * registrations are cancelled.
     */
    public void registerReservation(ROLAPCubeReservation res, IExecutionEnvironment env)
    {
        acquireLock(this.registrationUniqueName, false);
        try
        {
            if (this.isForceStopping.get()) {
                throw new OperationCanceledException();
            }
            this.mReservations.put(res, env);
        }
        finally
        {
            releaseLock(this.registrationUniqueName, false);
        }
    }

    public void deregisterReservation(ROLAPCubeReservation res)
    {
        this.mReservations.remove(res);
    }

    /**
     * Builds one row per registered reservation; a missing data or security cache shows as id -1.
     */
    public TabularData getReservationInfo()
    {
        try
        {
            TabularData tds = new TabularDataSupport(this.reservationsTabularType);
            for (ROLAPCubeReservation res : this.mReservations.keySet())
            {
                int dataCacheID = -1;
                if (res.getDataCache() != null)
                {
                    dataCacheID = res.getDataCache().getID();
                }
                int securityCacheID = -1;
                if (res.getSecurityCache() != null)
                {
                    securityCacheID = res.getSecurityCache().getID();
                }
                CompositeDataSupport cds = new CompositeDataSupport(this.reservationsCompositeType,
                    RESERVATION_FIELDS, new Object[] {
                        Integer.valueOf(res.getID()), Integer.valueOf(res.getMemberCache().getID()), Integer.valueOf(dataCacheID), Integer.valueOf(securityCacheID), new Date(res.getTimestamp()) });

                tds.put(cds);
            }
            return tds;
        }
        catch (OpenDataException e)
        {
            throw new XQERuntimeException(e);
        }
    }

    /**
     * Expires every cached result set built on the released member revision, then runs maintenance
     * so the space is reclaimed.
     */
    public void onMemberCacheReleased(int memberCacheRevision)
    {
        if (null != this.resultSetCache)
        {
            IResultSetCacheVisitor visitor = new ResultSetCacheExpiringVisitor(memberCacheRevision, null);

            this.resultSetCache.visit(visitor);
            this.resultSetCache.runMaintenance();
        }
    }

    /**
     * Expires only the result sets built on this exact member and data revision pair.
     */
    public void onDataCacheReleased(int memberCacheRevision, int dataCacheRevision)
    {
        if (null != this.resultSetCache)
        {
            IResultSetCacheVisitor visitor = new ResultSetCacheExpiringVisitor(memberCacheRevision, Integer.valueOf(dataCacheRevision));

            this.resultSetCache.visit(visitor);
            this.resultSetCache.runMaintenance();
        }
    }

    /**
     * Creates a disk-backed cache in a per-cube folder under the configured root, named with the
     * escaped cube name. Encryption and the buffer pool come from the cube manager, cache events
     * go to the metrics listener, and the size limit is converted from megabytes to bytes.
     */
    private void initializeResultSetCache() throws IOException
    {
        ROLAPCubeManager cubeManager = ROLAPCubeManager.getInstance();
        StringBuilder pathBuilder = new StringBuilder(cubeManager.getConfigResultSetCacheFolder());
        pathBuilder.append(File.separatorChar).append(TraceLogManager.escapeName(getName()));
        this.resultSetCache = new IncrementAwareDiskBackedResultSetCache(this, 
            new ROLAPResultSetCacheKeyMaker(), new File(pathBuilder.toString()), 
            cubeManager.getConfigResultSetCacheEncrypted(), cubeManager.getBufferPool());
        ((DiskBackedCubeResultSetCache)this.resultSetCache).registerListener(getMetrics().getResultSetCacheListener());
        this.resultSetCache.setMaxCacheSize(1048576L * this.configuration.getResultSetCacheSizeLimit());
    }

    /**
     * Chooses which cached result sets to expire from the revisions in their keys. With member
     * revision 4 and no data revision, every key on member revision 4 expires; with member
     * revision 4 and data revision 7, only keys on (4, 7) expire. With no member revision, nothing
     * expires.
     */
    private static final class ResultSetCacheExpiringVisitor implements IResultSetCacheVisitor
    {
        private final Integer mMemberCacheRevision;
        private final Integer mDataCacheRevision;

        ResultSetCacheExpiringVisitor(Integer memberCacheRevision, Integer dataCacheRevision)
        {
            this.mMemberCacheRevision = memberCacheRevision;
            this.mDataCacheRevision = dataCacheRevision;
        }

        public IResultSetCacheVisitor.VisitorAction visit(Object cacheKey, ICachedCubeResultSet cachedResultSet, long creationTimestamp, long lastAccessTimestamp, int currentRefCount)
        {
            ROLAPResultSetCacheKey rsCacheKey = (ROLAPResultSetCacheKey)cacheKey;
            if (null == this.mMemberCacheRevision)
            {
                return IResultSetCacheVisitor.VisitorAction.CONTINUE;
            }
            if (this.mMemberCacheRevision.intValue() == rsCacheKey.getMemberCacheRevision())
            {
                if (null == this.mDataCacheRevision) 
                    return IResultSetCacheVisitor.VisitorAction.EXPIRE_AND_CONTINUE; 
                if (this.mDataCacheRevision.intValue() == rsCacheKey.getDataCacheRevision()) {
                    return IResultSetCacheVisitor.VisitorAction.EXPIRE_AND_CONTINUE;
                }
            }
            return IResultSetCacheVisitor.VisitorAction.CONTINUE;
        }
    }

    public boolean multipleHierarchySupport()
    {
        return true;
    }

    /**
     * Creates member caches through the cube and permits a new one only while fewer than two
     * member revisions exist and the data and security factories also allow it. For example, a
     * current revision plus an old one still reserved makes two, so creation waits until one is
     * compressed or released.
     */
    public final class MemberCacheFactory
        implements IROLAPCacheFactory<ROLAPMemberCache>
    {
        private static final int MAX_MEMBER_CACHE_VERSIONS = 2;
        private final ROLAPCube mCube;

        public MemberCacheFactory(ROLAPCube cube)
        {
            this.mCube = cube;
        }

        public ROLAPMemberCache create(ROLAPCacheBase parent)
        {
            return this.mCube.createMemberCache();
        }

        public boolean createAllowed()
        {
            return (ROLAPCube.this.mMemberCacheManager.getCacheNo() < 2) && (ROLAPDataCacheFactory.newCacheAllowed(this.mCube)) && (ROLAPSecurityCacheFactory.newCacheAllowed(this.mCube));
        }
    }

    /**
     * Requires a reservation in this thread's context and returns null when that reservation has
     * no security cache.
     */
    public SecurityManagerInterface getSecurityManager()
    {
        ROLAPContext context = ROLAPContext.get();
        ROLAPCubeReservation res = context.getReservation(this);
        if (res == null)
            throw new IllegalStateException(String.format("Cannot retrieve security manager because ROLAP cube \"%s\" has not been reserved.", new Object[] { getName() }));
        ROLAPSecurityCache securityCache = res.getSecurityCache();
        if (securityCache == null)
        {
            return null;
        }
        return securityCache.getSecurityManager();
    }

    public abstract ROLAPMemberCache createMemberCache();

    public abstract ROLAPDataCache createDataCache(ROLAPCacheBase parent);

    /**
     * The provider argument is not consulted; the reserved security manager is returned.
     */
    public SecurityManagerInterface getSecurityManager(Provider p)
    {
        return getSecurityManager();
    }

    public IDimension getDimension(String dimName)
    {
        return getMemberCacheInContext().getDimension(dimName);
    }

    public IDimension getDimension(int index)
    {
        return getMemberCacheInContext().getDimension(index);
    }

    public List<IDimension> getDimensions()
    {
        return getMemberCacheInContext().getDimensions();
    }

    public Object[] getDimensionsToArray(Object[] o)
    {
        return getMemberCacheInContext().getDimensionsToArray(o);
    }

    public int getDimensionIndex(IDimension d)
    {
        return getMemberCacheInContext().getDimensionIndex(d);
    }

    public int getDimensionCount()
    {
        return getMemberCacheInContext().getDimensionCount();
    }

    public void addDimension(IDimension dim)
    {
        getMemberCacheInContext().addDimension(dim);
    }

    /**
     * Builds nested JMX tables: one row per member revision, each holding its own data and
     * security cache tables. The first revision in each list is flagged as current and the rest
     * are not. It needs buildJMXCacheDiagnosticInfo to have run and gives an empty table while no
     * member cache manager exists.
     */
    public TabularData getCacheInfo()
    {
        try
        {
            TabularData tds = new TabularDataSupport(this.memberCacheTabularType);
            if (this.mMemberCacheManager != null)
            {
                List<ROLAPMemberCache> memberCacheList = this.mMemberCacheManager.getCacheRevisions();
                boolean bCurrentMemberCache = true;
                for (ROLAPMemberCache memberCache : memberCacheList)
                {
                    TabularData dataCacheTds = new TabularDataSupport(this.dataCacheTabularType);
                    List<ROLAPDataCache> dataCacheList = memberCache.getDataCacheManager().getCacheRevisions();
                    boolean bCurrentDataCache = true;
                    for (ROLAPDataCache dataCache : dataCacheList)
                    {
                        CompositeDataSupport dataCacheCds = new CompositeDataSupport(this.dataCacheCompositeType,
                                                                                     DATA_CACHE_FIELDS,
                                                                                     new Object[] {
                                                                                        Boolean.valueOf(bCurrentDataCache),
                                                                                        Integer.valueOf(dataCache.getID()),
                                                                                        Integer.valueOf(dataCache.getReservationCount()),
                                                                                        Integer.valueOf(dataCache.getSoftReservationCount()),
                                                                                        Long.valueOf(dataCache.getTupleStorageMetrics().getMisses()),
                                                                                        new Date(dataCache.getTimestamp()) });

                        dataCacheTds.put(dataCacheCds);
                        bCurrentDataCache = false;
                    }
                    TabularData securityCacheTds = new TabularDataSupport(this.securityCacheTabularType);
                    List<ROLAPSecurityCache> securityCacheList = memberCache.getSecurityCacheManager().getCacheRevisions();
                    boolean bCurrentSecurityCache = true;
                    for(ROLAPSecurityCache securityCache : securityCacheList)
                    {
                        SecManager secManager = (SecManager)securityCache.getSecurityManager();
                        SecurityLookupQueryCache lookupCache = secManager.getLookupQueryCache();
                        CompositeDataSupport securityCacheCds = new CompositeDataSupport(this.securityCacheCompositeType,
                                                                          SECURITY_CACHE_FIELDS, new Object[] {
                                                                          Boolean.valueOf(bCurrentSecurityCache),
                                                                          Integer.valueOf(securityCache.getID()),
                                                                          Integer.valueOf(securityCache.getReservationCount()),
                                                                          Integer.valueOf(securityCache.getSoftReservationCount()),
                                                                          new Date(securityCache.getTimestamp()),
                                                                          Integer.valueOf(lookupCache.getQueryCacheSize()),
                                                                          Integer.valueOf(lookupCache.getTotalCachedMemberCount())});
                        securityCacheTds.put(securityCacheCds);
                        bCurrentSecurityCache = false;
                    }
                    CompositeDataSupport cds = new CompositeDataSupport(this.memberCacheCompositeType,
                        MEMBER_CACHE_FIELDS, new Object[] {
                            Boolean.valueOf(bCurrentMemberCache), Integer.valueOf(memberCache.getID()), Integer.valueOf(memberCache.getReservationCount()), Integer.valueOf(memberCache.getSoftReservationCount()), Integer.valueOf(memberCache.getCachedMemberCount()), dataCacheTds, securityCacheTds, new Date(memberCache.getTimestamp()) });

                    tds.put(cds);
                    bCurrentMemberCache = false;
                }
            }
            return tds;
        }
        catch (OpenDataException e)
        {
            throw new XQERuntimeException(e);
        }
    }

    public List<IVariable> getVariables()
    {
        return null;
    }

    public void addMeasuresDimension()
        throws ProviderException
    {
    }

    public String[] getAdminMessages()
    {
        return getMessages().getRenderedMessages();
    }

    public void addCalculatedMember(CalculatedMember cm)
    {
        getMemberCacheInContext().addCalculatedMember(cm);
    }

    public void removeCalculatedMembers(List<ROLAPCalculatedMember> calcsToRemove)
    {
        getMemberCacheInContext().removeCalculatedMembers(calcsToRemove);
    }

    public Map getCalculatedMembers()
    {
        return getMemberCacheInContext().getCalculatedMembers();
    }

    public CalculatedMember getCalculatedMember(String memberUniqueName)
    {
        return getMemberCacheInContext().getCalculatedMember(memberUniqueName);
    }

    public ArrayList<CalculatedMember> getCalculations(IDimension d)
    {
        return getMemberCacheInContext().getCalculations(d);
    }

    public ArrayList<CalculatedMember> getCalculations(ILevel l)
    {
        return getMemberCacheInContext().getCalculations(l);
    }

    public ArrayList<CalculatedMember> getCalculations(IMember parentMember)
    {
        return getMemberCacheInContext().getCalculations(parentMember);
    }

    public void addNamedSet(INamedSet ns)
    {
    }

    public Map getNamedSets()
    {
        return getMemberCacheInContext().getNamedSets();
    }

    /**
     * Sums over all member revisions, for example two revisions holding 2 and 1 data caches give
     * 3.
     */
    public int getTotalDataCacheNo()
    {
        int count = 0;
        if (this.mMemberCacheManager != null)
        {
            List<ROLAPMemberCache> revisions = this.mMemberCacheManager.getCacheRevisions();
            for (ROLAPMemberCache cache : revisions)
            {
                count += cache.getDataCacheNo();
            }
        }
        return count;
    }

    public int getTotalSecurityCacheNo()
    {
        int count = 0;
        if (this.mMemberCacheManager != null)
        {
            List<ROLAPMemberCache> revisions = this.mMemberCacheManager.getCacheRevisions();
            for (ROLAPMemberCache cache : revisions)
            {
                count += cache.getSecurityCacheNo();
            }
        }
        return count;
    }

    /**
     * Returns the facts only when the cube's parent is a cube model; otherwise it returns null.
     */
    public static ROLAPMetaFacts getModelCubeFacts(ROLAPMetaCube cube)
    {
        ROLAPMetaFacts metaFacts = null;
        if (cube != null)
        {
            ROLAPMetaObject parent = cube.getParent();
            if (ROLAPMetaCubeModel.class.isInstance(parent))
            {
                metaFacts = ((ROLAPMetaCubeModel)parent).getFacts();
            }
        }
        return metaFacts;
    }

    /**
     * Returns true only when this call did the registering. Callers pass that result to
     * deregisterCurrentThread, so only the outermost operation on a thread removes the
     * registration.
     */
    public boolean registerCurrentThread(boolean isForceStop)
    {
        if (isForceStop)
        {
            return registerCurrentThreadAsForceStopOperation();
        }
        return registerCurrentThreadAsNonForceStopOperation();
    }

    /**
     * Taking the registration lock exclusively waits out in-flight shared registrations. The
     * compare-and-set lets only one force stop proceed; a second gets false.
     */
    private boolean registerCurrentThreadAsForceStopOperation()
    {
        acquireLock(this.registrationUniqueName, true);
        try
        {
            return this.isForceStopping.compareAndSet(false, true);
        }
        finally
        {
            releaseLock(this.registrationUniqueName, true);
        }
    }

    /**
     * During a force stop, a thread that is already registered gets OperationCanceledException
     * because it is being cancelled, while a new thread gets the stopping-cube error. A newly
     * registered thread starts with its cancellation flag cleared.
     */
    private boolean registerCurrentThreadAsNonForceStopOperation()
    {
        acquireLock(this.registrationUniqueName, false);
        try
        {
            boolean alreadyRegistered = this.currentThreads.containsKey(Thread.currentThread());
            if (this.isForceStopping.get())
            {
                if (alreadyRegistered) {
                    throw new OperationCanceledException();
                }
                throw new XQERuntimeException(XQEMessageKeys.ROL_CannotUseStoppingCube,
                    new ROLAPCubeNameWrapper(getName()));
            }
            if (!alreadyRegistered)
            {
                this.currentThreads.put(Thread.currentThread(), new AtomicBoolean(false));
            }
            return !alreadyRegistered;
        }
        finally
        {
            releaseLock(this.registrationUniqueName, false);
        }
    }

    public void deregisterCurrentThread(boolean isForceStop, boolean registered)
    {
        if (isForceStop)
            deregisterCurrentThreadAsForceStopOperation(registered);
        else
            deregisterCurrentThreadAsNonForceStopOperation(registered);
    }

    private void deregisterCurrentThreadAsForceStopOperation(boolean registered)
    {
        if (registered)
            this.isForceStopping.set(false);
    }

    /**
     * The notify wakes waitUntilCurrentThreadsExitCriticalSections to recheck whether any threads
     * remain.
     */
    private void deregisterCurrentThreadAsNonForceStopOperation(boolean registered)
    {
        if (registered)
        {
            this.currentThreads.remove(Thread.currentThread());
            ROLAPCubeManager.adminNotify(this.currentThreads);
        }
    }

    /**
     * Order: cancel each reservation's environments and invalidate the reservations, set every
     * thread's cancellation flag, interrupt the threads, then wait for them to deregister.
     */
    private void cancelAndWaitForCurrentThreads()
    {
        cancelReservations();
        cancelCurrentThreads();
        interruptCurrentThreads();
        waitUntilCurrentThreadsExitCriticalSections();
    }

    /**
     * Each reservation maps to a set of environments, and all of them are cancelled. A failure on
     * one environment is logged and the loop goes on. Unlike cancelReservations, the reservations
     * stay valid.
     */
    private void cancelQueries()
    {
        try
        {
            ROLAPLog.log("ROLAPCubes.Management", "Cancellation of queries began.");
            for (ROLAPCubeReservation res : this.mReservations.keySet())
            {
                Set<IExecutionEnvironment> envSet = (Set)this.mReservations.get(res);
                if (envSet != null)
                {
                    for (IExecutionEnvironment env : envSet)
                    {
                        try
                        {
                            env.getCancelManager().cancel();
                        }
                        catch (Throwable t)
                        {
                            ROLAPLog.logError("ROLAPCubes.Management", "Query cancel failed ", t);
                            XQEDebugLog.err.printStackTrace(t);
                        }
                    }
                }
            }
            ROLAPLog.log("ROLAPCubes.Management", "Cancellation of queries succeeded.");
        }
        catch (Throwable t)
        {
            ROLAPLog.logError("ROLAPCubes.Management", "Cancellation of queries failed.", t);

            throw XQERuntimeException.wrap(t);
        }
    }

    /**
     * Besides cancelling environments, invalidates each reservation and logs its cache ids, with
     * -1 for a cache that is missing or for a reservation that was already invalid.
     */
    private void cancelReservations()
    {
        try
        {
            ROLAPLog.log("ROLAPCubes.Management", "Cancelation of reservations began.");
            for (ROLAPCubeReservation res : this.mReservations.keySet())
            {
                Set<IExecutionEnvironment> envSet = (Set)this.mReservations.get(res);
                if (envSet != null)
                {
                    for (IExecutionEnvironment env : envSet)
                    {
                        try
                        {
                            env.getCancelManager().cancel();
                        }
                        catch (Throwable t)
                        {
                            ROLAPLog.logError("ROLAPCubes.Management", "Query cancel failed", t);
                            XQEDebugLog.err.printStackTrace(t);
                        }
                    }
                }
                int reservationID = res.getID();
                int memberCacheID = -1;
                int dataCacheID = -1;
                int securityCacheID = -1;
                if (!res.isInvalid())
                {
                    ROLAPMemberCache memberCache = res.getMemberCache();
                    if (memberCache != null)
                    {
                        memberCacheID = memberCache.getID();
                    }
                    ROLAPDataCache dataCache = res.getDataCache();
                    if (dataCache != null)
                    {
                        dataCacheID = dataCache.getID();
                    }
                    ROLAPSecurityCache securityCache = res.getSecurityCache();
                    if (securityCache != null)
                    {
                        securityCacheID = securityCache.getID();
                    }
                }
                res.invalidate();
                ROLAPLog.log("ROLAPCubes.Management", String.format("Reservation %d (memberCache=%d, dataCache=%d, securityCache=%d) was invalidated.", new Object[] { Integer.valueOf(reservationID), Integer.valueOf(memberCacheID), Integer.valueOf(dataCacheID), Integer.valueOf(securityCacheID) }));
            }
            ROLAPLog.log("ROLAPCubes.Management", "Cancelation of reservations succeeded.");
        } catch (Throwable t) {
            ROLAPLog.logError("ROLAPCubes.Management", "Cancelation of reservations failed.", t);

            throw XQERuntimeException.wrap(t);
        }
    }

    /**
     * The flags set here make throwExceptionIfCurrentThreadIsInterrupted fail at the thread's next
     * lock acquisition or wait check.
     */
    private void cancelCurrentThreads()
    {
        try
        {
            ROLAPLog.log("ROLAPCubes.Management", "Cancelation of threads began.");
            Set<Thread> threads = this.currentThreads.keySet();
            for (Thread thread : threads)
            {
                AtomicBoolean interrupted = this.currentThreads.get(thread);
                if (interrupted != null)
                {
                    interrupted.set(true);
                    ROLAPLog.log("ROLAPCubes.Management", String.format("The interrupted status of thread %d was set.", new Object[] { Long.valueOf(thread.getId()) }));
                }
            }
            ROLAPLog.log("ROLAPCubes.Management", "Cancelation of threads succeeded.");
        }
        catch (Throwable t)
        {
            ROLAPLog.logError("ROLAPCubes.Management", "Cancelation of threads failed.", t);

            throw XQERuntimeException.wrap(t);
        }
    }

    /**
     * Interrupting wakes threads blocked in waits. A null flag means the thread deregistered in
     * the meantime, so it is skipped.
     */
    private void interruptCurrentThreads()
    {
        try
        {
            ROLAPLog.log("ROLAPCubes.Management", "Interruption of threads began.");
            Set<Thread> threads = this.currentThreads.keySet();
            for (Thread thread : threads)
            {
                AtomicBoolean interrupted = this.currentThreads.get(thread);
                if (interrupted == null) {
                    continue;
                }
                try
                {
                    thread.interrupt();
                    ROLAPLog.log("ROLAPCubes.Management", String.format("Thread %d was interrupted.", new Object[] { Long.valueOf(thread.getId()) }));
                }
                catch (Throwable t)
                {
                    ROLAPLog.logError("ROLAPCubes.Management", String.format("Thread %d was not interrupted.", new Object[] { Long.valueOf(thread.getId()) }), t);
                }
            }
            ROLAPLog.log("ROLAPCubes.Management", "Interruption of threads succeeded.");
        }
        catch (Throwable t)
        {
            ROLAPLog.logError("ROLAPCubes.Management", "Interruption of threads failed.", t);

            throw XQERuntimeException.wrap(t);
        }
    }

    /**
     * Waits in 5-second steps, woken early by deregistration, until no threads remain or the cube
     * manager is shutting down.
     */
    private void waitUntilCurrentThreadsExitCriticalSections()
    {
        while (!this.currentThreads.isEmpty())
        {
            if (ROLAPLog.isOn("ROLAPCubes.Management", LogLevel.INFO)) {
                ROLAPLog.log("ROLAPCubes.Management", String.format("Waiting for interrupted threads %s to exit critical sections", new Object[] { getCurrentThreadIds() }));
            }
            ROLAPCubeManager.adminWait(5000L, this.currentThreads);
            if (!ROLAPCubeManager.getInstance().isShuttingDown())
                continue;
            if (ROLAPLog.isOn("ROLAPCubes.Management", LogLevel.ERROR)) {
                ROLAPLog.log("ROLAPCubes.Management", String.format("Ignoring threads %s that are still executing admin operations", new Object[] { getCurrentThreadIds() }));
            }
            break;
        }
    }

    /**
     * For example, threads 12 and 15 give "[12, 15]".
     */
    private String getCurrentThreadIds()
    {
        StringBuilder sb = new StringBuilder("[");
        Enumeration<Thread> threads = this.currentThreads.keys();
        while (threads.hasMoreElements())
        {
            Thread thread = threads.nextElement();
            sb.append(thread.getId());
            if (threads.hasMoreElements()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Only threads registered with this cube carry a flag, so an unregistered thread never fails
     * here.
     */
    public void throwExceptionIfCurrentThreadIsInterrupted()
    {
        AtomicBoolean interrupted = this.currentThreads.get(Thread.currentThread());
        if ((interrupted != null) && (interrupted.get())) {
            throw new OperationCanceledException();
        }
    }

    public ILocalizedString getLocalizedCaption()
    {
        return null;
    }

    public ILocalizedString getNames()
    {
        return null;
    }

    public ILocalizedString getDescriptions()
    {
        return null;
    }

    private void acquireLock(String resource, boolean exclusive)
    {
        acquireLockImpl(resource, exclusive, this.lockWaitTime);
    }

    private void acquireLock(String resource, boolean exclusive, AtomicLong waitTime)
    {
        long startTime = System.nanoTime();
        try
        {
            acquireLockImpl(resource, exclusive, waitTime.get());
        }
        finally
        {
            ROLAPCubeManager.updateRemainingWaitTime(waitTime, startTime);
        }
    }

    /**
     * The cancellation check comes first, so a cancelled thread fails before it blocks on the
     * lock.
     */
    private void acquireLockImpl(String resource, boolean exclusive, long waitTime)
    {
        throwExceptionIfCurrentThreadIsInterrupted();
        if (exclusive)
        {
            this.lockManager.acquireLockInExclusiveMode(resource, waitTime);
        }
        else
        {
            this.lockManager.acquireLockInSharedMode(resource, waitTime);
        }
    }

    private void releaseLock(String resource, boolean exclusive)
    {
        if (exclusive)
        {
            this.lockManager.releaseLockInExclusiveMode(resource);
        }
        else
        {
            this.lockManager.releaseLockInSharedMode(resource);
        }
    }

    public WorkloadLogger getWorkloadLogger()
    {
        return this.workloadLogger;
    }

    public void setWorkloadLogger(WorkloadLogger logger)
    {
        this.workloadLogger = logger;
    }

    /**
     * For example, on a system whose separator is "/", "Sales" gives "/ROLAPCubes/Sales".
     */
    public static String getRelativeWorkloadLogFolder(String cubeName)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(File.separatorChar).append("ROLAPCubes").append(File.separatorChar).append(cubeName);
        return sb.toString();
    }

    protected void validateAggregateCubes()
    {
    }

    /**
     * When the connection properties hold a "schema" entry for this cube, the schema comes from
     * that file, after loading any configured driver class. Otherwise it comes from Content
     * Manager. An IOException while reading the entry counts as having no entry.
     */
    public ROLAPMetaMdSchema loadSchema()
        throws Exception
    {
        String schemaFile = null;
        try
        {
            schemaFile = ConnectionPropertyUtilities.getPropertyValue(getName(), "schema");
        }
        catch (IOException e) {}
        ROLAPMetaMdSchema loadedSchema;
        if (schemaFile != null)
        {
            String dataSourceDriver = ConnectionPropertyUtilities.getPropertyValue(getName(), "driver");

            if ((dataSourceDriver != null) && (dataSourceDriver.length() > 0))
            {
                Class.forName(dataSourceDriver);
            }
            loadedSchema = getSchema(getName());
        }
        else
        {
            loadedSchema = getSchemaFromCM();
        }
        return loadedSchema;
    }

    /**
     * Reads the whole file as UTF-8, ending each line with the platform line separator, and parses
     * it. A cube with no "schema" entry raises an Exception.
     */
    public static ROLAPMetaMdSchema getSchema(String cubeName)
        throws Exception
    {
        ROLAPMetaMdSchema loadedSchema = null;

        String schemaFile = ConnectionPropertyUtilities.getPropertyValue(cubeName, "schema");

        String schemaString = null;
        if (schemaFile != null)
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(schemaFile)), "UTF-8"));
            StringBuilder buffer = new StringBuilder();
            String line;
            String lineSeparator = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null)
            {
                buffer.append(line).append(lineSeparator);
            }
            reader.close();
            schemaString = buffer.toString();
            if (schemaString != null)
            {
                loadedSchema = ROLAPMetaObject.parse(schemaString);
            }
            return loadedSchema;
        }
        throw new Exception("No entry found in the connection properties file for cube: " + cubeName);
    }

    /**
     * Opens a CM-trusted metadata connection at the model search path, using a copy of the bus
     * header. It reads the value of the "ROLAPSource" property under the first root namespace.
     * Escaped XML, recognized by "&lt;olap:metadata", is unescaped before parsing, and the result
     * is null when there is no root namespace.
     */
    private ROLAPMetaMdSchema getSchemaFromCM() throws Exception {
        String escapedCubeModelXML = null;
        ROLAPMetaMdSchema loadedSchema = null;

        Element biBusHeader = new BIBusEnvelope().getBIBusHeader().createCopy();

        QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
        envHelper.setRequestHeader((Element)biBusHeader.clone());
        envHelper.setInternalUse(true);
        envHelper.setUpEnvironment(true);
        ExecutionEnvironment execEnv = envHelper.getExecutionEnvironment();
        try
        {
            MetadataConnection metadataConnection = MetadataService.getInstance().getConnectionForceCMTrusted("MFW4J", getModelSearchPath(), execEnv, true);
            // Installing a new connection clears the cached datasource, so getModelDataSource
            // derives it again from this connection.
            setConnection(metadataConnection);
            this.datasource = null;

            MFWGateway mfwGateway = metadataConnection.getGateway().getGatewayImpl();

            MFWNodeHandle[] mfwHandleRootNSs = mfwGateway.query(MFWQuerySpec.create("/project/namespace[0]"));
            if ((mfwHandleRootNSs != null) && (mfwHandleRootNSs.length > 0))
            {
                MFWModelRes mfwModelRes = MFWModelRes.getInstance();
                MFWNodeHandle[] mfwHandleRolapSourceProperties = mfwGateway.findChildObjects(mfwHandleRootNSs[0], mfwModelRes.RID_property, mfwModelRes.RID_name, "ROLAPSource");

                escapedCubeModelXML = mfwGateway.getObjectPropertyValue(mfwHandleRolapSourceProperties[0], mfwModelRes.RID__Value);
            }
        }
        catch (Throwable th)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_FailedToRetrieveCubeModel, th, new ROLAPCubeNameWrapper(getName()));
        }
        finally
        {
            // The query environment is torn down before parsing; retrieval and parse failures
            // carry different message keys.
            envHelper.tearDownEnvironment();
        }

        if (escapedCubeModelXML != null) {
            try
            {
                String cubeModelXML = escapedCubeModelXML;
                if (escapedCubeModelXML.contains("&lt;olap:metadata"))
                {
                    cubeModelXML = StringEscapeUtils.unescapeXml(escapedCubeModelXML);
                }
                loadedSchema = ROLAPMetaObject.parse(cubeModelXML);
            }
            catch (Throwable t)
            {
                throw new XQERuntimeException(XQEMessageKeys.ROL_FailedToParseCubeModel, t, new ROLAPCubeNameWrapper(getName()));
            }
        }
        return loadedSchema;
    }

    /**
     * Empty hook; the cache processors, start and restart call it.
     */
    public void loadInMemoryAggregatesAsynchronously()
    {
    }

    /**
     * Reads the current revisions without a reservation and returns null when any level is
     * missing.
     */
    public ROLAPDataCache getCurrentDataCache()
    {
        ROLAPCacheManager<ROLAPMemberCache> memberCacheManager = this.mMemberCacheManager;
        if (memberCacheManager != null)
        {
            ROLAPMemberCache currentMemberCache = memberCacheManager.getCurrentRevision();
            if (currentMemberCache != null)
            {
                ROLAPCacheManager<ROLAPDataCache> dataCacheManager = currentMemberCache.getDataCacheManager();
                if (dataCacheManager != null)
                {
                    return dataCacheManager.getCurrentRevision();
                }
            }
        }
        return null;
    }

    public static TabularType getCubeListType()
    {
        return CUBE_LIST_TYPE;
    }

    /**
     * Lists the direct dependents, numbered from 0 in the map's iteration order.
     */
    public TabularData getDependentCubesMetricValues()
    {
        TabularData tds = new TabularDataSupport(CUBE_LIST_TYPE);

        int i = 0;
        for (ROLAPCube cube : this.mDependentCubes.keySet())
        {
            CompositeDataSupport cds;

            if (cube == null) {
                continue;
            }
            try
            {
                cds = new CompositeDataSupport(CUBE_NAME_TYPE, CUBE_NAME_FIELDS,
                    new Object[] { new Integer(i), cube.getName() });
            }
            catch (OpenDataException oe)
            {
                throw new XQERuntimeException(oe);
            }
            tds.put(cds);
            i++;
        }
        return tds;
    }

    /**
     * Empty source cube tables in this class.
     */
    public TabularData getSourceCubesMetricValues()
    {
        return new TabularDataSupport(CUBE_LIST_TYPE);
    }

    public TabularData getStoppedSourceCubesMetricValues()
    {
        return new TabularDataSupport(CUBE_LIST_TYPE);
    }

    /**
     * Uses the transitive dependent list and keeps only cubes that are STARTING or RUNNING. Names
     * already seen are skipped, so ordinals stay consecutive over the rows kept.
     */
    public TabularData getRunningDependentCubesMetricValues()
    {
        TabularData tds = new TabularDataSupport(CUBE_LIST_TYPE);

        ROLAPCubeManager cubeManager = ROLAPCubeManager.getInstance();
        HashSet<String> usedNames = new HashSet<>();
        int i = 0;
        for (String cubeName : this.mAllDependentCubeNamesMetricValue)
        {
            CompositeDataSupport cds;

            if (cubeName == null) {
                continue;
            }
            ROLAPCube cube = cubeManager.getCube(cubeName);
            if (((cube.getState() != ROLAPCubeStateEnum.STARTING) && (cube.getState() != ROLAPCubeStateEnum.RUNNING)) || 
                (usedNames.contains(cubeName))) {
                continue;
            }
            usedNames.add(cubeName);
            try
            {
                cds = new CompositeDataSupport(CUBE_NAME_TYPE, CUBE_NAME_FIELDS,
                    new Object[] { new Integer(i), cube.getName() });
            }
            catch (OpenDataException oe)
            {
                throw new XQERuntimeException(oe);
            }
            tds.put(cds);
            i++;
        }
        return tds;
    }

    public String getName(String locale)
    {
        return null;
    }

    private void getAllDependents(ROLAPCube cube, ArrayList<String> dependents)
    {
        for (ROLAPCube dependent : cube.getDependentCubes())
        {
            if (dependent == null) {
                continue;
            }
            getAllDependents(dependent, dependents);
            dependents.add(dependent.getName());
        }
    }

    public void acquireStateLock()
    {
        this.mStateMachine.acquireStateLock(new ROLAPCubeStateContext(this));
    }

    public void releaseStateLock()
    {
        this.mStateMachine.releaseStateLock();
    }

    public String toString()
    {
        return getName();
    }

    /**
     * Caches the first source found: the superclass's datasource when present, otherwise the first
     * datasource of the connection. It returns null when neither exists.
     */
    public IModelDataSource getModelDataSource()
    {
        if (this.datasource != null) {
            return this.datasource;
        }
        if (super.getModelDataSource() != null) {
            this.datasource = super.getModelDataSource();
        }
        else if (getConnection() != null) {
            this.datasource = getConnection().getModelDataSources().get(0);
        }
        return this.datasource;
    }

    /**
     * The caller owns the returned helper and must call tearDownEnvironment on it.
     */
    public QueryEnvironmentHelper setUpExecutionEnvironment(boolean internalUse, boolean monitorResources)
    {
        QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
        envHelper.setCMRequestExecutor(getAccountManager());
        envHelper.setInternalUse(internalUse);
        envHelper.setUpEnvironment(true, monitorResources);
        return envHelper;
    }

    /**
     * Rereads the configuration, but only the disabled flag and aggregate logging are applied to
     * the live cube.
     */
    public void updateConfiguration()
    {
        ROLAPCubeConfiguration conf = getLatestConfiguration();
        updateConfigurationDisabled(conf);
        updateConfigurationAggregateLoggingEnabled(conf);
    }

    /**
     * Stores the flag at once, but changes state only between STOPPED and DISABLED; a cube in any
     * other state keeps its state.
     */
    private void updateConfigurationDisabled(ROLAPCubeConfiguration conf)
    {
        final boolean newStateDisabled = conf.isDisabled();
        this.configuration.setDisabled(newStateDisabled);
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());
        try
        {
            Runnable work = new Runnable()
            {
                public void run()
                {
                    if (newStateDisabled)
                    {
                        if (ROLAPCube.this.mStateMachine.getState() == ROLAPCubeStateEnum.STOPPED)
                        {
                            ROLAPCube.this.mStateMachine.setState(ROLAPCubeStateEnum.DISABLED);
                            ROLAPLog.log("ROLAPCubes.Info", "Cube disabled");
                        }
                    }
                    else if (ROLAPCube.this.mStateMachine.getState() == ROLAPCubeStateEnum.DISABLED)
                    {
                        ROLAPCube.this.mStateMachine.setState(ROLAPCubeStateEnum.STOPPED);
                        ROLAPLog.log("ROLAPCubes.Info", "Cube enabled");
                    }
                }
            };
            Set<ROLAPCubeStateEnum> set = new HashSet<>();
            set.add(ROLAPCubeStateEnum.DISABLED);
            set.add(ROLAPCubeStateEnum.STOPPED);
            this.mStateMachine.testAndExecuteAtomically(set, work,
                new ROLAPCubeStateContext(this), true);
        }
        finally
        {
            traceContext.exit();
        }
    }

    /**
     * Skipped when auto aggregate optimization is On, and when the flag has not changed. The new
     * flag is stored and logging started or stopped only in RUNNING or PAUSED; in other states the
     * stored flag keeps its old value, with a warning logged for transitional states.
     */
    private void updateConfigurationAggregateLoggingEnabled(ROLAPCubeConfiguration latestConfiguration)
    {
        if (getConfigAutoAggrOptimizationEnum() == ROLAPCubeConfiguration.AutoAggrOptimization.On) {
            return;
        }
        final ROLAPCubeConfiguration finalLatestConfiguration = latestConfiguration;
        boolean wasAggregateLoggingEnabled = this.configuration.isAggregateLoggingEnabled();
        boolean isAggregateLoggingEnabled = finalLatestConfiguration.isAggregateLoggingEnabled();
        if ((!wasAggregateLoggingEnabled) && (!isAggregateLoggingEnabled)) {
            return;
        }
        if ((wasAggregateLoggingEnabled) && (isAggregateLoggingEnabled)) {
            return;
        }
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());
        try
        {
            Runnable work = new Runnable()
            {
                public void run()
                {
                    boolean isAggregateLoggingEnabled = finalLatestConfiguration.isAggregateLoggingEnabled();
                    ROLAPCube.this.configuration.setAggregateLoggingEnabled(isAggregateLoggingEnabled);
                    if (isAggregateLoggingEnabled)
                    {
                        ROLAPCube.this.getWorkloadLogger().startLogging();
                        ROLAPLog.log("ROLAPCubes.Info", "Workload logging was enabled.");
                    }
                    else
                    {
                        ROLAPCube.this.getWorkloadLogger().stopLogging();
                        ROLAPLog.log("ROLAPCubes.Info", "Workload logging was disabled.");
                    }
                }
            };
            Set<ROLAPCubeStateEnum> set = new HashSet<>();
            set.add(ROLAPCubeStateEnum.RUNNING);
            set.add(ROLAPCubeStateEnum.PAUSED);
            if (!this.mStateMachine.testAndExecuteAtomically(set, work, new ROLAPCubeStateContext(this)))
            {
                ROLAPCubeStateEnum currentCubeState = getState();
                if ((currentCubeState == ROLAPCubeStateEnum.STARTING) || (currentCubeState == ROLAPCubeStateEnum.PAUSING) || (currentCubeState == ROLAPCubeStateEnum.STOPPING))
                {
                    ROLAPLog.logWarn("ROLAPCubes.Info", String.format("Workload logging cannot be changed while the cube is in the transitional state: %s.", new Object[] { currentCubeState }));
                }
            }
        }
        finally
        {
            traceContext.exit();
        }
    }

    /**
     * Rejects every operation on a disabled cube, and rejects virtual cubes when allowedForVCs is
     * false.
     */
    protected void checkOperationAllowed(boolean allowedForVCs)
    {
        if (getState() == ROLAPCubeStateEnum.DISABLED)
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_CubeDisabled, new ROLAPCubeNameWrapper(getName()));
        }
        if ((isVirtual()) && (!allowedForVCs))
        {
            throw new XQERuntimeException(XQEMessageKeys.ROL_OperationDoesNotApplyToVirtualCubes);
        }
    }

    /**
     * The first element of each row is the key and the rest are its values, so {"a","x","y"} gives
     * a → [x, y]. Rows that are empty or have a null key are dropped, and the map is installed
     * only when it is not empty.
     */
    void setParameters(RequestEnvironment reqEnv, String[][] parameterMap)
    {
        if (parameterMap != null)
        {
            ParameterMapCM parMap = new ParameterMapCM(reqEnv);
            Map<String, ArrayList<String>> map = new HashMap<>();
            for (String[] val : parameterMap)
            {
                ArrayList<String> value = new ArrayList<>();
                for (int i = 0; i < val.length; i++)
                {
                    if (i != 0)
                    {
                        value.add(val[i]);
                    }
                }
                if ((val.length != 0) && (val[0] != null))
                {
                    map.put(val[0], value);
                }
            }
            if (map.size() != 0)
            {
                parMap.setParameterMap(map);
                reqEnv.getExecutionEnvironment().getMultiRequestContext().setCMMap(parMap);
            }
        }
    }

    /**
     * Loads the next data increment, with strTID passed on to the increment manager. At most two
     * calls proceed concurrently, and a third gets the cancelled message; the counter is lowered
     * in finally for every call. The returned text is chosen from the latest increment metrics,
     * and it is null when the load fails.
     */
    public String incrementallyLoad(final String strTID)
    {
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());
        String returnMsg = null;
        boolean registered = false;
        try
        {
            int numCurrentlyExecutingRequests = this.loadNextIncrementCount.incrementAndGet();
            if (numCurrentlyExecutingRequests <= 2)
            {
                registered = registerCurrentThread(false);

                checkOperationAllowed(false);
                getMessages().addMessage(XQEMessageKeys.RLU_LoadNextIncrementExecuting);
                ROLAPLog.logWarn("ROLAPCubes.Audit", XQEMessages.getMessage(XQEMessageKeys.RLU_LoadNextIncrementExecuting, XQEMessages.getCurrProductLocale()));

                Runnable work = new Runnable()
                {
                    public void run()
                    {
                        ROLAPCube.this.incrementallyLoadImpl(strTID);
                    }
                };
                Set<ROLAPCubeStateEnum> set = new HashSet<>();
                set.add(ROLAPCubeStateEnum.RUNNING);
                set.add(ROLAPCubeStateEnum.PAUSED);
                if (!this.mStateMachine.testAndExecuteAtomically(set, work, new ROLAPCubeStateContext(this)))
                {
                    throw new XQERuntimeException(XQEMessageKeys.ROL_CubeNotRunning,
                        new ROLAPCubeNameWrapper(getName()));
                }
                IncrementMetrics im = getLastestIncrementMetrics();
                if (im != null)
                {
                    if (im.didIncrementHaveNewData())
                    {
                        returnMsg = XQEMessages.getMessage(XQEMessageKeys.RLU_LoadNextIncrementHadNewValues, XQEMessages.getCurrProductLocale(), new Object[] { im.getTID() });

                        getMessages().addMessage(XQEMessageKeys.RLU_LoadNextIncrementHadNewValues, im.getTID());
                    }
                    else if (strTID != null)
                    {
                        returnMsg = XQEMessages.getMessage(XQEMessageKeys.RLU_LoadNextIncrementHadNoNewValues_CallerSpecifiedTID, XQEMessages.getCurrProductLocale(), new Object[] { im.getTID(), im.getPreviousTid() });

                        getMessages().addMessage(XQEMessageKeys.RLU_LoadNextIncrementHadNoNewValues_CallerSpecifiedTID, im.getTID(), im.getPreviousTid());
                    }
                    else
                    {
                        returnMsg = XQEMessages.getMessage(XQEMessageKeys.RLU_LoadNextIncrementHadNoNewValues_SystemSpecifiedTID, XQEMessages.getCurrProductLocale(), new Object[] { im.getPreviousTid() });

                        getMessages().addMessage(XQEMessageKeys.RLU_LoadNextIncrementHadNoNewValues_SystemSpecifiedTID, im.getPreviousTid());
                    }
                }
                else
                {
                    returnMsg = XQEMessages.getMessage(XQEMessageKeys.RLU_LoadNextIncrementSucceeded, XQEMessages.getCurrProductLocale());
                    getMessages().addMessage(XQEMessageKeys.RLU_LoadNextIncrementSucceeded);
                }
            }
            else
            {
                returnMsg = XQEMessages.getMessage(XQEMessageKeys.RLU_LoadNextIncrementCancelled, XQEMessages.getCurrProductLocale());

                getMessages().addMessage(XQEMessageKeys.RLU_LoadNextIncrementCancelled);
            }
            ROLAPLog.logWarn("ROLAPCubes.Audit", returnMsg);
        }
        catch (Throwable t)
        {
            getMessages().addMessage(XQEMessageKeys.RLU_LoadNextIncrementFailed, t);
            ROLAPLog.logError("ROLAPCubes.Audit", XQEMessages.getMessage(XQEMessageKeys.RLU_LoadNextIncrementFailed, XQEMessages.getCurrProductLocale()), t);
            ROLAPCubeManager.handleExceptionInJMX(t);
        }
        finally
        {
            this.loadNextIncrementCount.decrementAndGet();
            deregisterCurrentThread(false, registered);
            traceContext.exit();
        }
        return returnMsg;
    }

    /**
     * Uses its own execution environment and reservation, and loads through the reserved data
     * cache's increment manager; with no data cache or manager it does nothing.
     */
    private void incrementallyLoadImpl(String strTID)
    {
        try
        {
            ROLAPCubeReservation res = null;
            QueryEnvironmentHelper envHelper = setUpExecutionEnvironment(false, false);
            try
            {
                res = reserve();
                ROLAPDataCache dataCache = res.getDataCache();
                if (dataCache != null)
                {
                    IncrementManager im = dataCache.getIncrementManager();
                    if (im != null)
                    {
                        im.loadNextIncrement(dataCache, strTID);
                    }
                }
            }
            finally
            {
                if (res != null)
                {
                    unreserve(res);
                }
                envHelper.tearDownEnvironment();
            }
        }
        catch (InterpreterException e)
        {
            throw new XQERuntimeException(e);
        }
    }

    public IncrementMetrics getLastestIncrementMetrics()
    {
        IncrementMetrics metrics = null;
        ROLAPDataCache currentDataCache = getCurrentDataCache();
        if (currentDataCache != null)
        {
            IncrementManager im = currentDataCache.getIncrementManager();
            if (im != null) {
                metrics = im.getLastMetrics();
            }
        }
        return metrics;
    }

    /**
     * Takes the smaller of the current increment id and the oldest id still held by a valid
     * reservation. For example, current 9 with reservations on 5 and 7 gives 5; with neither
     * source available the result is 0.
     */
    public int getOldestPossibleIncrementId()
    {
        int oldestIncrementId = Integer.MAX_VALUE;
        ROLAPDataCache currentDataCache = getCurrentDataCache();
        if (currentDataCache != null)
        {
            IncrementManager im = currentDataCache.getIncrementManager();
            if (im != null)
            {
                oldestIncrementId = im.getCurrentIncrementID();
            }
        }
        int oldestUsedIncrementId = getOldestActiveIncrementId();
        if (oldestUsedIncrementId >= 0)
        {
            oldestIncrementId = Math.min(oldestIncrementId, oldestUsedIncrementId);
        }
        if (oldestIncrementId == Integer.MAX_VALUE)
        {
            oldestIncrementId = 0;
        }
        return oldestIncrementId;
    }

    /**
     * Returns -1 when there is no valid reservation.
     */
    public int getOldestActiveIncrementId()
    {
        int oldestIncrementId = Integer.MAX_VALUE;
        for (ROLAPCubeReservation reservation : this.mReservations.keySet()) {
            if (!reservation.isInvalid())
            {
                oldestIncrementId = Math.min(oldestIncrementId, reservation.getIncrementID());
            }
        }
        if (oldestIncrementId == Integer.MAX_VALUE)
        {
            oldestIncrementId = -1;
        }
        return oldestIncrementId;
    }

    /**
     * Runs only when security audit logging is on. It builds an environment acting as userName by
     * resetting the request PAC and setting the user's name and a user name parameter. The audit
     * flag is set on the current security manager before reserving, and the view restriction audit
     * text is logged.
     */
    public void auditUserSecurity(String userName)
    {
        if (!ROLAPLog.isOn("ROLAPCubes.SecurityAudit", LogLevel.INFO))
        {
            return;
        }
        TraceContext traceContext = TraceContext.enter();
        traceContext.addAttribute("rolapCube", getName());

        boolean registered = false;
        try
        {
            registered = registerCurrentThread(false);

            QueryEnvironmentHelper envHelper = setUpExecutionEnvironment(false, false);
            try
            {
                RequestEnvironment reqEnv = envHelper.getRequestEnvironment();
                reqEnv.resetRequestPAC();
                ICMUser user = ContentManager.getUser(reqEnv);
                user.setName(userName);
                String[][] parameterMap = {
                    { "account.personalInfo.userName", userName } };

                user.getParameterMap().clear();
                ArrayList<String> values = new ArrayList<>();
                values.add(parameterMap[0][1]);
                user.getParameterMap().put(parameterMap[0][0], values);
                setParameters(reqEnv, parameterMap);
                ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(reqEnv.getExecutionEnvironment());
                try
                {
                    SecManager secManager = (SecManager)getCurrentSecurityManager();
                    secManager.setIsSecurityAudit(true);
                    ROLAPCubeReservation res = reserve();
                    try
                    {
                        SecViewCombinationRestriction viewCombinationRestriction = secManager.getViewCombinationRestriction();
                        String auditString = "Security audit for user: " + userName + "\n";
                        if (viewCombinationRestriction != null)
                            auditString = auditString + viewCombinationRestriction.getAuditString();
                        else
                            auditString = auditString + "No restrictions found.\n";
                        ROLAPLog.log("ROLAPCubes.SecurityAudit", auditString);
                    }
                    finally
                    {
                        unreserve(res);
                    }
                }
                finally
                {
                    executionEnvironmentContext.exit();
                }
            }
            finally
            {
                envHelper.tearDownEnvironment();
            }
        }
        catch (Throwable t)
        {
            ROLAPCubeManager.handleExceptionInJMX(t);
        }
        finally
        {
            deregisterCurrentThread(false, registered);
            traceContext.exit();
        }
    }

    /**
     * Runs maintenance with 0.0 on the cubelet and aggregate storages, and trims increment history
     * unless an increment load is in progress. It then maintains the member cache manager and the
     * current data cache manager.
     */
    public void maintain()
    {
        ROLAPDataCache dataCache = getCurrentDataCache();
        if (dataCache != null)
        {
            IBlockTupleStorage cubeletStorage = dataCache.getBlockTupleStorage();
            if (cubeletStorage != null) {
                cubeletStorage.maintain(0.0D);
            }
            IBlockTupleStorage aggregateStorage = dataCache.getAggregateStorage();
            if (aggregateStorage != null) {
                aggregateStorage.maintain(0.0D);
            }
            IncrementManager im = dataCache.getIncrementManager();
            if ((im != null) && (!im.isIncrementLoadInProgress())) {
                im.maintainIncrementHistory(dataCache);
            }
        }
        if (this.mMemberCacheManager != null)
        {
            this.mMemberCacheManager.maintain();

            ROLAPMemberCache currentMemberCache = this.mMemberCacheManager.getCurrentRevision();
            if (currentMemberCache != null)
            {
                ROLAPCacheManager<ROLAPDataCache> dataCacheManager = currentMemberCache.getDataCacheManager();
                if (dataCacheManager != null) {
                    dataCacheManager.maintain();
                }
            }
        }
    }

    public void setRootMeasureFolder(ROLAPFolder measureFolder)
    {
        this.rootMeasureFolder = measureFolder;
    }

    public ROLAPFolder getRootMeasureFolder()
    {
        return this.rootMeasureFolder;
    }

    public ROLAPAccessAccountManager getAccountManager() {
        return this.mAccountManager;
    }

    public ICube.CubeTypeEnum getType()
    {
        return ICube.CubeTypeEnum.ROLAP;
    }
}
