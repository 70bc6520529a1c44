package com.norbevia.xqe.data.providers.olap.securecache;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.xqe.cache.BTreeStringKeyIndexer;
import com.norbevia.xqe.cache.CacheEngineFactory;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.HashMapStringKeyIndexer;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.cache.ICacheableObject;
import com.norbevia.xqe.cache.StringKeyIndexer;
import com.norbevia.xqe.cache.StringKeyIndexerKey;
import com.norbevia.xqe.cache.util.CacheableNameValueBasedArray;
import com.norbevia.xqe.cache.util.ICacheableNameValueBasedContent;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQECCLConfigurationFactory;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.exception.RequestCanceledException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.MemberTypeEnum;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.RollupTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.query.engine.ICubeTimestamps;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CubeManager;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.CubeContextManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.FileUtil;
import com.norbevia.xqe.util.LocalizedString;
import com.norbevia.xqe.util.StringSubstitutionEngine;
import com.norbevia.xqe.util.pool.XQEXMLOutputFactoryPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axis.encoding.Base64;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * MemberStorage provides methods for storing and retrieving different elements of a member record (XQE hierarchy cardinality, context level information, etc)
 * to/from a cache.
 */
public class MemberStorage {

	/*
	 * Constants
	 */
	protected static final String WILD_CARD = "*";
	/**
	 * Marks a model path within a name.
	 */
	protected static final String MODEL_PATH_INDICATOR = "[@";
	private static final String MEMBER_STORAGE_DIR_NAME = "MemberStorage";
	private static final int NUMBER_OF_SECONDS_IN_MINUTE = 60;
	private static final int ONE_MILLI_SECOND  = 1000;
	/**
	 * A DESCENDANTS completion value; since the check is "distance <= flag", 1000 covers any
	 * request up to 1000 levels deep.
	 */
	public static final int DESCENDANTS_LEAF = 1000;
	
	/**
	 * Stored in the tree-operator completion flags; every operator except DESCENDANTS is complete
	 * only when its flag equals exactly this value.
	 */
	private static final int TRUE = 1;           
	/**
	 * Kept far below any real distance, so the DESCENDANTS check "levelDistance <= flag" fails for
	 * every non-negative distance until a real depth is stored.
	 */
	private static final int FALSE = -1000000;
	private static final String XML_EXT = ".xml";

	// Timestamps for metadata cube schemas used to form MFW
	ICubeTimestamps previousMetadataCubeTimestamps = null;
	ICubeTimestamps currentMetadataCubeTimestamps = null;

	/*
	 * Gets the cache directory used for the member storage objects.
	 */
	protected static String getCacheDir() {
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		// The directory holds the disk index and cache files, so it must match on every call for a
		// given storage to find its files again.
		return config.getXqeTempDirectory() + File.separator + MEMBER_STORAGE_DIR_NAME;
	}

	// Map of the active member storage instances keyed by their identifiers.
	protected static Map<MemberStorageIdentifier, MemberStorage> memberStorageMap = new HashMap<MemberStorageIdentifier, MemberStorage>();
	/**
	 * Guards memberStorageMap and creation of storages; the constructor also takes it, which works
	 * because ReentrantLock lets getMemberStorage re-enter it.
	 */
	protected static Lock storageMapLock = new ReentrantLock();

	/**
	 * Maps unique names (members, hierarchies, levels, contexts, query contexts) to int ids; those
	 * ids are built into every MemberStorageKey.
	 */
	private StringKeyIndexer indexer;

	private ICacheEngine cache;

	/**
	 * IDs of queryContexts under which member refs were retrieved so far. The index value based on which QCs are differentiated in the member reference
	 * properties (bitmaps etc).
	 */
	private List<Integer> queryCtxIds;

	/*
	 * A lock guarding access to the queryCtxIds list.
	 */
	private Lock queryCtxIdsLock = new ReentrantLock();

	/**
	 * Total member refs currently present in the cache for this instance of MemberStorage.
	 * This variable is used only for the testing of SAL caching functionality and for no other purposes and hence is initialized
	 * only if the flag 'queryContextTests' is enabled in the XQE configuration file.
	 */
	private volatile int memRefCount;

	/**
	 * Creation time of this member storage; used to distinguish storages with the same identifier.
	 */
	protected long timestamp;

	/*
	 * A variable to denote whether the SAL Caching Testing is Running.
	 */
	private boolean queryContextTestsRunning = false;

	/*
	 * A lock guarding access to memRefCount. It is only created when the query context tests are running.
	 */
	private Lock memRefCountAccessLock;

	/**
	 * Read/write locks per cache key, used to synchronize requests operating on the same hierarchy or context.
	 */
	private ConcurrentMap<ICacheKey, ReadWriteLock> objectReadWriteLocks = new ConcurrentHashMap<ICacheKey, ReadWriteLock>();

	/**
	 * Selects the read or the write side of the per-key ReentrantReadWriteLock.
	 */
	enum CacheLockType {
		READ_LOCK, WRITE_LOCK
	}

	/**
	 * Flag that indicates whether cache has been closed or not.
	 */
	private AtomicBoolean cacheClosed = new AtomicBoolean(false);

	/*
	 * Member storage identifier for this member storage.
	 */
	protected MemberStorageIdentifier memberStorageIdentifier;

	/*
	 * Unique name of the cache backing this member storage.
	 */
	protected String uniqueCacheName;

	/*
	 * Returns timestamp of the MemberStorage
	 */
	public long getTimestamp() {
		// Set once when the storage is built; equals uses it so a rebuilt storage with the same
		// identifier is not equal to the old one.
		return timestamp;
	}

	/**
	 * Two storages are equal only if they share both the timestamp and the identifier.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof MemberStorage)) {
			return false;
		}
		// use the timestamp to distinguish each storage from the other
		return (getTimestamp() == ((MemberStorage) o).getTimestamp())
			&& getMemberStorageId().equals(((MemberStorage) o).getMemberStorageId());
	}

	/**
	 * Uses only the identifier, which agrees with equals because equal storages have equal
	 * identifiers. The identifier's hash includes its active flag, so the value changes once the
	 * storage is marked stale.
	 */
	@Override
	public int hashCode() {
		return getMemberStorageId().hashCode();
	}

	/**
	 * Maps each partially or fully cached dimension to the list of context level cache keys cached for it.
	 */
	private Map<String, List<ICacheKey>> partiallyOrFullycachedDimensions = new HashMap<String,List<ICacheKey>>();
	
	/**
	 * Lock for getting access to partiallyOrFullycachedDimensions.
	 */
	private Lock dimensionLock = new ReentrantLock();

	/**
	 * A cache of supported locales. It is set only once.
	 */
	private Map<String, String> supportedLocales = null;

	/**
	 * Map of unique cache name to cache size.
	 */
	private static Map<String, Long> cacheSizeMap = new HashMap<String, Long>();

	/**
	 * Lock to protect the cacheSizeMap.
	 */
	private static Lock cacheSizeLock = new ReentrantLock();

	private static final String LEFT_BRACE="[";
	private static final String RIGHT_BRACE="]";

	/**
	 * Lock to protect the member storage instance  usage.
	 */
	private Lock memberStorageUsageLock = new ReentrantLock();

	/**
	 * Variable that keeps track of the number of pending queries that are using this storage object.
	 */
	private volatile int memberStorageUsageCount = 0;

	/**
	 * Lock to protect the member storage status as it is being flushed.
	 */
	private Lock memberStorageFlushingLock = new ReentrantLock();

	/**
	 * Flag to indicate that the member storage instance is being flushed.
	 */
	private volatile boolean isBeingFlushed = false;

	/**
	 * Condition variable used to signal threads that are waiting for the member storage instance, which is in the process of being flushed, to be flushed.
	 */
	private Condition memStorageIsBeingFlushedCondition = memberStorageFlushingLock.newCondition();

	/**
	 * Key of a security context and dimension, used for the request and cache miss statistics.
	 * The members are accessed by methods of the enclosing class.
	 */
	protected class DimContextKey {
		/**
		 * Either field may be null; equals and hashCode treat two nulls as matching.
		 */
		String contextId;
		String dimUName;
		public DimContextKey(String id, String dim) {
			contextId = id;
			dimUName = dim; 
		}
		public boolean equals(Object o) {
			boolean result = false;
			if (o instanceof DimContextKey) {
				DimContextKey other = (DimContextKey) o;
				if (contextId != null && other.contextId != null) {
					result = contextId.equals(other.contextId);
				} else {
					result = contextId == other.contextId;
				}
				if (dimUName != null && other.dimUName != null) {
					result &= dimUName.equals(other.dimUName);
				} else {
					result &= dimUName == other.dimUName;
				}
			}
			return result;
		}
		
		public int hashCode() {
			// -1 means "not yet computed"; a real hash of -1 is stored as 0 so it is not worked
			// out again on each call.
			if (hashCode == -1) {
				HashCodeBuilder hcb = new HashCodeBuilder();
				hcb.append(contextId);
				hcb.append(dimUName);
				hashCode = hcb.toHashCode();
				if (-1 == hashCode) {
					hashCode = 0;
				}
			}
			return hashCode;			
		}
		/**
		 * Lazily cached hash; the fields must not change after the first hashCode call or the key
		 * is lost in the concurrent maps.
		 */
		int hashCode = -1;
	}

	/**
	 * ConcurrentMap for total requests for context info. 
	 * Key is DimContextKey. Value is an AtomicLong object.
	 */
	private ConcurrentMap<DimContextKey, AtomicLong> totalRequests = new ConcurrentHashMap<DimContextKey, AtomicLong>();	

	/**
	 * ConcurrentMap for total cache miss count for context info. 
	 * Key is DimContextKey. Value is an AtomicLong object.
	 */
	private ConcurrentMap<DimContextKey, AtomicLong> cacheMiss = new ConcurrentHashMap<DimContextKey, AtomicLong>();

	/**
	 * Create an error logger used for logging exceptions.
	 */
	static XQELogger errorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception",  LogLevel.ERROR);

	/**
	 * Create a logger that will be used for pruning messages.
	 */
	protected static XQELogger infoLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MemberStorage", LogLevel.INFO);

	/*
	 * Cache configuration of this member storage (cache type, refresh interval, ...).
	 */
	protected MemberStorageConfig storageConfig;

	/*
	 * SAL cache can be configured static or non-static (dynamic/disk); default is static.
	 */
	protected boolean staticCache;

	private long creationTickCount = 0;

	protected static final int NUMBER_31 = 31;

	protected IDataSource mDataSource;

	protected static final String DMR_DATASOURCE_TYPE = "DMR";

	/*
	 * Names of the properties stored in the cache.
	 */
	public static final String PARENT_UNIQUE_NAME = "PARENT_UNIQUE_NAME";
	public static final String PARENT_LEVEL_NUMBER = "PARENT_LEVEL";
	public static final String PARENT_COUNT = "PARENT_COUNT";
	public static final String CHILD_CARDINALITY = "CHILD_CARDINALITY";
	public static final String ROLLUP_TYPE = "ROLLUP_TYPE";
	public static final String MEMBER_TYPE = "MEMBER_TYPE";
	public static final String LEVEL_NUMBER = "LEVEL_NUMBER";
	public static final String LEVEL_UNIQUE_NAME = "LEVEL_UNIQUE_NAME";
	public static final String HIERARCHY_UNIQUE_NAME = "HIERARCHY_UNIQUE_NAME";
	public static final String DIMENSION_UNIQUE_NAME = "DIMENSION_UNIQUE_NAME";
	public static final String CUBE_NAME = "CUBE_NAME";
	public static final String SCHEMA_NAME = "SCHEMA_NAME";
	public static final String CATALOG_NAME = "CATALOG_NAME";
	public static final String MEMBER_UNIQUE_ID = "MEMBER_UNIQUE_ID";
	public static final String MEMBER_UNIQUE_NAME = "MEMBER_UNIQUE_NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String CAPTION = "CAPTION";
	public static final String MEMBER_CAPTION = "MEMBER_CAPTION";
	public static final String MEMBER_NAME = "MEMBER_NAME";
	public static final String MEMBER_KEY = "MEMBER_CACHE_KEY";
	public static final String CONTEXT_KEY = "CONTEXT_KEY";
	public static final String CONTEXT_ID = "CONTEXT_ID";
	public static final String CONTEXT_LEVELS = "CONTEXT_LEVELS";
	public static final String CONTEXT_LEVEL_KEY = "CONTEXT_LEVEL_KEY";
	public static final String QUERY_CTX_LEVEL_COMPLETE_BITMAP = "QUERY_CTX_LEVEL_COMPLETE_BITMAP";
	public static final String CONTEXT_LEVEL_MEMBER_REFS = "CTX_LEVEL_MEMBER_REFS_KEY_SET";
	public static final String CONTEXT_LEVEL_MEMBER_REFS_NO_QRY_CTX = "CTX_LEVEL_MEMBER_REFS_NO_QRY_CTX_LIST";
	public static final String PARENT_MEMBER_REF_KEY = "PARENT_MEMBER_REF_KEY";
	public static final String CHILDREN_MEMBER_REFS = "CHILD_MEMBER_REFS_KEY_SET";
	public static final String CHILDREN_MEMBER_REFS_NO_QRY_CTX = "CHILDREN_MEMBER_REFS_NO_QRY_CTX_LIST";
	public static final String QUERY_CTX_CHILDREN_COMPLETE_BITMAP = "QUERY_CTX_CHILDREN_COMPLETE_BITMAP";
	public static final String EXISTS_IN_QUERY_CTX_BITMAP = "EXISTS_IN_QUERY_CTX_BITMAP";
	public static final String QUERY_CTX_ORDINAL_LIST = "QUERY_CTX_ORDINAL_LIST";
	public static final String QUERY_CTX_PC_ORDINAL_LIST = "QUERY_CTX_PC_ORDINAL_LIST";
	private static final String TREEOPSET_COMPLETE_IN_QUERY_CTX_BITMAP = "TREEOPSET_COMPLETE_IN_QUERY_CTX_BITMAP";
	private static final String TREEOP_COMPLETION_FLAGS = "TREEOP_COMPLETION_FLAGS";

	/**
	 * Constructor for a combination of data source instance, and a cube name.
	 * This is used to construct member storage for specific cube.
	 * 
	 * @param dataSource - IDataSource, data source instance.  Used to get the data source type.
	 * @param dsName - String, data source name.
	 * @param catName - String, catalog name.
	 * @param cName - String, the cube name.
	 * @param modName - String, the model name.
	 * @param runLocale - the locale that was requested by user for n cube
	 */
	protected MemberStorage(IDataSource dataSource, String dsName, String catName, String cName, String modName, String runLocale) {

		// The data source type picks the storage flavour and leads the identifier, so it must be
		// known before the identifier is built.
		mDataSource = dataSource;
		String dsType = dataSource.getType();

		try {
			this.timestamp = System.currentTimeMillis();

			// The lock spans the duplicate check and the setup; the caller puts the instance in
			// the map once the constructor returns.
			storageMapLock.lockInterruptibly();

			MemberStorageIdentifier memStorageIdentifier = buildMemberStorageIdentifier(dsType, dsName, catName, cName, modName, true, runLocale);
			memberStorageIdentifier = memStorageIdentifier;
	
			// This Exception should *NEVER* be thrown because clients
			// are supposed to call MemberStorage.getMemberStorage() to get a
			// reference
			// to MemberCache for a given cube
			if(memberStorageMap.containsKey(memStorageIdentifier)) {
				// Two live storages with one identifier would split the cache; the map must be
				// checked first, as getMemberStorage does.
				throw new XQERuntimeException();
			}

			// The hash code of the identifier is used as the unique cache name.
			StringBuilder sb = new StringBuilder();
			// The identifier hash becomes the cache and index file name, so the same identifier
			// reopens the same files on disk.
			sb.append(memStorageIdentifier.hashCode());
			uniqueCacheName = sb.toString();
			
			// Read the configuration that determines how the cache is set up (static, dynamic etc).
			this.storageConfig = SecureCacheConfigurationManager.getInstance().getMemberStorageConfiguration(dsType, dsName, catName, cName);
			// Must follow loading storageConfig, because the cache-type checks read it and a
			// missing type counts as static.
			this.staticCache = isStaticallyCached();
	
			initialize();
		} catch(InterruptedException ie) {
			throw new RequestCanceledException();
		} finally {
			storageMapLock.unlock();
		}
	}

	/**
	 * Empty constructor
	 */
	public MemberStorage() {
	}

	/**
	 * Chooses a persistent B-tree index for dynamic and disk caches and an in-memory map
	 * otherwise, then builds the cache engine with the same name.
	 */
	protected void initialize() {
		// Create the id map for this cube, on disk for dynamic and disk caches.
		String cacheName = FileUtil.makeJavaIdentifier(uniqueCacheName);
		if (isDynamicallyCached() || isDiskCached()) {
			// when we are in a replace mode we want to replace the index file too
			Boolean replace = (Boolean) getStorageConfigValue("replaceExistingFiles");
			// With "replaceExistingFiles" the index file is rebuilt, which keeps it in line with a
			// cache file that is replaced as well.
			indexer = new BTreeStringKeyIndexer(getCacheDir(), cacheName, replace);
		} else {
			indexer = new HashMapStringKeyIndexer();
		}

		// Initialize the parallel data structures that store the member
		// references.
		cache = initializeCache(cacheName);

		// Create a list of query contexts that are stored with this cache.
		queryCtxIds = new ArrayList<Integer>();

		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		// Only in this mode is memRefCountAccessLock created; getMemberRefCount otherwise fails on
		// a null lock.
		if (config.getBooleanProperty("queryContextTests", false)) {
			queryContextTestsRunning = true;
			memRefCountAccessLock = new ReentrantLock();
		}

		// Start of the refresh interval checked in updateStaleStatus.
		creationTickCount = System.currentTimeMillis();
	}

	/*
	 * Flushes this member storage, or marks it stale if it is still in use.
	 */
	public void flush() throws CacheException {
		// Runs under memberStorageUsageLock so the usage count cannot rise between the in-use
		// check and the teardown. Being reentrant, the lock also lets incrementUsageCount and
		// decrementUsageCount call this while holding it.
		try {
			memberStorageUsageLock.lockInterruptibly();

			// Flush the cache only if no transaction is using it.
			if (isInUse()) {
				infoLogger.log("Marking stale in flush() as member storage is in use for " + this);
				// Change member storage status to indicate that it will be flushed later.
				markAsFlushCandidate();
			} else {
				try {
					// Threads in getMemberStorage that see the stale storage wait on this flag in
					// awaitFlush; the finally below always clears it and wakes them, even when
					// teardown throws.
					indicatePendingFlushAction();
					infoLogger.log("Starting MemberStorage flush for " + this);
					try {
						cacheSizeLock.lockInterruptibly();
						cacheSizeMap.remove(uniqueCacheName);
					} catch(InterruptedException e) {
						throw new XQERuntimeException(e);
					} finally {
						cacheSizeLock.unlock();
					}
					// Cleared without dimensionLock, relying on the storage being unused at this
					// point.
					partiallyOrFullycachedDimensions.clear();

					// Clear the supporting caches
					totalRequests.clear();
					cacheMiss.clear();
					objectReadWriteLocks.clear();

					// Destroy the member storage
					destroyStorage();
					infoLogger.log("MemberStorage flush completed for " + this);
				} finally {
					indicateFlushActionDone();
				}
			}
		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		} finally {
			memberStorageUsageLock.unlock();
		}
	}

	/* 
	 * Closes the cache that is in use. 
	 */
	public void close() throws CacheException {
		try {
			memberStorageUsageLock.lockInterruptibly();
			if (isInUse()) {
				markAsFlushCandidate();
			} else {
				indexer.close();
				cache.close();
				// Once set, incrementUsageCount refuses this storage, and the null-key log reports
				// it as closed.
				cacheClosed.set(true);
				// Allow subclasses to perform any pending cleanup.
				closeOthers();
			}
		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		} finally {
			memberStorageUsageLock.unlock();
		}
	}

	/*
	 * Hook for subclasses to release additional resources when the cache is closed.
	 */
	protected void closeOthers() {
	}

	/**
	 * Three wildcards select every storage, so the whole map is cleared as well.
	 */
	public static boolean flushAllStorages() {
		return flushStorage(WILD_CARD, WILD_CARD, WILD_CARD);
	}

	public static String dumpAllStorages() {
		return dumpStorageState(WILD_CARD, WILD_CARD, WILD_CARD);
	}

	private Map<String, List<ICacheKey>> getCachedDimensions() {
		return partiallyOrFullycachedDimensions;
	}

	public Map<String, String> getSupportedLocales() {
		return supportedLocales;
	}

	/**
	 * First call wins; later maps are ignored, so callers must pass the full locale set on the
	 * first call.
	 */
	public synchronized void initSupportedLocales( Map<String, String> localeMap ) {
		// Set only if empty
		if( supportedLocales == null ) {
			supportedLocales = localeMap;
		}
	}

	/**
	 * Acquires lock based on the specified cache key and lock type.
	 * @param cacheKey cache key.
	 * @param lockType lock type.
	 */
	private Lock acquireObjectLock(ICacheKey cacheKey, CacheLockType lockType) {

		ReadWriteLock readWriteLock = objectReadWriteLocks.get(cacheKey);
		// If no lock has been installed for the specified cache key the add it.
		if (readWriteLock == null) {
			readWriteLock = new ReentrantReadWriteLock();
			// putIfAbsent settles races: if another thread installed a lock first, that lock is
			// used, so all threads share one lock per key.
			ReadWriteLock rwLock = objectReadWriteLocks.putIfAbsent(cacheKey, readWriteLock);
			if (rwLock != null) {
				readWriteLock = rwLock;
			}
		}

		Lock lock;
		if (lockType == CacheLockType.READ_LOCK) {
			lock = readWriteLock.readLock();
		} else {
			lock = readWriteLock.writeLock();
		}
		lock.lock();

		return lock;
	}

	/**
	 * Releases lock held on an object.
	 * @param lock lock.
	 */
	private void releaseObjectLock(Lock lock) {
		if (lock != null) lock.unlock();
	}	

	/*
	 * Determines the cache key that should be used to lock the data associated with the key.
	 */
	private ICacheKey getLockCacheKey(ICacheKey cacheKey) {

		ICacheKey lockCacheKey = null;

		if( ((MemberStorageKey)cacheKey).isHierarchyKey() ) {
			// Then the key itself is what we want to lock
			lockCacheKey = cacheKey;
		} else if( ((MemberStorageKey)cacheKey).isMemberKey() ) {
			// We want the hierarchy from the member name
			String mun = ((MemberStorageMemberKey)cacheKey).getMUN();
			// Keeps the text up to and including the first ']', e.g. "[Geo].[All].[US]" gives
			// "[Geo]"; a name with no ']' gives an empty string here.
			String hun = mun.substring(0, mun.indexOf(RIGHT_BRACE)+1);
			lockCacheKey = createHierarchyCacheKey(hun);
		} else {
			// Everything else uses the context
			int contextId = ((MemberStorageKey)cacheKey).getContextId();
			lockCacheKey = MemberStorageKey.createContextKey(contextId);
		}

		return lockCacheKey;
	}

	/**
	 * Retrieves the member storage that matches the specified parameters.
	 * @param dataSource - IDataSource, data source instance.  Used to get the data source type.
	 * @param dataSourceName - String, data source name.
	 * @param catalogName - String, catalog name.
	 * @param runLocale - String, run-time display locale
	 * @param cubeName - String, cube name
	 * @param modelName - String, model name
	 * @return MemberStorage - the member storage for the specified parameters.
	 */
	protected static MemberStorage getMemberStorage(IDataSource dataSource, String dataSourceName, String catalogName, String runLocale, String cubeName, String modelName) {

		String dataSourceType = dataSource.getType();

		if (cubeName != null && catalogName != null) {

			MemberStorage store = null;
			boolean memberStorageAcquired = false;

			MemberStorageIdentifier memStorageIdentifier = buildMemberStorageIdentifier(
					dataSourceType,
					dataSourceName,
					catalogName,
					cubeName,
					modelName,
					true,
					runLocale);

			// Retries until a live storage accepts the usage increment. A stale storage is taken
			// out of the map, so the next pass builds a fresh one under the same identifier.
			while(!memberStorageAcquired) {

				storageMapLock.lock();
				try {
					store = memberStorageMap.get(memStorageIdentifier);
					if(store == null) {
						// TM1 needs a special member storage.
						if(dataSourceType.equals("TM") || dataSourceType.equals("TMR")) {
							store = new TM1MemberStorage(dataSource, dataSourceName, catalogName, cubeName, modelName, runLocale);
						} else {
							store = new MemberStorage(dataSource, dataSourceName, catalogName, cubeName, modelName, runLocale);
						}
						infoLogger.log("Created MemberStorage " + store);
						memberStorageMap.put(memStorageIdentifier, store);
					}
				} finally {
					storageMapLock.unlock();
				}
				// Runs outside storageMapLock, because incrementUsageCount can flush and the flush
				// takes other locks.
				if(store.incrementUsageCount()) {
					memberStorageAcquired = true;
				} else {
					// Waits only while a flush is actually running; otherwise it loops at once and
					// finds or creates the replacement storage.
					if(store.isStale() && store.isBeingFlushed()) {
						// wait for this storage to be flushed
						store.awaitFlush();
					}
				}
			}
			return store;
		} else {
			// A cube and catalog restriction is required; without them no storage is chosen.
			throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing, RestrictionType.CUBE.toString());
		}
	}

	private void destroyStorage() {
		// DMR cubes are tracked by CubeContextManager and all other types by CubeManager, so the
		// matching registry must drop its cubes before the cache closes.
		if (getDataSourceType().equals(DMR_DATASOURCE_TYPE)) {
			infoLogger.log("Removing all DMR cube contexts associated with member storage: " + this);
			CubeContextManager dmrCubeContextManager = CubeContextManager.getCubeContextManager();
			dmrCubeContextManager.removeMemberStorageCubes(this);
		} else {
			infoLogger.log("Removing all LOLAP cubes associated with member storage: " + this);
			CubeManager cubeManager = CubeManager.getCubeManager();
			cubeManager.removeMemberStorageCubes(this);
		}
		try {
			close();
		} catch (CacheException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Initializes the cache if it is not already instantiated.
	 * @param cacheName - String, the name of the cache.
	 * @return ICacheEngine
	 */
	private ICacheEngine initializeCache(String cacheName) {

		// Only the first call builds the engine; later calls return the existing one.
		if (cache == null) {
			// Retrieve/Create a caching directory where we will store cache
			// files
			String cacheDir = getCacheDir();
			File f = new File(cacheDir);
			if (!f.exists()) {
				if (!f.mkdirs()) {
					throw new XQERuntimeException(XQEMessageKeys.CSH_DirectoryCreationError, cacheDir);
				}
			}

			// File name pattern: "[" + identifier + "]_membercache", e.g. "[12345]_membercache".
			String fn = LEFT_BRACE + FileUtil.makeJavaIdentifier(cacheName) + RIGHT_BRACE + "_membercache";
			boolean replace = false;
			if(isDiskCached()) {
				replace = (Boolean) getStorageConfigValue("replaceExistingFiles");
				try {
					cache = CacheEngineFactory.createDiskCache(cacheDir, fn, replace);
				} catch(CacheException e) {
					throw new XQERuntimeException(e);
				}
			} else if(isDynamicallyCached()) {
				// A dynamic cache is bounded by maxMembers; a disk cache has no such limit here.
				int maxMembers = (Integer) getStorageConfigValue("maxMembers");
				replace = (Boolean) getStorageConfigValue("replaceExistingFiles");
				try {
					cache = CacheEngineFactory.createDynamicCache(maxMembers, fn, cacheDir, replace);
				} catch(CacheException e) {
					throw new XQERuntimeException(e);
				}
			} else {
				// Static is the fallback for any cache type other than "disk" or "dynamic",
				// including a missing one.
				cache = CacheEngineFactory.createStaticCache();
			}
		}
		return cache;
	}

	/**
	 * Checks if the cache configuration is set to the dynamic type.
	 * 
	 * @return boolean
	 */
	protected boolean isDynamicallyCached() {

		String cacheType = getStorageType();
		if(cacheType == null) {
			return false;
		}
		return cacheType.equals("dynamic");
	}

	/**
	 * Checks if the cache configuration is set to the disk type.
	 * 
	 * @return boolean
	 */
	protected boolean isDiskCached() {

		String cacheType = getStorageType();
		if(cacheType == null) {
			return false;
		}
		return cacheType.equals("disk");
	}

	/**
	 * Checks if the cache configuration is set to the static type.
	 * 
	 * @return boolean
	 */
	protected boolean isStaticallyCached() {
		String cacheType = getStorageType();
		if(cacheType == null) {
			//if no cacheType specified, assume static cache
			return true;
		}
		return cacheType.equals("static");
	}

	private String getStorageType() {
		Object propValue = storageConfig.getCacheStorageProperty("cacheType");
		return (String) propValue;
	}

	/**
	 * Gets cache configuration value based on the specified prop name.
	 * 
	 * @param property - String
	 * @return Object
	 */
	protected Object getStorageConfigValue(String property) {
		Object propValue = storageConfig.getCacheStorageProperty(property);
		return propValue;
	}

	/**
	 * Indexes and returns the id associated with the specified key.
	 * 
	 * @param name - String, key used to retrieve an ID.
	 * @return int - the ID associated with the specified key.
	 */
	protected int getId(String name) {

		// Assigns a new id the first time a name is seen, so calling this always registers the
		// name in the index.
		return (int) indexer.getIndex(name);
	}

	/**
	 * Creates a member cache key based on the specified member unique name.
	 *  
	 * @param memberUniqueName - String, content for MemberStorageMemberKey.
	 * @return MemberStorageKey
	 */
	protected MemberStorageKey createMemberCacheKey(String memberUniqueName) {

		// Create once to avoid building the actual string twice.
		StringKeyIndexerKey key = indexer.createKey(memberUniqueName);
		int id = (int) indexer.getIndex(key);
		return MemberStorageMemberKey.createMemberKey(key, id);
	}

	/**
	 * Builds a key from an id alone, without going through the indexer.
	 */
	protected MemberStorageKey createMemberCacheKey(int memberId) {

		return MemberStorageKey.createNonContextualKey(memberId);
	}

	/**
	 * Creates a hierarchy cache key based on the specified hierarchy name.
	 *  
	 * @param hierarchyName - String, the hierarchy name.
	 * @return MemberStorageKey
	 */
	protected MemberStorageKey createHierarchyCacheKey(String hierarchyName) {

		return MemberStorageKey.createHierarchyKey(getId(hierarchyName));
	}

	/**
	 * Creates a context cache key based on the specified context id.
	 * 
	 * @param strContextId - String, the context id.
	 * @return MemberStorageKey
	 */
	protected MemberStorageKey createContextCacheKey(String strContextId) {

		return MemberStorageKey.createContextKey(getId(strContextId));
	}

	/**
	 * Creates a member reference cache key for a member in a context.
	 * 
	 * @param contextCacheKey - MemberStorageKey, the context cache key.
	 * @param memberUniqueName - String, the member unique name.
	 * @return MemberStorageKey
	 */
	protected MemberStorageKey createMemberReferenceCacheKey(MemberStorageKey contextCacheKey, String memberUniqueName) {

		// A member-ref key pairs the context id with the member id, so one member has a separate
		// ref in each security context.
		return MemberStorageKey.createMemberRefKey(contextCacheKey.getContextId(), getId(memberUniqueName));
	}

	protected MemberStorageKey createMemberReferenceCacheKey(MemberStorageKey contextCacheKey, MemberStorageKey memberStorageKey) {

		return MemberStorageKey.createMemberRefKey(contextCacheKey.getContextId(), memberStorageKey.getMemberId());
	}

	/**
	 * Creates a context level cache key for a level in a context.
	 * 
	 * @param contextCacheKey - MemberStorageKey, the context cache key.
	 * @param levelUniqueName - String, the level unique name.
	 * @return MemberStorageKey
	 */
	protected MemberStorageKey createContextLevelCacheKey(MemberStorageKey contextCacheKey, String levelUniqueName) {

		return MemberStorageKey.createContextLevelKey(contextCacheKey.getContextId(), getId(levelUniqueName));
	}

	/**
	 * Checks cache for the specified key.
	 * 
	 * @param cacheKey - ICacheKey
	 * @return boolean
	 */
	protected boolean exists(ICacheKey cacheKey) {

		// Any cache failure marks the storage stale so it is rebuilt, and then rethrows.
		try {
			return cache.contains(cacheKey);
		} catch (CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Stores a member record in the cache under the specified key.
	 * 
	 * @param memberKey - ICacheKey, the member cache key.
	 * @param hierKey - ICacheKey, the hierarchy cache key.
	 * @param record - MemberRecord
	 * @param refreshMemberPropsIsRequired - false if it is first insert in cache, true otherwise.
	 * @param propNames - names of the properties to refresh if the member is already cached.
	 */
	protected void cacheMember(ICacheKey memberKey, ICacheKey hierKey, MemberRecord record, boolean initName, 
			boolean initCaption, boolean initDescription, boolean refreshMemberPropsIsRequired, TreeSet<String> propNames) {

		// If hierKey is null then create it from the hierarchy unique name of the record.
		if(hierKey == null) {
			hierKey = createHierarchyCacheKey(record.getHierarchyUniqueName());
		}

		// We need a write lock here because of the complexities of trying to use
		// a read->write upgrade. 
		Lock writeLock = null;
		// The existence check and the insert run under one write lock, so two threads cannot both
		// insert the member.
		try {

			writeLock = acquireObjectLock(hierKey, CacheLockType.WRITE_LOCK);

			if (!exists(memberKey)) {

				String dataSourceType = getDataSourceType();
				Map<String, Object> memberProps = new HashMap<String, Object>();
				memberProps.put(HIERARCHY_CACHE_KEY, hierKey);

				// DMRs member records missing the unique id
				if (!dataSourceType.equals(DMR_DATASOURCE_TYPE)) {
					memberProps.put(MEMBER_UNIQUE_ID, record.getUniqueId());
				}
				if(initName) {
					memberProps.put(MEMBER_NAME, record.getName());
				} else {
					// A null MEMBER_NAME is stored so that getCachedProperty reports the name as
					// missing instead of looking for a dynamic field; DMR skips it unless a
					// refresh is required.
					if (refreshMemberPropsIsRequired || !dataSourceType.equals(DMR_DATASOURCE_TYPE)) {
						memberProps.put(MEMBER_NAME, null);
					}
				}
				if(initCaption) {
					memberProps.put(CAPTION, record.getCaption());
				} else {
					if(refreshMemberPropsIsRequired) {
						memberProps.put(CAPTION, null);
					}
				}
				if(initDescription) {	
					memberProps.put(DESCRIPTION, record.getDescription());
				} else {
					if(refreshMemberPropsIsRequired) {
						// MISSING_VALUE marks a description known to be absent; getMember and
						// getCachedProperty turn it back into "no value".
						memberProps.put(DESCRIPTION, MISSING_VALUE);
					}	
				}
				memberProps.put(ROLLUP_TYPE, record.getRollupType());

				// The REGULAR member type is only stored for EB data sources.
				MemberTypeEnum memberType = record.getType();
				// REGULAR is dropped for non-EB sources, so a missing MEMBER_TYPE is read back as
				// REGULAR.
				if (!dataSourceType.equals("EB") && memberType == MemberTypeEnum.REGULAR) {
					memberType = null;
				}
				if (memberType != null) {
					memberProps.put(MEMBER_TYPE, memberType);
				}

				// Add any dynamic properties; these are properties that exist
				// in the member record that we weren't expecting.
				SALDynamicFieldsList fields = new SALDynamicFieldsList(record.getDynamicFields());
				memberProps.put(DYNAMIC_FIELDS, fields);
				 
				// Create and cache the member.
				cacheObject(new CacheableNameValueBasedArray(memberKey, memberProps));

				// Cache this hierarchy definition too.
				if (!cache.contains(hierKey)) {
					Map<String, Object> hierProps = new HashMap<String, Object>();
					hierProps.put(SCHEMA_NAME, record.getSchemaName());
					hierProps.put(DIMENSION_UNIQUE_NAME, record.getDimensionUniqueName());
					hierProps.put(HIERARCHY_UNIQUE_NAME, record.getHierarchyUniqueName());
					cacheObject(new CacheableNameValueBasedArray(hierKey, hierProps));
				}
			} else {
				// Refresh Member with the values from MemberRecord for the requested properties.
				if (propNames != null) {
					List<CachedProperty> properties = getPropertiesFromMemberRecord(propNames, record);
					if (properties.size() > 0) {
						updateCachedMemberProperties(memberKey, properties);
					}
				}
			}
		} catch (CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		} finally {
			releaseObjectLock(writeLock);
		}
	}

	/*
	 * Returns the requested properties that are present on the member record.
	 */
	protected List<CachedProperty> getPropertiesFromMemberRecord(TreeSet<String> propNames, MemberRecord memberRecord) {

		List<CachedProperty> memProps = new ArrayList<CachedProperty>();

		for (String propName : propNames) {

			CachedProperty prop = new CachedProperty();

			// Maps request names to the internal names the cache uses. DESCRIPTION also accepts
			// "memberDescription", and CAPTION also accepts MEMBER_CAPTION.
			if (propName.equals(MEMBER_NAME)) {
				prop.setPropertyName(propName);
				prop.setPropertyValue(memberRecord.getName());
				prop.setDynamic(false);
			} else if ("DESCRIPTION".equals(propName) || "memberDescription".equals(propName)) {
				prop.setPropertyName(DESCRIPTION);
				prop.setPropertyValue(memberRecord.getDescription());
				prop.setDynamic(false);
			} else if (propName.equals(CAPTION) || propName.equals(MEMBER_CAPTION)) {
				// Both names are stored as CAPTION
				prop.setPropertyName(CAPTION);
				prop.setPropertyValue(memberRecord.getCaption());
				prop.setDynamic(false);
			} else if (propName.equals(MEMBER_TYPE)) {
				prop.setPropertyName(propName);
				prop.setPropertyValue(memberRecord.getType());
				prop.setDynamic(false);
			} else {
				Object propValue = memberRecord.getDynamicField(propName);
				String dun = memberRecord.getDimensionUniqueName();
				String temp = propName;

				// Qualify a plain property name with the dimension unique name
				if (!propName.startsWith(LEFT_BRACE) && !propName.contains("]" + ".[")) {
					temp = dun + ".[" + propName + RIGHT_BRACE;
				}

				// Tries the name as given first and the qualified form second.
				if (propValue == null) {
					propValue = memberRecord.getDynamicField(temp);
				}

				// A dynamic field explicitly set to null is kept as well
				if ((propValue != null) || (propValue == null && (memberRecord.isDynamicFieldNull(propName) || memberRecord.isDynamicFieldNull(temp)))) {
					prop.setPropertyName(temp);
					prop.setPropertyValue(propValue);
					prop.setDynamic(true);
				}
			}

			// In case the MemberRecord doesn't contain properties corresponding
			// to the current prop name.
			if (prop.getPropertyName() != null) {
				memProps.add(prop);
			}
		}

		return memProps;
	}

	/**
	 * Caches the specified <code>ICacheableObject</code> to the cache. Callers are expected to hold the write lock
	 * guarding the object.
	 * 
	 * @param objArray - <code>ICacheableObject</code>
	 */
	private void cacheObject(ICacheableObject objArray) {

		try {
			cache.cacheObject(objArray);
		} catch (CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Returns a new member record built from the cached member.
	 * 
	 * @param memCachekey - MemberStorageKey
	 * @param hierKey - ICacheKey, the key used for locking.
	 * @param includeDynamicFields - true to also copy the dynamic fields.
	 * @return Member record.
	 */
	private MemberRecord getMember(MemberStorageKey memCachekey, ICacheKey hierKey, boolean includeDynamicFields) {

		Lock readLock = null;
		try {
			readLock = acquireObjectLock(hierKey, CacheLockType.READ_LOCK);

			CacheableNameValueBasedArray memberData = (CacheableNameValueBasedArray) cache.get(memCachekey);
			// Now retrieve its parent from it.
			ICacheKey hierarchyKey = (ICacheKey) memberData.get(HIERARCHY_CACHE_KEY);
			CacheableNameValueBasedArray hierData = (CacheableNameValueBasedArray) cache.get(hierarchyKey);

			MemberRecord record = new MemberRecord();
			String tmpStr;

			// populate the fields
			record.setCubeName(memberStorageIdentifier.getCubeName());
			record.setUniqueName(((MemberStorageMemberKey)memCachekey).getMUN());

			// DMR can't have unique id
			if (!getDataSourceType().equals(DMR_DATASOURCE_TYPE)) {
				record.setUniqueId((String) memberData.get(MEMBER_UNIQUE_ID));
			}

			tmpStr = (String) memberData.get(MEMBER_NAME);
			if (tmpStr != null) {
				record.setName(tmpStr);
			}

			tmpStr = (String) memberData.get(DESCRIPTION);
			// Turns the MISSING_VALUE marker back into a null description.
			if (tmpStr != null && tmpStr.equals(MISSING_VALUE)) {
				tmpStr = null;
			}
			record.setDescription(tmpStr);

			LocalizedString caption = (LocalizedString) memberData.get(CAPTION);
			if (caption!=null) {
				 record.setCaption(caption);
			}

			record.setCatalogName(memberStorageIdentifier.getCatalogName());

			record.setSchemaName((String) hierData.get(SCHEMA_NAME));
			record.setDimensionUniqueName((String) hierData.get(DIMENSION_UNIQUE_NAME));
			record.setHierarchyUniqueName((String) hierData.get(HIERARCHY_UNIQUE_NAME));

			MemberTypeEnum memberType = (MemberTypeEnum) memberData.get(MEMBER_TYPE);
			if (memberType != null) {
				record.setType(memberType);
			}

			RollupTypeEnum rollupType = (RollupTypeEnum) memberData.get(ROLLUP_TYPE);
			record.setRollupType(rollupType);

			if (includeDynamicFields) {
				SALDynamicFieldsList salDynFields = (SALDynamicFieldsList) memberData.get(DYNAMIC_FIELDS);
				if (salDynFields != null) {
					salDynFields.setDynamicFieldsInMemberRecord(record);
				}
			}

			return record;
		} catch (CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		} finally {
			releaseObjectLock(readLock);
		}
	}

	/**
	 * Creates a new context entry and persists it in cache if it does not exist yet.
	 * 
	 * @param contextKey the context cache key.
	 * @param contextId the context ID.
	 */
	protected void cacheContext(MemberStorageKey contextKey, String contextId) {

		// There are contention issues here if this is not a write lock. The
		// main one being that the lock gets upgraded to a write by a different
		// thread in the meantime between an read lock acquisition and a failed
		// existence check.
		Lock writeLock = null;
		try {

			writeLock = acquireObjectLock(contextKey, CacheLockType.WRITE_LOCK);

			if (!exists(contextKey)) {
				Map<String, Object> props = new HashMap<String, Object>();
				props.put(CONTEXT_ID, contextId);

				List<ICacheKey> contextLevels = new ArrayList<ICacheKey>();
				props.put(CONTEXT_LEVELS, contextLevels);

				cacheObject(new CacheableNameValueBasedArray(contextKey, props));
			}
		} finally {
			releaseObjectLock(writeLock);
		}
	}

	/**
	 * Stores a context level record in cache.
	 * 
	 * @param contextLevelKey - MemberStorageKey, contextual level key
	 * @param contextKey - MemberStorageKey, context cache key for the state under which level is queried.
	 * @param lun - String, level UNIQUE_NAME
	 * @param levNo - int, level number
	 */
	protected void cacheContextLevel(MemberStorageKey contextLevelKey, MemberStorageKey contextKey, String lun, int levNo) {

		// There are contention issues here if this is not a write lock. The
		// main one being that the lock gets upgraded to a write by a different
		// thread in the meantime between an read lock acquisition and a failed
		// existence check.
		Lock writeLock = null;
		try {
			writeLock = acquireObjectLock(contextKey, CacheLockType.WRITE_LOCK);

			if (!exists(contextLevelKey)) {
				Map<String, Object> contextLevelProps = new HashMap<String, Object>();
				contextLevelProps.put(CONTEXT_KEY, contextKey);

				List<ICacheKey> contextLevelRefKeys = new ArrayList<ICacheKey>();
				contextLevelProps.put(CONTEXT_LEVEL_MEMBER_REFS, contextLevelRefKeys);

				List<ICacheKey> contextLevelRefsNoQueryCtxList = new ArrayList<ICacheKey>();
				contextLevelProps.put(CONTEXT_LEVEL_MEMBER_REFS_NO_QRY_CTX, contextLevelRefsNoQueryCtxList);

				// A bitmap is used to keep track of whether all members of the level for the corresponding query context are loaded.
				SALQueryContextBitSet queryCtxLevelCompleteBitmap = new SALQueryContextBitSet();
				contextLevelProps.put(QUERY_CTX_LEVEL_COMPLETE_BITMAP, queryCtxLevelCompleteBitmap);

				// Then set the level name.
				contextLevelProps.put(LEVEL_UNIQUE_NAME, lun);

				// Then set the level number.
				contextLevelProps.put(LEVEL_NUMBER, levNo);

				cacheObject(new CacheableNameValueBasedArray(contextLevelKey, contextLevelProps));

				// Also populate the context level key list in the context.
				ICacheableNameValueBasedContent context;
				// The context record keeps the list of its level keys, so a new level has to be
				// appended there as well.
				try {
					context = (ICacheableNameValueBasedContent) cache.get(contextKey);
					@SuppressWarnings("unchecked")
					List<ICacheKey> contextLevels = (List<ICacheKey>) context.get(CONTEXT_LEVELS);
					contextLevels.add(contextLevelKey);
					// A static cache holds the list itself, so it is already updated.
					if (!staticCache) {
						context.put(CONTEXT_LEVELS, contextLevels);
						cacheObject(context);
					}
				} catch (CacheException e) {
					markAsFlushCandidate();
					throw new XQERuntimeException(e);
				}
			}
		} finally {
			releaseObjectLock(writeLock);
		}
	}

	/**
	 * Mark level complete status for the associated query context in the QUERY_CTX_LEVEL_COMPLETE_BITMAP for the corresponding context level.
	 * 
	 * @param contextLevelKey - ICacheKey, context level cache key
	 * @param contextKey - ICacheKey, context cache key for the state under which members are queried.
	 * @param queryContext - String the user context under which the request made.
	 * @param levelCompleteStatus - boolean
	 */
	protected void setLevelCompleteStatus(ICacheKey contextLevelKey, ICacheKey contextKey, String queryContext, boolean levelCompleteStatus) {

		Lock updaterLock = null;

		try {
			updaterLock = acquireObjectLock(contextKey, CacheLockType.WRITE_LOCK);
			ICacheableNameValueBasedContent contextLevel = (ICacheableNameValueBasedContent) cache.get(contextLevelKey);
			SALQueryContextBitSet queryCtxLevelCompleteBitmap = (SALQueryContextBitSet) contextLevel.get(QUERY_CTX_LEVEL_COMPLETE_BITMAP);
			// The bit position is the query context's index from getQueryContextIndex; reading it
			// registers the context if it is new.
			queryCtxLevelCompleteBitmap.set(getQueryContextIndex(queryContext), levelCompleteStatus);
			// Same rule as for every bitmap and list update: only non-static caches need the
			// object written back.
			if (!staticCache) {
				contextLevel.put(QUERY_CTX_LEVEL_COMPLETE_BITMAP, queryCtxLevelCompleteBitmap);
				cacheObject(contextLevel);
			}
		} catch (CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		} finally {
			releaseObjectLock(updaterLock);
		}
	}

	/**
	 * Update the cached dimension info.
	 * 
	 * @param dimUName - String, dimension uname
	 * @param levelCacheKey - ICacheKey, context level cache key.
	 */
	protected void updateDimensionInfo(String dimUName, ICacheKey levelCacheKey) {
		try {
			// Guards partiallyOrFullycachedDimensions, which the dump methods read. A null level
			// key only records the dimension, which the dump reads as a fully cached root level.
			dimensionLock.lockInterruptibly();
			//First add dimension name
			if (!partiallyOrFullycachedDimensions.containsKey(dimUName)) {
				partiallyOrFullycachedDimensions.put(dimUName,new ArrayList<ICacheKey>());
			}

			if (levelCacheKey != null) {
				List<ICacheKey> levelList = partiallyOrFullycachedDimensions.get(dimUName);
					levelList.add(levelCacheKey);
			}
		}catch(InterruptedException ie) {
			throw new XQERuntimeException(ie);
		}finally {
			dimensionLock.unlock();
		}
	}

	/**
	 * Checks if a given level has been completely loaded for the query context in question.
	 * 
	 * @param levCacheKey - ICacheKey, context level cache key for the state under which members are queried.
	 * @param queryContext - String, query context.
	 * 
	 * @return boolean - true if the level is completely loaded, else false
	 */
	protected boolean isLevelMarkedComplete(ICacheKey levCacheKey, String queryContext) {

		// Now go to the QUERY_CTX_LEVEL_COMPLETE_BITMAP of this context and see if the bit corresponding to
		// this query context is set indicating that this level is completely loaded for this query context.
		return memRefsListIsCompleteForQueryCtx(levCacheKey, QUERY_CTX_LEVEL_COMPLETE_BITMAP, queryContext);
	}

	/**
	 * Retrieves a list of member references cached for a given query context and level.
	 * 
	 * @param contextLevelKey - ICacheKey, context level cache key from which to retrieve a list of member refs.
	 * @param contextKey - ICacheKey, context cache key for the state under which members are queried.
	 * @param queryContext - String, query context.
	 * 
	 * @return List<ICacheKey>, discrete list of member refs for a level.
	 */
	protected List<ICacheKey> getLevelMemberRefs(MemberStorageKey contextLevelKey, MemberStorageKey contextKey, String queryContext) {

		// Level refs use QUERY_CTX_ORDINAL_LIST for sorting; child refs use the parent-child list.
		return getMemberRefsForQueryContext(contextLevelKey, contextKey, queryContext, CONTEXT_LEVEL_MEMBER_REFS, CONTEXT_LEVEL_MEMBER_REFS_NO_QRY_CTX, QUERY_CTX_LEVEL_COMPLETE_BITMAP, QUERY_CTX_ORDINAL_LIST);
	}

	/**
	 * Caches a member reference for a level in a given context.
	 * 
	 * @param memberRefKey - MemberStorageKey, member reference key
	 * @param memberKey - MemberStorageKey, member record cache key
	 * @param parentMemberRefKey - MemberStorageKey, parent member ref key
	 * @param contextLevelKey - MemberStorageKey, context level cache key under which the member ref is to be persisted
	 * @param contextKey - MemberStorageKey, context cache key.
	 * @param memberRecord - MemberRecord, records all the properties associated with a set of members
	 */
	protected void cacheMemberReference(MemberStorageKey memberRefKey, MemberStorageKey memberKey, MemberStorageKey parentMemberRefKey, 
			MemberStorageKey contextLevelKey, MemberStorageKey contextKey, MemberRecord memberRecord) {

		// Locks the context, the same lock used when the ref is read.
		Lock writeLock = null;
		try {
			writeLock = acquireObjectLock(contextKey, CacheLockType.WRITE_LOCK);

			if (!exists(memberRefKey)) {
				Map<String, Object> memberRefProps = new HashMap<String, Object>();

				// Must run before the object is cached, because it also registers this ref with
				// its parent and with its context level.
				initMemberRefProperties(memberRefProps, memberRefKey, memberKey, parentMemberRefKey, contextLevelKey, memberRecord);

				// Create a list of child member refs in advance and populate
				// this list one by one as and when we access the children of
				// this memberref
				List<ICacheKey> childMemberRefsList = new ArrayList<ICacheKey>();
				memberRefProps.put(CHILDREN_MEMBER_REFS, childMemberRefsList);
				cacheObject(new CacheableNameValueBasedArray(memberRefKey, memberRefProps));

				// Increment the memberRefCount only if the Query Context Test is running.
				if (queryContextTestsRunning == true) {
					incrementMemberRefCount();
				}
			}
		} finally {
			releaseObjectLock(writeLock);
		}
	}

	/*
	 * Increments the count of member references, used by the query context tests.
	 */
	private void incrementMemberRefCount() {
		try {
			memRefCountAccessLock.lockInterruptibly();			
			memRefCount++;
		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		} finally {
			memRefCountAccessLock.unlock();
		}
	}
	
	/**
	 * Updates incomplete member reference object in the cache. 
	 * 
	 * @param memberRefKey - ICacheKey, member reference cache key
	 * @param memberKey - ICacheKey, member record cache key
	 * @param parentMemberRefKey - ICacheKey, parent member ref key
	 * @param contextLevelKey - ICacheKey, context level key
	 * @param contextKey - ICacheKey, context key.
	 * @param memberRecord - MemberRecord, records all the properties associated with a set of members
	 */
	protected void updateIncompleteMemberRef(MemberStorageKey memberRefKey, MemberStorageKey memberKey, MemberStorageKey parentMemberRefKey, 
			MemberStorageKey contextLevelKey, MemberStorageKey contextKey, MemberRecord memberRecord) {

		Lock updaterLock = null;
		try {

			updaterLock = acquireObjectLock(contextKey, CacheLockType.WRITE_LOCK);
			// Only a placeholder built for a missing parent is filled in; an already complete ref
			// is left unchanged.
			if (!isMemberRefComplete(memberRefKey)) {
				try {

					ICacheableNameValueBasedContent memberRefProps = (ICacheableNameValueBasedContent) cache.get(memberRefKey);
					// Resets every property on the placeholder, including SELF=TRUE, and keeps the
					// CHILDREN_MEMBER_REFS list gathered so far.
					initMemberRefProperties(memberRefProps, memberRefKey, memberKey, parentMemberRefKey, contextLevelKey, memberRecord);

					cacheObject(memberRefProps);
				} catch (CacheException e) {
					markAsFlushCandidate();
					throw new XQERuntimeException(e);
				}
			}
		} finally {
			releaseObjectLock(updaterLock);
		}
	}

	/**
	 * Marks the specified tree operator for the relative member represented by the member reference as complete.
	 * 
	 * @param memberRefKey - MemberStorageKey, member reference cache key.
	 * @param treeOp - <code>TreeOperatorEnum</code>
	 * @param queryContext the query context.
	 */
	protected void setTreeOpCompleteForMemberRef(MemberStorageKey memberRefKey, TreeOperatorEnum treeOp, String queryContext) {

		setTreeOpCompleteForMemberRef(memberRefKey, treeOp, TRUE, queryContext);
	}

	/**
	 * complitionFlag is TRUE for plain operators; for DESCENDANTS it is the depth reached, e.g. 2
	 * means descendants up to two levels below are cached.
	 */
	protected void setTreeOpCompleteForMemberRef(MemberStorageKey memberRefKey, TreeOperatorEnum treeOp, int complitionFlag, String queryContext) {

		Lock updaterLock = null;
		try {
			// Locks the context lock that getLockCacheKey gives, the same one used by the readers
			// and the other writers of the ref.
			updaterLock = acquireObjectLock(getLockCacheKey(memberRefKey), CacheLockType.WRITE_LOCK);

			ICacheableNameValueBasedContent memberRef = (ICacheableNameValueBasedContent) cache.get(memberRefKey);
			// A list of completion status associated with all the tree operators is attached to the member reference.

			int[] treeOpCompletionFlags = (int[]) memberRef.get(TREEOP_COMPLETION_FLAGS);
			treeOpCompletionFlags[treeOp.ordinal()] = complitionFlag;

			SALQueryContextBitSet treeOpCompleteBitmap = (SALQueryContextBitSet) memberRef.get(TREEOPSET_COMPLETE_IN_QUERY_CTX_BITMAP);
			int index = getQueryContextIndex(queryContext); 
			// Placeholder parent refs hold a null bitmap, so a new one is created here.
			if (treeOpCompleteBitmap == null) {
				treeOpCompleteBitmap = new SALQueryContextBitSet();
			}
			if (!treeOpCompleteBitmap.isSet(index)) {
				treeOpCompleteBitmap.set(index, true);
			}
			// Written back even for a static cache, which also stores a bitmap created for a
			// placeholder.
			cacheObject(memberRef);
		} catch (CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		} finally {
			releaseObjectLock(updaterLock);
		}
	}

	/**
	 * Checks whether the specified set of tree operators for the relative member represented by the member reference is complete or not.
	 * 
	 * @param memberRefKey - MemberStorageKey, member reference cache key.
	 * @param treeOpSet - <code>EnumSet<TreeOperatorEnum></code>
	 * @param levelDistance - int, required descendants distance.
	 * @param queryContext the query context.
	 * @return boolean - true if the set of tree operators passed is complete for the corresponding member represented by the member
	 *         reference, else return false.
	 */
	protected boolean isTreeOpSetCompleteForMemberRef(MemberStorageKey memberRefKey, EnumSet<TreeOperatorEnum> treeOpSet, int levelDistance, String queryContext) {
		try {
			ICacheableNameValueBasedContent memberRef = (ICacheableNameValueBasedContent) cache.get(memberRefKey);

			// A list of completion status associated with all the tree operators is attached to the member reference.
			int[] treeOpCompletionFlags = (int[]) memberRef.get(TREEOP_COMPLETION_FLAGS);
			boolean isComplete = true;

			// If any of the operators in the list is incomplete return false. 
			for (TreeOperatorEnum treeOp : treeOpSet) {

				// SELF is always treated as complete here, whatever its flag holds.
				if (treeOp == TreeOperatorEnum.SELF) continue;

				if (treeOp == TreeOperatorEnum.DESCENDANTS) {
					// descendants are cached up to the distance stored in the flag
					isComplete = levelDistance <= treeOpCompletionFlags[treeOp.ordinal()];
				} else {
					isComplete = (treeOpCompletionFlags[treeOp.ordinal()] == TRUE);
				}

				if (!isComplete) {
					return false;
				}
			}

			// Check if the complete-in-queryCtx bitmap is set for the specified queryCtx.
			return memRefsListIsCompleteForQueryCtx(memberRefKey, TREEOPSET_COMPLETE_IN_QUERY_CTX_BITMAP, queryContext);
		} catch (CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		}
	}

	/*
	 * Adds the tree operator completion flags to the member reference properties, one int per tree operator.
	 * SELF starts as complete, all others as incomplete.
	 */
	private void initMemberTreeOpCompletionFlags(Map<String, Object> memberRefProps) {
		// Indexed by TreeOperatorEnum ordinal, so the array size must match the number of enum
		// values.
		int[] treeOpCompletionFlags = new int[NUMBER_OF_TREEOPENUM_TYPES];
		for (int i = 0; i < NUMBER_OF_TREEOPENUM_TYPES; i++) {
			if (i == TreeOperatorEnum.SELF.ordinal()) {
				treeOpCompletionFlags[i] = TRUE;
			} else {
				treeOpCompletionFlags[i] = FALSE;
			}
		}
		memberRefProps.put(TREEOP_COMPLETION_FLAGS, treeOpCompletionFlags);
	}

	/**
	 * Private method to initialize member reference properties.
	 * 
	 * @param memberRefProps - Map<String, Object>, the properties of the member reference being constructed
	 * @param memberRefKey - MemberStorageKey, key of member reference being updated
	 * @param memberKey - MemberStorageKey, key of member record represented by the member reference
	 * @param parentMemberRefKey - MemberStorageKey, key of parent member reference
	 * @param contextLevelKey - MemberStorageKey, key of the context level
	 * @param memberRecord - MemberRecord, source of the parent and cardinality information
	 */
	private void initMemberRefProperties(Map<String, Object> memberRefProps, MemberStorageKey memberRefKey, MemberStorageKey memberKey, 
			MemberStorageKey parentMemberRefKey, MemberStorageKey contextLevelKey, MemberRecord memberRecord) {

		initMemberTreeOpCompletionFlags(memberRefProps);

		memberRefProps.put(TREEOPSET_COMPLETE_IN_QUERY_CTX_BITMAP, new SALQueryContextBitSet());

		memberRefProps.put(PARENT_MEMBER_REF_KEY, parentMemberRefKey);
		if (parentMemberRefKey != null) {
			// Make sure that the parent member reference knows about this child.
			updateChildMemberRefsInParent(parentMemberRefKey, memberRefKey);
		}
		// Setting the parent metadata in the member reference's properties.
		memberRefProps.put(PARENT_LEVEL_NUMBER, memberRecord.getParentLevelNumber());
		memberRefProps.put(PARENT_UNIQUE_NAME, memberRecord.getParentUniqueName());
		memberRefProps.put(PARENT_COUNT, memberRecord.getParentCount());

		// This bitmap is used to keep track of whether all children of a given
		// member for the corresponding query context is loaded.
		memberRefProps.put(QUERY_CTX_CHILDREN_COMPLETE_BITMAP, new SALQueryContextBitSet());

		memberRefProps.put(CHILD_CARDINALITY, memberRecord.getChildCardinality());

		// Sorted list of child member references shared by all query contexts.
		memberRefProps.put(CHILDREN_MEMBER_REFS_NO_QRY_CTX, new ArrayList<ICacheKey>());

		// A bitset that keeps track of whether a given member reference exists in a query context.
		memberRefProps.put(EXISTS_IN_QUERY_CTX_BITMAP, new SALQueryContextBitSet());

		memberRefProps.put(QUERY_CTX_ORDINAL_LIST, new SALQueryContextOrdinalList());
		memberRefProps.put(QUERY_CTX_PC_ORDINAL_LIST, new SALQueryContextOrdinalList());

		memberRefProps.put(CONTEXT_LEVEL_KEY, contextLevelKey);

		// Also add the member reference to the member reference list of its context level.
		updateContextLevelMemberRefs(contextLevelKey, memberRefKey);
		memberRefProps.put(MEMBER_KEY, memberKey);
	}

	/**
	 * Checks whether a given memberRef has been marked as complete.
	 * 
	 * @param memberRefCacheKey
	 * @return true if the SELF completion flag is set.
	 */
	protected boolean isMemberRefComplete(ICacheKey memberRefCacheKey) {

		Lock readLock = null;
		ICacheKey contextKey = getLockCacheKey(memberRefCacheKey);
		try {
			readLock = acquireObjectLock(contextKey, CacheLockType.READ_LOCK);

			ICacheableNameValueBasedContent memberRef = (ICacheableNameValueBasedContent) cache.get(memberRefCacheKey);
			// A list of completion status associated with all the tree operators is attached to the member reference. 

			int[] treeOpCompletionFlags = (int[]) memberRef.get(TREEOP_COMPLETION_FLAGS);
			// A placeholder parent has SELF set to FALSE, so it is reported as incomplete until
			// updateIncompleteMemberRef fills it.
			return (treeOpCompletionFlags[TreeOperatorEnum.SELF.ordinal()] == TRUE);
		} catch(CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		} finally {
			releaseObjectLock(readLock);
		}
	}

	/**
	 * A method to update child member refs in the parent.
	 * 
	 * @param parentMemberRefKey
	 * @param childMemberRefKey
	 */
	private void updateChildMemberRefsInParent(MemberStorageKey parentMemberRefKey, MemberStorageKey childMemberRefKey) {
		try {
			if (parentMemberRefKey != null) {
				ICacheableNameValueBasedContent parentMemberRef = null;
				List<ICacheKey> childMemberRefsList;

				boolean incompleteParentMemberRefCreated = false;
				if (exists(parentMemberRefKey)) {
					parentMemberRef = (ICacheableNameValueBasedContent) cache.get(parentMemberRefKey);
					childMemberRefsList = (List<ICacheKey>) parentMemberRef.get(CHILDREN_MEMBER_REFS);
				} else {
					// Create a list of child member refs in advance and populate
					// this list one by one as and when we access the children
					// of
					// this memberref
					childMemberRefsList = new ArrayList<ICacheKey>();

					// create properties corresponding to an incomplete parent member ref
					Map<String, Object> props = new HashMap<String, Object>();
					initIncompleteParentMemberRef(props);

					parentMemberRef = new CacheableNameValueBasedArray(parentMemberRefKey, props);

					incompleteParentMemberRefCreated = true;
				}
				childMemberRefsList.add(childMemberRefKey);
				// A new placeholder parent must be cached even for a static cache, because it is
				// not in the cache yet.
				if (incompleteParentMemberRefCreated || !staticCache) {
					parentMemberRef.put(CHILDREN_MEMBER_REFS, childMemberRefsList);
					cacheObject(parentMemberRef);
				}
			}
		} catch (CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		}
	}

	/*
	 * Add the set of relevant properties required for inserting incomplete parent member ref and pushing it to cache.
	 * This method has nullified MEMBER_CACHE_KEY leaving it to be valued by calling method
	 */
	private void initIncompleteParentMemberRef(Map<String,Object> props) {
		// props is always new here, so the flags are always created and then SELF is switched to
		// FALSE.
		Object treeOpCompletionFlagsObj = props.get(TREEOP_COMPLETION_FLAGS);
		if (treeOpCompletionFlagsObj == null) {
			initMemberTreeOpCompletionFlags(props);
			treeOpCompletionFlagsObj = props.get(TREEOP_COMPLETION_FLAGS);
		}

		// Set PARENT ref memberRef completion discretely to FALSE
		((int[])treeOpCompletionFlagsObj)[TreeOperatorEnum.SELF.ordinal()] = FALSE;

		// Null entries keep each property key present, so later reads get null values rather than
		// missing properties.
		props.put(PARENT_MEMBER_REF_KEY, null);
		props.put(PARENT_LEVEL_NUMBER, null);
		props.put(PARENT_UNIQUE_NAME, null);
		props.put(PARENT_COUNT, null);
		props.put(QUERY_CTX_CHILDREN_COMPLETE_BITMAP, null);
		props.put(TREEOPSET_COMPLETE_IN_QUERY_CTX_BITMAP, null);
		props.put(CHILD_CARDINALITY, null);
		props.put(CHILDREN_MEMBER_REFS_NO_QRY_CTX, null);
		props.put(EXISTS_IN_QUERY_CTX_BITMAP, null);
		props.put(QUERY_CTX_ORDINAL_LIST, null);
		props.put(QUERY_CTX_PC_ORDINAL_LIST, null);
		props.put(CONTEXT_LEVEL_KEY, null);
		props.put(MEMBER_KEY, null);
	}

	/*
	 * Adds the member reference to the member reference list of its context level.
	 */
	private void updateContextLevelMemberRefs(MemberStorageKey contextLevelKey, MemberStorageKey memberRefKey) {
		try {
			ICacheableNameValueBasedContent contextLevel = (ICacheableNameValueBasedContent) cache.get(contextLevelKey);
			List<ICacheKey> levelMemberRefsList = (ArrayList<ICacheKey>) contextLevel.get(CONTEXT_LEVEL_MEMBER_REFS);
			levelMemberRefsList.add(memberRefKey);
			if (!staticCache) {
			contextLevel.put(CONTEXT_LEVEL_MEMBER_REFS, levelMemberRefsList);
			cacheObject(contextLevel);
			}
		} catch (CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Checks whether a memberRef has been fetched for querying its children for the required QueryContext.
	 * 
	 * @param memRefKey
	 * @param queryContext
	 * @return true if the children of the member reference are complete for the query context.
	 */
	protected boolean memberRefChildrenComplete(MemberStorageKey memRefKey, String queryContext) {

		boolean childrenComplete = false;
		// Check if the member reference has been marked as complete.
		if (exists(memRefKey) && isMemberRefComplete(memRefKey)) {
			childrenComplete = memRefChildrenCompleteForQueryCtx(memRefKey, queryContext);
		}
		return childrenComplete;
	}

	/**
	 * Checks if a given member reference has been marked as complete for the corresponding query context
	 * 
	 * @param memRefKey - ICacheKey, member reference cache key.
	 * @param queryContext - String, the query context.
	 * @return Boolean, true if children is completely loaded, else false.
	 */
	private boolean memRefChildrenCompleteForQueryCtx(ICacheKey memRefKey, String queryContext) {

		// Now go to the QUERY_CTX_CHILDREN_COMPLETE_BITMAP of this member
		// reference and see if the bit corresponding to this query context is
		// set
		// indicating that this member reference is completely loaded for this
		// query context.
		return memRefsListIsCompleteForQueryCtx(memRefKey, QUERY_CTX_CHILDREN_COMPLETE_BITMAP, queryContext);
	}

	/**
	 * Method to determine if a list of member references was marked as complete for the specified query context.
	 * <p>
	 * 
	 * @param cacheKey - the cache key used to retrieve the item list in question.
	 * @param memberRefsCompleteInQryCtxPropName - String, the name of the property that contains a bitmap indicating whether the list of member references was marked as
	 *          complete or not for a specified query context.
	 * @param queryContext - String, the specified query context.
	 * @return boolean, true if the list of member references was marked as complete for the specified query context,
	 *          else returns false for any of the following reasons:
	 *          <ol>
	 *          <li>A bitmap indicating whether the list of member references cached for a given query context has the specified property name is not found.
	 *          <li>Bit corresponding to the specified query context is not set.
	 *          </ol>
	 */
	private boolean memRefsListIsCompleteForQueryCtx(ICacheKey cacheKey, String memberRefsCompleteInQryCtxPropName, String queryContext) {

		boolean listIsComplete = false;

		// Reading a bit registers an unknown query context, which claims a new index.
		int index = getQueryContextIndex(queryContext);

		// Acquire read lock at cache level to check for SALQueryCtxBitSet
		Lock readLock = null;
		ICacheKey contextKey = getLockCacheKey(cacheKey);
		try {
			readLock = acquireObjectLock(contextKey, CacheLockType.READ_LOCK);
			ICacheableNameValueBasedContent cacheableObject = (ICacheableNameValueBasedContent) cache.get(cacheKey);
			SALQueryContextBitSet queryCtxListCompleteBitmap = (SALQueryContextBitSet) cacheableObject.get(memberRefsCompleteInQryCtxPropName);
			// Placeholder refs keep null bitmaps, which count as not complete.
			if (queryCtxListCompleteBitmap != null) {
				listIsComplete = queryCtxListCompleteBitmap.isSet(index);
			}
		} catch (CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		} finally {
			releaseObjectLock(readLock);
		}
		return listIsComplete;
	}

	/**
	 * Marks a memberRef as complete for the associated query context in the QUERY_CTX_CHILDREN_COMPLETE_BITMAP.
	 * 
	 * @param parentMemRefKey - ICacheKey, member reference.
	 * @param contextKey - ICacheKey, context key.
	 * @param queryContext - String, query context under which member reference has been completely loaded.
	 * @param childrenCompleteStatus - boolean, children complete status
	 */
	protected void setChildrenCompleteStatus(ICacheKey parentMemRefKey, ICacheKey contextKey, String queryContext, boolean childrenCompleteStatus) {

		Lock updaterLock = null;
		try {

			updaterLock = acquireObjectLock(contextKey, CacheLockType.WRITE_LOCK);
			ICacheableNameValueBasedContent parentMemberRef = (ICacheableNameValueBasedContent) cache.get(parentMemRefKey);
			SALQueryContextBitSet queryCtxChildrenCompleteBitmap = (SALQueryContextBitSet) parentMemberRef.get(QUERY_CTX_CHILDREN_COMPLETE_BITMAP);
			queryCtxChildrenCompleteBitmap.set(getQueryContextIndex(queryContext), childrenCompleteStatus);

			if (!staticCache) {
				parentMemberRef.put(QUERY_CTX_CHILDREN_COMPLETE_BITMAP, queryCtxChildrenCompleteBitmap);
				cacheObject(parentMemberRef);
			}
		} catch (CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		} finally {
			releaseObjectLock(updaterLock);
		}
	}

	/**
	 * Method to get the list of child member references, sorted by their ordinal positions.
	 * 
	 * @param parentMemRefKey - ICacheKey, member reference whose children are to be retrieved.
	 * @param contextKey - ICacheKey, context key.
	 * @param queryContext - String, query context under which children are retrieved.
	 * @return List<ICacheKey>, list of child member references.
	 */
	protected List<ICacheKey> getChildMemberRefs(ICacheKey parentMemRefKey, ICacheKey contextKey, String queryContext) {

		return getMemberRefsForQueryContext(parentMemRefKey, contextKey, queryContext, CHILDREN_MEMBER_REFS, CHILDREN_MEMBER_REFS_NO_QRY_CTX, QUERY_CTX_CHILDREN_COMPLETE_BITMAP, QUERY_CTX_PC_ORDINAL_LIST);
	}

	/**
	 * Method to get a list of descendant member references of a given member reference for a specified query context.
	 * 
	 * @param memRefKey - ICacheKey, member reference cache key.
	 * @param contextKey - ICacheKey, context cache key for the state under which members are queried.
	 * @param queryContext - String, name of the query context under which member reference was loaded.
	 * @param descendantMemberRefs - List<ICacheKey>, receives all descendants.
	 * @param includeself - true to add the member reference itself.
	 */
	protected void getDescendantMemberRefs(ICacheKey memRefKey, ICacheKey contextKey, String queryContext, List<ICacheKey> descendantMemberRefs, boolean includeself) {

		if(includeself)
			descendantMemberRefs.add(memRefKey);

		// Depth-first pre-order: each ref comes before its children, and siblings stay in the
		// ordinal order given by getChildMemberRefs.
		List<ICacheKey> childreRefs = getChildMemberRefs(memRefKey, contextKey, queryContext);
		for(ICacheKey childRefkey : childreRefs)
			getDescendantMemberRefs(childRefkey , contextKey, queryContext, descendantMemberRefs, true);

		return;

	}

	/**
	 * Method to get the parent member reference of a given member reference.
	 * 
	 * @param memberRefKey - MemberStorageKey, the memberRefKey whose parent is to be retrieved.
	 * @return ICacheKey, parent memberRef key, else returns null if member reference is a root.
	 */
	protected MemberStorageKey getParentMemberReference(MemberStorageKey memberRefKey) {

		Lock readLock = null;

		ICacheKey contextKey = getLockCacheKey(memberRefKey);
		try {
			readLock = acquireObjectLock(contextKey, CacheLockType.READ_LOCK);
			ICacheableNameValueBasedContent memberRef = (ICacheableNameValueBasedContent) cache.get(memberRefKey);
			return (MemberStorageKey) memberRef.get(PARENT_MEMBER_REF_KEY);
		} catch(CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		} finally {
			releaseObjectLock(readLock);
		}
	}

	/**
	 * Method to obtain the corresponding MemberRecord of the given memberRef.
	 * 
	 * @param memRefCacheKey - ICacheKey, member reference cache key.
	 * @param hierKey - ICacheKey, hierarchy cache key to said member reference (memRefCacheKey).
	 * @param includeDynamicFields - true if you need attributes for a given member ref, else excludes the same
	 * @return MemberRecord, the MemberRecord for the member reference.
	 */
	protected MemberRecord getMemberFromReference(ICacheKey memRefCacheKey, ICacheKey hierKey, boolean includeDynamicFields) {

		// Get the memberKey attached as the member cache property.
		MemberStorageKey memKey = (MemberStorageKey) getPropValueFromCache(memRefCacheKey, MEMBER_KEY);

		ICacheKey hierCacheKey;
		// With no hierarchy key given, one is derived from the member name to use as the lock key.
		if (hierKey == null) {
			hierCacheKey = getLockCacheKey(memKey); 
		} else {
			hierCacheKey = hierKey;
		}

		// Then get this memberRecord.
		MemberRecord record = getMember(memKey, hierCacheKey, includeDynamicFields);

		// Then set its level properties.
		Lock readLock = null;

		ICacheKey contextKey = getLockCacheKey(memRefCacheKey);
		try {
			readLock = acquireObjectLock(contextKey, CacheLockType.READ_LOCK);
			// Get the level cache key.
			ICacheableNameValueBasedContent memberRef = (ICacheableNameValueBasedContent) cache.get(memRefCacheKey);
			ICacheKey ctxLevelKey = (ICacheKey) memberRef.get(CONTEXT_LEVEL_KEY);

			ICacheableNameValueBasedContent levelRef = (ICacheableNameValueBasedContent) cache.get(ctxLevelKey);
			record.setLevelUniqueName((String) levelRef.get(LEVEL_UNIQUE_NAME));
			record.setLevelNumber((Integer) levelRef.get(LEVEL_NUMBER));
			record.setParentCount((Integer) memberRef.get(PARENT_COUNT));
			record.setParentLevelNumber((Integer) memberRef.get(PARENT_LEVEL_NUMBER));
			record.setParentUniqueName((String) memberRef.get(PARENT_UNIQUE_NAME));
			record.setChildCardinality((Integer) memberRef.get(CHILD_CARDINALITY));
		} catch (CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		} finally {
			releaseObjectLock(readLock);
		}

		return record;
	}

	/**
	 * Private method to refine a list of member references to retain only those known about in the corresponding query context.
	 * 
	 * @param queryContext
	 * @param contextKey
	 * @param memberRefKeys
	 * @return the member references that exist in the query context.
	 */
	private ArrayList<ICacheKey> filterMemberRefsForQueryContext(String queryContext, ICacheKey contextKey, List<ICacheKey> memberRefKeys) {

		// Initialize a list to contain the selected member references.
		ArrayList<ICacheKey> memRefKeysForQueryCtx = new ArrayList<ICacheKey>();

		// Resolved once and outside any per-ref lock, because resolving may register the context.
		int queryContextIndex = getQueryContextIndex(queryContext);

		// Go through each member reference and check if it exists in the query
		// context under consideration.
		for(ICacheKey memRef : memberRefKeys) {
			if(memberRefExistsInQueryContext(queryContextIndex, memRef, contextKey)) {
				memRefKeysForQueryCtx.add(memRef);
			}
		}
		return memRefKeysForQueryCtx;
	}

	/**
	 * Generic method to return a list of member references for a query context.
	 * <p>
	 * 
	 * @param cacheKey - the cache key used to retrieve the member references.
	 * @param contextKey - context cache key for the state under which members are queried.
	 * @param queryContext - String, the specified query context.
	 * @param memberRefsSetPropName - String, name of property containing the member references 
	 * @param memberRefsNoQueryCtxPropName - String, name of the property containing the sorted member references shared by all
	 *          query contexts.
	 * @param memberRefsCompleteInQryCtxPropName - String, name of the property containing member reference complete bitmap.
	 * @param qryCtxOrdListPropName String, name of the property containing the member reference ordinal list.
	 * @return List<ICacheKey>, list of member references.
	 */
	private List<ICacheKey> getMemberRefsForQueryContext(ICacheKey cacheKey, ICacheKey contextKey, String queryContext, String memberRefsSetPropName, 
			String memberRefsNoQueryCtxPropName, String memberRefsCompleteInQryCtxPropName, String qryCtxOrdListPropName) {

		// Initialize a list to contain the selected member references.
		List<ICacheKey> memberRefsResultList = new ArrayList<ICacheKey>();

		// gain a shared lock on the element
		Lock readLock = null;

		try {
			readLock = acquireObjectLock(contextKey, CacheLockType.READ_LOCK);

			// Retrieve the child refs from the cacheable object specified cacheKey
			ICacheableNameValueBasedContent cacheableObject = (ICacheableNameValueBasedContent) cache.get(cacheKey);
			ArrayList<ICacheKey> memberRefsList = (ArrayList<ICacheKey>) cacheableObject.get(memberRefsSetPropName);
			List<ICacheKey> memberRefsNoQueryCtxList = (List<ICacheKey>) cacheableObject.get(memberRefsNoQueryCtxPropName);

			// If the list of member refs is empty then no children are fetched
			// for this memberRef so far for any query context.
			if (memberRefsNoQueryCtxList.isEmpty() && memberRefsList.isEmpty()) {
				// There are no member refs for this member Ref - so simply
				// return an empty list and return
				return memberRefsResultList;
			}
			String qryCtxOrdListPropUsedForSorting = qryCtxOrdListPropName;
			// The parent-child ordinals are trusted only once the children are marked complete for
			// this query context; before that the provider's plain ordinals are used.
			if (qryCtxOrdListPropUsedForSorting.equals(QUERY_CTX_PC_ORDINAL_LIST)) {
				// Check if PC entry is complete					
				boolean childrenComplete = memRefChildrenCompleteForQueryCtx(cacheKey, queryContext);
				if (!childrenComplete) {
					// Entry is just read or not yet complete
					// Use Ordinal position as got from MDX
					qryCtxOrdListPropUsedForSorting=QUERY_CTX_ORDINAL_LIST;
				}
			}

			// If we are going to potentially modify the member reference list then we need to recheck the empty case and do a write lock taking.
			if (memberRefsNoQueryCtxList.isEmpty() && (!containedInQueryCtxIdList(getId("queryCtx=NO_QUERY_CTX")) || (!memRefsListIsCompleteForQueryCtx(cacheKey, memberRefsCompleteInQryCtxPropName, "queryCtx=NO_QUERY_CTX")))) {
				// Return a ArrayList of MemberRefs sorted by Ordinal position
				memberRefsResultList = getSortedMemberRefsListForQueryContext(queryContext, contextKey, memberRefsList, qryCtxOrdListPropUsedForSorting);
			} else {
				if (memberRefsNoQueryCtxList.isEmpty()) {
					// Move the member references into the sorted list shared by all query contexts
					Lock updaterLock = null;
					// A ReentrantReadWriteLock read lock cannot be upgraded, so it is released
					// before the write lock is taken. Setting it to null keeps the finally below
					// from unlocking it again.
					try {
						// Release read lock on member ref first
						releaseObjectLock(readLock);
						readLock = null;

						updaterLock = acquireObjectLock(contextKey, CacheLockType.WRITE_LOCK);

						// Another thread may have moved the refs while no lock was held, so read again.
						cacheableObject = (ICacheableNameValueBasedContent) cache.get(cacheKey);
						memberRefsList = (ArrayList<ICacheKey>) cacheableObject.get(memberRefsSetPropName);
						memberRefsNoQueryCtxList = (List<ICacheKey>) cacheableObject.get(memberRefsNoQueryCtxPropName);
						if (memberRefsNoQueryCtxList.isEmpty()) {
							// Here we need to return a list that is sorted
							memberRefsNoQueryCtxList = getSortedMemberRefsListForQueryContext("queryCtx=NO_QUERY_CTX", contextKey, memberRefsList, qryCtxOrdListPropUsedForSorting);
							// The list is cleared in place, so with a static cache the stored list is
							// emptied as well.
							memberRefsList.clear();

							// Update background list
							if (!staticCache) {
							cacheableObject.put(memberRefsSetPropName, memberRefsList);
							}
							cacheableObject.put(memberRefsNoQueryCtxPropName, memberRefsNoQueryCtxList);
							cacheObject(cacheableObject);
						}
					} finally {
						releaseObjectLock(updaterLock);
					}
				}

				if (queryContext.equals("queryCtx=NO_QUERY_CTX")) {
					// they are already sorted.
					memberRefsResultList = memberRefsNoQueryCtxList;
				} else {
					// Keep only the member references that exist in this query context.
					memberRefsResultList = filterMemberRefsForQueryContext(queryContext, contextKey, memberRefsNoQueryCtxList);
				}
			}
		} catch (CacheException ce) {
			markAsFlushCandidate();
			throw new XQERuntimeException(ce);
		} finally {
			releaseObjectLock(readLock);
		}

		return memberRefsResultList;
	}

	/*
	 * assumes memberRefsList is unsorted
	 * returns a sorted list of memberKeys based on ordinal position
	 */
	private List<ICacheKey> getSortedMemberRefsListForQueryContext(String queryContext, ICacheKey contextKey, ArrayList<ICacheKey> memberRefsList, String qryCtxOrdListPropName) {
		if (!queryContext.equals("queryCtx=NO_QUERY_CTX")) {
			// filter out members specific to the querycontext
			memberRefsList = filterMemberRefsForQueryContext(queryContext, contextKey, memberRefsList);
		}

		ICacheKey[] memberRefs = memberRefsList.toArray(new ICacheKey[0]);
		// Compares by the ordinal stored for this query context; a ref with no stored ordinal gets
		// -1 and sorts first.
		Arrays.sort(memberRefs, new MemberRefOrdinalComparator(this, queryContext, qryCtxOrdListPropName));
		// The returned list has a fixed size: elements can be replaced but not added or removed.
		return Arrays.asList(memberRefs);
	}

	private class MemberRefOrdinalComparator implements Comparator<ICacheKey> {

		private final int queryContextIndex;
		private final MemberStorage storage;
		private final String queryContextxOrdinalListPropName;

		MemberRefOrdinalComparator(MemberStorage memberStore, String queryContext, String qryCtxOrdListPropName) {
			// The context index is resolved once, so compare() does not take the query-context
			// lock on every call.
			this.queryContextIndex = getQueryContextIndex(queryContext);
			this.storage = memberStore;
			this.queryContextxOrdinalListPropName = qryCtxOrdListPropName;
		}

		@Override
		public int compare(ICacheKey memRefKey1, ICacheKey memRefKey2) {

			// Reads without a lock; the caller already holds the context lock.
			Integer ordinal1 = storage.getOrdinalInQueryContext(queryContextIndex, memRefKey1, queryContextxOrdinalListPropName);
			Integer ordinal2 = storage.getOrdinalInQueryContext(queryContextIndex, memRefKey2, queryContextxOrdinalListPropName);
			return ordinal1.compareTo(ordinal2);
		}
	}

	/**
	 * Returns a list of MemberRecords corresponding to the member references passed in as memberRefCacheKeys and a hierarchy key.
	 * 
	 * @param memRefCacheKeys - List<ICacheKey>, list of member reference cache keys.
	 * @param hierKey - ICacheKey, hierarchy cache key to said member reference (memRefCacheKey).
	 * @param includeDynamicFields - true if you need attributes for a given member ref list, else excludes the same
	 * @return List<MemberRecord>, list of MemberRecords.
	 */
	protected List<MemberRecord> getMemberRecords(List<ICacheKey> memRefCacheKeys, ICacheKey hierKey, boolean includeDynamicFields) {

		List<MemberRecord> memberRecords = new ArrayList<MemberRecord>();

		for (ICacheKey cacheKey : memRefCacheKeys) {
			memberRecords.add(getMemberFromReference(cacheKey, hierKey, includeDynamicFields));
		}

		return memberRecords;
	}

	/**
	 * The number of TreeOpEnum types, which is needed to populate the TREEOP_COMPLETION_FLAGS attribute of every MemberReference in the cache.
	 */
	private static final int NUMBER_OF_TREEOPENUM_TYPES = MetadataUtil.TREEOPENUMALL.size();
	/*
	 * Properties.
	 */
	public static final String DYNAMIC_FIELDS = "DYNAMIC_FIELDS";
	// Hierarchy cache key property for both DMRs and OLAPS
	public static final String HIERARCHY_CACHE_KEY = "HIERARCHY_CACHE_KEY";

	/*
	 * System Properties.
	 */

	// Flag that allows testing of SALContext Functionality.
	// If "queryContextTests" is enabled in the config file, then the number of
	// member references is tracked.
	public static final String SAL_QUERY_CONTEXT_TESTS = "queryContextTests";

	// Array of all the properties attached to all entities in the cache.
	// There is an inherent assumption that all of them are Strings at the moment.
	private static String[] allPropertyNames = {
		PARENT_UNIQUE_NAME,
		PARENT_LEVEL_NUMBER, 
		PARENT_COUNT, 
		CHILD_CARDINALITY, 
		ROLLUP_TYPE,
		MEMBER_TYPE,
		LEVEL_NUMBER, 
		LEVEL_UNIQUE_NAME,
		HIERARCHY_UNIQUE_NAME, 
		DIMENSION_UNIQUE_NAME,
		CUBE_NAME,
		SCHEMA_NAME, 
		CATALOG_NAME,
		MEMBER_UNIQUE_ID, 
		MEMBER_UNIQUE_NAME,
		DESCRIPTION, 
		CAPTION, 
		MEMBER_NAME,
		MEMBER_KEY, 
		CONTEXT_KEY, 
		CONTEXT_ID, 
		CONTEXT_LEVELS, 
		CONTEXT_LEVEL_KEY, 
		QUERY_CTX_LEVEL_COMPLETE_BITMAP, 
		CONTEXT_LEVEL_MEMBER_REFS, 
		CONTEXT_LEVEL_MEMBER_REFS_NO_QRY_CTX , 
		PARENT_MEMBER_REF_KEY, 
		CHILDREN_MEMBER_REFS, 
		CHILDREN_MEMBER_REFS_NO_QRY_CTX , 
		QUERY_CTX_CHILDREN_COMPLETE_BITMAP, 
		TREEOPSET_COMPLETE_IN_QUERY_CTX_BITMAP, 
		EXISTS_IN_QUERY_CTX_BITMAP,
		QUERY_CTX_ORDINAL_LIST,
		QUERY_CTX_PC_ORDINAL_LIST,
		TREEOP_COMPLETION_FLAGS, 
		HIERARCHY_CACHE_KEY, };

	// Properties that can be read without acquiring an object lock.
	private static String[] simpleStoragePropertyNames = {
		PARENT_UNIQUE_NAME,
		PARENT_LEVEL_NUMBER, 
		PARENT_COUNT, 
		CHILD_CARDINALITY, 
		ROLLUP_TYPE,
		MEMBER_TYPE,
		LEVEL_NUMBER, 
		LEVEL_UNIQUE_NAME,
		HIERARCHY_UNIQUE_NAME, 
		DIMENSION_UNIQUE_NAME,
		CUBE_NAME,
		SCHEMA_NAME, 
		CATALOG_NAME,
		MEMBER_UNIQUE_ID, 
		MEMBER_UNIQUE_NAME,
		DESCRIPTION, 
		CAPTION, 
		MEMBER_NAME,
		MEMBER_KEY, 
		CONTEXT_KEY, 
		CONTEXT_ID, 
		CONTEXT_LEVEL_KEY, 
		PARENT_MEMBER_REF_KEY, 
		HIERARCHY_CACHE_KEY, };
	
	static {
		// Initialize the MAP of property names.
		CacheableNameValueBasedArray.initializeIdMap(allPropertyNames);
		// The array must be sorted before any binarySearch in isSimpleStorageProperty; an unsorted
		// array gives wrong answers.
		initializeSimpleProperties();
	}

	private static void initializeSimpleProperties() {
		Arrays.sort(simpleStoragePropertyNames);
	}
	/*
	 * MISSING_VALUE is only used when description is inserted in cache with string ";,missing,;"
	 * When we retrieve the description we doesn't return it in string format.
	 */
	protected static final String MISSING_VALUE = ";,missing,;";

	private static boolean isSimpleStorageProperty(String propertyName) {
		// Properties found here are read without an object lock; complex values such as lists and
		// bitmaps are excluded, so they are always read under the lock.
		return Arrays.binarySearch(simpleStoragePropertyNames, propertyName) > -1;
	}

	/**
	 * Retrieve the prop value for a given property name associated with the cacheableObject represented by the cacheKey from the cache.
	 * 
	 * @param cacheKey - ICacheKey, key of the cacheableObject whose property is to be retrieved,
	 * @param propName String, name of the property for which value has to be retrieved, 
	 * @return Object, value of the property for the cacheableObject represented by the given cacheKey.
	 */
	protected Object getPropValueFromCache(ICacheKey cacheKey, String propName) {
		Object cachedPropertyValue = null;
		CachedProperty cachedProperty = getCachedProperty(cacheKey, propName);
		if (cachedProperty != null) {
			cachedPropertyValue = cachedProperty.getPropertyValue();
		}
		return cachedPropertyValue;
	}

    protected CachedProperty getCachedProperty(ICacheKey cacheKey, String propName) {

		String internalPropName = propName;

		// The member caption is stored as CAPTION.
		if (propName.equals(MEMBER_CAPTION)) {
			internalPropName = CAPTION;
		}

		// A null key is only logged, along with the stale and closed state; the lookup still goes
		// on.
		if (cacheKey == null) {
			// Log the null key together with the state of this storage.
			StringBuilder strBldr = new StringBuilder("Null cache key encountered for ");
			strBldr.append(this.toString());
			strBldr.append(" that is ");
			if(!isStale()) {
				strBldr.append("not");
			}
			strBldr.append(" stale");
			if(cacheClosed.get()) {
				strBldr.append(" and flushed (closed)");
			}
			errorLogger.log(strBldr.toString());
		}

		// The member cache key and the member unique name of a member key
		// are taken from the key itself.
		if (cacheKey != null && ((MemberStorageKey)cacheKey).isMemberKey() && internalPropName.equals(MEMBER_KEY)) {
			CachedProperty cachedProp = new CachedProperty();
			cachedProp.setPropertyValue(cacheKey);
			return cachedProp;
		}  
		else if(cacheKey != null && ((MemberStorageKey)cacheKey).isMemberKey() && internalPropName.equals(MEMBER_UNIQUE_NAME)) {
			CachedProperty cachedProp = new CachedProperty();
			cachedProp.setPropertyValue(((MemberStorageMemberKey)cacheKey).getMUN());
			return cachedProp;
		}

		Lock readLock = null;

		ICacheKey lockCacheKey = null;
		
		// A null lock key means no lock is taken.
		if (!isSimpleStorageProperty(internalPropName)) {
			lockCacheKey = getLockCacheKey(cacheKey);
		}

		// Acquire appropriate lock on the read cacheable object.
		// Now retrieve the property if it exists in the member object.
		ICacheableNameValueBasedContent propertyData = null;
		CachedProperty cachedProperty = null;
		Map<String, Object> propertyValues = null;
		try {
			if(lockCacheKey != null) {
				readLock = acquireObjectLock(lockCacheKey, CacheLockType.READ_LOCK);
			}
			propertyData = (ICacheableNameValueBasedContent) cache.get(cacheKey);
			if (propertyData != null) {
				propertyValues = propertyData.getContent();
			}
			if (propertyValues != null) {
				if (propertyValues.containsKey(internalPropName)) {

					// Check if the value associated with this property is NULL
					// or not.
					boolean propIsMissing = false;
					Object propValue = propertyValues.get(internalPropName);

					// A null value returned for the following properties is not considered as a property value but rather as a missing value.
					if (propValue == null) {
						if (internalPropName.equals(MEMBER_NAME) || internalPropName.equals(CAPTION)) {
							propIsMissing = true;
						}
					} else if (internalPropName.equals(DESCRIPTION) && propValue.equals(MemberStorage.MISSING_VALUE)) {
						// Cache has added reserved "MISSING_VALUE" for 
						// indicating nulls of property DESCRIPTION.
						propIsMissing = true;
					} else if (internalPropName.equals(MEMBER_TYPE) && propValue.equals(MemberTypeEnum.UNKNOWN)) {
						propIsMissing = true;
					}
					// Exclude missing properties.
					if (!propIsMissing) {
						cachedProperty = new CachedProperty();
						cachedProperty.setPropertyValue(propValue);
					}

				} else {
					// Check if the property being requested is a dynamic
					// field of a member.
					if (!internalPropName.equals(MEMBER_TYPE)
						&& !internalPropName.equals(CAPTION)
						&& !internalPropName.equals(DESCRIPTION)
						&& ((MemberStorageKey)cacheKey).isMemberKey()) {

						SALDynamicFieldsList salDynamicFields = (SALDynamicFieldsList) propertyValues.get(DYNAMIC_FIELDS);
						if (salDynamicFields != null) {
							// Function called twice because name format could be DIM.HIER.[Prop]
							// or simply [Prop]
							cachedProperty = salDynamicFields.checkForDynamicField(internalPropName, false);
							if (cachedProperty == null) {
								cachedProperty = salDynamicFields.checkForDynamicField(internalPropName, true);
							}
						}
					}
				}
			}
		} catch (CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		} finally {
			releaseObjectLock(readLock);
		}

		return cachedProperty;
	}

	/*
	 * Returns the index of the query context, registering the query context if it has not been seen yet.
	 */
	int getQueryContextIndex(String queryContext) {

		// Indexes are positions in queryCtxIds. The list only grows while the storage lives, so an
		// index stays the bit position for that query context.
		int queryCtxIndex = -1;
		int id = getId(queryContext);
		try {
	
			queryCtxIdsLock.lockInterruptibly();

			queryCtxIndex = queryCtxIds.indexOf(id);
			// The first time a context is seen it is added at the end, e.g. with 3 contexts known
			// a new one gets index 3.
			if (queryCtxIndex == -1) {
				queryCtxIds.add(id);
				queryCtxIndex = queryCtxIds.size() - 1;
			}
		} catch(InterruptedException e) {
			throw new RequestCanceledException();
		} finally {
			queryCtxIdsLock.unlock();
		}
		return queryCtxIndex;
	}
	
	/**
	 * Look to see if the queryContext ID is found in the list of queryContexts for which we've stored bitsetExists
	 * state information for this member storage.
	 * 
	 * @param id the query context ID for which the bitsetExists needs to be checked.
	 * @throws RequestCanceledException
	 */
	private boolean containedInQueryCtxIdList(int id) {
		// Unlike getQueryContextIndex, this does not register the id.
		try {
			queryCtxIdsLock.lockInterruptibly();
			return queryCtxIds.contains(id);
		} catch(InterruptedException e) {
			throw new RequestCanceledException();
		} finally {
			queryCtxIdsLock.unlock();
		}
	}

	/**
	 * Checks whether a member reference is complete and exists in the specified query context.
	 * <p>
	 * 
	 * @param queryContext - String, query context.
	 * @param memRefKey - ICacheKey, member reference key.
	 * @param contextKey - ICacheKey, context cache key for the state under which members are queried.
	 * @return boolean, true if the cache member represented by the member reference key exists for a specified query context.
	 */
	protected boolean memberRefIsFullyCachedInContext(String queryContext, ICacheKey memRefKey, ICacheKey contextKey) {

		boolean fullyCachedInContext = false;
		if (exists(memRefKey) && isMemberRefComplete(memRefKey)) {
			// The member reference exists and has been marked complete.

			// Now for the queryContext under consideration check if the
			// member reference was marked as existing in the
			// corresponding bitmap.
			if (queryContext.equals("queryCtx=NO_QUERY_CTX") || memberRefExistsInQueryContext(getQueryContextIndex(queryContext), memRefKey, contextKey)) {
				fullyCachedInContext = true;
			}
		}
		return fullyCachedInContext;
	}

	/**
	 * Method to check if the member reference can be found in the cache in a given query context.
	 * 
	 * @param queryContextIndex - int, the query context index.
	 * @param memRefKey - ICacheKey, member ref cache key
	 * @param contextKey - ICacheKey, context cache key.
	 * @return boolean, true if the memberRef has been marked as existing in this query context otherwise false.
	 */
	private boolean memberRefExistsInQueryContext(int queryContextIndex, ICacheKey memRefKey, ICacheKey contextKey) {

		boolean memRefExistsInQueryCtx = false;

		// Read lock on the read cacheabale object.
		Lock readLock = null;

		try {

			readLock = acquireObjectLock(contextKey, CacheLockType.READ_LOCK);
			// Now go to the EXISTS_IN_QUERY_CTX_BITMAP of this context and see
			// if the bit corresponding to this query context is set indicating that this member reference exists in this query context.
			ICacheableNameValueBasedContent memberRef = (ICacheableNameValueBasedContent) cache.get(memRefKey);
			if (memberRef != null) {
				SALQueryContextBitSet existsInQueryCtxBitmap = (SALQueryContextBitSet) memberRef.get(EXISTS_IN_QUERY_CTX_BITMAP);
				if (existsInQueryCtxBitmap != null) {
					memRefExistsInQueryCtx = existsInQueryCtxBitmap.isSet(queryContextIndex);
				}
			}
		} catch(CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		} finally {
			releaseObjectLock(readLock);
		}

		return memRefExistsInQueryCtx;
	}

	/**
	 * Method to get the position of the member reference in a query context.
	 * 
	 * @param queryContextIndex - int, the query context index.
	 * @param memRefKey - ICacheKey, member ref cache key
	 * @param qryCtxOrdListPropName String, name of the property containing the member reference ordinal list.
	 * @return ordinal, position of the member from the MBR perspective, -1 if unknown
	 */
	private int getOrdinalInQueryContext(int queryContextIndex, ICacheKey memRefKey, String qryCtxOrdListPropName) {

		int ordinal = -1;

		// Reads without a lock; the callers hold the context lock.
		try {

			// Read the ordinal stored for this query context in the ordinal list.
			ICacheableNameValueBasedContent memberRef = (ICacheableNameValueBasedContent) cache.get(memRefKey);
			if (memberRef != null) {
				SALQueryContextOrdinalList queryCtxOrdinalList = (SALQueryContextOrdinalList) memberRef.get(qryCtxOrdListPropName);
				if (queryCtxOrdinalList != null) {
					// Ordinal lists held by a placeholder are null, which gives -1.
					ordinal = queryCtxOrdinalList.get(queryContextIndex);
				}
			}
		} catch(CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		}

		return ordinal;
	}

	/**
	 * Marks a member reference as existing in a query context.
	 * 
	 * @param queryContextIndex - int, the query context index
	 * @param memberRefKey - ICacheKey, member reference cache key
	 * @param contextKey - ICacheKey, context cache key for the state under which members are queried.
	 * @param ordinal - int, position of the member from the MBR perspective
	 * @param qryCtxOrdListPropName String, name of the property containing the member reference ordinal list.
	 */
	protected void updateMemberRefExistenceInQueryContext(int queryContextIndex, ICacheKey memberRefKey, ICacheKey contextKey, int ordinal, String qryCtxOrdListPropName) {

		// Acquire the right kind of lock according to the type of object being
		// updated and update.
		Lock updaterLock = null;

		try {
			updaterLock = acquireObjectLock(contextKey, CacheLockType.WRITE_LOCK);

			ICacheableNameValueBasedContent memberReference = (ICacheableNameValueBasedContent) cache.get(memberRefKey);
			SALQueryContextBitSet existsInQueryCtxBitmap = (SALQueryContextBitSet) memberReference.get(EXISTS_IN_QUERY_CTX_BITMAP);
			existsInQueryCtxBitmap.set(queryContextIndex, true);

			SALQueryContextOrdinalList queryCtxOrdinalList = null;
			// Ordinal -1 or a null list name records existence only, with no order.
			if (ordinal != -1 && qryCtxOrdListPropName != null) {
				queryCtxOrdinalList = (SALQueryContextOrdinalList) memberReference.get(qryCtxOrdListPropName);
				queryCtxOrdinalList.set(queryContextIndex, ordinal);
			}
			// Update the property in the cache.
			if (!staticCache) {
				memberReference.put(EXISTS_IN_QUERY_CTX_BITMAP, existsInQueryCtxBitmap);
				if (queryCtxOrdinalList != null) {
					memberReference.put(qryCtxOrdListPropName, queryCtxOrdinalList);
				}
				cacheObject(memberReference);
			}
		} catch(CacheException e) {
			markAsFlushCandidate();
			throw new XQERuntimeException(e);
		} finally {
			releaseObjectLock(updaterLock);
		}
	}

	/**
	 * Accessor method for the total member references being stored in the cache for this instance of SAL.
	 * 
	 * @return int - the total number of member references present in the cache for this instance of SAL.
	 */
	protected int getMemberRefCount() {

		// Needs queryContextTests enabled, because the lock exists only then.
		int count = 0;
		try {
			memRefCountAccessLock.lockInterruptibly();
			count = memRefCount;
		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		} finally {
			memRefCountAccessLock.unlock();
		}
		return count;
	}

	/*
	 * A boolean function for checking if the SALQueryCOntext Test is Running.
	 */
	protected boolean isQueryContextTestRunning() {
		return queryContextTestsRunning;
	}

	/**
	 * This is a generic method for updating the cached properties of a member with the provided property name/value list.
	 * 
	 * @param memKey - The cache key of the member whose property values are to be updated.
	 * @param memberProperties - The properties to be updated.
	 */
	protected void updateCachedMemberProperties(ICacheKey memKey, List<CachedProperty> memberProperties) {

		// Get the hierarchy key of the member, used for locking.
		ICacheKey hierKey = getLockCacheKey(memKey);

		// We need a write lock on this to ensure we don't get bad results.
		Lock updaterLock = null;

		try {
			updaterLock = acquireObjectLock(hierKey, CacheLockType.WRITE_LOCK);
			// Retrieve the cacheable object from the shared cache and update its
			// property
			ICacheableNameValueBasedContent propertyData = (ICacheableNameValueBasedContent) cache.get(memKey);
			if (propertyData != null) {
				for (CachedProperty memberProperty : memberProperties) {
					String propertyName = memberProperty.getPropertyName();
					Object propValue = memberProperty.getPropertyValue();

					if (memberProperty.isDynamic()) {
						// Handle Dynamic Attribute Value
						SALDynamicFieldsList dynamicFields = (SALDynamicFieldsList) propertyData.get(DYNAMIC_FIELDS);
						if (dynamicFields != null) {
							dynamicFields.updateDynamicField(propertyName, propValue);
						}
					} else if (propertyName.equals(MEMBER_NAME)) {
						propertyData.put(MEMBER_NAME, propValue);
					} else if (propertyName.equals(DESCRIPTION)) {
						propertyData.put(DESCRIPTION, propValue);
					} else if (propertyName.equals(CAPTION)) {
						propertyData.put(CAPTION, propValue);
					} else if (propertyName.equals(MEMBER_TYPE)) {
						propertyData.put(MEMBER_TYPE, propValue);
					} else {
						// Only dynamic fields, MEMBER_NAME, DESCRIPTION, CAPTION and MEMBER_TYPE
						// can be updated; any other name throws. A non-dynamic property is first
						// matched against the four names.
						throw new XQERuntimeException(XQEMessageKeys.MD_InvalidMemberPropertyName, propValue.toString());
					}
				}
				// Finally update the cache
				cacheObject(propertyData);
			}
		} catch (CacheException ce) {
			markAsFlushCandidate();
			throw new XQERuntimeException(ce);
		} finally {
			releaseObjectLock(updaterLock);
		}
	}

	/**
	 * Class to hold a MemberProperty
	 */
	protected static class CachedProperty {

		private String propertyName;
		private Object value;
		private boolean isDynamic;
		
		public String getPropertyName() {
			return propertyName;
		}
		
		public void setPropertyName(String name) {
			this.propertyName = name; 
		}
		
		public boolean isDynamic() {
			return isDynamic;
		}
		
		public void setDynamic(boolean dynamic) {
			this.isDynamic = dynamic;
		}
		public Object getPropertyValue() {
			return value;
		}
		
		public void setPropertyValue(Object propertyValue) {
			this.value = propertyValue;
		}
	}


	/**
	 * Returns the cube name.
	 * 
	 * @return String - the cube name.
	 */
	public String getCubeName() {
		return memberStorageIdentifier.getCubeName();
	}

	/**
	 * Returns the catalog name.
	 * 
	 * @return String - the catalog name.
	 */
	public String getCatalogName() {
		return memberStorageIdentifier.getCatalogName();
	}

	/**
	 * Returns the data source name.
	 * 
	 * @return String - the data source name.
	 */
	public String getDataSourceName() {
		return memberStorageIdentifier.getDataSourceName();
	}

	/**
	 * Returns the data source type.
	 * 
	 * @return String - the data source type.
	 */
	public String getDataSourceType() {
		return memberStorageIdentifier.getDataSourceType();
	}

	/**
	 * Returns the model name.
	 * 
	 * @return String - the model name.
	 */
	public String getModelName() {
		return memberStorageIdentifier.getModelName();
	}

	/**
	 * Checks if this instance of the member storage was marked stale.
	 * 
	 * @return true, if this instance of the member storage is stale.
	 */
	protected boolean isStale() {
		return memberStorageIdentifier.isStale();
	}

	/**
	 * Returns the member storage ID for this member storage.
	 * 
	 * @return MemberStorage.MemberStorageIdentifier.
	 */
	public MemberStorageIdentifier getMemberStorageId() {
		return memberStorageIdentifier;
	}

	/**
	 * Get the unique cache name for this cache.
	 * 
	 * @return String
	 */
	private String getUniqueCacheName() {
		return uniqueCacheName;
	}


	private static List<MemberStorage> getStorages(String dataSourceName, String catalogName, String cubeName) {

		Collection<MemberStorage> storages = null;
		List<MemberStorage> matchingStorages = new ArrayList<MemberStorage>();

		try {
			storageMapLock.lockInterruptibly();

			storages = memberStorageMap.values();
			Iterator<MemberStorage> it = storages.iterator();
			while (it.hasNext()) {
				MemberStorage storage = it.next();
				MemberStorageIdentifier mstid = storage.getMemberStorageId();
				if (mstid.getDataSourceName().equals(dataSourceName) && 
					mstid.getCatalogName().equals(catalogName) &&
					mstid.getCubeName().equals(cubeName)) {
					matchingStorages.add(storage);
				}
			}
		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		} finally {
			storageMapLock.unlock();
		}

		return matchingStorages;
	}

	/**
	 * Get the data sources list from the member storage map which has defined member storage instances
	 *  
	 * @return Collection<String> 
	 */
	public static Collection<String> getDataSources() {
		
		Collection<MemberStorage> storageObjects = null;
		Collection<String> dataSources = new TreeSet<String>();
		try {
			storageMapLock.lockInterruptibly();
			storageObjects = memberStorageMap.values();
			Iterator<MemberStorage> iterator = storageObjects.iterator();
			while (iterator.hasNext()) {
				MemberStorage store = iterator.next();
				MemberStorageIdentifier mstid = store.getMemberStorageId();
				dataSources.add(mstid.getDataSourceName());
			}
			return dataSources;		
		} catch (InterruptedException e) {
			throw new XQERuntimeException(e);
		} finally {
			storageMapLock.unlock();
		}
	}

	/**
	 * Get the catalogs list from the member storage map which has defined member storage instances
	 * 
	 * @param dataSourceName - String, Data Source Name 
	 * @return Collection<String> 
	 */
	public static Collection<String> getCatalogs(String dataSourceName) {
		Collection<MemberStorage> storageObjects = null;
		Collection<String> catalogs = new TreeSet<String>();
		try {
			storageMapLock.lockInterruptibly();
			storageObjects = memberStorageMap.values();

			//add the catalogs of the corresponding data source from the member storage map
			Iterator<MemberStorage> iterator = storageObjects.iterator();
			while(iterator.hasNext()) {
				MemberStorage store = iterator.next();
				MemberStorageIdentifier mstid = store.getMemberStorageId();
				if(mstid.getDataSourceName().equals(dataSourceName)) {
					catalogs.add(mstid.getCatalogName());
				}
			}
			return catalogs;
		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		} finally {
			storageMapLock.unlock();
		}
	}

	/**
	 * Get the cubes list from the member storage map which has defined member storage instances
	 * 
	 * @param dataSourceName - String, Data Source Name
	 * @param catalogName - String, Catalog Name 
	 * @return Collection<String> 
	 */
	public static Collection<String> getCubes(String dataSourceName, String catalogName) {
		Collection<MemberStorage> storageObjects = null;
		Collection<String> cubes = new TreeSet<String>();
		try {
			storageMapLock.lockInterruptibly();
			storageObjects = memberStorageMap.values();

			//add the cubes of the corresponding data source and catalog from member storage map
			Iterator<MemberStorage> iterator = storageObjects.iterator();
			while(iterator.hasNext()) {
				MemberStorage store = iterator.next();
				MemberStorageIdentifier mstid = store.getMemberStorageId();
				if(mstid.getDataSourceName().equals(dataSourceName) && mstid.getCatalogName().equals(catalogName)){
					cubes.add(mstid.getCubeName());
				}
			}
			return cubes;
		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		} finally {
			storageMapLock.unlock();
		}
	}

	/**
	 * Get the dimensions cached in this member storage
	 * 
	 * @return Collection<String> 
	 */
	public Collection<String> getDimensions() {
		Collection<String> dimensions = new TreeSet<String>();
		try {
			dimensionLock.lockInterruptibly();
			dimensions.addAll(getCachedDimensions().keySet());
		} catch(InterruptedException ie) {
			throw new XQERuntimeException(ie);
		} finally {
			dimensionLock.unlock();
		}
		return dimensions;
	}

	/**
	 * Get the query contexts related to the particular dimension
	 * 
	 * @param dimensionUName - String, dimension unique name
	 * @return Set<String>
	 */
	public Set<String> getContexts(String dimensionUName) {
		Set<String> contextInfo = new TreeSet<String>();
		List<ICacheKey> levelKeyList = null;
		try {
			dimensionLock.lockInterruptibly();
			levelKeyList = partiallyOrFullycachedDimensions.get(dimensionUName);

			// A dimension with no entry in the map gives a null list and fails here; getLevels
			// checks for null.
			for (ICacheKey levelCacheKey : levelKeyList) {
				ICacheKey contextKey = (ICacheKey) getPropValueFromCache(levelCacheKey, CONTEXT_KEY);
				String levelContextID = (getPropValueFromCache(contextKey, CONTEXT_ID)).toString();
				contextInfo.add(levelContextID);
			}
		} catch(InterruptedException ie) {
			throw new XQERuntimeException(ie);
		} finally {
			dimensionLock.unlock();
		}
		return contextInfo;
	}

	/**
	 * Get the levels based on the contextId
	 * 
	 * @param dimensionUName - String, Dimension Unique Name
	 * @param contextId - String, Context Id
	 * @return Set<String>
	 */
	public Set<String> getLevels(String dimensionUName, String contextId) {
		Set<String> levelInfo = new TreeSet<String>();
		List<ICacheKey> levelKeyList = null;
		// Reads the map without dimensionLock.
		levelKeyList = getCachedDimensions().get(dimensionUName);
		if (levelKeyList != null) {
			for (ICacheKey levelCacheKey : levelKeyList) {
				ICacheKey contextKey = (ICacheKey) getPropValueFromCache(levelCacheKey, CONTEXT_KEY);
				String levelContextID = (getPropValueFromCache(contextKey, CONTEXT_ID)).toString();
				String lun = (getPropValueFromCache(levelCacheKey,LEVEL_UNIQUE_NAME)).toString();
				if(contextId.equals(levelContextID)) {
					levelInfo.add(lun);
				}
			}
		}
		return levelInfo;
	}

	/**
	 * Increment total request count
	 * 
	 * @param contextId - String, Context Id
	 * @param dimUName - String, Dimension Unique Name
	 */
	protected void recordNewRequest(String contextId, String dimUName) {
		recordNewRequest(new DimContextKey(contextId, dimUName));
	}

	/**
	 * Increment total request count
	 * 
	 * @param dimContextKey DimContextKey
	 */
	protected void recordNewRequest(DimContextKey dimContextKey) {
		// get first and putIfAbsent only on a miss, so the common path creates nothing; a losing
		// thread uses the winner's counter.
		AtomicLong counter = totalRequests.get(dimContextKey);
		if (counter == null) {
			counter = new AtomicLong(0l);
			AtomicLong other = totalRequests.putIfAbsent(dimContextKey, counter);
			if (other != null) {
				counter = other;
			}
		}
		counter.incrementAndGet();
	}

	/**
	 * Increment cache miss count
	 * 
	 * @param contextId - String, Context Id
	 * @param dimUName - String, Dimension Unique Name
	 */
	protected void recordCacheMiss(String contextId, String dimUName) {
		recordCacheMiss(new DimContextKey(contextId, dimUName));
	}

	/**
	 * Increment cache miss count
	 * 
	 * @param dimContextKey DimContextKey
	 */
	protected void recordCacheMiss(DimContextKey dimContextKey) {
		AtomicLong counter = cacheMiss.get(dimContextKey);
		if (counter == null) {
			counter= new AtomicLong(0l);
			AtomicLong other = cacheMiss.putIfAbsent(dimContextKey, counter);
			if (other != null) {
				counter = other;
			}
		}
		counter.incrementAndGet();
	}

	/**
	 * Get total request count
	 * 
	 * @param dimensionUName - String, Dimension Unique Name
	 * @param contextId - String, Context Id
	 * @return long
	 */
	private long getTotalRequests(String dimensionUName, String contextId) {
		long requestCount = 0l;
		DimContextKey key = new DimContextKey(contextId, dimensionUName);
		AtomicLong counter = totalRequests.get(key);
		if (counter != null) {
			requestCount = counter.get();
		}
		return requestCount;
	}

	/**
	 * Get total request count
	 * 
	 * @return long
	 */
	public long getTotalRequests() {
		long totalRequestCount = 0l;
		Collection<AtomicLong> requestCountList = totalRequests.values();
		for (AtomicLong counter : requestCountList) {
			totalRequestCount += counter.get();
		}
		return totalRequestCount;
	}

	/**
	 * Get cache miss count
	 * 
	 * @param dimensionUName - String, Dimension Unique Name
	 * @param contextId - String, Context Id
	 * @return long
	 */
	private long getCacheMissCount(String dimensionUName, String contextId) {
		long missCount = 0l;
		DimContextKey key = new DimContextKey(contextId, dimensionUName);
		AtomicLong counter = cacheMiss.get(key);
		if (counter != null) {
			missCount = counter.get(); 
		}
		return missCount;
	}

	/**
	 * Get cache miss count
	 * 
	 * @return long
	 */
	public long getCacheMissCount() {
		long totalRequestCount = 0l;
		Collection<AtomicLong> requestCountList = cacheMiss.values();
		for (AtomicLong counter : requestCountList) {
			totalRequestCount += counter.get();
		}
		return totalRequestCount;
	}

	/**
	 * Get the cache hit count
	 * 
	 * @param dimensionUName - String, Dimension Unique Name
	 * @param contextId - String, Context Id
	 * @return long
	 */
	private long getCacheHitCount(String dimensionUName, String contextId) {
		long totalRequestCount = getTotalRequests(dimensionUName,contextId);
		long cacheMisscount = getCacheMissCount(dimensionUName,contextId);
		// Hits are derived as requests minus misses, e.g. 10 requests with 3 misses give 7 hits;
		// the two counters are read at slightly different moments.
		return (totalRequestCount - cacheMisscount);
	}

	/**
	 * Get the cache hit count
	 * 
	 * @return long
	 */
	public long getCacheHitCount() {
		long totalRequestCount = getTotalRequests();
		long cacheMisscount = getCacheMissCount();
		return (totalRequestCount - cacheMisscount);
	}

	public static boolean flushStorage(String dataSourceName, String catalogName, String cubeName) {
		boolean flushAll = (WILD_CARD.equals(dataSourceName) && WILD_CARD.equals(catalogName) && WILD_CARD.equals(cubeName));
		// Matches are collected before the map lock is taken, because getMemberStorageEntries
		// takes the lock itself.
		List<Map.Entry<MemberStorageIdentifier, MemberStorage>> entries = getMemberStorageEntries(dataSourceName, catalogName, cubeName);

		try {
			storageMapLock.lockInterruptibly();
		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		}
		try {
			if (flushAll) {
				// Removing a storage first means new requests build a fresh one while the old one
				// is flushed.
				memberStorageMap.clear();
			} else {
				for (Map.Entry<MemberStorageIdentifier, MemberStorage> entry : entries) {
					memberStorageMap.remove(entry.getKey());
				}
			}
		} finally {
			storageMapLock.unlock();
		}

		// The storages are flushed outside of the storage map lock.
		for(Map.Entry<MemberStorageIdentifier, MemberStorage> entry : entries) {
			try {
				// flush defers to the last decrementUsageCount when a storage is still in use.
				entry.getValue().flush();
			} catch(CacheException e) {
				throw new XQERuntimeException(e);
			}
		}

		return true;
	}

	protected void updateStaleStatus() {

		if(!isStale()) {
			// A newer schema update on the metadata cube makes the cached members out of date.
			if (previousMetadataCubeTimestamps != null && currentMetadataCubeTimestamps != null) {

				if (currentMetadataCubeTimestamps.compareLastSchemaUpdate(previousMetadataCubeTimestamps) > 0) {

					infoLogger.log("MemberStorage flush after metadata cache flush for" + this);
					// Change member storage status to indicate that its content will no longer be valid and needs to be refreshed. 
					markAsFlushCandidate();
					return;
				}
			}
			int refreshInterval = storageConfig.getCacheRefreshInterval();

			// If the cache refresh interval is not valid then return.
			if(refreshInterval < 0) {
				return;
			}
			long timeElapsed = System.currentTimeMillis() - creationTickCount;
			// The interval is in minutes, e.g. 30 gives 30*60*1000 = 1,800,000 ms. The long cast
			// keeps large intervals from overflowing int.
			if (timeElapsed > ((long) refreshInterval * NUMBER_OF_SECONDS_IN_MINUTE * ONE_MILLI_SECOND)) {
				infoLogger.log("MemberStorage flush interval reached for " + this);
				// Change member storage status to indicate that its content will no longer be current and needs to be refreshed.
				markAsFlushCandidate();
			}
		}
	}

	protected void markAsFlushCandidate() {

		if(!isStale()) {
			storageMapLock.lock();
			try {
				infoLogger.log("Marking stale for " + this.toString());
				// The identifier must leave the map before setStale, because setStale changes its
				// equals and hashCode, and the map entry could not be found after that.
				memberStorageMap.remove(memberStorageIdentifier);
				memberStorageIdentifier.setStale();
			} finally {
				storageMapLock.unlock();
			}
		}
	}

	/* 
	 * Increments the count of the the number of pending requests making use of this member storage.
	 * @return boolean true it was incremented, false otherwise 
	 */
	public boolean incrementUsageCount() {
		// Checked before the usage lock, so an expired storage is refused on this same call.
		updateStaleStatus();
		try {
			memberStorageUsageLock.lockInterruptibly();
			if(isStale() || cacheClosed.get()) {
				// No one else will flush an unused stale storage, so the thread that finds it does
				// it here.
				if(isStale() && memberStorageUsageCount == 0) {
					infoLogger.log("Stale member storage not in use " + this);
					flush();
				}
				return false;
			}
			memberStorageUsageCount++;
		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		} catch(CacheException e) {
			throw new XQERuntimeException(e);
		} finally {
			memberStorageUsageLock.unlock();
		}
		return true;
	}

	public void decrementUsageCount() {
		memberStorageUsageLock.lock();
		try {
			memberStorageUsageCount--;
			// The last user of a stale storage flushes it; the isBeingFlushed check avoids
			// starting a second flush.
			if(memberStorageUsageCount < 1 && isStale() && !isBeingFlushed()) {
				infoLogger.log("Stale member storage no longer in use " + this);
				// Go ahead and flush the cache and close it if needed.
				flush();
			}
			// Only logged; the count is not reset.
			if(memberStorageUsageCount < 0) {
				infoLogger.log("Reference count went below zero for " + this);
			}
		} catch(CacheException e) {
			throw new XQERuntimeException(e);
		} finally {
			memberStorageUsageLock.unlock();
		}
	}

	/* 
	 * Checks if there are any pending queries that are using this member storage.
	 * @return true if in use, false otherwise
	 */
	private boolean isInUse() {
		try {
			memberStorageUsageLock.lockInterruptibly();
			return (memberStorageUsageCount > 0);
		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		} finally {
			memberStorageUsageLock.unlock();
		}
	}

	/**
	 * Checks whether the specified member storage is in use or not.
	 * @param dataSourceType
	 * @param dataSourceName
	 * @param catalogName
	 * @param cubeName
	 * @param modelName
	 * @param isActive
	 * @param runLocale
	 * @return if member storage is in use or not.
	 */
	public static boolean isInUse(String dataSourceType, String dataSourceName, String catalogName, String cubeName, String modelName, boolean isActive, String runLocale) {
		try {
			storageMapLock.lockInterruptibly();
			MemberStorageIdentifier memStorageIdentifier = buildMemberStorageIdentifier(dataSourceType, dataSourceName, catalogName, cubeName, modelName, isActive, runLocale);
			MemberStorage memStorage = memberStorageMap.get(memStorageIdentifier);
			if(memStorage == null) {
				return false;
			} else {
				// The identifier must match the live entry's active flag, because a stale storage
				// is no longer in the map.
				return memStorage.isInUse();
			}
		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		} finally {
			storageMapLock.unlock();
		}
	}

	private void indicatePendingFlushAction() {
		try {
			memberStorageFlushingLock.lockInterruptibly();
			isBeingFlushed = true;
		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		} finally {
			memberStorageFlushingLock.unlock();
		}
	}
	
	private void indicateFlushActionDone() {
		try {
			memberStorageFlushingLock.lockInterruptibly();

			isBeingFlushed = false;
			// Wakes every thread in awaitFlush; they re-check the flag in their loop.
			memStorageIsBeingFlushedCondition.signalAll();
		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		} finally {
			memberStorageFlushingLock.unlock();
		}

	}

	protected boolean isBeingFlushed() {
		try {
			memberStorageFlushingLock.lockInterruptibly();
			return isBeingFlushed;			
		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		} finally {
			memberStorageFlushingLock.unlock();
		}
	}

	protected void awaitFlush() {
		try {
			memberStorageFlushingLock.lockInterruptibly();

			// await releases memberStorageFlushingLock while waiting. isBeingFlushed takes the
			// same lock again, which works because the lock is reentrant.
			while(isBeingFlushed()) {
				memStorageIsBeingFlushedCondition.await();
			}

		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		} finally {
			memberStorageFlushingLock.unlock();
		}
	}

	protected MemberStorageConfig getStorageConfig() {
		return this.storageConfig;
	}

	public static MemberStorageIdentifier buildMemberStorageIdentifier(
		String dataSourceType, 
		String dataSourceName, 
		String catalogName, 
		String cubeName, 
		String modelName,
		boolean isActive, 
		String rLocale) {

		MemberStorageIdentifier memberStorageIdentifier = new MemberStorageIdentifier(dataSourceType, modelName);

		memberStorageIdentifier.dataSourceName = dataSourceName;
		memberStorageIdentifier.catalogName = catalogName;
		memberStorageIdentifier.cubeName = cubeName;
		// active is part of equals and hashCode, so only an active identifier finds a live storage
		// in the map.
		memberStorageIdentifier.active.set(isActive);
		memberStorageIdentifier.runLocale = rLocale;

		return memberStorageIdentifier;
	}

	@Override
	public String toString() {
		return "MemberStorage_" + timestamp;
	}

	// Key used to map to instances of MemberStorage
	public static class MemberStorageIdentifier implements Comparable<MemberStorageIdentifier>{

		private String dataSourceType;
		private String dataSourceName;
		private String catalogName;
		private String cubeName;
		private String modelName;
		private String stringMemberStorageIdentifier;

		/*
		 * Run-time locale display
		 */
		private String runLocale;
		private AtomicBoolean active = new AtomicBoolean(true);

		protected MemberStorageIdentifier(String dsType, String modelN) {

			this.dataSourceType = dsType;
			// A null model name becomes "" so equals, hashCode and compareTo never see null.
			if (modelN != null) {
				modelName = modelN;
			} else {
				modelName = "";
			}
		}

		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof MemberStorageIdentifier)) {
				return false;
			}

			MemberStorageIdentifier key = (MemberStorageIdentifier) o;

			// dataSourceName, catalogName and cubeName must not be null here; runLocale may be
			// null and is checked below.
			boolean equalsFlag = dataSourceType.equals(key.dataSourceType) && dataSourceName.equals(key.dataSourceName)
						&& catalogName.equals(key.catalogName) && cubeName.equals(key.cubeName) && modelName.equals(key.modelName) 
						&& active.get() == key.active.get();
			if(!equalsFlag) {
				return equalsFlag;
			}

			// handle possible nulls for runLocale
			if(this.runLocale != null) {
				equalsFlag = this.runLocale.equals(key.runLocale);
			}
			else {
				equalsFlag = (this.runLocale == key.runLocale);
			}

			return equalsFlag;
		}

		@Override
		public int hashCode() {
			int hash = 1;
			hash = hash * 31 + dataSourceType.hashCode();
			hash = hash * 31 + dataSourceName.hashCode();
			hash = hash * 31 + catalogName.hashCode();
			hash = hash * 31 + cubeName.hashCode();
			hash = hash * 31 + modelName.hashCode();
			// The active flag is hashed, so an identifier changes bucket when it turns stale.
			hash = hash * 31 + (new Boolean(active.get())).hashCode();
			if(this.runLocale != null) {
				hash = hash * 31 + runLocale.hashCode();
			}
			return hash;
		}

		public String toString() {

			String comma = ", ";
			StringBuilder sb = new StringBuilder("type: ");
			sb.append(dataSourceType);
			sb.append(comma);
			sb.append(dataSourceName);
			sb.append(comma);
			sb.append(catalogName);
			sb.append(comma);
			sb.append(cubeName);
			sb.append(comma);
			sb.append(modelName);
			sb.append(comma);
			sb.append(active.get());
			if(this.runLocale != null) {
				sb.append(comma);
				sb.append(runLocale);
			}
			return sb.toString();
		}

		public String getDataSourceType() {
			return dataSourceType;
		}

		protected void setDataSourceType(String dsType) {
			this.dataSourceType = dsType;
		}
		public String getDataSourceName() {
			return dataSourceName;
		}

		public String getCatalogName() {
			return catalogName;
		}

		public String getCubeName() {
			return cubeName;
		}

		public String getModelName() {
			return modelName;
		}

		public boolean isStale() {
			return !active.get();
		}

		public void setStale() {
			this.active.set(false);
		}

		public String getRunLocaleName() {
			return runLocale;
		}

		/**
		 * Used to find qualifying member storage instances to be dumped or flushed based on data source name, and cube name given
		 * @param dsName
		 * @param catName
		 * @param cCubeName
		 * @return true if this id qualifies as having input data source, cat, and cube at any level of granularity include all ("*")
		 */
		protected boolean qualifies(String dsName, String catName, String cCubeName) {

			// A null filter matches only an identifier whose own value is null; any other null is
			// rejected before the equals calls below.
			if (dsName == null && this.dataSourceName != null) {
				return false;
			} else if (catName == null && this.catalogName != null) {
				return false;
			} else if (cCubeName == null && this.cubeName != null) {
				return false;
			}
			
			boolean datasrcMatched = (WILD_CARD.equals(dsName)) || this.dataSourceName.equals(dsName);
			boolean catMatched = (WILD_CARD.equals(catName)) || this.catalogName.equals(catName);
			boolean cubeMatched = (WILD_CARD.equals(cCubeName)) || this.cubeName.equals(cCubeName);		
			
			if( datasrcMatched && catMatched && cubeMatched ) {
				return true;
			}
			return false;
		}

		/*
		 * Any DMR identifier compares as smaller; otherwise sort by data source type, data source name,
		 * catalog name, cube name, model name and run locale.
		 */
		@Override
		public int compareTo(MemberStorageIdentifier other) {
			
			// Any DMR identifier sorts before this one, whatever its names are.
			if( other instanceof DMRMemberStorage.DMRMemberStorageIdentifier ) {
				return 1;
			}
			else {
				int comp = dataSourceType.compareToIgnoreCase(other.getDataSourceType());
				if( comp != 0 ) {
					return comp;
				}
			}
			
			// next handle correct ordering: sort by name, catalog, cube and model
			int comp = dataSourceName.compareToIgnoreCase(other.getDataSourceName());
			if( comp != 0){
				return comp;
			}
			comp = catalogName.compareToIgnoreCase(other.getCatalogName());
			if( comp != 0 ) {
				return comp;
			}
			comp = cubeName.compareToIgnoreCase(other.getCubeName());
			if( comp != 0){
				return comp;
			}
			comp = modelName.compareToIgnoreCase(other.getModelName());
			if( comp != 0){
				return comp;
			}
	
			// last handle possible nulls for runLocale
			String otherRunLocale = other.getRunLocaleName();
			if( this.runLocale != null && otherRunLocale != null ) {
				comp = runLocale.compareToIgnoreCase(otherRunLocale);
				if( comp != 0){
					return comp;
				}
			} else if( this.runLocale == null && otherRunLocale != null ) {
				// A null locale sorts before any set locale.
				return -1;
			} else if( this.runLocale != null ) {
				return 1;
			}
			
			return 0;
		}

		public String getStringMemberStorageIdentifier() {
			if( this.stringMemberStorageIdentifier == null ) {
				// Built once and reused, so it still shows the active flag from its first call.
				this.stringMemberStorageIdentifier = this.toString();
			}
			return this.stringMemberStorageIdentifier;
		}
	}



	/**
	 * Method to get the entries from the memberStorageMap which match the given data source name, catalog and cube
	 * @param dataSourceName the name of the data source
	 * @param catalogName the name of the catalog
	 * @param cubeName the name of the cube
	 * @return list of entries which match these parameters
	 */
	protected static List<Entry<MemberStorageIdentifier, MemberStorage>> getMemberStorageEntries(String dataSourceName, final String catalogName, final String cubeName) {

		boolean all = (WILD_CARD.equals(dataSourceName) && WILD_CARD.equals(catalogName) && WILD_CARD.equals(cubeName));
		// The entry set is a live view; the entries are collected under the lock below, but the
		// map may change after it is released.
		Set<Entry<MemberStorageIdentifier, MemberStorage>> entries = memberStorageMap.entrySet();
		List<Map.Entry<MemberStorageIdentifier, MemberStorage>> toReturn = new ArrayList<Map.Entry<MemberStorageIdentifier, MemberStorage>>();

		try {
			storageMapLock.lockInterruptibly();
		} catch(InterruptedException e) {
			throw new XQERuntimeException(e);
		}
		try {
			// Collect the Member Storage instances first
			Iterator<Map.Entry<MemberStorageIdentifier, MemberStorage>> iterator = entries.iterator();
			while(iterator.hasNext()) {
				Map.Entry<MemberStorageIdentifier, MemberStorage> entry = iterator.next();
				if(all || entry.getKey().qualifies(dataSourceName, catalogName, cubeName)) {
					toReturn.add(entry);
				}
			}
		} finally {
			storageMapLock.unlock();
		}

		// Sorting groups storages by data source, catalog and cube, which writeStorageState needs
		// to nest elements correctly.
		Collections.sort(toReturn, new Comparator<Map.Entry<MemberStorageIdentifier, MemberStorage>>() {

			@Override
			public int compare(Entry<MemberStorageIdentifier, MemberStorage> o1, Entry<MemberStorageIdentifier, MemberStorage> o2) {
				return o1.getKey().compareTo(o2.getKey());
			}
		});
		return toReturn;
	}

	public static List<MemberStorage> getMemberStorageInstances(String dataSourceName, final String catalogName, final String cubeName) {

		List<Entry<MemberStorageIdentifier, MemberStorage>> entries = getMemberStorageEntries(dataSourceName, catalogName, cubeName);

		List<MemberStorage> toReturn = new ArrayList<MemberStorage>(entries.size());
		for(Entry<MemberStorageIdentifier, MemberStorage> entry : entries) {
			toReturn.add(entry.getValue());
		}
		return toReturn;		
	}

	/**
	 * Dump storage state for all matching data sources
	 * @param dDataSourceName
	 * @param cCatalogName
	 * @param cCubeName
	 * @return full abs filename for the dumped XML
	 */
	public static String dumpStorageState(String dDataSourceName, String cCatalogName, String cCubeName) {

		List<Entry<MemberStorageIdentifier, MemberStorage>> memberStorageSorted = getMemberStorageEntries(dDataSourceName, cCatalogName, cCubeName);
		// Generate a file name
		String dumpFilePath = getDumpFilePath(getDumpFileName(dDataSourceName, cCatalogName, cCubeName));

		try {
			XMLOutputFactory factory = XQEXMLOutputFactoryPool.getInstance().borrowXMLOutputFactory();
			FileOutputStream opStream = new FileOutputStream(dumpFilePath);
			XMLStreamWriter writer = factory.createXMLStreamWriter(opStream, DUMP_FILE_CHAR_ENCODING);

			writer.writeStartDocument();
			writer.writeStartElement(XQE_CACHE_METRIC);

			// No matching storage found, so write a message instead
			if(memberStorageSorted.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append(DUMP_ERROR_MESSAGE);
				sb.append(SPACE);
				sb.append(DATA_SOURCE);
				sb.append(SPACE);
				sb.append(NAME);
				sb.append(dDataSourceName);
				sb.append(SPACE);
				sb.append(CATALOG);
				sb.append(SPACE);
				sb.append(NAME);
				sb.append(cCatalogName);
				sb.append(SPACE);
				sb.append(CUBE);
				sb.append(SPACE);
				sb.append(NAME);
				sb.append(cCubeName);

				writer.writeCharacters(sb.toString());
				writer.writeEndElement();
				writer.writeEndDocument();
				writer.flush();
				writer.close();
				// The factory is returned to the pool only on normal completion.
				XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(factory);
				opStream.close();
				return dumpFilePath;
			}

			writeStorageState(memberStorageSorted, writer);
			writer.flush();
			writer.close();

			XQEXMLOutputFactoryPool.getInstance().returnXMLOutputFactory(factory);
			opStream.close();
		} catch(FileNotFoundException e) {
			errorLogger.log(e);
		} catch (XMLStreamException e) {
			errorLogger.log(e);
		} catch(Exception e) {
			errorLogger.log(e);
		}

		return dumpFilePath;
	}

	public static void writeStorageState(List<Map.Entry<MemberStorageIdentifier, MemberStorage>> memberStorageSorted, XMLStreamWriter writer) {

		String previousDatasourceName = null;
		String previousDatasourceType = null;
		String previousCatalog = null;
		String previousCube = null;
		String previousModelName = null;

		try {
			for(Map.Entry<MemberStorageIdentifier, MemberStorage> entry : memberStorageSorted) {

				MemberStorageIdentifier key = entry.getKey();
				String dataSourceName = key.getDataSourceName();
				String dataSourceType = key.getDataSourceType();
				// True only on the first entry, so the first data source element is opened.
				boolean previousNulls = previousDatasourceName == null && previousDatasourceType == null;

				String catalog = key.getCatalogName();
				String cube = key.getCubeName();

				// A change at an outer level also closes and reopens every inner element.
				boolean dataSourceChanged = !dataSourceName.equals(previousDatasourceName) || !dataSourceType.equals(previousDatasourceType);
				boolean catalogChanged = dataSourceChanged || !catalog.equals(previousCatalog);
				boolean cubeChanged = catalogChanged || !cube.equals(previousCube);

				// Close the cube if the cube or an outer element changed and the previous cube is not null
				if(previousCube != null && cubeChanged) {
					writer.writeEndElement();
				}

				// Close the catalog if the catalog or the datasource changed and the previous catalog is not null
				if(previousCatalog != null && catalogChanged) {
					writer.writeEndElement();
				}

				// Close the datasource if the previous datasource was named differently and not null
				if((previousDatasourceName != null && !previousDatasourceName.equals(dataSourceName)) || (previousDatasourceType != null && !previousDatasourceType.equals(dataSourceType))) {
					writer.writeEndElement();
				}

				// Open a datasource on the first iteration or when the datasource changed.
				if(previousNulls || (!dataSourceName.equals(previousDatasourceName)) || (!dataSourceType.equals(previousDatasourceType))) {
					writer.writeStartElement(DATA_SOURCE);
					writer.writeAttribute(DATA_SOURCE_TYPE, dataSourceType);
					writer.writeStartElement(NAME_TAG);
					writer.writeCharacters(dataSourceName);
					writer.writeEndElement();
				}

				// Open the catalog if the catalog or the datasource changed. Contains catalog name
				if(catalogChanged) {
					writer.writeStartElement(CATALOG);
					writer.writeStartElement(NAME_TAG);
					writer.writeCharacters(catalog);
					writer.writeEndElement();
				}

				// Open the cube if the cube or an outer element changed. Contains cube name
				if(cubeChanged) {
					writer.writeStartElement(CUBE);
					writer.writeStartElement(NAME_TAG);
					writer.writeCharacters(cube);
					writer.writeEndElement();
				}

				String modelName = key.getModelName();
				// The model is written as a flat element only when it changes, not as an opened
				// and closed container.
				if(previousModelName == null || !previousModelName.equals(modelName)) {			
					writer.writeStartElement(MODEL_NAME);
					writer.writeCharacters(modelName);
					writer.writeEndElement();
				}
					
				// Write out the status of the storage.
				writer.writeStartElement("status");
				MemberStorage memberStorage = entry.getValue();
				String message = "";
				if(memberStorage.isStale()) {
					message = "Stale: about to be cleared from cache once pending reports using this data are complete and closed.";
				} else {
					message = "Active";
				}
				writer.writeCharacters(message);
				writer.writeEndElement();

				memberStorage.dumpCacheInfo(writer);
				memberStorage.dumpDimensionInfo(writer);

				previousDatasourceName = dataSourceName;
				previousDatasourceType = dataSourceType;
				previousCatalog = catalog;
				previousCube = cube;
				previousModelName = modelName;
			}

			// Finish at the end
			writer.writeEndElement();
			writer.writeEndDocument();
		} catch (XMLStreamException e) {
			errorLogger.log(e);
		}
	}

	protected void dumpDimensionInfo(XMLStreamWriter writer) throws XMLStreamException {
		StringBuilder sb = new StringBuilder();
		sb.append("List of partially/Fully Cached dimensions. ");
		sb.append("If there is no level information below dimension tag it ");
		sb.append("implies the root level of the dimension is fully cached ");
		sb.append("and is fetched ");
		sb.append("from the locally available sources (MFW cube).");
		writer.writeComment(sb.toString());

		Collection<String> dimensions = getDimensions();
		for (String dimension : dimensions) {
			writer.writeStartElement(DIMENSION);
			writer.writeStartElement(NAME_TAG);
			writer.writeCharacters(dimension);
			writer.writeEndElement();
			Collection<String> contexts = getContexts(dimension);
			for (String context : contexts) {
				writer.writeStartElement(SECURITY_CONTEXT);
				writer.writeStartElement(VALUE);
				// Context ids with characters that cannot appear in XML are written as Base64 of
				// their UTF-8 bytes.
				String escapedStringBase64 = context;
				if (StringSubstitutionEngine.hasInvalidXMLCharacter(context)) {
					try {
						escapedStringBase64 = Base64.encode(context.getBytes(DUMP_FILE_CHAR_ENCODING));
					} catch (UnsupportedEncodingException e) {
							escapedStringBase64 = "Unsupported encoding exception - keep going.";
					}
				}
				writer.writeCharacters(escapedStringBase64);
				writer.writeEndElement();
				// getLevels reads the dimension map without dimensionLock.
				Collection<String> levels = getLevels(dimension,context);
				StringBuilder sb1 = new StringBuilder();
				sb1.append("List of levels which are retrieved from underlying provider ");
				sb1.append("and marked as complete against at least one query context");
				writer.writeComment(sb1.toString());
				for (String level : levels) {
					writer.writeStartElement(LEVEL);
					writer.writeCharacters(level);
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
		}
	}

	/**
	 * Writes the totals across all security contexts and dimensions of this storage.
	 */
	private void dumpCacheInfo(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeComment("Cache Metrics");

		writer.writeStartElement(TOTAL_REQUESTS);
		writer.writeCharacters(getTotalRequests() + "");
		writer.writeEndElement();

		writer.writeStartElement(CACHE_HIT_COUNT);
		writer.writeCharacters(getCacheHitCount() + "");
		writer.writeEndElement();

		writer.writeStartElement(CACHE_MISS_COUNT);
		writer.writeCharacters(getCacheMissCount() + "");
		writer.writeEndElement();
	}

	private static class DataSourceMapKey {
		
		private String dsName;
		private String dsType;
		
		DataSourceMapKey(String name, String type) {
			this.dsName = name;
			this.dsType = type;
		}
		public String getDsName() {
			return this.dsName;
		}
		
		public String getDsType() {
			return this.dsType;
		}
		
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof DataSourceMapKey)) {
				return false;
			}

			DataSourceMapKey obj = (DataSourceMapKey) o;
			return dsName.equals(obj.getDsName()) && dsType.equals(obj.getDsType());
		}
		
		public int hashCode() {
			int hash = 1;
			hash = hash * 31 + dsName.hashCode();
			hash = hash * 31 + dsType.hashCode();
			return hash;
		}
	}

	protected static final String DUMP_ERROR_MESSAGE = "No cached cube found matching the criteria:";

	protected static final String DUMP_FILE_NAME_PREFIX = "SALDump";
	protected static final String DUMP_FILE_CHAR_ENCODING = "UTF-8";
	
	private static final String TOTAL_REQUESTS = "totalrequests";
	private static final String CACHE_HIT_COUNT = "cachehitcount";
	private static final String CACHE_MISS_COUNT = "cachemisscount";
	protected static final String XQE_CACHE_METRIC = "xqeCacheMetric";
	private static final String SECURITY_CONTEXT = "securitycontext";

	public static final String LEVEL = "level";
	private static final String DIMENSION = "dimension";
	private static final String MODEL_NAME = "model";
	public static final String DATA_SOURCE_TYPE = "type";
	public static final String NAME_TAG = "name";

	protected static final String SEPARATOR = "_";
	protected static final String ALL = "all";
	protected static final String VALUE = "value";
	static final String DATA_SOURCE = "dataSource";
	static final String CUBE = "cube";
	static final String CATALOG = "catalog";
	
	protected static final String NAME = "name" + " = ";
	protected static final String SPACE = " ";

	protected static String getDumpFilePath(StringBuilder filename) {
		StringBuilder tempFilePath;

		tempFilePath = new StringBuilder(getDumpFilePath());
		tempFilePath.append(File.separatorChar);
		tempFilePath.append(FileUtil.makeJavaIdentifier(filename.toString()));
		tempFilePath.append(XML_EXT);

		// Check if the file with the same name exists.
		File f = new File(tempFilePath.toString());
		int i = 1;
		// Example: if "SALDump_all_all_all.xml" exists, "_1" is tried next, then "_2". Going from
		// 9 to 10 removes the single digit "9" before appending "10".
		while (f.exists()) {
			if (i == 1) {
				filename.append("_");
				filename.append(i);
			} else {
				// Remove the last number and append the new one instead.
				// No. of characters to be deleted =
				// (i-1).toString().getLength()
				for (int j = 0; j < String.valueOf(i - 1).length(); j++) {
					filename.deleteCharAt(filename.length() - 1);
				}
				filename.append(i);
			}

			tempFilePath = new StringBuilder(getDumpFilePath());
			tempFilePath.append(File.separatorChar);
			tempFilePath.append(FileUtil.makeJavaIdentifier(filename.toString()));
			tempFilePath.append(XML_EXT);
			f = new File(tempFilePath.toString());

			i++;
		}

		return tempFilePath.toString();
	}
	
	private static String getDumpFilePath() {
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		String logsDir = configuration.getXqeLogsDirectory();
		
		// Resolve the effective path of the logs directory
		ICCLConfiguration cclConfig = null;
		
		cclConfig = XQECCLConfigurationFactory.getInstance();
		
		// The configured logs directory may be relative; the CCL configuration resolves it to a
		// real path.
		String dispatcherConfig = cclConfig.resolveEffectivePath(logsDir);
		
		return dispatcherConfig;
	}
	private static StringBuilder getDumpFileName(String dataSourceName, String catalogName, String cubeName) {
		StringBuilder filename = new StringBuilder(DUMP_FILE_NAME_PREFIX);
		
		// A wildcard becomes "all" in the file name, e.g. "SALDump_all_all_all"; a null name
		// throws here.
		if (dataSourceName.equals(WILD_CARD)) {
			filename.append(SEPARATOR);
			filename.append(ALL);
		} else {
			filename.append(SEPARATOR);
			filename.append(dataSourceName);
		}
		
		if (catalogName.equals(WILD_CARD)) {
			filename.append(SEPARATOR);
			filename.append(ALL);
		} else {
			filename.append(SEPARATOR);
			filename.append(catalogName);
		}

		if (cubeName.equals(WILD_CARD)) {
			filename.append(SEPARATOR);
			filename.append(ALL);
		} else {
			filename.append(SEPARATOR);
			filename.append(cubeName);
		}

		return filename;
	}

	public void setMetadataCubeTimestamps(ICubeTimestamps timestamps, MemberStorageKey memberStorageKey) {
		if (timestamps == null) {
			return;
		} 

		Lock updaterLock = null;

		try {
			// Locks on the given key, so updates to the two timestamp fields are serialized.
			updaterLock = acquireObjectLock(memberStorageKey, CacheLockType.WRITE_LOCK);

			if (currentMetadataCubeTimestamps == null) {
				// On the first call both fields point at the same timestamps, so no schema change
				// is seen until a later, newer set arrives.
				previousMetadataCubeTimestamps = timestamps;
			} else {
				previousMetadataCubeTimestamps = currentMetadataCubeTimestamps;
			}

			currentMetadataCubeTimestamps = timestamps;
		} finally {
			releaseObjectLock(updaterLock);
		}
	}
}
