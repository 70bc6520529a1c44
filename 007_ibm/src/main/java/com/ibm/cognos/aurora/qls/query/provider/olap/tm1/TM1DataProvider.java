/*
 * Serves dimensional metadata, cell data and distinct member values from TM1 servers through one
 * native API instance and one shared pool of TM1 connections. initialize must run first: it starts
 * the API, optionally applies SSL settings per admin host, then builds the connection factory and
 * pool and registers the pool with the QLS; dispose undoes this at most once. Each discover method
 * borrows a connection, reads records through a TM1MetadataSession, and returns the connection in
 * a finally block. execute and openCellAccessor instead hand a successful connection to the object
 * they return, and give it back to the pool only on failure.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.api.model.IConnectionSpec;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IDataItemStats;
import com.ibm.cognos.aurora.api.model.IDataSource;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalMetadata;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapDimension;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapHierarchy;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapLevel;
import com.ibm.cognos.aurora.api.model.physical.olap.IOlapMemberProperty;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.query.IQueryContext;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.LocalSessionContext;
import com.ibm.cognos.aurora.api.query.data.IValueIterator;
import com.ibm.cognos.aurora.api.query.provider.IRestrictions;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnectionFactory;
import com.ibm.cognos.aurora.api.query.provider.connection.IProviderConnectionPool;
import com.ibm.cognos.aurora.api.query.provider.dim.ICatalogRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.ICellAccessor;
import com.ibm.cognos.aurora.api.query.provider.dim.ICubeRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionalDataProvider;
import com.ibm.cognos.aurora.api.query.provider.dim.IDimensionalResultSet;
import com.ibm.cognos.aurora.api.query.provider.dim.IHierarchyRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.ILevelRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IMDQuery;
import com.ibm.cognos.aurora.api.query.provider.dim.IMeasureRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IMemberRecord;
import com.ibm.cognos.aurora.api.query.provider.dim.IPropertyRecord;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LogEventHelper;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.core.logging.ObjectType;
import com.ibm.cognos.aurora.core.logging.Status;
import com.ibm.cognos.aurora.core.logging.event.PerfLogEvent;
import com.ibm.cognos.aurora.core.model.DataItemStats;
import com.ibm.cognos.aurora.core.util.ConfigHelper;
import com.ibm.cognos.aurora.core.util.LocaleUtil;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.norbevia.aurora.qls.query.QueryContext;
import com.ibm.cognos.aurora.qls.query.provider.Restrictions;
import com.ibm.cognos.aurora.qls.query.provider.connection.ProviderConnectionPool;
import com.ibm.cognos.aurora.qls.query.provider.connection.SimpleExpirationPolicy;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.data.TM1CellAccessor;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.data.TM1CubeResultSet;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.data.TM1MDXQuery;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.data.TM1ObjectAccessor;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1ProviderException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Cube;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1MetadataSession;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1SSLConfigs;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1Utils;
import com.ibm.norbevia.tm1.API;
import com.ibm.norbevia.tm1.Cellset;
import com.ibm.norbevia.tm1.TM1Exception;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * IDimensionalDataProvider implementation for TM1 OLAP servers.
 */
public class TM1DataProvider implements IDimensionalDataProvider {

	// -----------------------------------------------------------
	// Static definitions

	public static final String PROVIDER_TYPE = "tm1";
	
	/**
	 * Minimum version handed to API.initialize on both of its paths, so the native API is started
	 * with this floor whether or not a library location is configured.
	 */
	private static final int TM1API_MIN_VERSION = 100100000;
	/**
	 * Threshold for isRESTSupported; a server version equal to it already counts as supported
	 * because the test is >=.
	 */
	private static final int REST_MIN_VERSION = 100100000;
	/**
	 * Threshold that decides whether buildQueryString appends the ConvertNullCellsToUndefVals hint
	 * for a given server version.
	 */
	private static final int CONVERT_NULL_CELLS_TO_UNDEF_VALS_MIN_VERSION = 90520003;
	
	/**
	 * Plain inclusive comparison against REST_MIN_VERSION; a version one below the threshold
	 * returns false.
	 */
	public static boolean isRESTSupported(int version) {
		return version >= REST_MIN_VERSION;
	}
	
	/**
	 * Inclusive comparison used by buildQueryString with the version reported by the connection's
	 * server.
	 */
	public static boolean isConvertNullCellsToUndefValsSupported(int version) {
		return version >= CONVERT_NULL_CELLS_TO_UNDEF_VALS_MIN_VERSION;
	}
	
	private static final String POOL_NAME = "TM1ConnectionPool";
	/**
	 * Idle time in milliseconds for SimpleExpirationPolicy: 1000 * 60 * 5 = 300000 ms, five
	 * minutes.
	 */
	private static final long POOL_IDLE_TIME = 1000 * 60 * 5;

	/**
	 * One shared instance is enough because EmptyIterator holds no state and its reset and close
	 * do nothing.
	 */
	private static final EmptyIterator EMPTY_ITERATOR = new EmptyIterator();

	private static final ILogger logger = LoggerManager
			.getLogger("ATHENA.core.qls_providers");

	// -----------------------------------------------------------
	// Member variables

	private IQueryLogicalStorage mQLS = null;

	/**
	 * Created in initialize; null until then, so getConnectionFactory returns null before
	 * initialization.
	 */
	private TM1ConnectionFactory mConnFactory;
	/**
	 * Null until initialize reaches the pool step, which is why dispose checks it before
	 * unregistering.
	 */
	private ProviderConnectionPool mConnPool;
	/**
	 * Guards dispose so that only the first call, even across threads, unregisters the pool and
	 * disposes the API.
	 */
	private final AtomicBoolean mDisposed = new AtomicBoolean(false);
	/**
	 * Set by API.initialize in initialize; used for per-host SSL settings, exposed through getAPI,
	 * and disposed in dispose.
	 */
	private API mAPI;

	// -----------------------------------------------------------
	// IDimensionalDataProvider implementation

	public IQueryLogicalStorage getQLS() {
		return mQLS;
	}

	public IProviderConnectionFactory getConnectionFactory() {
		return mConnFactory;
	}

	public IProviderConnectionPool getConnectionPool() {
		return mConnPool;
	}

	/**
	 * Builds statistics from the cardinality the OLAP metadata already carries, with no server
	 * round trip; count and distinct count are equal because every dimension, hierarchy or level
	 * element is distinct.
	 */
	public IDataItemStats fetchDataItemStats(IDataItem dataItem) {
		DataItemStats stats = new DataItemStats();
		IPhysicalMetadata md = dataItem.getPhysicalMetadata();

		if (null == md) {
			// This shouldn't happen since we are in a dimensional query
			throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam,
						"dataItem has no physical metadata");
		}

		switch (md.getType()) {
		case OLAP_DIMENSION: {
			IOlapDimension dim = (IOlapDimension) md;
			stats.setCount(dim.getCardinality());
			stats.setDistinctCount(dim.getCardinality());
			stats.setDensity(1.0f);	// All dimension elements are useable
			stats.setNullable(false);
			break;
		}
		case OLAP_HIERARCHY: {
			IOlapHierarchy hier = (IOlapHierarchy) md;
			stats.setCount(hier.getCardinality());
			stats.setDistinctCount(hier.getCardinality());
			stats.setDensity(1.0f);	// All hierarchy elements are useable
			stats.setNullable(false);
			break;
		}
		case OLAP_LEVEL: {
			IOlapLevel level = (IOlapLevel) md;
			stats.setCount(level.getCardinality());
			stats.setDistinctCount(level.getCardinality());
			stats.setDensity(1.0f);	// All level elements are useable
			stats.setNullable(false);
			break;
		}
		// A member property has one value per member of its level, so its counts are taken from
		// the owning level's cardinality.
		case OLAP_MEMBER_PROPERTY: {
			IOlapMemberProperty prop = (IOlapMemberProperty) md;
			IOlapLevel level = prop.getLevel();
			stats.setCount(level.getCardinality());
			stats.setDistinctCount(level.getCardinality());
			stats.setDensity(1.0f);	// All property elements are useable
			stats.setNullable(false);
			break;
		}
		// Any other metadata type returns a DataItemStats on which no setter has been called.
		default: {
			break;
		}
		}
		
		return stats;
	}
	
	@Deprecated
	public IValueIterator fetchDataItemValues(IDataItem dataItem,
												boolean distinct) {
		// Delegates with a limit of -1; both overloads share one code path.
		return fetchDataItemValues(dataItem, distinct, -1);
	}

	/**
	 * Maps the data item's OLAP metadata to restrictions for discoverMembers and wraps the
	 * returned member list so each value is a member name. Metadata types outside the four OLAP
	 * kinds yield the empty iterator.
	 */
	public IValueIterator fetchDataItemValues(IDataItem dataItem,
			boolean distinct, long limit) {
		IPhysicalMetadata md = dataItem.getPhysicalMetadata();

		if (null == md) {
			// This shouldn't happen since we are in a dimensional query
			throw new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalErrorParam,
						"dataItem has no physical metadata");
		}

		IDataSource ds = md.getModel().getDataSource();
		// The restriction keys below match the restriction names the metadata session is queried
		// with, so a misspelt key would not narrow the member list.
		Restrictions restrictions = new Restrictions();
		// A throw-away QueryContext built from the thread's session context; the finally block
		// terminates it after discoverMembers has returned its list.
		QueryContext queryContext = new QueryContext(LocalSessionContext.get());
		
		try {
			switch (md.getType()) {
			case OLAP_DIMENSION: {
				IOlapDimension dim = (IOlapDimension) md;
				restrictions.put("CATALOG_NAME", dim.getCube()
						.getCatalogName());
				restrictions.put("CUBE_NAME", dim.getCube()
						.getName());
				restrictions.put("DIMENSION_UNIQUE_NAME", dim
						.getUniqueName());
				// For a dimension the members are narrowed by catalog, cube and dimension unique
				// name.
				return new MemberNameIter(discoverMembers(ds, restrictions, queryContext));
			}
			case OLAP_HIERARCHY: {
				IOlapHierarchy hier = (IOlapHierarchy) md;
				restrictions.put("CATALOG_NAME", hier.getCube()
						.getCatalogName());
				restrictions.put("CUBE_NAME", hier.getCube()
						.getName());
				restrictions.put("HIERARCHY_UNIQUE_NAME", hier
						.getUniqueName());
				return new MemberNameIter(discoverMembers(ds, restrictions, queryContext));
			}
			case OLAP_LEVEL: {
				IOlapLevel level = (IOlapLevel) md;
				restrictions.put("CATALOG_NAME", level
						.getCube().getCatalogName());
				restrictions.put("CUBE_NAME", level.getCube()
						.getName());
				// Parent-child hierarchies are addressed by hierarchy name plus level number,
				// while other hierarchies use the level's unique name directly.
				if (level.getHierarchy().isParentChild()) {
					restrictions.put("HIERARCHY_UNIQUE_NAME", level
							.getHierarchy().getUniqueName());
					restrictions.put("LEVEL_NUMBER", level
							.getLevelNumber());
				} else {
					restrictions.put("LEVEL_UNIQUE_NAME", level
							.getUniqueName());
				}
				return new MemberNameIter(discoverMembers(ds, restrictions, queryContext));
			}
			case OLAP_MEMBER_PROPERTY: {
				IOlapMemberProperty prop = (IOlapMemberProperty) md;
				IOlapLevel level = prop.getLevel();
				restrictions.put("CATALOG_NAME", level
						.getCube().getCatalogName());
				restrictions.put("CUBE_NAME", level.getCube()
						.getName());
				// Same restrictions as the level case, because a property's values come from its
				// level's members.
				if (level.getHierarchy().isParentChild()) {
					restrictions.put("HIERARCHY_UNIQUE_NAME", level
							.getHierarchy().getUniqueName());
					restrictions.put("LEVEL_NUMBER", level
							.getLevelNumber());
				} else {
					restrictions.put("LEVEL_UNIQUE_NAME", level
							.getUniqueName());
				}
				return new MemberNameIter(discoverMembers(ds, restrictions, queryContext));
			}
			default: {
				// The shared empty iterator is returned, and the finally block still terminates
				// the context.
				return EMPTY_ITERATOR;
			}
			}
		} finally {
			// Runs on every exit, including after a return; MemberNameIter only walks the list
			// discoverMembers has already returned.
			queryContext.terminate();
		}
	}

	/**
	 * Estimates the distinct tuple count as the product of each item's stats count, e.g. items
	 * with counts 3, 4 and 5 give 60.
	 */
	public long fetchDistinctTupleCount(IDataItem[] dataItems) {
		// With no items the product would start at 1, so an empty array is special-cased to 0.
		if (dataItems.length == 0) {
			return 0;
		}

		long count = 1;
		for (IDataItem di : dataItems) {
			count *= di.getStats().count();
		}

		return count;
	}
	
	/**
	 * Order matters: the API must exist before SSL settings are applied to it, and the pool is
	 * registered with the QLS only after both steps succeed. A failure in either earlier step logs
	 * an error, records a failed start audit event and rethrows before any pool exists.
	 */
	public void initialize(IQueryLogicalStorage qls, Properties props) throws Exception {
		// Null when the property is absent, which selects the API.initialize overload without a
		// library path.
		String ngtm1apiLocation = ConfigHelper.getString(props,  "aurora.qls.tm1.ngtm1api.location", null);		
		// Defaults to a path relative to the process working directory; if nothing exists there,
		// SSL setup is skipped.
		String sslConfigsLocation = ConfigHelper.getString(props, "ngtm1api_sslconfigs_path", "../configuration/tm1.sslconfigs.xml");
		
		PerfLogEvent event = null;
		// The perf event is created only when perf debug logging is on; the stop call at the end
		// checks for null for the same reason.
		if( logger.isPerfDebugEnabled() ) {
			event = logger.startPerfDebug(this.getClass().getName(), "initialize", "Start initializing TM1DataProvider");
		}
		
		/*
		 * Store the QLS reference 
		 */
		mQLS = qls;

		/*
		 * Initialize NGTM1API 
		 */
		try {
			// A configured location loads the native library from that path; otherwise the API is
			// initialized with the version floor alone.
			if( null != ngtm1apiLocation ) {
				if( logger.isInfoEnabled() ) {
					logger.info(String.format("Initializing NGTM1APIS (path=%s, minVersion=%d, sslConfigs=%s)",
							ngtm1apiLocation, TM1API_MIN_VERSION, sslConfigsLocation),
							this.getClass().getName() + "::initialize()"); 
				}
				mAPI = API.initialize(ngtm1apiLocation, TM1API_MIN_VERSION);
			} else {
				if( logger.isInfoEnabled() ) {
					logger.info(String.format("Initializing NGTM1APIS (minVersion=%d, sslConfigs=%s)",
							TM1API_MIN_VERSION, sslConfigsLocation),
							this.getClass().getName() + "::initialize()"); 
				}
				mAPI = API.initialize(TM1API_MIN_VERSION);
			}
		} catch( TM1Exception ex ) {
			// TM1Exception is the only failure caught here; it is logged, audited and converted
			// into a provider exception.
			logger.error("NGTM1APIS initialization failed", this.getClass().getName() + "::initialize()", ex);
			
			logger.auditSystemEvent(LogEventHelper.createStartServiceEvent(ObjectType.TM1DATAPROVIDER,
					Status.FAILURE));
			
			throw TM1ProviderException.convert(ex);
		}

		/*
		 * Set the SSL configurations for TM1
		 */
		File sslConfigsFile = new File(sslConfigsLocation);
		// A missing SSL configuration file is not an error; the API keeps its existing SSL
		// settings.
		if( sslConfigsFile.exists() ) {
			if( logger.isInfoEnabled() ) {
				logger.info("Loading TM1 SSL configurations from " + sslConfigsLocation,
					this.getClass().getName() + "::initialize()");
			}
			
			try {
				TM1SSLConfigs sslConfigs = new TM1SSLConfigs();
				sslConfigs.loadFile(sslConfigsFile);
				
				if( logger.isInfoEnabled() ) {
					logger.info(sslConfigs.toString(), this.getClass().getName() + "::initialize()");
				}

				// Each admin host named in the file gets its own SSL configuration on the API,
				// looked up by the same host string.
				for(String adminHost : sslConfigs.getAdminHosts()) {
					mAPI.setSSLConfig(adminHost, sslConfigs.getSSLConfig(adminHost));
				}
				
			} catch(Exception ex) {
				logger.error("NGTM1APIS SSL configuration failed", this.getClass().getName() + "::initialize()", ex);
		
				logger.auditSystemEvent(LogEventHelper.createStartServiceEvent(ObjectType.TM1DATAPROVIDER,
						Status.FAILURE));
		
				// Any SSL loading failure aborts initialization after the failure audit, so no
				// pool is created or registered.
				throw ex;
			}
		}
		
		/*
		 * Create the connection factory and pool
		 */
		mConnFactory = new TM1ConnectionFactory(this);

		// Pooled connections idle longer than POOL_IDLE_TIME expire under this policy.
		SimpleExpirationPolicy expPolicy = new SimpleExpirationPolicy(POOL_IDLE_TIME);
		mConnPool = new ProviderConnectionPool(POOL_NAME, mConnFactory,
				expPolicy);
		// Registration makes the pool visible to the QLS pool manager; dispose unregisters this
		// same instance.
		mQLS.getConnectionPoolManager().registerPool(mConnPool);

		// A success audit event is written only once the pool is registered.
		logger.auditSystemEvent(LogEventHelper.createStartServiceEvent(ObjectType.TM1DATAPROVIDER,
				Status.SUCCESS));
		
		if( event != null ) {
			logger.stopPerfDebug(event, "Finished initializing TM1DataProvider");
		}
	}

	/**
	 * Idempotent through compareAndSet; the finally block makes sure the API is disposed even if
	 * unregistering or shutting down the pool throws.
	 */
	public void dispose() {
		if (mDisposed.compareAndSet(false, true)) {
			try {
				if (null != mConnPool) {
					mQLS.getConnectionPoolManager().unregisterPool(mConnPool);
					mConnPool.shutdown();
				}
			} finally {
				mAPI.dispose();
			}
		}
	}

	// -----------------------------------------------------------
	// Metadata related API methods

	public List<ICatalogRecord> discoverCatalogs(IDataSource dataSource,
			IRestrictions restrictions, IQueryContext queryContext) {
		// Same pattern as every discover method: borrow a connection with the query context's
		// locale, read records via a fresh TM1MetadataSession, convert any TM1Exception, and
		// always return the connection.
		IConnectionSpec connSpec = dataSource.getConnectionSpec();
		TM1Connection conn = borrowConnection(connSpec, queryContext);
		try {
			TM1MetadataSession session = new TM1MetadataSession(conn);
			return session.getCatalogRecords(restrictions);
		} catch (TM1Exception e) {
			throw TM1ProviderException.convert(e);
		} finally {
			// Runs after the record list has been produced, so the caller never holds this
			// connection.
			conn.returnToPool();
		}
	}

	public List<ICubeRecord> discoverCubes(IDataSource dataSource,
			IRestrictions restrictions, IQueryContext queryContext) {
		IConnectionSpec connSpec = dataSource.getConnectionSpec();
		TM1Connection conn = borrowConnection(connSpec, queryContext);
		try {
			TM1MetadataSession session = new TM1MetadataSession(conn);
			return session.getCubeRecords(restrictions);
		} catch (TM1Exception e) {
			throw TM1ProviderException.convert(e);
		} finally {
			conn.returnToPool();
		}
	}
	
	/**
	 * Reads a blob by id through TM1ObjectAccessor on a borrowed connection, which is returned to
	 * the pool whether or not the read succeeds.
	 */
	public byte[] getTM1Blob(String blobId, IDataSource dataSource,
							IQueryContext queryContext) {
		IConnectionSpec connSpec = dataSource.getConnectionSpec();
		TM1Connection conn = borrowConnection(connSpec, queryContext);
		try {
			TM1ObjectAccessor objectAccessor = new TM1ObjectAccessor(conn);
			return objectAccessor.getBlob(blobId);
		} finally {
			conn.returnToPool();
		}
	}

	public List<IDimensionRecord> discoverDimensions(IDataSource dataSource,
			IRestrictions restrictions, IQueryContext queryContext) {
		IConnectionSpec connSpec = dataSource.getConnectionSpec();
		TM1Connection conn = borrowConnection(connSpec, queryContext);
		try {
			TM1MetadataSession session = new TM1MetadataSession(conn);
			return session.getDimensionRecords(restrictions);
		} catch (TM1Exception e) {
			throw TM1ProviderException.convert(e);
		} finally {
			conn.returnToPool();
		}
	}

	public List<IHierarchyRecord> discoverHierarchies(IDataSource dataSource,
			IRestrictions restrictions, IQueryContext queryContext) {
		IConnectionSpec connSpec = dataSource.getConnectionSpec();
		TM1Connection conn = borrowConnection(connSpec, queryContext);
		try {
			TM1MetadataSession session = new TM1MetadataSession(conn);
			return session.getHierarchyRecords(restrictions);
		} catch (TM1Exception e) {
			throw TM1ProviderException.convert(e);
		} finally {
			conn.returnToPool();
		}
	}

	public List<ILevelRecord> discoverLevels(IDataSource dataSource,
			IRestrictions restrictions, IQueryContext queryContext) {
		IConnectionSpec connSpec = dataSource.getConnectionSpec();
		TM1Connection conn = borrowConnection(connSpec, queryContext);
		try {
			TM1MetadataSession session = new TM1MetadataSession(conn);
			return session.getLevelRecords(restrictions);
		} catch (TM1Exception e) {
			throw TM1ProviderException.convert(e);
		} finally {
			conn.returnToPool();
		}
	}

	/**
	 * Also used by fetchDataItemValues, which supplies its own restrictions and a temporary query
	 * context.
	 */
	public List<IMemberRecord> discoverMembers(IDataSource dataSource,
			IRestrictions restrictions, IQueryContext queryContext) {
		IConnectionSpec connSpec = dataSource.getConnectionSpec();
		TM1Connection conn = borrowConnection(connSpec, queryContext);
		try {
			TM1MetadataSession session = new TM1MetadataSession(conn);
			return session.getMemberRecords(restrictions);
		} catch (TM1Exception e) {
			throw TM1ProviderException.convert(e);
		} finally {
			conn.returnToPool();
		}
	}

	/**
	 * Returns only the root members of the restricted hierarchies, via the session's root-member
	 * lookup.
	 */
	public List<IMemberRecord> discoverHierarchyRootMembers(
			IDataSource dataSource, IRestrictions restrictions, IQueryContext queryContext) {
		IConnectionSpec connSpec = dataSource.getConnectionSpec();
		TM1Connection conn = borrowConnection(connSpec, queryContext);
		try {
			TM1MetadataSession session = new TM1MetadataSession(conn);
			return session.getHierarchyRootMemberRecords(restrictions);
		} catch (TM1Exception e) {
			throw TM1ProviderException.convert(e);
		} finally {
			conn.returnToPool();
		}
	}

	public List<IMeasureRecord> discoverMeasures(IDataSource dataSource,
			IRestrictions restrictions, IQueryContext queryContext) {
		IConnectionSpec connSpec = dataSource.getConnectionSpec();
		TM1Connection conn = borrowConnection(connSpec, queryContext);
		try {
			TM1MetadataSession session = new TM1MetadataSession(conn);
			return session.getMeasureRecords(restrictions);
		} catch (TM1Exception e) {
			throw TM1ProviderException.convert(e);
		} finally {
			conn.returnToPool();
		}
	}

	public List<IPropertyRecord> discoverProperties(IDataSource dataSource,
			IRestrictions restrictions, IQueryContext queryContext) {
		IConnectionSpec connSpec = dataSource.getConnectionSpec();
		TM1Connection conn = borrowConnection(connSpec, queryContext);
		try {
			TM1MetadataSession session = new TM1MetadataSession(conn);
			return session.getPropertyRecords(restrictions);
		} catch (TM1Exception e) {
			throw TM1ProviderException.convert(e);
		} finally {
			conn.returnToPool();
		}
	}

	/**
	 * Implements IDimensionalDataProvider#execute()
	 */
	public IDimensionalResultSet execute(IMDQuery query, IQueryContext queryContext) {
		// Unlike the discover methods there is no finally block: on success the connection belongs
		// to the returned result set, and each catch clause returns it before rethrowing.
		IDataSource dataSource = query.getDataSource();
		String cubeName = query.getCubeName();
		TM1Connection conn;
		{
			IConnectionSpec connSpec = dataSource.getConnectionSpec();
			conn = borrowConnection(connSpec, queryContext);			
		}
		
		try {
			/* Load the cube */
			TM1MetadataSession mdSession = new TM1MetadataSession(conn);
			// The cube must load before the query string is built, because buildQueryString
			// receives the cube and the connection's server version.
			TM1Cube cube = mdSession.getLoader().loadCube(cubeName);
			// A missing cube raises QLSRuntimeException, which the RuntimeException handler below
			// catches, so the connection still goes back to the pool.
			if( null == cube ) {
				// cube not found
				throw new QLSRuntimeException(TM1MessageKeys.MET_CubeNotFound, cubeName);
			}
			
			/* Build the MDX query string */
			String queryString = 
				TM1DataProvider.buildQueryString(query, cube,
					TM1Utils.resolveProductLocale(queryContext),
					conn.getServer().getVersion(), false);

			/*
			 * Create and execute the query.
			 * A TM1Exception is converted into a provider exception below.
			 */
			TM1MDXQuery tm1Query = new TM1MDXQuery(conn, queryContext);
			
			//
			// Set partitions on each axis
			//
			int[] axisLimits = queryContext.getAxisTupleLimits();
			// Null axis limits leave partitions unset; otherwise each int limit is widened to
			// long, e.g. {100, 50} becomes {100L, 50L}.
			if( axisLimits != null ) {
				long[] partitions = new long[axisLimits.length];
				for(int i=0; i<partitions.length; i++) {
					partitions[i] = axisLimits[i];
				}
				tm1Query.setPartitions(partitions);
			}
			
			// A TM1Exception from execution is logged, the connection returned, and the exception
			// converted in the first catch clause.
			Cellset cellset = tm1Query.execute(queryString);
			
			// The connection stays with the result set
			return new TM1CubeResultSet(this, mdSession.getLoader(), cube, conn,
						queryContext, query.getExpectedEdgeCount(), cellset, true);
		} catch(TM1Exception ex) {
			logger.error(ex.getLocalizedMessage(), this.getClass().getName() + "::execute()");
			
			// Returned here because the result set that would own it was never created.
			conn.returnToPool();
			
			throw TM1ProviderException.convert(ex);
		} catch(RuntimeException ex) {
			logger.error(ex.getLocalizedMessage(), this.getClass().getName() + "::execute()");
			
			conn.returnToPool();
			
			throw ex;
		}
	}

	/**
	 * Borrows with a null query context, so the locale can only come from the session context, and
	 * returns the connection whether or not validate throws.
	 */
	public void testDataSource(IDataSource dataSource) {
		IConnectionSpec connSpec = dataSource.getConnectionSpec();
		TM1Connection conn = borrowConnection(connSpec, null);
		try {
			conn.validate();
		} finally {
			conn.returnToPool();
		}
	}

	public ICellAccessor openCellAccessor(IDataSource dataSource,
			String catalogName, String cubeName, IQueryContext queryContext) {
		
		IConnectionSpec connSpec = dataSource.getConnectionSpec();
		// Null context here as well: the locale parameter comes only from the session context even
		// though a queryContext is passed in.
		TM1Connection conn = borrowConnection(connSpec, null);
		
		try {
			/* Load the cube */
			TM1MetadataSession mdSession = new TM1MetadataSession(conn);
			TM1Cube tm1Cube = mdSession.getLoader().loadCube(cubeName);
			if( null == tm1Cube ) {
				// cube not found
				throw new TM1ProviderException(TM1MessageKeys.MET_CubeNotFound, cubeName);
			}
			
			// On success the connection passes to the cell accessor, mirroring execute.
			return new TM1CellAccessor(this, mdSession.getLoader(), tm1Cube, conn, queryContext);
	
		} catch(TM1Exception ex) {
			logger.error(ex.getLocalizedMessage(), this.getClass().getName() + "::openCellAccessor()");
		
			// Returned only on failure, since no accessor took ownership.
			conn.returnToPool();
		
			throw TM1ProviderException.convert(ex);
		} catch(RuntimeException ex) {
			logger.error(ex.getLocalizedMessage(), this.getClass().getName() + "::openCellAccessor()");
		
			conn.returnToPool();
		
			throw ex;
		}
	}

	// -----------------------------------------------------------
	// Private methods

	private TM1Connection borrowConnection(IConnectionSpec connSpec,
			IQueryContext queryCtx) {
		//
		// Add locale parameter.
		//
		if (!connSpec.containsParameter("locale")) {
			// A locale is added only when the spec has none: the query context's content locale
			// first, then the session context's.
			Locale contextLocale = null;

			if (null != queryCtx) {
				contextLocale = queryCtx.getContentLocale();
			}

			if (null == contextLocale && null != LocalSessionContext.get()) {
				contextLocale = LocalSessionContext.get().getContentLocale();
			}

			// The parameter is set on connSpec.duplicate() rather than connSpec, and the pool
			// borrows with that duplicate.
			if (null != contextLocale) {
				IConnectionSpec newConnSpec = connSpec.duplicate();
				newConnSpec.setParameterValue("locale",
											LocaleUtil.localeToString(contextLocale));
				return (TM1Connection) getConnectionPool().borrow(newConnSpec);
			}

		}

		// Reached when the spec already has a locale or none could be found; the spec is used as
		// given.
		return (TM1Connection) getConnectionPool().borrow(connSpec);
	}

	/**
	 * Wraps the query text for the engine: an MD query spec gets a client prefix, an execute
	 * element carrying the product locale, and trailing hint elements; a Bluenose query gets only
	 * its own prefix. Other queries pass through unchanged. forLogging does not change the result
	 * in this method.
	 */
	protected static String buildQueryString(IMDQuery mdQuery,
			TM1Cube cube, Locale productLocale,
			int serverVersion, boolean forLogging) {
		StringBuilder queryString = new StringBuilder();

		if (mdQuery.isMDQuerySpec()) {
			// MD query spec and Bluenose are checked in that order, so a query flagged as both
			// gets only the first prefix.
			queryString.append("NorbeviaMDXClient: ");
		} else if (mdQuery.isBluenose()) {
			queryString.append("UseNorbeviaMDXEngine: ");
		}

		if (mdQuery.isMDQuerySpec()) {
			String productLocaleStr = productLocale.toString();
			queryString.append(String.format("<execute productLocale=\"%s\">",
					productLocaleStr));
		}

		String executeQuery = mdQuery.getQueryString();

		if (mdQuery.isMDQuerySpec()) {
			// Removes a suppress element that only holds suppressNone, plus trailing whitespace;
			// "<suppress> <suppressNone/> </suppress>\n" is deleted entirely.
			executeQuery = executeQuery.replaceAll(
					"<suppress>\\s*<suppressNone/>\\s*</suppress>\\s*", "");
		}

		queryString.append(executeQuery);

		if (mdQuery.isMDQuerySpec()) {
			// Set includeCalculatedMembers hint
			if (mdQuery.getIncludeCalculatedMembers()) {
				// Hints go after the query text but inside the execute element, so they must be
				// appended before the closing tag below.
				queryString
						.append("<includeCalculatedMembers value=\"true\"/>");
			}

			// Set nullExpressionBehavior hint
			if (mdQuery.getNullExpressionBehavior() != null) {
				// Builds a self-closing element, e.g. behaviour X gives <nullExpressionBehavior
				// value="X"/>.
				queryString.append("<");
				queryString.append(
						"nullExpressionBehavior");
				queryString.append(" value=");
				queryString.append("\"");
				queryString.append(mdQuery.getNullExpressionBehavior());
				queryString.append("\"");
				queryString.append("/");
				queryString.append(">");
			}

			// Set nullSuppressionAcrossEdges hint
			if (mdQuery.getNullSuppressionQueryHint() != null) {
				// Added only when the query carries a hint value, which is copied verbatim into
				// the attribute.
				queryString.append("<");
				queryString.append(
						"nullSuppressionAcrossEdges");
				queryString.append(" value=");
				queryString.append("\"");
				queryString.append(mdQuery.getNullSuppressionQueryHint());
				queryString.append("\"");
				queryString.append("/");
				queryString.append(">");
			}

			// Set UseProviderCrossJoinThreshold hint
			if (mdQuery.isPXJEnabled()) {
				// When enabled, a fixed threshold of 1000 is written as the attribute value.
				queryString.append("<");
				queryString
						.append("UseProviderCrossJoinThreshold");
				queryString.append(" value=");
				queryString.append("\"");
				queryString.append("1000");
				queryString.append("\"");
				queryString.append("/");
				queryString.append(">");
			}

			// Set ConvertNullCellsToUndefVals hint
			if (isConvertNullCellsToUndefValsSupported(serverVersion)) {
				// Gated by the server version rather than by the query, so the same query text
				// gains this hint only on servers at or above the threshold.
				queryString.append("<");
				queryString.append(
						"ConvertNullCellsToUndefVals");
				queryString.append(" value=");
				queryString.append("\"");
				queryString.append("false");
				queryString.append("\"");
				queryString.append("/");
				queryString.append(">");
			}
			
			// Closes the execute element opened after the prefix; both steps are under the same
			// isMDQuerySpec condition, so the tags always pair.
			queryString.append("</execute>");
		}

		return queryString.toString();
	}

	/**
	 * Returns the API set by initialize; null before initialization.
	 */
	protected API getAPI() {
		return mAPI;
	}

	// -----------------------------------------------------------
	// Private nested classes

	private static final class EmptyIterator implements IValueIterator {
		/**
		 * Reports no values at all, so callers never reach next.
		 */
		public boolean hasNext() {
			return false;
		}

		/**
		 * Returns null rather than throwing if called past the end.
		 */
		public IValue next() {
			return null;
		}

		public void reset() {
		}

		public void close() {
		}
	}

	private static final class MemberNameIter implements IValueIterator {
		/**
		 * The list is kept so reset can start a new iterator over the same records.
		 */
		private final List<IMemberRecord> mRecords;
		private Iterator<IMemberRecord> mRecordIter;

		MemberNameIter(List<IMemberRecord> records) {
			mRecords = records;
			mRecordIter = mRecords.iterator();
		}

		public boolean hasNext() {
			return mRecordIter.hasNext();
		}

		/**
		 * Turns each member record into a string value of its name; a null record yields null
		 * instead of failing.
		 */
		public IValue next() {
			IMemberRecord rec = mRecordIter.next();
			if (null == rec) {
				return null;
			}
			return ValueFactory.createString(rec.getName());
		}

		public void reset() {
			// Rewinds by creating a fresh iterator over the kept list, so repeated passes give the
			// same names in the same order.
			mRecordIter = mRecords.iterator();
		}

		/**
		 * Nothing to release; the record list is kept only in memory.
		 */
		public void close() {
		}
	}

}	// end of TM1DataProvider
