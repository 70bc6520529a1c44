package com.norbevia.xqe.cache.xindice;

import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.cache.transformer.Transformer;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqe.util.SoftRefCache;
import com.norbevia.xqe.util.io.FileCleanerService;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Creates and manages instances of XindiceBackedMap. The Map instances are
 * identified by a unique name. This manager makes certain assumptions about
 * the File persistence, as follows<br/>
 * <br/>
 * <ul>
 *  <li>Files are stored in a single, common dir.</li>
 *  <li>The XQE is the target of the application, not an agent of the OS.</li>
 * </ul>
 * <br/>
 * This singleton keeps the cache files on disk consistent with the named maps.
 * It also ensures that the files are deleted when the manager is released.
 * 
 */
public final class XindiceCacheManager {

  /**
   * <b>INTEGRITY_SCAN_PERIOD</b>
   * <p>
   * Defines the period of automatic scanning for logical inconsistencies between the disk and memory.
   * </p>
   */
  private static final long INTEGRITY_SCAN_PERIOD = 10000;
  
  /**
   * <b>CACHE_FILE_PREFIX</b>
   * <p>
   * Prefix for cache file created using this cache manager.
   * </p>
   */
  private static final String CACHE_FILE_PREFIX = "xindice_";  
  
  /**
   * <b>CACHE_FILE_SUFFIX</b>
   * <p>
   * Suffix for cache file created using this cache manager.
   * </p>
   */
  private static final String CACHE_FILE_SUFFIX = ".cache.tbl";
  
  
  /**
   * <b>dataDirectory</b>
   * <p>
   * <code>File</code> for the data directory
   * </p>
   */
  private File dataDirectory = null;
  
  /**
   * <b>masterTable</b>
   * <p>
   * Map used to track named instances of XindiceBackedMap. Data associated with each entry
   * in this table is the location of the XindiceBackedMap on disk.
   * </p>
   */
  private Map<String, MapRecord> masterTable = new HashMap<String, MapRecord>();
  
  /**
   * <b>activeMaps</b>
   * <p>
   * Cache of active XindiceBackedMap instances.
   * </p>
   */
  private final SoftRefCache<String, XindiceBackedMap<?, ?>> activeMaps = new SoftRefCache<String, XindiceBackedMap<?, ?>>();
  
  /**
   * <b>logger</b>
   * <p>
   * Logger for this manager instance.
   * </p>
   */
  private XQELogger logger;
  
  /**
   * <b>lastIntegrityScanTime</b>
   * <p>
   * Time of last integrity scan.
   * </p>
   */
  private long lastIntegrityScanTime = 0;
  
  /**
   * Constructor.
   */
  private XindiceCacheManager() {
  }
  
  /**
   * Getter.
   * 
   * @return dataDirectory
   */
  public File getDataDirectory() {
    return dataDirectory;
  }

  /**
   * Gets the XindiceBackedMap instance with the specified name. If no such instance
   * exists, one will be created with the new name. It is the caller's responsibility
   * to ensure that a map is not requested with a name that is already in use, or an
   * existing, in-memory version of the map may be returned when the intention is to
   * create a disk-only version of the map.
   * <br/>
   * If no map with the specified name exists, a new instance will be created with
   * the parameters supplied. If an existing map is found for the specified name,
   * and that map has parameters that conflict with those specified for this request,
   * the logger will be notified of the problem and the old map will be dropped.
   *  
   * @param mapName the name associated with the map instance 
   * @param valueTransformer the transformer used to marshall/unmarshall values
   * @param reuseExisting if true, and an old map is found by the specified name, the old map will be reused
   * @param diskLifeSpan if positive, the time in milliseconds after which the persisted data expires
   * @param autoFlush if not true, writes will be flushed on shutdown only
   * @param compressed if true, the persisted data will be compressed
   * @param encrypted if true, the persisted data will be encrypted
   * @return new or existing map instance with the specified name
   */
  @SuppressWarnings("unchecked")
  public synchronized <K, V> XindiceBackedMap<K, V> getMap(final String mapName,
      Transformer<K, V> valueTransformer, boolean reuseExisting,
      long diskLifeSpan, boolean autoFlush, boolean compressed, boolean encrypted) {
    
    if (logger.isOn(LogLevel.INFO)) {
      StringBuilder buffer = new StringBuilder();
      buffer.append("Getting Map named ").append(mapName);
      buffer.append(" with reuse=").append(reuseExisting);
      buffer.append(", diskLifeSpan=").append(diskLifeSpan);
      buffer.append(", autoFlush=").append(autoFlush);
      buffer.append(", compressed=").append(compressed);
      buffer.append(", encrypted=").append(encrypted);
      logger.log(LogLevel.INFO, buffer.toString());
    }
    
    integrityScan();
    
    XindiceBackedMap<K, V> answer = null;
    boolean dropCaches = false;
    
    // Get or create the cache file
    MapRecord mapRecord = masterTable.get(mapName);
    
    if (null == mapRecord) {      
      
      // A new record starts uncompressed, unencrypted and with no lifespan. The flags are
      // overwritten below before the record is stored, so no mismatch check is needed on this
      // path.
      mapRecord = new MapRecord();
      mapRecord.setCacheFile(createCacheFile());
        
      if (logger.isOn(LogLevel.TRACE)) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Creating new cache file ").append(mapRecord.getCacheFile().getPath());
        logger.log(LogLevel.TRACE, buffer.toString());
      }   
      
    } else {
      
      if (logger.isOn(LogLevel.TRACE)) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Using existing cache file ").append(mapRecord.getCacheFile().getPath());
        logger.log(LogLevel.TRACE, buffer.toString());
      }            
      // Only the first mismatch found is logged. Any one of them is enough to drop the contents.
      if (mapRecord.isCompressed() != compressed) {                
        logger.log(LogLevel.WARN, "Compression setting is inconsistent with existing cached data - dropping contents.");
        dropCaches = true;
        
      } else if (mapRecord.isEncrypted() != encrypted) {              
        logger.log(LogLevel.WARN, "Encryption setting is inconsistent with existing cached data - dropping contents.");
        dropCaches = true;
        
      } else if (diskLifeSpan > 0 && (System.currentTimeMillis() - mapRecord.getCacheFile().lastModified()) > diskLifeSpan) {
      
        logger.log(LogLevel.WARN, "Disk life span exceeded by existing file - dropping contents.");
        dropCaches = true;
      }          
    }      
    
    // Get the instance for the cache file, if one is active
    answer = (XindiceBackedMap<K, V>)activeMaps.get(mapName);
    
    // If we found a reason to drop the existing cache file, we'll clear the instance and drop the file
    if (dropCaches) {      
      
      // The in-use instance is not closed here. It is only replaced below.
      if (null != answer) {
        logger.log(LogLevel.WARN, "An incompatible cache instance is already in use - it will be clobbered!");
      }
      
      if (mapRecord.getCacheFile().exists()) {
        FileCleanerService.getInstance().deleteLater(mapRecord.getCacheFile());
      }      
      // A fresh file is assigned, so the dropped contents can never be reopened, even when
      // reuseExisting is true. The old file is handed to the cleaner rather than deleted in place.
      mapRecord.setCacheFile(createCacheFile());      
    }
    
    // If no instance is active, or we are dropping the cache file on disk, create the in-memory instance
    if (null == answer || dropCaches) {
      
      try {
        answer = new XindiceBackedMap<K, V>(mapRecord.getCacheFile(),
            valueTransformer, reuseExisting, autoFlush, compressed, encrypted);
      } catch (XQERuntimeException e) {
        // Only a failure to drop the old filer gets a retry. Every other XQERuntimeException
        // propagates unchanged. The retry is made once, on a freshly created file, and a second
        // failure of any kind propagates to the caller.
        if (e.getMessageKey() != XQEMessageKeys.CSH_XindiceFilerDropFailed) {
          throw e;
        }
        // Try to create the in-memory instance again, this time on a different filer
        // We'll try to delete the original file again - in case something has changed since the last attempt
        if (mapRecord.getCacheFile().exists()) {
          FileCleanerService.getInstance().deleteLater(mapRecord.getCacheFile());
        }      
        mapRecord.setCacheFile(createCacheFile());
        answer = new XindiceBackedMap<K, V>(mapRecord.getCacheFile(),
            valueTransformer, reuseExisting, autoFlush, compressed, encrypted);
      }
      
      // activeMaps holds soft references, so an instance may be collected later. getMap then
      // builds a new instance on the same cache file.
      activeMaps.put(mapName, answer);
    }
    
    // If we found or created an instance for the cache file, update the state data
    if (diskLifeSpan > 0) {
      mapRecord.setDiskLifeSpan(diskLifeSpan);
    }    
    // Compression and encryption always take the latest request's values. A later call with
    // different flags therefore sees a mismatch and drops the contents.
    mapRecord.setCompressed(compressed);
    mapRecord.setEncrypted(encrypted);
    
    // Persist the updated state data
    masterTable.put(mapName, mapRecord);
    return answer;
  }
  
  /**
   * Creates a temporary file for use as disk cache.
   * 
   * @return the extant File object
   */
  private File createCacheFile() {
    try {
      File dataDirectory = getDataDirectory();
      // The directory is recreated if it has been removed since initialization.
      if (!dataDirectory.exists()) {
        dataDirectory.mkdirs();
      }
      // The prefix and suffix must match the filter in scanForDanglingTables. Otherwise files
      // created here would be skipped by that scan, or removed by it. createTempFile also gives
      // each call a distinct name within the directory.
      return File.createTempFile(CACHE_FILE_PREFIX, CACHE_FILE_SUFFIX, getDataDirectory());
    } catch (IOException e) {
      // We don't expect this to happen, so we rethrow it as a runtime exception
      throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, e);
    }    
  }
  
  /**
   * Removes the mapping for the specified name, as well as the underlying cache file,
   * if it exists.
   * 
   * @param mapName the name associated with the map instance 
   */
  public synchronized void removeMap(final String mapName) {
    if (logger.isOn(LogLevel.INFO)) {
      StringBuilder buffer = new StringBuilder();
      buffer.append("Removing the cache named ").append(mapName);
      logger.log(LogLevel.INFO, buffer.toString());
    }
    
    integrityScan();
    
    // The in-memory instance is only forgotten here, not closed.
    activeMaps.remove(mapName);
    
    // Remove the master record, drop the file if present
    MapRecord mapRecord = masterTable.remove(mapName);
    if (null != mapRecord) {
      if (mapRecord.getCacheFile().exists()) {
        FileCleanerService.getInstance().deleteLater(mapRecord.getCacheFile());
      }
    }
  }
  
  /**
   * Gets the user data associated with the specified key. Returns null if the key does not
   * exist, or if the value stored with that key is null.
   * 
   * @param mapName the name associated with the map instance
   * @return associated data
   */
  public synchronized Serializable getUserData(final String mapName) {
    if (logger.isOn(LogLevel.INFO)) {
      StringBuilder buffer = new StringBuilder();
      buffer.append("Getting user data for cache named ").append(mapName);
      logger.log(LogLevel.INFO, buffer.toString());
    }
    
    integrityScan();
    
    MapRecord mapRecord = masterTable.get(mapName);
    if (null != mapRecord) {
      // A null result means either that no record exists or that the stored data is null.
      return mapRecord.getUserData();
    }
    return null;
  }
  
  /**
   * Sets the user data associated with an existing key. If the key does not
   * exist, the method does nothing and returns false. If the key already exists, the method
   * replaces the stored data with the new data and returns true.
   * 
   * @param mapName the name associated with the map instance
   * @param userData the data to store along with this instance
   * @return true if the operation is successful
   */
  public synchronized boolean setUserData(final String mapName, Serializable userData) {
    if (logger.isOn(LogLevel.INFO)) {
      StringBuilder buffer = new StringBuilder();
      buffer.append("Setting user data for cache named ").append(mapName);
      logger.log(LogLevel.INFO, buffer.toString());
    }
    
    integrityScan();
    
    // Data can only be attached to a name that getMap has already registered and the integrity
    // scan has not culled.
    MapRecord mapRecord = masterTable.get(mapName);
    if (null != mapRecord) {
      mapRecord.setUserData(userData);
      masterTable.put(mapName, mapRecord);
      return true;
    }
    return false;
  }
  
  /**
   * Every <code>INTEGRITY_SCAN_PERIOD</code> milliseconds, scans the data directory and
   * master table to cull anything logically inconsistent between the two.
   */
  private void integrityScan() {
  
    // Scans run at most once per INTEGRITY_SCAN_PERIOD (10000 ms). Since lastIntegrityScanTime
    // starts at 0, the first public call on a new instance always scans. Calls inside the window
    // skip the scan entirely, so disk and table may briefly disagree.
    if (System.currentTimeMillis() - lastIntegrityScanTime > INTEGRITY_SCAN_PERIOD) {
      
      // The timestamp is taken before scanning, so the next window is measured from the start of
      // this scan, not its end.
      lastIntegrityScanTime = System.currentTimeMillis();
      
      // Make sure there aren't any dangling cache files hanging around that aren't mapped
      scanForDanglingTables();
      
      // Make sure none of the master records have master files which are missing
      scanForMissingAndExpiredTables();
    }     
  }  
  
  /**
   * Called by the singleton helper, this performs initialization specific to this instance.
   */
  private void initialize() {
    
    // The XQE service must already be initialized. Otherwise initialization fails before the
    // logger or directory exist.
    if (!XQEService.isInitialized()) {
      throw new XQERuntimeException(XQEMessageKeys.INI_XQEServiceWasNotInitialized);
    }

    logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
        "XindiceCacheManager", LogLevel.INFO);
    logger.log(LogLevel.INFO, "Initializing XindiceCacheManager");
    
    try {
            
      // Data directory name is based on the XQE configuration
      XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
      
      StringBuilder builder = new StringBuilder(config.getXqeDataDirectory());
      builder.append(File.separatorChar).append("xindice_cache_tables");
      // The millisecond suffix gives each initialization its own directory under the XQE data
      // directory. A later instance therefore never sees files from an earlier one.
      builder.append(System.currentTimeMillis());
      dataDirectory = new File(builder.toString());
      
      // Make sure the directory is ready
      dataDirectory = dataDirectory.getAbsoluteFile();
      dataDirectory.mkdirs();

    } catch (RuntimeException e) {
      if (logger.isOn(LogLevel.ERROR)) {
        logger.log(LogLevel.ERROR,
            "An error occurred during initialization:\n", e);
      }
      throw e;
    }
  }

  /**
   * Called by the singleton helper, this performs release operations specific to this instance.
   */
  private void release() {
    logger.log(LogLevel.INFO, "Releasing XindiceCacheManager");
    // Only instances still held by the soft cache are closed. Collected ones have nothing left to
    // close.
    for (String mapName : masterTable.keySet()) {
      XindiceBackedMap<?, ?> map = activeMaps.get(mapName);
      if (null != map) {
        map.close();
      }
    }
    // The table is cleared before the directory is destroyed, so no record points at a deleted
    // file.
    masterTable.clear();
    destroyDataDirectory();
  }
  
  /**
   * <b>destroyDataDirectory</b>  
   * <p>
   * Removes the target directory and all files therein.
   * </p>
   */
  private void destroyDataDirectory() {  
    for (File f : dataDirectory.listFiles()) {      
      // Files that cannot be deleted now, for example because they are still open, are handed to
      // the cleaner service.
      if (!f.delete()) {
        FileCleanerService.getInstance().deleteLater(f);        
      }
    }
    // The directory can only be removed once it is empty. If files remain, the cleaner service
    // retries later.
    if (!dataDirectory.delete()) {
      FileCleanerService.getInstance().deleteLater(dataDirectory);
    }        
  }
  

  /**
   * <b>scanForDanglingTables</b>  
   * <p>
   * Scans the data directory for any files that are not referenced in the master table.
   * If dangling files are found, they will be dropped.
   * </p>
   */
  private void scanForDanglingTables() {
    
    if (!dataDirectory.exists()) {
      return;
    }
    
    // Get all the map file objects
    File[] allDataFiles = dataDirectory.listFiles(new FileFilter(){
      public boolean accept(File pathname) {
        return pathname.getName().startsWith(CACHE_FILE_PREFIX) &&
        pathname.getName().endsWith(CACHE_FILE_SUFFIX);
      }           
    });
    
    // Any files?
    if (null == allDataFiles || 0 == allDataFiles.length) {
      return;      
    }
    
    // We need to track which files are in use (referenced in the master table)
    BitSet danglingMap = new BitSet(allDataFiles.length);
    
    // Scan the top level tracking the existing map seen
    for (MapRecord mapRecord : masterTable.values()) {
     
      // If the master table is empty, we'll dutifully return w/o adding anything
      // to the tracking set
      
      // Files are matched by name against the records' cache files
      for (int counter = 0; counter < allDataFiles.length; counter++ ) {
        // Files are matched by name only, which is enough because all cache files live in the one
        // data directory.
        if (mapRecord.getCacheFile().getName().equals(allDataFiles[counter].getName())) {
          danglingMap.set(counter);          
        }
      }
    }
    
    // Compute the dangling maps
    danglingMap.flip(0, allDataFiles.length);
    
    // We'll drop any files referenced in the set
    for (int counter = 0; counter < allDataFiles.length; counter++ ) {
      if (danglingMap.get(counter)) {
        
        if (logger.isOn(LogLevel.WARN)) {
          StringBuilder buffer = new StringBuilder();
          buffer.append("Removing unreferenced cache file ").append(allDataFiles[counter].getPath());
          logger.log(LogLevel.WARN, buffer.toString());
        }
        
        // Drop the file now, or later if that fails
        if (allDataFiles[counter].exists()) {
          if (!allDataFiles[counter].delete()) {
            FileCleanerService.getInstance().deleteLater(allDataFiles[counter]);        
          }
        }
      }     
    }
  }  

  /**
   * <b>scanForMissingAndExpiredTables</b>  
   * <p>
   * Scans the master table for entries that have a master file which does not exist.
   * Also scans for entries which have expired. If either case is detected, the master record will be dropped.
   * </p>
   */
  private void scanForMissingAndExpiredTables() {
    
    // Names are collected first and removed afterwards, because removing entries while iterating
    // entrySet would fail with a ConcurrentModificationException.
    List<String> missingCaches = new LinkedList<String>();
    List<String> expiredCaches = new LinkedList<String>();
    
    for (Map.Entry<String, MapRecord> mapEntry : masterTable.entrySet()) {
      String mapName = mapEntry.getKey();
      MapRecord mapRecord = mapEntry.getValue();
      
      if (!mapRecord.getCacheFile().exists()) {
        if (logger.isOn(LogLevel.WARN)) {
          StringBuilder buffer = new StringBuilder();
          buffer.append("The cache file is missing for the cache named ").append(mapName);
          logger.log(LogLevel.WARN, buffer.toString());
        }
        missingCaches.add(mapName);        
        // A record whose file is missing is never also checked for expiry.
        continue;        
      }
      
      if (mapRecord.getDiskLifeSpan() > 0 && (System.currentTimeMillis() - mapRecord.getCacheFile().lastModified()) > mapRecord.getDiskLifeSpan()) {
        if (logger.isOn(LogLevel.WARN)) {
          StringBuilder buffer = new StringBuilder();
          buffer.append("Expiration date exceeded for the cache named ").append(mapName);
          logger.log(LogLevel.WARN, buffer.toString());
        }
        expiredCaches.add(mapName);        
      }      
    }
    
    // Remove those map records that were marked as missing
    for (String mapName : missingCaches) {
      // Missing files need no deletion; only the record and the in-memory instance are dropped.
      // A later getMap for that name then creates a new file.
      activeMaps.remove(mapName);
      masterTable.remove(mapName);
    }
    
    // Drop the caches that were marked as expired
    for (String mapName : expiredCaches) {
      // The record is removed before the file is deleted, so a failed delete leaves a file without
      // a record. The cleaner or the dangling scan will then remove it.
      activeMaps.remove(mapName);
      MapRecord mapRecord = masterTable.remove(mapName);
      if (null != mapRecord) {
        if (mapRecord.getCacheFile().exists()) {
          if (!mapRecord.getCacheFile().delete()) {
            FileCleanerService.getInstance().deleteLater(mapRecord.getCacheFile());          
          }
        }
      }
    }              
  }  
  
  /**
   * Gets the XindiceCacheManager singleton.
   * 
   * @return singleton instance
   */
  public static XindiceCacheManager getInstance() {
    return singletonHelper.getInstance();
  }

  /**
   * Releases the singleton instance, closing the active maps and removing the
   * data directory. Subsequent calls to the #getInstance method will create a new instance.
   */
  public static void releaseInstance() {
    // After release, the next getInstance call creates and initializes a new manager with a new
    // data directory.
    singletonHelper.releaseInstance();
  }

  /**
   * <b>singletonHelper</b>
   * <p>
   * Instance of SingletonHelper used to manage this Singleton object.
   * </p>
   */
  private static SingletonHelper<XindiceCacheManager> singletonHelper = new SingletonHelper<XindiceCacheManager>() {

    @Override
    protected XindiceCacheManager newInstance() {
      return new XindiceCacheManager();
    }

    @Override
    protected void releaseImpl(XindiceCacheManager theInstance) {
      theInstance.release();
    }

    @Override
    protected void initializeImpl(XindiceCacheManager theInstance) {
      theInstance.initialize();
    }
  };
  
  
  /**
   * Class used internally to track metadata associated with a map set. The
   * XindiceBackedMap is associated with a master file on disk.
   */
  private final static class MapRecord implements Serializable {
    
    /**
     * <b>serialVersionUID</b>
     * <p>
     * Java Serialization unique ID
     * </p>
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * <b>cacheFile</b>
     * <p>
     * Local file object affiliated with this map record.
     * </p>
     */
    private File cacheFile = null;
    
    /**
     * <b>diskLifeSpan</b>
     * <p>
     * Maximum number of milliseconds the cache file should exist for; not positive means no limit.
     * </p>
     */
    private long diskLifeSpan = -1;
    
    /**
     * <b>compressed</b>
     * <p>
     * Indicates whether the data is compressed.
     * </p>
     */
    private boolean compressed = false;
    
    /**
     * <b>encrypted</b>
     * <p>
     * Indicates whether the data is encrypted.
     * </p>
     */
    private boolean encrypted = false;
    
    /**
     * <b>userData</b>
     * <p>
     * User-data for this map record.
     * </p>
     */
    private Serializable userData = null;
    
    /**
     * Constructor.
     */
    public MapRecord() {      
    }

    /**
     * Getter.
     * 
     * @return cacheFile
     */    
    public File getCacheFile() {
      return cacheFile;
    }

    /**
     * Setter.
     * 
     * @param theCacheFile value to set
     */    
    public void setCacheFile(File theCacheFile) {
      cacheFile = theCacheFile;
    }

    /**
     * Getter.
     * 
     * @return diskLifeSpan
     */    
    public long getDiskLifeSpan() {
      return diskLifeSpan;
    }

    /**
     * Setter.
     * 
     * @param theDiskLifeSpan value to set
     */
    public void setDiskLifeSpan(long theDiskLifeSpan) {
      diskLifeSpan = theDiskLifeSpan;
    }

    /**
     * Getter.
     * 
     * @return compressed
     */
    public boolean isCompressed() {
      return compressed;
    }

    /**
     * Setter.
     * 
     * @param isCompressed value to set
     */
    public void setCompressed(boolean isCompressed) {
      compressed = isCompressed;
    }

    /**
     * Getter.
     * 
     * @return encrypted
     */
    public boolean isEncrypted() {
      return encrypted;
    }

    /**
     * Setter.
     * 
     * @param isEncrypted value to set
     */
    public void setEncrypted(boolean isEncrypted) {
      encrypted = isEncrypted;
    }

    /**
     * Getter.
     * 
     * @return userData
     */
    public Serializable getUserData() {
      return userData;
    }

    /**
     * Setter.
     * 
     * @param theUserData value to set
     */
    public void setUserData(Serializable theUserData) {
      userData = theUserData;
    }    
  }  
}
