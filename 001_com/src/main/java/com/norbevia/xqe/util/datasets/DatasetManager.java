/*
 * Keeps one process-wide instance that caches dataset metadata per store ID and hands out per-key
 * locks. Initialization loads every meta_-prefixed directory under the dataset cache directory
 * into the metadata map, then deletes leftover hard-link and copy files in that tree; release
 * stops the Flint server manager and empties the metadata map and the conversion set. Reads, puts
 * and persists of one store's metadata share a per-store read/write lock, while the PQ conversion
 * and upgrade locks are only created and returned here for callers to lock.
 */
package com.norbevia.xqe.util.datasets;

import com.norbevia.xqe.config.ConfigService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

public final class DatasetManager implements IDatasetManager {
	private static SingletonHelper<DatasetManager> singletonHelper = 
			new SingletonHelper<DatasetManager>() {
				@Override
				protected DatasetManager newInstance() {
					return new DatasetManager();
				}
				
					@Override
					protected void initializeImpl(DatasetManager theInstance) {
						theInstance.initializeImpl();
					}
				
					@Override
					protected void releaseImpl(DatasetManager theInstance) {
						theInstance.releaseImpl();
					}
			};
			
	private DatasetManager() { };
	public static final String META_DIR_PREFIX = "meta_";
	private final static XQELogger LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "DatasetManager", LogLevel.WARN);
	
	private Map<String, MetadataInfo> storeId2MetadataInfo = Collections.synchronizedMap(new HashMap<String, MetadataInfo>());
	/**
	 * One lock per store ID, added on first access by any metadata method and never removed, not
	 * even by releaseImpl.
	 */
	private Map<String, ReadWriteLock> storeId2ReadWriteLock= new ConcurrentHashMap<String, ReadWriteLock>();
	private Map<String, ReentrantLock> flintDatasetName2PQConversionLock= new ConcurrentHashMap<String, ReentrantLock>();
    private Set<String>               legacyPQStoreIds = new HashSet<String>();
    private ConcurrentHashMap<String, ReentrantLock> legacyPQStoreId2PQUpgradeLock= new ConcurrentHashMap<String, ReentrantLock>();
    
	/**
	 * Set by the first initializeFlintServerManager call, whether or not the server is enabled.
	 */
	private final AtomicBoolean hasFlintServerManagerBeenInitialized = new AtomicBoolean(false);
	private FlintServerManager theFlintManager = new FlintServerManager();
	
    protected void initializeImpl() {

		String datasetDir = ConfigService.getInstance().getDatasetCacheDirectory();
		File datasetDirF = new File(datasetDir);
		// Without the cache directory nothing is loaded and no leftover files are erased.
		if (!datasetDirF.exists()) {
			return;
		}
	    File[] childFiles = datasetDirF.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(META_DIR_PREFIX);		
			}});
	
	    for (File f: childFiles) {
		    if (f.isDirectory()) {
				MetadataInfo mdInfo = MetadataInfoFactory.readMetadataInfo(f.getAbsolutePath());
				// Unreadable metadata yields null and is skipped; entries are keyed by the store
				// ID read from the metadata, not by the directory name.
				if (mdInfo != null)
				    storeId2MetadataInfo.put(mdInfo.getStoreID(), mdInfo);
		    }
	    }
	    eraseSelfJoinDatasetFiles(datasetDirF);
    }

    protected void releaseImpl() {
		theFlintManager.release();
		if (storeId2MetadataInfo.isEmpty() == false) {
				storeId2MetadataInfo.clear();
		}
		if (legacyPQStoreIds.isEmpty() == false) {
			legacyPQStoreIds.clear();
		}
    }
    
	@Override
	public void initializeFlintServerManager() {
		// compareAndSet lets only the first caller in; later calls return at once even if the
		// first found the server disabled.
		if (hasFlintServerManagerBeenInitialized.compareAndSet(false, true)) {
			XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			// The property defaults to "true"; parseBoolean treats any value other than "true",
			// ignoring case, as disabled.
			boolean isEnabled =Boolean.parseBoolean(
					xqeConfig.getStringProperty("queryExecution.flintServer[@enabled]", "true"));
			if (isEnabled) {
				theFlintManager.initialize();
			}
		}
	}
	public static IDatasetManager getInstance() {
		return singletonHelper.getInstance();
	}
	public static IDatasetManager getInstanceNoInit() {
		return singletonHelper.getInstance(true);
	}
	public static void releaseInstance() {
		singletonHelper.releaseInstance();
	}

	@Override
	public MetadataInfo getMetadataInfo(String storeID) {
		// putIfAbsent then get means concurrent first callers for one ID all use the lock that won
		// the insert; the others are discarded.
		storeId2ReadWriteLock.putIfAbsent(storeID,  new ReentrantReadWriteLock());
		ReadWriteLock lock = storeId2ReadWriteLock.get(storeID);
	
		// Readers of one store run together but wait for a put or persist on that store to finish.
		lock.readLock().lock();
		try {
			return storeId2MetadataInfo.get(storeID);
		} finally {
			lock.readLock().unlock();
		}	
	}

	public MetadataInfo putMetadataInfo(String storeID, MetadataInfo mdInfo) {
		storeId2ReadWriteLock.putIfAbsent(storeID,  new ReentrantReadWriteLock());
		ReadWriteLock lock = storeId2ReadWriteLock.get(storeID);
		lock.writeLock().lock();
		try {
			return storeId2MetadataInfo.put(storeID, mdInfo);
		} finally {
			lock.writeLock().unlock();
		}	
	}
	@Override
	public boolean persistMetadataInfo(String storeID, MetadataInfo mdInfo) {
		boolean hasSucceded = false;
		storeId2ReadWriteLock.putIfAbsent(storeID,  new ReentrantReadWriteLock());
		ReadWriteLock lock = storeId2ReadWriteLock.get(storeID);
		lock.writeLock().lock();
		try {
			// The prefix is appended directly, so a cache directory of "/cache/" and store ID "S1"
			// give "/cache/meta_S1".
			String metadataDir = ConfigService.getInstance().getDatasetCacheDirectory()
					+ META_DIR_PREFIX + storeID;
			hasSucceded = MetadataInfoFactory.persistMetadataInfoToLocalFS(metadataDir, mdInfo);
			// The map changes only after the disk write succeeds; on failure the old entry stays
			// and false is returned.
			if (hasSucceded) {
				storeId2MetadataInfo.put(storeID, mdInfo);
			}
		} finally {
			lock.writeLock().unlock();
		}	
		return hasSucceded;
	}

    @Override
    public ReentrantLock getPQConversionLock(String flintDSName) {
    	// Same putIfAbsent-then-get pattern as the metadata locks, so all callers for one Flint
    	// dataset name share one lock.
    	flintDatasetName2PQConversionLock.putIfAbsent(flintDSName, new ReentrantLock());
        return flintDatasetName2PQConversionLock.get(flintDSName);
    }
    
	@Override
	public IFlintServerManager getFlintServerManagerInstance() {
		return this.theFlintManager;
	}
	
    public ReentrantLock getPQUpgradeRequestToMoserLock (String storeID) {
    	this.legacyPQStoreId2PQUpgradeLock.putIfAbsent(storeID, new ReentrantLock());
        return legacyPQStoreId2PQUpgradeLock.get(storeID);
    }
    
    public boolean hasConversionBeenRequested(String storeId) {
        return legacyPQStoreIds.contains(storeId);
    }
    
    public void markForConversion(String storeId) {
        legacyPQStoreIds.add(storeId);
    }
 
    /* Deletes the hard-link and copy files (matching the Flint patterns) found up to
     * three levels below rootDir.
     */
    private static void eraseSelfJoinDatasetFiles(File rootDir) {
		// Depth 3 counts rootDir as depth 0; try-with-resources closes the stream, as Files.walk
		// requires.
		try (Stream<Path> ls = Files.walk(rootDir.toPath(), 3)){
			ls.parallel().filter(f -> Files.isRegularFile(f)).forEach(path -> {
				String fileName = path.getFileName().toString();

				Matcher matcher = FlintUtils.HARD_LINK_PATTERN.matcher(fileName);
				if (!matcher.matches()) {
					matcher = FlintUtils.COPY_FILE_PATTERN.matcher(fileName);
				}

				if (matcher.matches()) {
					// deleteQuietly reports failure by returning false instead of throwing, so one
					// undeletable file is logged and the walk goes on.
					if (!FileUtils.deleteQuietly(path.toFile())) {
						LOGGER.log(String.format("Cannot delete file: %s.", path));
					}
				}});
		} catch (Exception e) {
			LOGGER.log(String.format("Cannot walk the dataset cache directory: %s.", rootDir), e);
		}
    }
}
