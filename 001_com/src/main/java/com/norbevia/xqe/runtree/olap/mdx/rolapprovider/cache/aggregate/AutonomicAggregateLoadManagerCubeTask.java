/*
 * Brings a cube data cache's in-memory aggregate cache into line with the aggregate definitions
 * stored in the content store. loadAggregates runs a fixed sequence. It reconciles the cache
 * counters and reloads the aggregate schema, then computes three difference lists held in instance
 * fields. It then removes stale definitions, defines and runs load tasks for new ones, reconciles
 * the counters again and records timings. The three lists are state shared by the diff step, the
 * removal and addition steps and the task-info logging, so the diff must run before any of them.
 * Detailed diagnostics go to one logger and localized optimization messages go to another.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate;

import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.AggregateLoadTaskInfo;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.model.ROLAPMetaInMemoryAggregate;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPBaseDataCache;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCubeletMonitor;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Represents a task to manage the autonomic loading of the aggregates for a cube that are defined 
 * in the content store.
 */
public class AutonomicAggregateLoadManagerCubeTask extends AbstractAggregateLoadManagerCubeTask
{
  /**
   * Divisor that turns elapsed milliseconds into whole seconds for the localized "added aggregate"
   * message.
   */
  private static final int MILLISECONDS_PER_SECOND = 1000;

  private static final String NEW_LINE = "\n";
  
  private static final XQELogger AGGREGATE_CACHE_LOGGER = 
      ROLAPLog.getLogger("ROLAPCubes.AggregateCache");
  
  private static final XQELogger AUTOMATIC_AGGREGATE_OPTIMIZATION_LOGGER = 
      ROLAPLog.getLogger("ROLAPCubes.AutomaticAggregateOptimization");
  
  private static final Locale LOG_MESSAGE_LOCALE = XQEMessages.getCurrProductLocale();
  
  /**
   * Integer format with locale grouping separators, used for sizes, counts and seconds in
   * localized messages.
   */
  private static final String FORMAT_D = "%,d";
  
  /**
   * Time-of-day format on a 12-hour clock, used for the timestamps in the localized add and remove
   * messages.
   */
  private SimpleDateFormat dateFormat = 
      new SimpleDateFormat("hh:mm:ss a", LOG_MESSAGE_LOCALE);
  
  /**
   * Filled by determineAggregatesToRemoveAndAdd; these definitions are removed from the cache and
   * not added back.
   */
  private List<AggregateDefinition> aggregateDefinitionsToRemove = 
      new ArrayList<AggregateDefinition>();
  
  /**
   * Filled by determineAggregatesToRemoveAndAdd; these definitions are defined in the cache and
   * then loaded.
   */
  private List<AggregateDefinition> aggregateDefinitionsToAdd = 
      new ArrayList<AggregateDefinition>();
  
  /**
   * Definitions already defined in the cache that are neither scheduled for removal nor loaded.
   * They are removed and then added again so they get another load attempt.
   */
  private List<AggregateDefinition> aggregateDefinitionsToRemoveAndAdd = 
      new ArrayList<AggregateDefinition>();
  
  /**
   * Constructs a new aggregate load manager task for a cube.
   * 
   * @param theCube
   *        The cube for which to load aggregates into the aggregate cache.
   */
  public AutonomicAggregateLoadManagerCubeTask(ROLAPBaseCube theCube)
  {
    super(theCube);
  }

  /**
   * Loads the aggregates defined in the content store for the specified data cache.
   * 
   * @param reservation
   *        The cube reservation for the data cache for which to load the aggregates.
   */
  @Override
  protected void loadAggregates(ROLAPCubeReservation reservation)
  {
    ROLAPBaseDataCache dataCache = (ROLAPBaseDataCache)reservation.getDataCache();
    AggregateCubeletStorage aggregateCubeletStorage = dataCache.getAggregateStorage();
    // On the first load the data cache has no aggregate storage yet. An empty one is created and
    // attached so that later steps calling dataCache.getAggregateStorage() find it.
    if (aggregateCubeletStorage == null)
    {
      aggregateCubeletStorage = createAggregateCubeletStorage(dataCache);
    }
    
    int dataCacheID = dataCache.getID();
    
    try
    {
      AGGREGATE_CACHE_LOGGER.log(String.format("Loading the aggregates autonomically into data cache %d began.", 
          dataCacheID));
      
      // The previous end time is cleared before the new start time is set, so a stale end time is
      // never paired with this load's start.
      dataCache.setInMemoryAggregateLoadEndTime(0);
      
      long loadStartTime = System.currentTimeMillis();
      dataCache.setInMemoryAggregateLoadStartTime(loadStartTime);
      
      // Counters are reconciled with the storage first, so the decrements and increments made
      // during removal and addition start from correct values.
      updateCacheMetrics(dataCache);
      
      loadAggregateXMLFromContentStore();
      // Must run before removeAggregates and addAggregates, because both read the lists this call
      // fills.
      determineAggregatesToRemoveAndAdd(aggregateCubeletStorage);
      
      // Removal runs before addition, so a re-added definition is first taken out of the defined
      // and loaded sets.
      removeAggregates(dataCache);
      addAggregates(dataCache, reservation);
      
      updateCacheMetrics(dataCache);
      
      long loadEndTime = System.currentTimeMillis();
      dataCache.setInMemoryAggregateLoadEndTime(loadEndTime);
      
      logAggregateLoadManagerTaskInfo(loadStartTime, loadEndTime);
      
      AGGREGATE_CACHE_LOGGER.log(String.format("Loading the aggregates autonomically into data cache %d succeeded.", 
          dataCacheID));
    }
    catch (Exception ex)
    {
      AGGREGATE_CACHE_LOGGER.log(LogLevel.ERROR, 
          String.format("Loading the aggregates autonomically into data cache %d failed.", 
              dataCacheID), ex);
      
      // The failure has already been logged with its data cache ID; it is rethrown wrapped as an
      // unchecked runtime exception.
      throw XQERuntimeException.wrap(ex);
    }
    finally
    {
      // Runs whether the load succeeded or failed, so callers waiting on this flag are not left
      // waiting after an error.
      dataCache.setFinishedLoadingAggregates(true);
    }
  }

  private AggregateCubeletStorage createAggregateCubeletStorage(ROLAPBaseDataCache dataCache)
  {
    // The storage starts with no definitions; addAggregates supplies them later through
    // addDefinedAggregateDefinitions.
    List<AggregateDefinition> aggregateDefinitions = new ArrayList<AggregateDefinition>();
    AggregateCubeletStorage aggregateCubeletStorage = 
        AggregateCubeletStorage.createInstance(cube, aggregateDefinitions);
    
    dataCache.setAggregateStorage(aggregateCubeletStorage);
    
    return aggregateCubeletStorage;
  }

  private void loadAggregateXMLFromContentStore() throws Exception
  {
    AGGREGATE_CACHE_LOGGER.log("Loading the in-memory aggregate XML from the content store");
    
    // The freshly loaded schema is stored on the cube, and ROLAPAggregateDefinition.load(cube)
    // then reads the new definitions from it.
    ROLAPMetaInMemoryAggregate metaInMemoryAggregate = cube.loadInMemoryAggregateSchema();
    cube.setInMemoryAggregateModel(metaInMemoryAggregate);
  }
  
  private void determineAggregatesToRemoveAndAdd(AggregateCubeletStorage aggregateCubeletStorage)
  {
    // All definitions currently defined in the cache, whether loaded or not (logged below as
    // "defined").
    List<AggregateDefinition> oldAggregateDefinitions = 
        aggregateCubeletStorage.getAllAggregateDefinitions(false);
    
    List<AggregateDefinition> newAggregateDefinitions = 
        ROLAPAggregateDefinition.load(cube);
    
    ROLAPAggregateDefinition.determineAggregateDefinitionsToRemoveAndAdd(
        oldAggregateDefinitions, newAggregateDefinitions, aggregateDefinitionsToRemove, 
        aggregateDefinitionsToAdd);
    
    // Only the definitions whose aggregates are loaded (logged below as "loaded").
    List<AggregateDefinition> loadedAggregateDefinitions = 
        aggregateCubeletStorage.getAvailableAggregateDefinitions(false);
    
    // Computed as old minus to-remove minus loaded. For example, old {A, B, C}, to-remove {A} and
    // loaded {B} leave {C}: C stays wanted but is not loaded, so it is removed and added again.
    // The list is cleared first because the field outlives a single call.
    aggregateDefinitionsToRemoveAndAdd.clear();
    aggregateDefinitionsToRemoveAndAdd.addAll(oldAggregateDefinitions);
    aggregateDefinitionsToRemoveAndAdd.removeAll(aggregateDefinitionsToRemove);
    aggregateDefinitionsToRemoveAndAdd.removeAll(loadedAggregateDefinitions);
    
    // These listings are only built when the logger is on, since formatting every definition list
    // has a cost.
    if (AGGREGATE_CACHE_LOGGER.isOn())
    {
      AGGREGATE_CACHE_LOGGER.log(formatAggregateDefinitions(
          String.format("Aggregates loaded in the aggregate cache (total = %d):", 
              loadedAggregateDefinitions.size()), loadedAggregateDefinitions));
      
      AGGREGATE_CACHE_LOGGER.log(formatAggregateDefinitions(String.format(
          "Aggregates defined in the aggregate cache (total = %d):", oldAggregateDefinitions.size()), 
          oldAggregateDefinitions));
      
      AGGREGATE_CACHE_LOGGER.log(formatAggregateDefinitions(
          String.format("Aggregates defined in the content store (total = %d):", 
              newAggregateDefinitions.size()), newAggregateDefinitions));
      
      AGGREGATE_CACHE_LOGGER.log(formatAggregateDefinitions(
          String.format("Aggregates to remove from the aggregate cache (total = %d):", 
              aggregateDefinitionsToRemove.size()), aggregateDefinitionsToRemove));
      
      AGGREGATE_CACHE_LOGGER.log(formatAggregateDefinitions(
          String.format("Aggregates to add to the aggregate cache (total = %d):", 
              aggregateDefinitionsToAdd.size()), aggregateDefinitionsToAdd));
      
      AGGREGATE_CACHE_LOGGER.log(formatAggregateDefinitions(
          String.format("Aggregates to remove from and add to the aggregate cache (total = %d):", 
              aggregateDefinitionsToRemoveAndAdd.size()), aggregateDefinitionsToRemoveAndAdd));
    }
    
    // Re-added definitions count on both sides. With 2 to remove, 1 to add and 3 to re-add, the
    // message reports 5 removals and 4 additions.
    if (AUTOMATIC_AGGREGATE_OPTIMIZATION_LOGGER.isOn())
    {
      int aggregateDefinitionsToRemoveCount = 
          aggregateDefinitionsToRemove.size() + aggregateDefinitionsToRemoveAndAdd.size();
      
      int aggregateDefinitionsToAddCount = 
          aggregateDefinitionsToAdd.size() + aggregateDefinitionsToRemoveAndAdd.size();
      
      AUTOMATIC_AGGREGATE_OPTIMIZATION_LOGGER.log(
          XQEMessages.getMessage(XQEMessageKeys.RAO_AdvisorRecommendedRemovingAndAddingAggregates, 
              LOG_MESSAGE_LOCALE, 
              String.format(LOG_MESSAGE_LOCALE, FORMAT_D, aggregateDefinitionsToRemoveCount), 
              String.format(LOG_MESSAGE_LOCALE, FORMAT_D, aggregateDefinitionsToAddCount)));
    }
  }
  
  private void removeAggregates(ROLAPBaseDataCache dataCache)
  {
    // Pure removals come first, then the re-added definitions, all handled by one loop.
    List<AggregateDefinition> aggregateDefinitions = new ArrayList<AggregateDefinition>();
    aggregateDefinitions.addAll(aggregateDefinitionsToRemove);
    aggregateDefinitions.addAll(aggregateDefinitionsToRemoveAndAdd);
    
    if (aggregateDefinitions.isEmpty())
    {
      AGGREGATE_CACHE_LOGGER.log("Skipping the removing of aggregates from the aggregate cache " + 
          "because there are no aggregates to remove");
      
      return;
    }
    
    logAggregates(aggregateDefinitions, XQEMessageKeys.RAO_AdvisorRecommendedRemovingAggregates);
    
    int aggregateDefinitionCount = aggregateDefinitions.size();
    
    AGGREGATE_CACHE_LOGGER.log(String.format("Removing %d aggregates from the aggregate cache", 
        aggregateDefinitionCount));
    
    logCacheMetrics(dataCache);
    
    AggregateCubeletStorage aggregateCubeletStorage = dataCache.getAggregateStorage();
    
    for (AggregateDefinition aggregateDefinition : aggregateDefinitions)
    {
      String aggregateName = aggregateDefinition.getName();
      IMember[] measures = aggregateDefinition.getMeasures();
      String measureNamesString = getMeasureNamesString(measures);
      
      long startTime = System.currentTimeMillis();
      String startTimeString = dateFormat.format(new Date(startTime));
      // The storage size is sampled before and after each removal, and the difference is reported
      // as that aggregate's size.
      long aggregateCacheSizeBefore = aggregateCubeletStorage.getSize();
      
      AGGREGATE_CACHE_LOGGER.log(String.format("Removing an aggregate from the aggregate cache: " + 
          "name = \"%s\", measures = %s", aggregateName, measureNamesString));
      
      boolean isAggregateLoaded = aggregateCubeletStorage.isAggregateLoaded(aggregateDefinition);
      
      // Only a loaded aggregate has a cubelet and counts toward the loaded counter, so both are
      // dropped only in that case.
      if (isAggregateLoaded)
      {
        dataCache.decrementLoadedInMemoryAggregateCount(1);
        aggregateCubeletStorage.removeLoadedAggregateDefinition(aggregateDefinition);
        aggregateCubeletStorage.removeCubelet(aggregateName);
      }
      
      // Every definition in the list, loaded or not, leaves the defined set and lowers the defined
      // counter by one.
      dataCache.decrementDefinedInMemoryAggregateCount(1);
      aggregateCubeletStorage.removeDefinedAggregateDefinition(aggregateDefinition);
      
      long aggregateCacheSizeAfter = aggregateCubeletStorage.getSize();
      long aggregateSize = aggregateCacheSizeBefore - aggregateCacheSizeAfter;
      String aggregateSizeString = String.format(LOG_MESSAGE_LOCALE, FORMAT_D, aggregateSize);
      
      AUTOMATIC_AGGREGATE_OPTIMIZATION_LOGGER.log(
          XQEMessages.getMessage(XQEMessageKeys.RAO_ServerRemovedAggregate, LOG_MESSAGE_LOCALE, 
              aggregateName, measureNamesString, aggregateSizeString, startTimeString));
      
      AGGREGATE_CACHE_LOGGER.log(String.format("Removed an aggregate from the aggregate cache: " + 
          "name = \"%s\", measures = %s, aggregate was loaded = %s, aggregate size = %d bytes", 
          aggregateName, measureNamesString, isAggregateLoaded, aggregateSize));
      
      logCacheMetrics(dataCache);
    }
    
    AGGREGATE_CACHE_LOGGER.log(String.format("The total aggregate cache size " + 
        "after removing aggregates from the aggregate cache is %,d bytes.", 
        aggregateCubeletStorage.getSize()));
  }
  
  private void addAggregates(ROLAPBaseDataCache dataCache, ROLAPCubeReservation reservation)
  {
    List<AggregateDefinition> aggregateDefinitions = new ArrayList<AggregateDefinition>();
    aggregateDefinitions.addAll(aggregateDefinitionsToAdd);
    aggregateDefinitions.addAll(aggregateDefinitionsToRemoveAndAdd);
    
    if (aggregateDefinitions.isEmpty())
    {
      AGGREGATE_CACHE_LOGGER.log("Skipping the adding of aggregates to the aggregate cache " + 
          "because there are no aggregates to add");
      
      return;
    }
    
    logAggregates(aggregateDefinitions, XQEMessageKeys.RAO_AdvisorRecommendedAddingAggregates);
    
    int aggregateDefinitionCount = aggregateDefinitions.size();
    
    AGGREGATE_CACHE_LOGGER.log(String.format("Adding %d aggregates to the aggregate cache", 
        aggregateDefinitionCount));
    
    logCacheMetrics(dataCache);
    
    AggregateCubeletStorage aggregateCubeletStorage = dataCache.getAggregateStorage();
    // Definitions are registered as defined before the load tasks are created, and the defined
    // counter rises by the same count.
    aggregateCubeletStorage.addDefinedAggregateDefinitions(aggregateDefinitions);
    
    dataCache.incrementDefinedInMemoryAggregateCount(aggregateDefinitionCount);

    // The loop below pairs task i with definition i, so it relies on createLoadTasks and
    // decorateLoadTasks returning one task per definition in the same order.
    List<AggregateLoadTask> aggregateLoadTasks = 
        createLoadTasks(aggregateCubeletStorage, aggregateDefinitions, reservation);

    List<Callable<AggregateLoadTaskResult>> loadTasks = 
        decorateLoadTasks(aggregateLoadTasks);

    int loadTaskCount = loadTasks.size();
    
    AGGREGATE_CACHE_LOGGER.log(String.format("Created %d tasks to add aggregates to the aggregate cache", 
        loadTaskCount));
    
    logCacheMetrics(dataCache);
    
    int loadTaskFailureCount = 0;
    
    for (int loadTaskIndex = 0; loadTaskIndex < loadTaskCount; loadTaskIndex++)
    {
      Callable<AggregateLoadTaskResult> loadTask = loadTasks.get(loadTaskIndex);
      AggregateDefinition aggregateDefinition = aggregateDefinitions.get(loadTaskIndex);
      String aggregateName = aggregateDefinition.getName();
      IMember[] measures = aggregateDefinition.getMeasures();
      String measureNamesString = getMeasureNamesString(measures);
      
      try
      {
        long startTime = System.currentTimeMillis();
        long aggregateCacheSizeBefore = aggregateCubeletStorage.getSize();
        
        AGGREGATE_CACHE_LOGGER.log(String.format("Adding an aggregate to the aggregate cache: " + 
            "name = \"%s\", measures = %s", aggregateName, measureNamesString));
        
        // Tasks run one at a time on this thread. The size and time measurements around this call
        // therefore belong to this aggregate alone.
        loadTask.call();
        
        long aggregateCacheSizeAfter = aggregateCubeletStorage.getSize();
        long aggregateSize = aggregateCacheSizeAfter - aggregateCacheSizeBefore;
        String aggregateSizeString = String.format(LOG_MESSAGE_LOCALE, FORMAT_D, aggregateSize);
        
        long endTime = System.currentTimeMillis();
        String endTimeString = dateFormat.format(new Date(endTime));
        
        // Integer division truncates, so 2,500 ms is reported as 2 seconds in the localized
        // message, while the diagnostic log below keeps the full milliseconds.
        long elapsedTime = (endTime - startTime) / MILLISECONDS_PER_SECOND;
        String elapsedTimeString = String.format(LOG_MESSAGE_LOCALE, FORMAT_D, elapsedTime);
        
        AUTOMATIC_AGGREGATE_OPTIMIZATION_LOGGER.log(
            XQEMessages.getMessage(XQEMessageKeys.RAO_ServerAddedAggregate, LOG_MESSAGE_LOCALE, 
                aggregateName, measureNamesString, aggregateSizeString, endTimeString, elapsedTimeString));
        
        AGGREGATE_CACHE_LOGGER.log(String.format("Added an aggregate to the aggregate cache: " + 
            "name = \"%s\", measures = %s, aggregate size = %d bytes, elapsed time = %d ms", aggregateName, 
            measureNamesString, aggregateSize, endTime - startTime));
      }
      catch (OperationCanceledException ex)
      {
        // Cancellation is rethrown and ends the whole loop. The remaining tasks are not run and
        // this task's info is not recorded.
        throw ex;
      }
      catch (Exception ex)
      {
        AUTOMATIC_AGGREGATE_OPTIMIZATION_LOGGER.log(
          XQEMessages.getMessage(XQEMessageKeys.RAO_ServerFailedToAddAggregate, 
              LOG_MESSAGE_LOCALE, aggregateName, measureNamesString), ex);
        
        AGGREGATE_CACHE_LOGGER.log(LogLevel.ERROR, 
            String.format("The task \"%s\" adding the aggregate at index %d " + 
                "to the aggregate cache failed.", loadTask, loadTaskIndex), ex);
        
        // Any other failure is logged and counted, and the loop goes on to the next aggregate.
        loadTaskFailureCount++;
      }
      
      logCacheMetrics(dataCache);
      
      // Load task info is collected for succeeded and failed tasks alike.
      AggregateLoadTask aggregateLoadTask = aggregateLoadTasks.get(loadTaskIndex);
      List<AggregateLoadTaskInfo> aggregateLoadTaskInfo = aggregateLoadTask.getAggregateLoadTaskInfo();
      aggregateLoadManagerTaskInfo.addAggregateLoadTaskInfo(aggregateLoadTaskInfo);
    }
    
    AGGREGATE_CACHE_LOGGER.log(String.format("Finished executing %d tasks to add aggregates to the " + 
        "aggregate cache (%d succeeded, %d failed)", loadTaskCount, loadTaskCount - loadTaskFailureCount, 
        loadTaskFailureCount));
    
    AGGREGATE_CACHE_LOGGER.log(String.format("The total aggregate cache size after adding aggregates " + 
        "to the aggregate cache is %,d bytes.", aggregateCubeletStorage.getSize()));
  }
  
  @Override
  protected void logAggregateLoadManagerTaskInfo() throws Exception
  {
    // Nothing was removed or added, so there is no subsequent-load entry to write.
    if (aggregateDefinitionsToRemove.isEmpty() && aggregateDefinitionsToAdd.isEmpty() && aggregateDefinitionsToRemoveAndAdd.isEmpty())
    {
      return;
    }
    
    // Only removed and re-added definitions are passed along; pure additions are covered by the
    // collected load task info.
    List<AggregateDefinition> aggregateDefinitions = new ArrayList<AggregateDefinition>();
    aggregateDefinitions.addAll(aggregateDefinitionsToRemove);
    aggregateDefinitions.addAll(aggregateDefinitionsToRemoveAndAdd);
    
    cube.getAggregateLoadInfoLogger().logSubsequentLoad(aggregateLoadManagerTaskInfo, aggregateDefinitions);
  }
  
  /**
   * The storage's definition sets are taken as the source of truth, and the data cache counters
   * are overwritten when they differ.
   */
  private void updateCacheMetrics(ROLAPBaseDataCache dataCache)
  {
    AGGREGATE_CACHE_LOGGER.log("Updating inconsistent data cache and aggregate cache metrics began");
    
    logCacheMetrics(dataCache);
    
    AggregateCubeletStorage aggregateCubeletStorage = dataCache.getAggregateStorage();
    
    long definedInMemoryAggregateCount = dataCache.getDefinedInMemoryAggregateCount();
    long definedAggregateDefinitionCount = aggregateCubeletStorage.getAllAggregateDefinitions(false).size();
    
    // For example, a defined counter of 7 against 5 definitions in storage is set to 5 and logged
    // as "7 -> 5".
    if (definedInMemoryAggregateCount != definedAggregateDefinitionCount)
    {
      dataCache.setDefinedInMemoryAggregateCount(definedAggregateDefinitionCount);
      
      AGGREGATE_CACHE_LOGGER.log(String.format("Updated the defined in-memory aggregate count in the " + 
          "data cache to the defined aggregate definition count in the aggregate cache (%d -> %d)", 
          definedInMemoryAggregateCount, definedAggregateDefinitionCount));
    }
    
    long loadedInMemoryAggregateCount = dataCache.getLoadedInMemoryAggregateCount();
    long loadedAggregateDefinitionCount = aggregateCubeletStorage.getAvailableAggregateDefinitions(false).size();
    
    if (loadedInMemoryAggregateCount != loadedAggregateDefinitionCount)
    {
      dataCache.setLoadedInMemoryAggregateCount(loadedAggregateDefinitionCount);
      
      AGGREGATE_CACHE_LOGGER.log(String.format("Updated the loaded in-memory aggregate count in the " + 
          "data cache to the loaded aggregate definition count in the aggregate cache (%d -> %d)" , 
          loadedInMemoryAggregateCount, loadedAggregateDefinitionCount));
    }
    
    logCacheMetrics(dataCache);
    
    AGGREGATE_CACHE_LOGGER.log("Updating inconsistent data cache and aggregate cache metrics ended");
  }
  
  private static void logCacheMetrics(ROLAPBaseDataCache dataCache)
  {
    // These metrics are written only at TRACE level, so the calls made throughout the load cost
    // little at other levels.
    if (!AGGREGATE_CACHE_LOGGER.isOn(LogLevel.TRACE))
    {
      return;
    }
    
    AggregateCubeletStorage aggregateCubeletStorage = dataCache.getAggregateStorage();
    // The storage's monitor is cast to AggregateCubeletMonitor to read its total memory.
    AggregateCubeletMonitor aggregateCubeletMonitor = 
        (AggregateCubeletMonitor)aggregateCubeletStorage.getCubeletMonitor();
    
    AGGREGATE_CACHE_LOGGER.log(LogLevel.TRACE, 
        String.format("Defined in-memory aggregate count = %d, " + 
            "loaded in-memory aggregate count = %d, " + 
            "defined aggregate definition count = %d, " + 
            "loaded aggregate definition count = %d, " + 
            "aggregate cache size = %d, " + 
            "aggregate cubelet monitor total memory = %d", 
            dataCache.getDefinedInMemoryAggregateCount(), 
            dataCache.getLoadedInMemoryAggregateCount(), 
            aggregateCubeletStorage.getAllAggregateDefinitions(false).size(), 
            aggregateCubeletStorage.getAvailableAggregateDefinitions(false).size(), 
            aggregateCubeletStorage.getSize(), 
            aggregateCubeletMonitor.getTotalMemory()));
  }
  
  private static void logAggregates(List<AggregateDefinition> aggregateDefinitions, 
      IMessageKey.Param0 headerMessageKey)
  {
    // Nothing is formatted when the optimization logger is off.
    if (!AUTOMATIC_AGGREGATE_OPTIMIZATION_LOGGER.isOn())
    {
      return;
    }
    
    String headerMessage = XQEMessages.getMessage(headerMessageKey, LOG_MESSAGE_LOCALE);
    String logMessage = formatAggregateDefinitions(headerMessage, aggregateDefinitions);
    
    AUTOMATIC_AGGREGATE_OPTIMIZATION_LOGGER.log(logMessage);
  }
  
  /**
   * Builds a header line, then one line per definition sorted by name, with the name padded to a
   * shared column width and followed by its measures.
   */
  private static String formatAggregateDefinitions(String headerMessage, 
      List<AggregateDefinition> aggregateDefinitions)
  {
    StringBuilder sb = new StringBuilder();
    sb.append(NEW_LINE);
    sb.append(headerMessage);
    sb.append(NEW_LINE);
    
    // With names "Sales" and "Inventory" the width is 9, giving the format "%-9s %s\n" and a line
    // such as "Sales     [Amount]".
    int nameColumnWidth = getLengthOfLongestAggregateName(aggregateDefinitions);
    
    String format = "%-" + nameColumnWidth + "s %s\n";
    
    // Sorting works on an array copy, so the caller's list, often one of the shared fields, keeps
    // its order.
    AggregateDefinition[] aggregateDefinitionArray = new AggregateDefinition[aggregateDefinitions.size()];
    aggregateDefinitionArray = aggregateDefinitions.toArray(aggregateDefinitionArray);
    
    Arrays.sort(aggregateDefinitionArray, new AggregateDefinitionComparator());
    
    // This only rebinds the local parameter to the sorted view; the caller's list is not replaced.
    aggregateDefinitions = Arrays.asList(aggregateDefinitionArray);
    
    for (AggregateDefinition aggregateDefinition : aggregateDefinitions)
    {
      String aggregateName = aggregateDefinition.getName();
      IMember[] measures = aggregateDefinition.getMeasures();
      String measureNamesString = getMeasureNamesString(measures);
      
      sb.append(String.format(format, aggregateName, measureNamesString));
    }
    
    return sb.toString();
  }
   
  /**
   * Returns 0 for an empty list. In that case no rows are formatted, so the width is never used.
   */
  private static int getLengthOfLongestAggregateName(List<AggregateDefinition> aggregateDefinitions)
  {
    int maxLength = 0;
    
    for (AggregateDefinition aggregateDefinition : aggregateDefinitions)
    {
      String aggregateName = aggregateDefinition.getName();
      int aggregateNameLength = aggregateName.length();
      
      if (aggregateNameLength > maxLength)
      {
        maxLength = aggregateNameLength;
      }
    }
    
    return maxLength;
  }

  private static String getMeasureNamesString(IMember[] measures)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    
    // A null array gives "[]". Measures named Sales and Cost give "[Sales, Cost]", with a
    // separator only between names.
    if (measures != null)
    {
      int measureCount = measures.length;
      
      for (int i = 0; i < measureCount; i++)
      {
        IMember measure = measures[i];
        String measureName = measure.getName();
        
        sb.append(measureName);
        
        if (i + 1 < measureCount)
        {
          sb.append(", ");
        }
      }
    }
    
    sb.append("]");

    return sb.toString();
  }
  
  private static class AggregateDefinitionComparator implements Comparator<AggregateDefinition>
  {
    @Override
    public int compare(AggregateDefinition aggregateDefinition1, 
        AggregateDefinition aggregateDefinition2)
    {
      String aggregateName1 = aggregateDefinition1.getName();
      String aggregateName2 = aggregateDefinition2.getName();
      
      // Ordinal, case-sensitive comparison of names, so "Zone" sorts before "area".
      return aggregateName1.compareTo(aggregateName2);
    }
  }
}
