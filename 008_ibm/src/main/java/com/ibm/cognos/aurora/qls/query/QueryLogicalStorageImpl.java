/*
 * Builds and runs the query service: initialize stores the Properties, requires the data and temp
 * directory keys, creates an aurora/qls folder under each, optionally loads the PMTA bridge,
 * registers the configured data providers, and then creates the local data repository, waypoint
 * manager, planner and worker pool. Queries run through queryImpl, which picks a view executor for
 * each view by data source type, while the caller's session is held in LocalSessionContext. query
 * calls queryImpl directly and queryAsync hands an AsyncQuery to the worker pool. Every session
 * this object creates is tracked and terminated by terminate, which tears the components down one
 * by one. Most getters return null until initialize has run.
 */
package com.ibm.cognos.aurora.qls.query;
import com.ibm.norbevia.aurora.qls.query.AsyncQuery;
import com.ibm.norbevia.aurora.qls.query.QueryContext;

import com.ibm.cognos.aurora.api.model.IAssociativeModel;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModelFactory;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.pmta_bridge.IPMTABridge;
import com.ibm.cognos.aurora.api.pmta_bridge.PMTABridgeException;
import com.ibm.cognos.aurora.api.pmta_bridge.PMTABridgeFactory;
import com.ibm.cognos.aurora.api.query.IAsyncQuery;
import com.ibm.cognos.aurora.api.query.IAsyncQueryCallback;
import com.ibm.cognos.aurora.api.query.ICancelManager;
import com.ibm.cognos.aurora.api.query.ICancelable;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.ISession;
import com.ibm.cognos.aurora.api.query.LocalSessionContext;
import com.ibm.cognos.aurora.api.query.OperationCanceledException;
import com.ibm.cognos.aurora.api.query.data.IResultset;
import com.ibm.cognos.aurora.api.query.provider.IProviderManager;
import com.ibm.cognos.aurora.api.query.provider.connection.IConnectionPoolManager;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionalDataProvider;
import com.ibm.cognos.aurora.api.query.queryspec.IQuerySpecification;
import com.ibm.cognos.aurora.api.query.queryspec.IView;
import com.ibm.cognos.aurora.api.query.queryspec.QuerySpecNodeFactory;
import com.ibm.cognos.aurora.api.smd.kb.IConceptInventory;
import com.ibm.cognos.aurora.api.storage.data.ILocalDataRepository;
import com.ibm.cognos.aurora.api.storage.waypoint.IWaypointStorageManager;
import com.ibm.cognos.aurora.core.graph.api.IGraph;
import com.ibm.cognos.aurora.core.graph.impl.mem.InMemoryGraph;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LogAction;
import com.ibm.cognos.aurora.core.logging.LogDataHelper;
import com.ibm.cognos.aurora.core.logging.LogEventHelper;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.core.logging.ObjectType;
import com.ibm.cognos.aurora.core.logging.Operation;
import com.ibm.cognos.aurora.core.logging.Status;
import com.ibm.cognos.aurora.core.logging.event.AuditLogBaseEvent;
import com.ibm.cognos.aurora.core.logging.event.PerfLogEvent;
import com.ibm.cognos.aurora.core.util.ConfigHelper;
import com.ibm.norbevia.aurora.core.util.ObservableResourceTracker;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.model.GraphBackedAssociativeModel;
import com.ibm.cognos.aurora.qls.model.physical.PhysicalModelFactory;
import com.ibm.norbevia.aurora.qls.query.execution.ViewExecutor;
import com.ibm.cognos.aurora.qls.query.execution.olap.TM1ViewExecutor;
import com.ibm.cognos.aurora.qls.query.execution.relational.PivotViewExecutor;
import com.ibm.cognos.aurora.qls.query.planner.QueryPlanner;
import com.ibm.cognos.aurora.qls.query.provider.ProviderManager;
import com.ibm.cognos.aurora.qls.query.provider.connection.ConnectionPoolManager;
import com.ibm.cognos.aurora.qls.query.queryspec.QuerySpecNodeFactoryImpl;
import com.ibm.cognos.aurora.qls.storage.data.LocalDataRepositoryImpl;
import com.ibm.cognos.aurora.qls.storage.waypoint.AbstractWaypointStorageManager;
import com.ibm.cognos.aurora.qls.storage.waypoint.mem.InMemoryWaypointStorageManager;
import com.ibm.norbevia.aurora.qls.util.WorkerPool;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * This class represents the implementation class of the QLS component.
 */
public class QueryLogicalStorageImpl implements IQueryLogicalStorage
{
	/**
	 * Number of seconds terminate waits for the worker pool to finish before it forces
	 * shutdownNow.
	 */
	private static final long WORKERS_SHUTDOWN_TIMEOUT = 30; //second
	
	/**
	 * Local reference to ILogger for logging
	 */
	private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls");

	/**
	 * Factory for model physical elements
	 */
	private final IPhysicalModelFactory mPhysModelFactory;
	
	/**
	 * Configuration properties
	 */
	private Properties mConfig;

	/**
	 * ProviderManager instance
	 */
	private IProviderManager mProviderManager;

	/**
	 * Created in initialize and shut down near the end of terminate, after the provider manager
	 * has been disposed.
	 */
	private IConnectionPoolManager mConnectionPoolManager;

	/**
	 * LocalDataRepository instance
	 */
	private LocalDataRepositoryImpl mLocalDataRepo;

	/**
	 * WaypointStorageManager instance
	 */
	private AbstractWaypointStorageManager mWaypointStorageMan;

	/**
	 * QueryPlanner instance
	 */
	private QueryPlanner mPlanner;

	/**
	 * Instance for communicating with the PMTA
	 */
	private IPMTABridge mPMTABridge;

	/**
	 * Null until initialize; queryAsync throws IllegalStateException while it is null or shut
	 * down.
	 */
	private WorkerPool mQueryWorkers;

	/**
	 * Sessions from both createSession overloads are added here; terminate calls terminate on each
	 * and then clears the tracker.
	 */
	private final ObservableResourceTracker<ISession> sessions = new ObservableResourceTracker<>();
	
	
	/**
	 * Constructor
	 */
	public QueryLogicalStorageImpl() {
		// The only component built by the constructor, so getPhysicalModelFactory works before
		// initialize while the other component getters return null.
		mPhysModelFactory = new PhysicalModelFactory(this);
	}

	/**
	 * The order matters: mConfig must be set before the directory helpers run, because
	 * getTempDirPath and getDataDirPath read it. A missing required key or a directory that cannot
	 * be created aborts with QLSRuntimeException. A failed bridge load or provider registration is
	 * only logged, so initialize still completes.
	 */
	public void initialize(Properties cfg) {
		PerfLogEvent perfEvent = null;
		if (logger.isPerfDebugEnabled()) {
			perfEvent = logger.startPerfDebug(getClass().getName(), "initialize", "Starting initialization of QueryLogicalStorageImpl");
		}
		if (logger.isInfoEnabled()) {
			logger.info("Initializing QLS with configuration: " + cfg.toString(), getClass().getName() + "::initialize()");
		}

		mConfig = cfg;
		
		// Both keys are checked before any directory is touched, so a missing key fails before
		// anything is written to disk.
		if (null == mConfig.getProperty("aurora.data_dir")) {
			throwConfigurationMissing("aurora.data_dir");
		}

		if (null == mConfig.getProperty("aurora.temp_dir")) {
			throwConfigurationMissing("aurora.temp_dir");
		}

		// A forceMkdir failure is logged and rethrown wrapped in QLSRuntimeException, which stops
		// initialize before providers or the worker pool exist.
		initializeTempDirectory();
		initializeDataDirectory();

		// Load PMTA Bridge if available and configured
		boolean pmtaEnabled = "true".equals(mConfig.getProperty("aurora.qls.pmta.enabled"));

		if (pmtaEnabled) {
			// If the key is present, the directory must exist. Its path is copied into a JVM-wide
			// system property before the bridge factory is called.
			if (mConfig.containsKey("aurora.qls.pmta.embedded_tm1_dir")) {
				String path = mConfig.getProperty("aurora.qls.pmta.embedded_tm1_dir");
				if (!new File(path).exists()) {
					throw new QLSRuntimeException(QLSMessageKeys.CFG_PMTAEmbeddedTM1DirMissing, path);
				}
				
				System.setProperty("embedded.tm1.location", mConfig.getProperty("aurora.qls.pmta.embedded_tm1_dir"));	
			}
			
			try {
				PMTABridgeFactory bridgeFactory = new PMTABridgeFactory();
				mPMTABridge = bridgeFactory.newInstance();

				if (logger.isInfoEnabled()) {
					logger.info("PMTA Bridge was loaded", getClass().getName() + "::initialize()");
				}
			} catch (PMTABridgeException ex) {
				if (logger.isWarnEnabled()) {
					logger.warn("PMTA Bridge could not be loaded", getClass().getName() + "::initialize()", ex);
				}
			}
		} else {
			if (logger.isInfoEnabled()) {
				logger.info("PMTA Bridge is not enabled", getClass().getName() + "::initialize()");
			}
		}

		mConnectionPoolManager = new ConnectionPoolManager();
		mProviderManager = new ProviderManager(this);

		// Only the keys "monetdb" and "tm1" are acted on; any other entry in the list is ignored.
		List<String> expectedProviders = ConfigHelper.getList(mConfig, "aurora.qls.providers");

		// register MonetDB provider if configured and loadable
		if (expectedProviders.contains("monetdb")) {
			try {
				mProviderManager.registerDataProvider("monetdb", "com.ibm.cognos.aurora.qls.query.provider.relational.monetdb.MonetDBDataProvider", mConfig);
			} catch (Throwable ex) {
				logger.error("Failed to load MonetDB data provider", getClass().getName() + "::initialize()", ex);
			}
		}

		// register TM1 provider if configured and loadable
		if (expectedProviders.contains("tm1")) {
			try {
				mProviderManager.registerDataProvider("tm1", "com.ibm.cognos.aurora.qls.query.provider.olap.tm1.TM1DataProvider", mConfig);
			} catch (Throwable ex) {
				logger.error("Failed to load TM1 data provider", getClass().getName() + "::initialize()", ex);
			}
		}
			
		// The repository and the waypoint manager both receive this instance and are initialized
		// straight after construction.
		mLocalDataRepo = new LocalDataRepositoryImpl(this);
		mLocalDataRepo.initialize();

		mWaypointStorageMan = new InMemoryWaypointStorageManager(this);
		mWaypointStorageMan.initialize();

		mPlanner = new QueryPlanner();
		
		// The pool is created last, so queryAsync keeps rejecting calls until initialize has
		// almost finished.
		mQueryWorkers = new WorkerPool("QLS-QueryWorkers");

		if (logger.isInfoEnabled()) {
			logger.info("QLS was initialized", getClass().getName() + "::initialize()");
		}
		
		logger.auditSystemEvent(LogEventHelper.createStartServiceEvent(ObjectType.QLSSERVICE, Status.SUCCESS));
		
		if (perfEvent != null) {
			logger.stopPerfDebug(perfEvent, "Finished initialization of QueryLogicalStorageImpl");
		}
	}

	/**
	 * The pool is shut down first so that queued queries stop before the planner, storage,
	 * providers, connections and bridge they use are disposed. Each step has its own try block and
	 * null check, so one failure is logged without skipping the rest, and terminate also works
	 * after a partial initialize.
	 */
	public void terminate() {
		if (logger.isInfoEnabled()) {
			logger.info("Terminating QLS", getClass().getName() + "::terminate()");
		}

		try {
			if (null != mQueryWorkers) {
				mQueryWorkers.shutdown();
				
				// Waits up to WORKERS_SHUTDOWN_TIMEOUT (30) seconds. On timeout, shutdownNow
				// returns the tasks that never started, and each one that is ICancelable is
				// canceled.
				if (!mQueryWorkers.awaitTermination(WORKERS_SHUTDOWN_TIMEOUT, TimeUnit.SECONDS)) {
					logger.error("Query Worker Pool is taking too long to shutdown cleanly - forcing it!", getClass().getName() + "::terminate()");
					
					List<Runnable> remainingWorks = mQueryWorkers.shutdownNow();
					for (Runnable r : remainingWorks) {
						if (r instanceof ICancelable) {
							((ICancelable) r).cancel();
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Failed to shutdown Query Worker Pool", getClass().getName() + "::terminate()", ex);
		}
		
		try {
			if (null != mPlanner) {
				mPlanner.dispose();
			}
		} catch (Exception ex) {
			logger.error("Failed to dispose of Query Planner", getClass().getName() + "::terminate()", ex);
		}
		
		try {
			if (null != mWaypointStorageMan) {
				mWaypointStorageMan.dispose();
			}
		} catch (Exception ex) {
			logger.error("Failed to dispose of Waypoint Storage Manager", getClass().getName() + "::terminate()", ex);
		}

		try {
			if (null != mLocalDataRepo) {
				mLocalDataRepo.dispose();
			}
		} catch (Exception ex) {
			logger.error("Failed to dispose of Local Data Repository", getClass().getName() + "::terminate()", ex);
		}

		try {
			if (null != mProviderManager) {
				mProviderManager.dispose();
			}
		} catch (Exception ex) {
			logger.error("Failed to dispose of Provider Manager", getClass().getName() + "::terminate()", ex);
		}

		try {
			if (null != mConnectionPoolManager) {
				mConnectionPoolManager.shutdown();
			}
		} catch (Exception ex) {
			logger.error("Failed to shut down Connection Pool Manager", getClass().getName() + "::terminate()", ex);
		}

		try {
			if (null != mPMTABridge) {
				mPMTABridge.dispose();
			}
		} catch (Exception ex) {
			logger.error("Failed to dispose of PMTA Bridge", getClass().getName() + "::terminate()", ex);
		}

		try {
			// An exception from any session's terminate ends the loop and skips clear; it is then
			// logged.
			for (ISession session : sessions.getResources()) {
				session.terminate();
			}
			sessions.clear();
		} catch (Exception ex) {
			logger.error("Failed to dispose of Sessions", getClass().getName() + "::terminate()", ex);
		}
		
		if (logger.isInfoEnabled()) {
			logger.info("QLS was terminated", getClass().getName() + "::terminate()");
		}
		
		logger.auditSystemEvent(LogEventHelper.createStopServiceEvent(ObjectType.QLSSERVICE, Status.SUCCESS));
	}

	@Override
	public Properties getConfigurationProperties() {
		return mConfig;
	}

	@Override
	public String getTempDirPath() {
		// Both path getters append aurora/qls to the absolute form of the configured base
		// directory; for example, a temp_dir of /tmp gives /tmp/aurora/qls on a Unix file system.
		// They read mConfig, so they depend on initialize having stored it.
		File baseTempDir = new File(ConfigHelper.getString(mConfig, "aurora.temp_dir"));
		return FilenameUtils.concat(baseTempDir.getAbsolutePath(), "aurora/qls");
	}

	@Override
	public String getDataDirPath() {
		File baseDataDir = new File(ConfigHelper.getString(mConfig, "aurora.data_dir"));
		return FilenameUtils.concat(baseDataDir.getAbsolutePath(), "aurora/qls");
	}

	public IConnectionPoolManager getConnectionPoolManager() {
		return mConnectionPoolManager;
	}

	@Override
	public IProviderManager getProviderManager() {
		return mProviderManager;
	}

	public IAssociativeModel createModel(IConceptInventory ci) {
		if (logger.isDebugEnabled()) {
			logger.debug("Creating model", getClass().getName() + "::createModel()");
		}

		// Each call gets its own empty in-memory graph, so models never share graph state.
		IGraph graph = new InMemoryGraph();

		GraphBackedAssociativeModel model = new GraphBackedAssociativeModel(this, graph);
		model.setConceptInventory(ci);

		return model;
	}
	
	/**
	 * Builds the model the same way as createModel, then fills it with loadFrom; an IOException
	 * from loadFrom propagates before the perf event is stopped.
	 */
	public IAssociativeModel loadModel(IConceptInventory ci, String path) throws IOException {
		PerfLogEvent event = null;
		if (logger.isPerfDebugEnabled()) {
			event = logger.startPerfDebug(getClass().getName(), "loadModel", "Start loading model");
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Loading Model from " + path, getClass().getName() + "::loadModel()");
		}
		
		IGraph graph = new InMemoryGraph();

		GraphBackedAssociativeModel model = new GraphBackedAssociativeModel(this, graph);
		model.setConceptInventory(ci);
		
		model.loadFrom(path);
		
		if (event != null) {
			logger.stopPerfDebug(event, "Finish loading model");
		}
		
		return model;
	}

	@Override
	public ILocalDataRepository getLocalDataRepository() {
		return mLocalDataRepo;
	}

	public IWaypointStorageManager getWaypointStorageManager() {
		return mWaypointStorageMan;
	}
	
	/**
	 * Runs on the caller's thread with no cancel manager, so the cancellation check in queryImpl
	 * never fires.
	 */
	public IResultset[] query(IQuerySpecification specification, ISession userSession) {
		return queryImpl(specification, userSession, null);
	}
	
	/**
	 * Returns as soon as the AsyncQuery is handed to the pool; the query itself runs on a pool
	 * thread, and the caller tracks it through the returned handle and the callback.
	 */
	public IAsyncQuery queryAsync(IQuerySpecification specification, ISession userSession, IAsyncQueryCallback callback) {
		if (null == mQueryWorkers || mQueryWorkers.isShutdown()) {
			throw new IllegalStateException("Query Worker Pool was shutdown");
		}
					
		AsyncQuery asyncQuery = new AsyncQuery(this, specification, userSession, callback);
		
		PerfLogEvent perfEvent = null;
		if (logger.isPerfDebugEnabled()) {
			perfEvent = logger.startPerfDebug(getClass().getName(), "queryAsync", "Invoking execute(asyncQuery)", LogAction.CALL);
		}
		
		mQueryWorkers.execute(asyncQuery);
		
		if (perfEvent != null) {
			logger.stopPerfDebug(perfEvent, "Finshed execute(asyncQuery)", LogAction.RETURN);
		}
		
		return asyncQuery; 
	}
	
	/**
	 * Produces one resultset per view, at the same index as the view. The session stays in
	 * LocalSessionContext for the whole loop and is reset to null in finally, even on failure.
	 * Cancellation is checked only before each view starts. A specification with no views returns
	 * an empty array.
	 */
	public IResultset[] queryImpl(IQuerySpecification spec, ISession userSession, ICancelManager cm) {
		List<IView> views = spec.getViews();

		IResultset[] results = new IResultset[views.size()];
		
		LocalSessionContext.set(userSession);
		
		try {
			for (int i = 0; i < results.length; ++i) {
				if (null != cm && cm.isCanceled()) {
					throw new OperationCanceledException();
				}
	
				IView view = views.get(i);
	
				IPhysicalModel physicalModel = view.findPhysicalModel();
	
				// A view without a physical model aborts the whole query, and the results already
				// built are disposed.
				if (null == physicalModel) {
					throw new QLSRuntimeException(QLSMessageKeys.MOD_ReferencedPhysicalModelNotFound);
				}
	
				IDataSource ds = physicalModel.getDataSource();
	
				// Each view gets a fresh QueryContext; it is terminated here only when this view's
				// execution throws.
				QueryContext queryContext = new QueryContext(userSession, cm);
				try {
					ViewExecutor executor = null;
	
					// based on the datasource type instantiate a suitable view executor
					switch (ds.getType()) {
						case DIMENSIONAL:
							executor = new TM1ViewExecutor(this, mPlanner, spec, queryContext);
							break;
	
						case RELATIONAL:
							executor = new PivotViewExecutor(this, mPlanner, spec, queryContext);
							break;
	
						default:
							throw new QLSRuntimeException(QLSMessageKeys.PRV_UnsupportedDatasourceType, ds.getType().name());
					}
	
					if (logger.isAuditDebugEventEnabled()) {
						logger.auditDebugEvent(new AuditLogBaseEvent("", "", "", Operation.QUERY, 
								LogDataHelper.createFreeTextLogData(view.toString())));
					}
					
					PerfLogEvent perfEvent = null;
					if (logger.isPerfDebugEnabled()) {
						perfEvent = logger.startPerfDebug(this.getClass().getName(), "queryImpl", "Calling ViewExecutor::execute()", LogAction.CALL);
					}
					
					results[i] = executor.execute(view);
					
					if (perfEvent != null) {
						logger.stopPerfDebug(perfEvent, "Returned ViewExecutor::execute()", LogAction.RETURN);
					}
						
				} catch (RuntimeException ex) {
					queryContext.terminate();
					throw ex;
				}
			} // for
		} catch (RuntimeException ex) {
			for (IResultset rs : results) {
				if (null != rs) {
					rs.dispose();		
				}
			}
			
			throw ex;
		} finally {
			// Reset to null so that the session does not stay in the context after the query ends.
			LocalSessionContext.set(null);
		}

		return results;
		
	}

	public QuerySpecNodeFactory createQuerySpecNodeFactory()
	{
		return new QuerySpecNodeFactoryImpl();
	}

	@Override
	public IPhysicalModelFactory getPhysicalModelFactory()
	{
		return mPhysModelFactory;
	}

	@Override
	public boolean isPMTABridgeAvailable()
	{
		// True only when the bridge was enabled in the configuration and loaded without a
		// PMTABridgeException.
		return (null != mPMTABridge);
	}

	@Override
	public IPMTABridge getPMTABridge()
	{
		return mPMTABridge;
	}

	private void initializeTempDirectory()
	{
		File tempDirFile = new File(getTempDirPath());

		try
		{
			FileUtils.forceMkdir(tempDirFile);
		}
		catch (IOException ex)
		{
			logger.error("Failed to initialize temp directory", getClass().getName() + "::initializeTempDirectory()");

			throw QLSRuntimeException.wrap(ex);
		}

	}
	
	private void initializeDataDirectory()
	{
		File dataDirFile = new File(getDataDirPath());

		try
		{
			FileUtils.forceMkdir(dataDirFile);
		}
		catch (IOException ex)
		{
			logger.error("Failed to initialize data directory", getClass().getName() + "::initializeDataDirectory()");

			throw QLSRuntimeException.wrap(ex);
		}
	}
	
	/**
	 * Always throws; the callers rely on this to stop initialize.
	 */
	private static void throwConfigurationMissing(String propertyName)
	{
		throw new QLSRuntimeException(QLSMessageKeys.CFG_RequiredConfigurationPropertyMissing, propertyName);
	}

	/**
	 * Both overloads register the new session with the tracker; this one leaves both locales null.
	 */
	public ISession createSession() {
		Session session = new Session();
		this.sessions.add(session);
		return session;
	}

	public ISession createSession(Locale contentLocale, Locale productLocale) {
		Session session = new Session();
		session.setContentLocale(contentLocale);
		session.setProductLocale(productLocale);
		this.sessions.add(session);
		return session;
	}

	/**
	 * Uses stringValue as it is, without applying any session locale.
	 */
	public String formatValue(IValue v) {
		return v.stringValue();
	}

	/**
	 * Gets a Blob (named binary element) corresponding to the given id.
	 * 
	 * @return Array of bytes with binary element
	 */
	public byte[] retrieveBinaryData(String blobId, IDataSource dataSource, ISession userSession) {
		// The providerType connection parameter selects the provider, and the result is cast to
		// IDimensionalDataProvider, so a provider that is not dimensional fails with
		// ClassCastException. The QueryContext has no cancel manager, and the session is reset to
		// null in finally.
		String providerType = dataSource.getConnectionSpec().getParameterStringValue("providerType");

		LocalSessionContext.set(userSession);
		
		try {
			QueryContext queryContext = new QueryContext(userSession, null);
			
			IProviderManager providerManager = getProviderManager();
			IDimensionalDataProvider dataProvider = (IDimensionalDataProvider)providerManager.getDataProvider(providerType);
			return dataProvider.getTM1Blob(blobId, dataSource, queryContext);
		} finally {
			LocalSessionContext.set(null);	
		}
	}

}
