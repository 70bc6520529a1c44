/*
 * Holds the member metadata of one cube (its dimensions, calculated members, named sets and the
 * storage engine members are written to) and owns the managers that hand out data cache and
 * security cache revisions. initialize reserves the cube in the current context, connects to the
 * metadata source, chooses a static or disk-backed dynamic member store, then builds and installs
 * a data cache revision followed by a security cache revision, dropping the reservations
 * afterwards. loadBaseCubeHierarchies runs one HierarchyLoaderTask per hierarchy of every
 * non-internal dimension on a thread pool, keeps the first failure, then sets dimension
 * cardinalities and default members. For shareable dimensions a count-down latch lets a cube that
 * is not loading the dimension wait for the loading cube to finish. release tears all of this down
 * and deletes the timestamped cache folder.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.cache.CacheEngineFactory;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.INamedSet;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPNamedSet;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCallable;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPHierarchyMemberLoader;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ShareableROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeAction;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCubeModel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPModelValidationException;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.ROLAPMemoryWalker;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.trace.TraceLogManager;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.FileUtil;
import com.norbevia.xqe.util.OrderedMap;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.SequencedHashMap;

public class ROLAPMemberCache extends ROLAPCacheBase {
	/**
	 * Divisor applied twice to turn the maximum heap size in bytes into megabytes for the
	 * out-of-memory message.
	 */
	private static final long ONE_THOUSAND_TWENTY_FOUR = 1024;

	public static final String[] INTERNAL_DIMENSION_NAMES = new String[] { "XQE_VD1",
			"XQE_VD2" };

	/**
	 * Member store created by initializeCacheConfiguration; it is null before that and after
	 * release, and getCachedMemberCount dereferences it directly.
	 */
	private ROLAPCacheEngine mMetadataStorage = null;
	protected ROLAPCacheManager<ROLAPDataCache> mDataCacheManager;
	/**
	 * Dimensions looked up both by name and by position; loadBaseCubeHierarchies iterates it
	 * twice, first to build load tasks and then to finish cardinality and default members.
	 */
	protected OrderedMap<IDimension> mDimensions = new OrderedMap<IDimension>();
	/**
	 * Timestamped folder of the dynamic member cache; it is only assigned when dynamic caching is
	 * enabled, and release deletes it when non-null.
	 */
	private String mCacheFolderName = null;
	protected ROLAPCacheManager<ROLAPSecurityCache> mSecurityCacheManager;
	/**
	 * Calculated members keyed by unique name; the sequenced map keeps insertion order, so the
	 * getCalculations results follow the order members were added.
	 */
	protected SequencedHashMap mUniqueNameToCalculatedMember;
	protected SequencedHashMap mUniqueNameToNamedSet;
	/**
	 * Per-hierarchy sets of invalid calculated member names, created lazily by
	 * addInvalidCalculatedMember.
	 */
	private final ConcurrentHashMap<IHierarchy, Set<String>> hierarchyInvalidCalculatedMembersMap = new ConcurrentHashMap<IHierarchy, Set<String>>();

	/**
	 * Both managers receive this member cache as owner, so every revision they produce belongs to
	 * it.
	 */
	public ROLAPMemberCache(ROLAPCube cube) {
		super(cube);
		mDataCacheManager = new ROLAPCacheManager(new ROLAPDataCacheFactory(cube), this);
		mSecurityCacheManager = new ROLAPCacheManager(new ROLAPSecurityCacheFactory(cube), this);

		mUniqueNameToCalculatedMember = new SequencedHashMap();
		mUniqueNameToNamedSet = new SequencedHashMap();

		ROLAPLog.log("ROLAPCubes.Management", String.format("Member cache %d was created.", getID()));
	}

	/**
	 * Hook called by initialize right after the member store is configured; empty here so
	 * subclasses can add their own setup.
	 */
	protected void initializeCacheImpl() {
	//no implementation
	}

	/////////////////////////////////////////////////////////////////////
	// initialization
	/////////////////////////////////////////////////////////////////////

	public void initialize(ROLAPCubeAction cubeAction,
			SecurityManagerInterface currentSecurityManager) {
		// Runs the whole load for this member cache on the calling thread; every reservation and
		// the current cube name are undone in the finally block even if loading fails.
		ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext
				.getExecutionEnvironment();

		ROLAPCube cube = getCube();
		ROLAPContext context = ROLAPContext.get(execEnv);
		// The reservation starts with no data or security cache; each is attached as soon as its
		// revision is created, so code running during that revision's initialize can reach it
		// through the context.
		ROLAPCubeReservation reservation = new ROLAPCubeReservation(cube, this,
				null, null);
		context.addReservation(reservation, execEnv);

		ArrayList<ROLAPCubeReservation> missingRes = new ArrayList<ROLAPCubeReservation>();

		// Fills missingRes with extra reservations; they are released in the finally block.
		context.reserveMissingLeaves(cube, missingRes);

		// The returned flag records whether this call set the name, so removeCurrentCubeName
		// clears it only when this call was the one that set it.
		boolean needToRemoveCurrentCubeName = ROLAPContext.setCurrentCubeName(cube.getName());
		try {
			long loadStartTime = System.nanoTime();
			establishMetadataConnection(execEnv, cube);

			// Must run before getCachedMemberCount below, which reads the member store this sets.
			initializeCacheConfiguration();
			initializeCacheImpl();

			//Prepare data cache
			ROLAPDataCache dataCache = getDataCacheManager().newRevision();
			reservation.setDataCache(dataCache);
			dataCache.initialize();
			getDataCacheManager().setNewRevision(dataCache);

			//Prepare security cache
			ROLAPSecurityCache securityCache = getSecurityCacheManager()
					.newRevision();
			reservation.setSecurityCache(securityCache);
			// The security cache is built after the data cache has been published and receives the
			// action and security manager passed to initialize.
			securityCache.initialize(cubeAction, currentSecurityManager);
			getSecurityCacheManager().setNewRevision(securityCache);

			ROLAPLog
					.log("ROLAPCubes", "Total number of members in cache: "
							+ getCachedMemberCount() + ". ");
			// Elapsed nanoseconds are converted to milliseconds, e.g. 2500000000 ns is recorded as
			// 2500 ms.
			cube.getMetrics().recordMetadataLoadTime(
					TimeUnit.MILLISECONDS.convert(System.nanoTime() - loadStartTime,
							TimeUnit.NANOSECONDS));
		} finally {
			context.unreserveMissingLeaves(missingRes);
			context.removeReservation(reservation);
			ROLAPContext.removeCurrentCubeName(needToRemoveCurrentCubeName);
		}
	}

	/**
	 * Picks the measures hierarchy default: the model's named default if it is found and visible,
	 * otherwise the first visible measure on level 0. A missing or invisible named default is only
	 * logged; the method throws only when no visible measure exists at all.
	 */
	private void processDefaultMeasure(ROLAPHierarchy hierarchy) {
		ROLAPMetaCube metaCube = getCube().getModelCube();
		String defaultMeasureName = metaCube.getDefaultMeasureName();

		IMember defaultMeasure = null;

		if (defaultMeasureName != null) {
			//
			//  First check if default member is valid
			//
			defaultMeasure = getCube().findROLAPMember(defaultMeasureName);

			if (defaultMeasure == null) {
				//  cube model says default measure is defaultMeasureName but is not found in member cache
				String errorMessage = XQEMessages.getMessage(
						XQEMessageKeys.ROL_UnableToAssignDefaultMember,
						XQEMessages.getCurrProductLocale(), defaultMeasureName, hierarchy
								.getUniqueName());
				ROLAPLog.logError("ROLAPCubes.Loader", errorMessage,
						new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL));

			} else {
				//
				//  Found defaultmeasure and it is in member cache but is it visible?
				//
				if (((ROLAPMeasure) defaultMeasure).isVisible() == false) {
					String errorMessage = XQEMessages.getMessage(
							XQEMessageKeys.ROL_UnableToAssignInvisibleDefaultMeasure,
							XQEMessages.getCurrProductLocale(), defaultMeasureName, getCube()
									.getName());
					ROLAPLog.logError("ROLAPCubes.Loader", errorMessage,
							new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL));

					// Clearing it sends an invisible named default into the fallback scan below.
					defaultMeasure = null;
				}
			}
		}

		//
		//  At this point defaultMember is either valid or is null.   If null then select
		//  the first visible measure from the member cache.
		//
		if (defaultMeasure == null) {
			// Scans level 0 in list order and stops at the first visible measure; e.g. with hidden
			// A, visible B and visible C, B becomes the default.
			List<IMember> measures = hierarchy.getLevel(0).getMembers();
			Iterator<IMember> measuresIterator = measures.iterator();
			while ((defaultMeasure == null) && (measuresIterator.hasNext() == true)) {
				ROLAPMeasure measure = (ROLAPMeasure) measuresIterator.next();
				if (measure.isVisible()) {
					defaultMeasure = measure;
				}
			}
		}

		if (defaultMeasure == null) {
			throw new ROLAPModelValidationException(
					XQEMessageKeys.ROL_NoVisibleMeasuresInCube, getCube().getName());
		}

		//
		//  Assign default measure back to measures hierarchy.
		//
		hierarchy.setDefaultMember(defaultMeasure);

	}

	// Assign default member
	private void processDefaultMember(ROLAPHierarchy hierarchy) throws Exception {

		// Measures get a mandatory default; every other hierarchy gets one only when its model
		// names it.
		if (hierarchy.isMeasure()) {
			processDefaultMeasure(hierarchy);
			return;
		}

		String defaultMemberName = null;
		ROLAPMetaHierarchy metaHierarchy = hierarchy.getMetaHierarchy();
		defaultMemberName = metaHierarchy.getDefaultMemberName();

		// Set default hierarchy member if specified.  If none specified
		// standard defaultMember processing occurs
		if (defaultMemberName != null) {
			IMember defaultMember = getCube().findROLAPMember(defaultMemberName);
			// The member is assigned even when the lookup returned null; the failure is only
			// logged, not thrown.
			hierarchy.setDefaultMember(defaultMember);

			if (defaultMember == null) {
				String errorMessage = XQEMessages.getMessage(
						XQEMessageKeys.ROL_UnableToAssignDefaultMember,
						XQEMessages.getCurrProductLocale(), defaultMemberName, hierarchy
								.getUniqueName());
				ROLAPLog.logError("ROLAPCubes.Loader", errorMessage,
						new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalError_INTERNAL));

			}
		}
	}

	/**
	 * Loads half-dynamic members into the cache.
	 */
	protected void loadBaseCubeHierarchies(ROLAPCubeReservation reservation) {
		// With no dimensions, neither the memory walker nor a thread pool is started.
		if (getDimensionCount() == 0) {
			return;
		}

		// Captures memory state before any hierarchy loads; analyzeSizes receives it after loading
		// and default member processing finish.
		ROLAPMemoryWalker.ROLAPMemoryWalkerState state = ROLAPMemoryWalker.initMemoryWalker(reservation.getCube());

		List<Callable<Void>> hierLoadTasks = new LinkedList<Callable<Void>>();
		for (IDimension dimension : mDimensions) {
			// Internal dimensions get no load task and are also skipped for cardinality and
			// default members below.
			if (dimension.getType() != DimensionTypeEnum.INTERNAL) {
				createHierarchyLoadTasks(hierLoadTasks, dimension, reservation);
			}
		}

		ROLAPCubeManager cubeManager = ROLAPCubeManager.getInstance();
		// Pool sizing uses both the number of tasks and the cube's configured maximum of hierarchy
		// load threads.
		ExecutorService execService = cubeManager
				.createHierarchyLoadExecutorService(hierLoadTasks.size(), getCube()
						.getConfigMaxHierarchyLoadThreads());
		try {
			List<Future<Void>> futures = null;
			try {
				// it submits the given tasks to the execService and waits for the results.
				futures = execService.invokeAll(hierLoadTasks);
			} catch (InterruptedException ex) {
				throw new OperationCanceledException();
			}
			// Every future is inspected, but only the first failure is kept; cancellation and
			// interruption become OperationCanceledException, and an ExecutionException has its
			// cause printed to the debug log and wrapped.
			Exception hierarchyLoadException = null;
			for (Future<Void> f : futures) {
				try {
					f.get();
				} catch (InterruptedException ex) {
					if (hierarchyLoadException == null) {
						hierarchyLoadException = new OperationCanceledException();
					}
				} catch (CancellationException ex) {
					if (hierarchyLoadException == null) {
						hierarchyLoadException = new OperationCanceledException();
					}
				} catch (ExecutionException ex) {
					if (hierarchyLoadException == null) {
						// get the cause of the ExecutionException
						Throwable cause = ex.getCause();
						cause.printStackTrace(XQEDebugLog.err);
						hierarchyLoadException = XQERuntimeException.wrap(
								XQEMessageKeys.GEN_UnexpectedException, cause);
					}
				} catch (OperationCanceledException cancelException) {
					if (hierarchyLoadException == null) {
						hierarchyLoadException = cancelException;
					}
				}
			}
			if (hierarchyLoadException != null) {
				throw hierarchyLoadException;
			}
		} catch (Exception e) {
			throw XQERuntimeException.wrap(e);
		} finally {
			// Stops the pool on both success and failure so its threads are not left behind.
			execService.shutdownNow();
		}

		// finish the loading by calculating cardinalities of half-dynamic cubage
		// and process "default" members
		for (IDimension dimension : mDimensions) {
			// String caches are cleared for every ROLAPDimension, internal ones included, once
			// loading is over.
			if (dimension instanceof ROLAPDimension) {
				((ROLAPDimension) dimension).clearStringCache();
			}
			if (dimension.getType() != DimensionTypeEnum.INTERNAL) {
				// Assumes every non-internal dimension is a ROLAPDimension; the long cardinality
				// is stored as an int.
				long cardinality = ((ROLAPDimension) dimension).getROLAPCardinality();
				((Dimension) dimension).setCardinality((int) cardinality);

				List<IHierarchy> hierarchies = dimension.getHierarchies();
				for (IHierarchy h : hierarchies) {

					ROLAPHierarchy hierarchy = (ROLAPHierarchy) h;

					try {

						//
						//  Process ROLAPMeasures Hierarchy default separately
						//
						processDefaultMember(hierarchy);

					} catch (Exception e) {
						throw XQERuntimeException.wrap(e);
					}
				}
			}
		}

		ROLAPMemoryWalker.analyzeSizes(reservation.getCube(), state);
	}

	public ROLAPCacheManager<ROLAPDataCache> getDataCacheManager() {
		assertValid();
		return mDataCacheManager;
	}

	public ROLAPCacheManager<ROLAPSecurityCache> getSecurityCacheManager() {
		assertValid();
		return mSecurityCacheManager;
	}

	/**
	 * Shareable dimensions keep their members in their own store, so their counts are added to
	 * this cube's store count.
	 */
	public int getCachedMemberCount() {
		int memberCount = mMetadataStorage.getCachedMemberCount();
		for (IDimension d : mDimensions) {
			if (d.isShareable()) {
				memberCount = memberCount
						+ ((ShareableROLAPDimension) d).getMetadataStorage()
								.getCachedMemberCount();
			}
		}
		return memberCount;
	}

	public IDimension getDimension(String dimName) {
		assertValid();
		return mDimensions.get(dimName);
	}

	public IDimension getDimension(int index) {
		assertValid();
		return mDimensions.get(index);
	}

	public List<IDimension> getDimensions() {
		assertValid();
		return mDimensions.toArrayList();
	}

	public Object[] getDimensionsToArray(Object[] array) {
		assertValid();
		return mDimensions.toArray(array);
	}

	public int getDimensionIndex(IDimension dim) {
		assertValid();
		return mDimensions.indexOf(dim);
	}

	public int getDimensionCount() {
		assertValid();
		return mDimensions.size();
	}

	public void addDimension(IDimension dim) {
		assertValid();
		mDimensions.put(dim);
	}

	/////////////////////////////////////////////////////////////////////
	// cache management
	/////////////////////////////////////////////////////////////////////

	/** Returns a temp cubefolder folder for the cube. */
	private static String getCubeFolderName(String cube) {
		// Returns null when no member cache folder is configured, otherwise the configured folder,
		// a separator and the escaped cube name.
		String cacheDir = ROLAPCubeManager.getInstance().getConfigMemberCacheFolder();
		if (cacheDir == null || cacheDir.length() == 0) {
			return null;
		}
		return cacheDir + File.separator + TraceLogManager.escapeName(cube);
	}

	/**
	 * Dynamic caching needs a configured folder and writes to a new subfolder named by the current
	 * time in milliseconds, so each initialization gets its own directory that release later
	 * deletes. Otherwise an in-memory static cache is used and no folder is recorded.
	 */
	protected void initializeCacheConfiguration() {
		ROLAPCacheEngine memcache = null;
		if (getCube().getConfigIsEnableDynamicMemberCaching() == true) {
			int maxMembers = getCube().getConfigMemberCacheLimit();
			boolean replace = true;
			String cubeFolderName = getCubeFolderName(getCube().getName());
			if (cubeFolderName == null || cubeFolderName.length() == 0) {
				throw new XQERuntimeException(XQEMessageKeys.ROL_CacheDirUnspecifiedException,
						getCube().getName());
			}
			long timestamp = System.currentTimeMillis();
			mCacheFolderName = cubeFolderName + File.separator + timestamp;
			//if doesn't exists create it.
			File f = new File(mCacheFolderName);
			// mkdirs is only attempted when the folder is missing; a false result means it could
			// not be created.
			if (!f.exists() && !f.mkdirs()) {
				throw new XQERuntimeException(XQEMessageKeys.ROL_CacheDirCreateException,
						mCacheFolderName);
			}
			// Cache file name has the form "[catalog].[cube]_<timestamp>_cache", with both names
			// passed through makeJavaIdentifier.
			String fn = "[" + FileUtil.makeJavaIdentifier(getCube().getCatalogName())
					+ "].[" + FileUtil.makeJavaIdentifier(getCube().getName()) + "]_"
					+ timestamp + "_cache";

			// add cube name to trace log entries
			TraceContext traceContext = TraceContext.enter();
			traceContext.addAttribute("rolapCube", getCube().getName());
			try {
				memcache = new ROLAPCacheEngine(CacheEngineFactory.createDynamicCache(maxMembers,
						fn, mCacheFolderName, replace));
				ROLAPLog.log(
						"ROLAPCubes.Loader",
						String
								.format(
										"Created dynamic member cache with maximum number of members = %1$s in directory %2$s.",
										maxMembers, mCacheFolderName));
			} catch (CacheException e) {
				// The folder in the error is the exception's file name when it is a directory, its
				// parent when it is a file, and the new cube folder when the exception names no
				// file.
				String folder = mCacheFolderName;
				if (e.getFilename() != null && e.getFilename().length() > 0) {
					File cacheFile = new File(e.getFilename());
					if (cacheFile.isDirectory()) {
						folder = e.getFilename();
					} else {
						folder = cacheFile.getParent();
					}
				}
				throw new XQERuntimeException(XQEMessageKeys.ROL_CacheDirCreateException, e,
						folder);
			} finally {
				// The trace context is exited in finally so a failed cache creation does not leave
				// the cube name attached to later trace entries.
				traceContext.exit();
			}
		} else {
			memcache = new ROLAPCacheEngine(CacheEngineFactory.createStaticCache());
			// add cube name to trace log entries
			TraceContext traceContext = TraceContext.enter();
			traceContext.addAttribute("rolapCube", getCube().getName());
			ROLAPLog.log("ROLAPCubes.Loader", "Created static member cache.");
			traceContext.exit();
		}
		// Both branches end here, so after a successful call the member store is never null.
		setMetadataStorage(memcache);
	}

	public ROLAPCacheEngine getMetadataStorage() {
		assertValid();
		return mMetadataStorage;
	}

	public void setMetadataStorage(ICacheEngine cacheEngine) {
		mMetadataStorage = (ROLAPCacheEngine) cacheEngine;
	}

	/**
	 * Drops all metadata, releases both cache managers, closes the member store and deletes its
	 * folder; the cube is notified with this cache's ID in finally even if a step throws.
	 */
	@Override
	public void release() {
		try {
			if (mDimensions != null) {
				mDimensions.clear();
				mDimensions = null;
			}
			if (mUniqueNameToCalculatedMember != null) {
				mUniqueNameToCalculatedMember.clear();
				mUniqueNameToCalculatedMember = null;
			}
			if (mUniqueNameToNamedSet != null) {
				mUniqueNameToNamedSet.clear();
				mUniqueNameToNamedSet = null;
			}
			if (mSecurityCacheManager != null) {
				mSecurityCacheManager.release();
				mSecurityCacheManager = null;
			}
			if (mDataCacheManager != null) {
				mDataCacheManager.release();
				mDataCacheManager = null;
			}
			if (mMetadataStorage != null) {
				try {
					// Close failures are ignored so that folder deletion and the cube notification
					// still happen.
					mMetadataStorage.close();
				} catch (CacheException e) {
					// best try
				}
				mMetadataStorage = null;
			}
			if (mCacheFolderName != null) {
				deleteFolder(mCacheFolderName);
			}
		} finally {
			getCube().onMemberCacheReleased(getID());
		}
	}

	/**
	 * Deletes the cache folder of the given cube, if it exists.
	 */
	public static void deleteCacheFolder(String cube) {
		// Deletes the cube-level folder, which includes the timestamped folders of every member
		// cache created for that cube name.
		String folder = getCubeFolderName(cube);
		if (folder != null) {
			deleteFolder(folder);
		}
	}

	/**
	 * Recursively deletes files and subfolders depth first and then the folder itself; missing or
	 * non-writable folders are left alone, and individual delete results are not checked.
	 */
	private static void deleteFolder(String folder) {
		File fdir = new File(folder);
		if (!fdir.exists()) {
			return;
		}
		if (!fdir.canWrite()) {
			return;
		}

		File[] files = fdir.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				deleteFolder(file.getPath());
			} else {
				file.delete();
			}
		}

		fdir.delete();
	}

	/**
	 * Establishes connection to the metadata source
	 */
	protected void establishMetadataConnection(ExecutionEnvironment env, ROLAPCube cube) {
		// A connection already on the cube is kept; otherwise one is opened only when the common
		// cube model provides a model path.
		if (cube.getConnection() != null) {
			return;
		}
		MetadataConnection metadataConnection = null;
		ROLAPMetaCubeModel cubeModel = cube.getSchema().getCommonCubeModel();
		String modelPath = null;
		if (cubeModel instanceof ROLAPMetaCubeModel) {
			modelPath = cubeModel.getMetaCubeModel().getModelPath();
		}
		if (modelPath != null) {
			metadataConnection = MetadataService.getInstance().getConnection(
					"MFW4J", modelPath, env, true);
		}
		if (metadataConnection != null) {
			cube.setConnection(metadataConnection);
		}
	}

	/**
	 * Parallel implementation of hierarchy loading
	 */

	//creates all of the hierarchy loader tasks for the given dimension.
	private void createHierarchyLoadTasks(List<Callable<Void>> taskList, IDimension dimension,
			ROLAPCubeReservation reservation) {
		// The priming setting is read once per dimension and shared by all its tasks; task indexes
		// restart at 1 for each dimension.
		boolean primeLevels = isLevelMemberPrimingEnabled();
		int taskIndex = 1;
		// we have to do that for all shared and non-shared dimensions
		for (IHierarchy hierarchy : dimension.getHierarchies()) {
			Callable<Void> task = new HierarchyLoaderTask(hierarchy, reservation, primeLevels);
			// The task is wrapped with the cube, its action name and the cube and hierarchy unique
			// names joined together.
			task = ROLAPCallable.decorateServerTask(task, reservation.getCube(),
					((HierarchyLoaderTask) task).getZipiAction(), UniqueNameGenerator.join(
							reservation.getCube().getUniqueName(),
							((HierarchyLoaderTask) task).mHierarchy.getUniqueName()), taskIndex++);
			taskList.add(task);
		}

		// The latch is set up with one count per hierarchy while tasks are only being built; the
		// tasks run later in invokeAll, so the latch exists before any of them can ask for it.
		if (dimension.isShareable()) {
			((ShareableROLAPDimension) dimension).initCountDownLatch(reservation.getCube()
					.getName(), dimension.getHierarchyCount());
		}
	}

	/**
	 * Class used to load the members of a hierarchy. A new task will be created for every
	 * hierarchy.
	 */
	private final class HierarchyLoaderTask extends ROLAPCallable<Void> {

		private static final String TASK_DESCRIPTION = "Dynamic Cube Hierarchy Load: ";
		private final IHierarchy mHierarchy;
		private final ROLAPCubeReservation parentReservation;
		private final boolean mPrimeLevelMembers;

		HierarchyLoaderTask(IHierarchy hierarchy, ROLAPCubeReservation reservation,
				boolean primeLevelMembers) {
			super(reservation.getCube());
			mHierarchy = hierarchy;
			parentReservation = reservation;
			mPrimeLevelMembers = primeLevelMembers;
			// Action name read back through getZipiAction when the task is decorated.
			mZipiAction = "DCHierarchyLoad";
		}

		@Override
		public Void callImpl() throws Exception {
			ExecutionEnvironment execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext
					.getExecutionEnvironment();

			// Gets the count down latch for a shared dimension. If the hierarch is
			// for a shared dimension and it is currently being loaded by another cube,
			// we will wait for the shared dimension to be done loading.

			//  The count down latch is shared by the cube loading first hierarchy on a shared dimension and the other cubes
			//  who might need the same dimension later.
			CountDownLatch sharedHierLoadLatch = null;
			try {
				sharedHierLoadLatch = getOrWaitSharedHierLoadCountDownLatch();
				loadHierarchy(mHierarchy, execEnv);
			} finally {
				if (sharedHierLoadLatch != null) {
					sharedHierLoadLatch.countDown();
				}
			}
			return null;
		}

		/**
		 * A shared dimension's latch is returned in every case; when this cube is not the one
		 * loading the dimension, the call first blocks until the latch reaches zero, and an
		 * interrupt becomes OperationCanceledException.
		 */
		private CountDownLatch getOrWaitSharedHierLoadCountDownLatch() {
			CountDownLatch latch = null;
			if (mHierarchy.getDimension().isShareable()) {
				ShareableROLAPDimension dim = (ShareableROLAPDimension) mHierarchy.getDimension();
				latch = dim.getHierarchyLoadCountDownLatch();
				if (!dim.isCubeLoadingHierarchies(mCube.getName())) {
					//another cube is loading the same common dimension, we wait for it to be done first.
					try {
						latch.await();
					} catch (InterruptedException ie) {
						throw new OperationCanceledException();
					}
				}
			}
			return latch;
		}

		/**
		 * Runs on a pool thread, so it sets its own cube name, thread registration, trace
		 * attributes and reservation, and undoes each in finally.
		 */
		private void loadHierarchy(IHierarchy hierarchy, ExecutionEnvironment execEnv)
				throws Exception {
			TraceContext traceContext = TraceContext.enter();
			// add this hierarchy's dimension and name to trace log entries
			String dimName = hierarchy.getDimension().getName();
			String hierName = hierarchy.getName();
			traceContext.addAttribute("rolapDimension", dimName);
			traceContext.addAttribute("rolapHierarchy", hierName);

			ROLAPCube cube = ROLAPMemberCache.this.getCube();
			boolean registered = false;
			boolean needToRemoveCubeName = false;
			try {
				needToRemoveCubeName = ROLAPContext.setCurrentCubeName(cube.getName());
				registered = cube.registerCurrentThread(false);
				ROLAPLog.log("ROLAPCubes.Loader", "Hierarchy load began.");
				ROLAPContext context = ROLAPContext.get();
				// Adds the member cache's reservation to this worker thread's context so the
				// loader can find the cube's caches; it is removed in the inner finally.
				context.addReservation(parentReservation, execEnv);
				try {
					ShareableROLAPDimension sharedDim = null;

					ROLAPCacheEngine memberStorage;
					// Shared dimensions store members in the dimension's own store, others in this
					// member cache's store.
					if (hierarchy.getDimension().isShareable()) {
						sharedDim = (ShareableROLAPDimension) hierarchy.getDimension();
						memberStorage = sharedDim.getMetadataStorage();
					} else {
						memberStorage = parentReservation.getMemberCache().getMetadataStorage();
					}

					ROLAPHierarchyMemberLoader hierarchyMemberLoader = new ROLAPHierarchyMemberLoader(
							cube, (ROLAPHierarchy) hierarchy, memberStorage, mPrimeLevelMembers);

					if (sharedDim != null) {
						//  Validate status of shared dimension hierarchy loads
						//
						ROLAPHierarchy.LoadStatusEnum loadStatus = ((ROLAPHierarchy) hierarchy)
								.getLoadStatus();

						// A shared hierarchy already loaded by another cube only needs its
						// attribute data types, its calculated members and its relative time
						// members for this cube; notYetStarted triggers a full load, and any other
						// status fails the task.
						if (loadStatus == ROLAPHierarchy.LoadStatusEnum.finished_success) {
							//  Common dimension for hierarchy was found therefore are hierarchy attribute datatype resolution.

							ROLAPMetaHierarchy metaHierarchy = getROLAPMetaHierarchy(cube
									.getModelCube(), hierarchy.getName());
							hierarchyMemberLoader.resolveAttributeDataTypes((ROLAPHierarchy) hierarchy);

							// Load the calculated members for the shared dimension
							hierarchyMemberLoader.loadCalculatedMembers(metaHierarchy);
							((ROLAPHierarchy) hierarchy).createRelativeTimeMembers(cube);

						} else if (loadStatus == ROLAPHierarchy.LoadStatusEnum.notYetStarted) {
							hierarchyMemberLoader.execute();
						} else {
							ROLAPLog.log("ROLAPCubes.Loader",
									"Previous shared hierarchy load was unsuccessful");
							throw new XQERuntimeException(
									XQEMessageKeys.ROL_UnexpectedException,
									"Hierarchy '"
											+ mHierarchy.getUniqueName()
											+ "' is a shared dimension and was not loaded successfully on an alternate cube.");
						}
					} else {
						hierarchyMemberLoader.execute();
					}
				} finally {
					context.removeReservation(parentReservation);
					ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
				}
				ROLAPLog.log("ROLAPCubes.Loader", "Hierarchy load succeeded.");
			} catch (OutOfMemoryError oome) {
				// Reports the maximum heap in megabytes, e.g. 4294967296 bytes gives "4096".
				String maxHeapSize = String.valueOf(Runtime.getRuntime().maxMemory()
						/ ONE_THOUSAND_TWENTY_FOUR / ONE_THOUSAND_TWENTY_FOUR);

				throw new XQERuntimeException(XQEMessageKeys.ROL_CannotLoadCubeOOM, oome,
						maxHeapSize, cube.getName());
			} catch (Exception e) {
				// Logged here with the hierarchy trace attributes still set, then rethrown for
				// loadBaseCubeHierarchies to collect.
				ROLAPLog.logError("ROLAPCubes.Loader", "Hierarchy load failed", e);
				throw e;
			} finally {
				//
				//  Unregister current thread.
				//
				cube.deregisterCurrentThread(false, registered);
				traceContext.exit();
			}

		}

		/**
		 * Linear search of the model cube's hierarchies by name; returns null when none matches,
		 * and that null is passed on to loadCalculatedMembers.
		 */
		private ROLAPMetaHierarchy getROLAPMetaHierarchy(ROLAPMetaCube metaCube,
				String hierarchyName) {
			ROLAPMetaHierarchy[] hierarchies = metaCube.getHierarchies();
			for (ROLAPMetaHierarchy metaHierarchy : hierarchies) {
				if (metaHierarchy.getName().equals(hierarchyName)) {
					return metaHierarchy;
				}
			}

			return null;
		}

		@Override
		public String toString() {
			String cubeName = mCube.getUniqueName();
			// Yields the task description followed by the joined cube and hierarchy unique names.
			return TASK_DESCRIPTION
					+ UniqueNameGenerator.join(cubeName, mHierarchy.getUniqueName());
		}
	}

	/**
	 * Returns 0 once release has cleared the manager.
	 */
	public int getDataCacheNo() {
		if (mDataCacheManager == null) {
			return 0;
		} else {
			return mDataCacheManager.getCacheNo();
		}
	}

	public int getSecurityCacheNo() {
		if (mSecurityCacheManager == null) {
			return 0;
		} else {
			return mSecurityCacheManager.getCacheNo();
		}
	}

	/**
	 * Returns a copy of the map, so callers can change it without affecting the cache.
	 */
	public SequencedHashMap getCalculatedMembers() {
		assertValid();
		return new SequencedHashMap(mUniqueNameToCalculatedMember);
	}

	public void addCalculatedMember(CalculatedMember cm) {
		assertValid();
		// A member with an existing unique name replaces the earlier entry and keeps its original
		// position in the sequenced map.
		synchronized (mUniqueNameToCalculatedMember) {
			mUniqueNameToCalculatedMember.put(cm.getUniqueName(), cm);
		}
	}

	public void removeCalculatedMembers(List<ROLAPCalculatedMember> calcsToRemove) {
		assertValid();
		// A null list is treated as nothing to remove.
		if (calcsToRemove == null) {
			return;
		}
		for (ROLAPCalculatedMember m : calcsToRemove) {
			mUniqueNameToCalculatedMember.remove(m.getUniqueName());
		}
	}

	/**
	 * Walks every entry comparing unique names and returns the last match, or null when none
	 * matches.
	 */
	public CalculatedMember getCalculatedMember(String memberUniqueName) {
		assertValid();
		CalculatedMember result = null;

		Iterator<String> it = mUniqueNameToCalculatedMember.keySet().iterator();
		while (it.hasNext()) {
			CalculatedMember calcMem = (CalculatedMember) mUniqueNameToCalculatedMember.get(it
					.next());
			if (calcMem.getUniqueName().equals(memberUniqueName)) {
				result = calcMem;
			}
		}

		return result;
	}

	/**
	 * Matches by reference to the given dimension and returns members in insertion order; the
	 * level and parent overloads below work the same way.
	 */
	public ArrayList<CalculatedMember> getCalculations(IDimension d) {
		assertValid();
		ArrayList<CalculatedMember> result = new ArrayList<CalculatedMember>();

		Iterator<String> it = mUniqueNameToCalculatedMember.keySet().iterator();
		while (it.hasNext()) {
			CalculatedMember calcMem = (CalculatedMember) mUniqueNameToCalculatedMember.get(it
					.next());
			if (calcMem.getDimension() == d) {
				result.add(calcMem);
			}

		}
		return result;
	}

	public ArrayList<CalculatedMember> getCalculations(ILevel l) {
		assertValid();
		ArrayList<CalculatedMember> result = new ArrayList<CalculatedMember>();

		Iterator<String> it = mUniqueNameToCalculatedMember.keySet().iterator();
		while (it.hasNext()) {
			CalculatedMember calcMem = (CalculatedMember) mUniqueNameToCalculatedMember.get(it
					.next());
			if (calcMem.getLevel() == l) {
				result.add(calcMem);
			}

		}
		return result;
	}

	public ArrayList<CalculatedMember> getCalculations(IMember parentMember) {
		assertValid();
		ArrayList<CalculatedMember> result = new ArrayList<CalculatedMember>();

		Iterator<String> it = mUniqueNameToCalculatedMember.keySet().iterator();
		while (it.hasNext()) {
			CalculatedMember calcMem = (CalculatedMember) mUniqueNameToCalculatedMember.get(it
					.next());
			// With a null parent this returns the calculated members whose parent is null.
			if (calcMem.getParent() == parentMember) {
				result.add(calcMem);
			}

		}
		return result;
	}

	public void addInvalidCalculatedMember(IHierarchy hierarchy, String calculatedMemberName) {
		assertValid();
		// Creates the set on first use for a hierarchy; getInvalidCalculatedMembers returns null
		// for a hierarchy with no entries.
		Set<String> invalidCalculatedMembers = hierarchyInvalidCalculatedMembersMap.get(hierarchy);
		if (invalidCalculatedMembers == null) {
			invalidCalculatedMembers = new HashSet<String>();
			hierarchyInvalidCalculatedMembersMap.put(hierarchy, invalidCalculatedMembers);
		}
		invalidCalculatedMembers.add(calculatedMemberName);
	}

	public Set<String> getInvalidCalculatedMembers(IHierarchy hierarchy) {
		assertValid();
		return hierarchyInvalidCalculatedMembersMap.get(hierarchy);
	}

	/**
	 * Priming defaults to enabled when the property is absent from the XQE configuration.
	 */
	private static boolean isLevelMemberPrimingEnabled() {
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(
				ServiceEnumeration.XQE);
		return configuration.getBooleanProperty(
				"rolap.hierarchyLoader.primeLevelMembers[@enabled]", true);
	}

	/**
	 * Returns a copy, so later changes to either map do not affect the other.
	 */
	public SequencedHashMap getNamedSets() {
		assertValid();
		return new SequencedHashMap(mUniqueNameToNamedSet);
	}

	public void addNamedSet(INamedSet ns) {
		assertValid();
		// Unlike addCalculatedMember, the first named set stored under a unique name is kept and
		// later ones are ignored.
		if (!containsNamedSet(ns)) {
			mUniqueNameToNamedSet.put(ns.getUniqueName(), ns);
		}
	}

	public boolean containsNamedSet(INamedSet ns) {
		assertValid();
		return mUniqueNameToNamedSet.containsKey(ns.getUniqueName());
	}

	public void removeNamedSets(List<IROLAPNamedSet> namedSetsToRemove) {
		assertValid();
		// A null list is treated as nothing to remove.
		if (namedSetsToRemove == null) {
			return;
		}
		for (IROLAPNamedSet namedSet : namedSetsToRemove) {
			mUniqueNameToNamedSet.remove(namedSet.getUniqueName());
		}
	}
}
