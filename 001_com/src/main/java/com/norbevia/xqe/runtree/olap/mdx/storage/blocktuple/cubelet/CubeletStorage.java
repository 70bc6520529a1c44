package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageRequest;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockletFetchResult;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorageFetchResult;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorageRequest;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.ICubelet;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.OrdinalValue;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.combination.BlockTupleStorageFetchResult;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.primitive.ArrayListInt;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class CubeletStorage implements IBlockTupleStorage
{
    private static final long KILO = 1024;
    private static final float ONE_HUNDRED = 100.0f;
    protected static final int MILLISECONDS_IN_SECOND = 1000;
    
    // Default cubelet storage threshold above which we evict cubelets.
    private static final int DEFAULT_CUBELET_LIMIT_THRESHOLD_PERCENTAGE = 90;
    // Used to determine if/when the cubelet manager will evict some cubelets.  Adding
    // a cubelet when the memory usage is "above" this number will trigger it to evict cubelets.
    // Eviction will attempt to reduce storage usage down to this threshold.
    private static final String LIMIT_THRESHOLD_PARAM = "queryExecution.MDXEngineCellCache.LimitThreshold[@value]";
    
    // Default cubelet storage size in megabytes.
    private static final int DEFAULT_CUBELET_STORAGE_SIZE_MB = 50;

    // While approaching the cache size limit, the hit count of a cubelet will start become
    // more important than its age.  Older cubelets with better hit rates can be kept.  However
    // They can only be kept (via the hit rate) for some duration before they are evicted.
    public static final String HIT_EXPIRATION_INTERVAL_PARAM =
    "queryExecution.MDXEngineCellCache.HitExpirationIntervalInMillis";

    // Default duration in seconds while which cubelets with better hit rates can be kept.
    private static final int DEFAULT_HIT_EXPIRATION_INTERVAL_IN_SEC = 3600; // 1 hour


    // This defines what percentage of the best hit rate cubelets will be kept.  If set
    // to 35, and there are total of 100 hit rate in all the cubelets, then the top 35 hit rate
    // worth of cubelets will be allowed to be kept.  All other cubelets evicted
    public static final String HIT_SURVIVAL_RATE_PARAM = 
     "queryExecution.MDXEngineCellCache.HitSurvivalRate";

    // Default percentage used for determining how much percentage of best hit rate cubelets
    // will be kept.  In this case, the top 85% of cubelets with the best hit rate will be kept.
    // That also means, all other cubelets not in the top 85% will be evicted.
    private static final int DEFAULT_HIT_SURVIVAL_RATE_PERCENTAGE = 85;


    // Percentage of the storage size used to keep cubelets selected by their age.
    public static final String INCUBATOR_SIZE_PARAM =
     "queryExecution.MDXEngineCellCache.IncubatorSize";

    // Incubator is set at 25% by default.  
    private static final int DEFAULT_INCUBATOR_SIZE_PERCENTAGE = 25;

    private static final String RIGHT_BRACE = ")";
    private static final String LEFT_BRACE = "(";
    
    private static XQELogger statsLogger = XQELog.getLogger(
        ServiceEnumeration.XQE, "XQE", "CubeletStatistics", LogLevel.INFO);

    private volatile int lastNumThreadsUsed = 0;

    public CubeletStorage(Cube inputCube)
    {
        cube = inputCube;
        
        AtomicReference<ConcurrentLinkedQueue<Cubelet>> cache =
            new AtomicReference<ConcurrentLinkedQueue<Cubelet>>(
                new ConcurrentLinkedQueue<Cubelet>());
        AtomicReference<ConcurrentLinkedQueue<Cubelet>> old =
            new AtomicReference<ConcurrentLinkedQueue<Cubelet>>(
                new ConcurrentLinkedQueue<Cubelet>());
        ConcurrentLinkedQueue<Cubelet> temp = new ConcurrentLinkedQueue<Cubelet>();
        tupleStorage = new CubeletCache(cache, temp, old);
        
        if (expressionStorageEnabled)
        {
            expressionStorage = new ConcurrentHashMap<String, CubeletCache>();
        }

        // Read the configured storage size per cube.
        XQEConfiguration configuration =
                XQEConfigurationManager.getInstance().getConfiguration(
                        ServiceEnumeration.XQE);
        
        int newMaxSize = configuration.getIntegerProperty(
                "queryExecution.MDXEngineCellCache.StorageSizePerCube[@value]",
                DEFAULT_CUBELET_STORAGE_SIZE_MB);
        setMaxSize(newMaxSize);

        if (statsLogger.isOn(LogLevel.TRACE))
        {
            StringBuilder strBldr = new StringBuilder("Constructed new Cubelet ");
            strBldr.append(this.toString()).append(" for Cube ");

            if (cube != null)
            {
                strBldr.append(cube.getName()).append(LEFT_BRACE).append(cube.hashCode()).
                    append(RIGHT_BRACE);
            }
            statsLogger.log(LogLevel.TRACE, strBldr.toString());
        }
    }


    @Override
    public void initialize()
    {
    }


    @Override
    public IBlockTupleStorageFetchResult getTupleValues(ISet requiredSet)
        throws InterpreterException
    {
        IBlockTupleStorageRequest request = new BlockTupleStorageRequest();

        // Special case here. The selections models the request's hierarchies
        request.setSelectionsInCubeOrder(getSetSelectionsInCubeDimensionOrder(requiredSet));
        request.setCubeHierarchies(
            getHierarchies().toArray(new IHierarchy[getHierarchies().size()]));
        request.setRequestedSet(requiredSet);

        BlockTupleStorageFetchResult result = scanStorage(request);

        return result;
    }

    @Override
    public ISet getTupleValues(ISet requiredSet, List<TupleValue> tupleValues)
        throws InterpreterException
    {
        BlockTupleStorageFetchResult result = getTupleValues(requiredSet, tupleValues, null);

        return result.createSet();
    }

    @Override
    public BlockTupleStorageFetchResult getTupleValues(ISet requiredSet,
        List<TupleValue> tupleValues, String cubeletHint)
        throws InterpreterException
    {
        IBlockTupleStorageRequest request = new BlockTupleStorageRequest();

        // Special case here. The selections models the request's hierarchies
        request.setSelectionsInCubeOrder(getSetSelectionsInCubeDimensionOrder(requiredSet));
        request.setCubeHierarchies(
            getHierarchies().toArray(new IHierarchy[getHierarchies().size()]));
        request.setRequestedSet(requiredSet);
        request.setTupleValues(tupleValues);
        request.setHint(cubeletHint);

        return getTupleValues(request);
    }

    @Override
    public BlockTupleStorageFetchResult getTupleValues(ISet requiredSet, String cubeletHint,
        List<Iterator<TupleValue>> tupleValueIterators)
        throws InterpreterException
    {
        IBlockTupleStorageRequest request = new BlockTupleStorageRequest();

        // Special case here. The selections models the request's hierarchies
        request.setSelectionsInCubeOrder(getSetSelectionsInCubeDimensionOrder(requiredSet));
        request.setCubeHierarchies(
            getHierarchies().toArray(new IHierarchy[getHierarchies().size()]));
        request.setRequestedSet(requiredSet);
        request.setTupleValueIterators(tupleValueIterators);
        request.setHint(cubeletHint);


        return getTupleValues(request);
    }

    public BlockTupleStorageFetchResult getTupleValues(IBlockTupleStorageRequest request)
        throws InterpreterException
    {
        BlockTupleStorageFetchResult result = scanStorage(request);

        return result;
    }


    protected BlockTupleStorageFetchResult scanStorage(IBlockTupleStorageRequest request)
        throws InterpreterException
    {
        BlockTupleStorageFetchResult result = new BlockTupleStorageFetchResult(request);
        Iterator<Cubelet> cubeletIterator = null;
        ScanMetrics scanMetrics = new ScanMetrics();


        long startTime = System.currentTimeMillis();
        boolean unknownMembersExist = true;

        // Check for hint
        String cubeletHint = request.getHint();
        if (cubeletHint != null)
        {
            // Search for cubelet that contains the hint
            List<Cubelet> cubelets = findCubelets(cubeletHint);
            for (Cubelet cubelet : cubelets)
            {
                result = cubelet.fetch(result);
                scanMetrics.incrementScanCount();
                unknownMembersExist = BlockTupleStorageUtil.hasUnknownMbrs(
                    result.getSelectionsToFetch());
                if (!unknownMembersExist)
                {
                    // Found all the tuples using the hint cubeletHint, so stop
                    break;
                }
            }
        }

        // Only continue if we didn't find all the tuples
        if (unknownMembersExist)
        {
            // Looking at the master list..
            cubeletIterator = tupleStorage.getCache().iterator();
            result = scanCubelets(result, cubeletIterator, scanMetrics);

            // ..and then the remains
            cubeletIterator = tupleStorage.getOldCache().iterator();
            result = scanCubelets(result, cubeletIterator, scanMetrics);
        }

        long cubeletScanTime = System.currentTimeMillis() - startTime;
        if (statsLogger.isOn(LogLevel.TRACE))
        {
            long reqSetSize = request.getRequestSet().size();
            long setToFetchSize = BlockTupleStorageUtil
                .getCombinationsSize(result.getSelectionsToFetch());

            StringBuilder strBldr = new StringBuilder(Cubelet.NEWLINE);
            if (cube != null)
            {
                strBldr.append("Cubelet storage get tuple values request: ").append(
                    cube.getName());
            }
            strBldr.append(Cubelet.NEWLINE).append("Num tuples in request set: ").append(
                reqSetSize);
            strBldr.append(Cubelet.NEWLINE).append("Num cubelets scanned: ").append(
                scanMetrics.getScanCount());
            strBldr.append(Cubelet.NEWLINE).append("Num tuples found in storage: ").append(
                reqSetSize - setToFetchSize);
            strBldr.append(Cubelet.NEWLINE).append("Scan time: ").append(cubeletScanTime).
                 append(Cubelet.NEWLINE);
            if (result.getTupleValueIterators() != null)
            {
                strBldr.append("Number of returned iterators: ").append(
                       result.getTupleValueIterators().size()).append(Cubelet.NEWLINE);
            }
            statsLogger.log(LogLevel.INFO, strBldr.toString());
        }

        // Written on every scan, so concurrent scans leave only the thread count of whichever
        // finished last.
        lastNumThreadsUsed = result.getNumThreadsUsed();
        return result;
    }


    private BlockTupleStorageFetchResult scanCubelets(BlockTupleStorageFetchResult result,
        Iterator<Cubelet> cubeletIterator, ScanMetrics scanMetrics)
        throws InterpreterException
    {
        while (cubeletIterator.hasNext())
        {
            Cubelet cubelet = cubeletIterator.next();
            result = cubelet.fetch(result);

            scanMetrics.incrementScanCount();

            if (!BlockTupleStorageUtil.hasUnknownMbrs(
                result.getSelectionsToFetch()))
            {
                break;
            }
        }

        return result;
    }


    public CubeletMonitor getCubeletMonitor()
    {
        return cubeletMonitor;
    }


    public void setCubeletMonitor(CubeletMonitor monitor)
    {
        cubeletMonitor = monitor;
    }


    /*
     * Free/purge some cubelets from the cubelet cache.  Redundant cubelets are dropped,
     * then the survivors are selected by age and by hit rate.  If pctOfCubeletsToForceEvict
     * is positive, that share of the survivors is evicted as well.
     */

    @Override
    public void maintain(double pctOfCubeletsToForceEvict)
    {
        long maintenanceStartTime = System.currentTimeMillis();

        ArrayList<Cubelet> cubeletsArray = new ArrayList<Cubelet>();
        CubeletStats stats = new CubeletStats(this);

        ConcurrentLinkedQueue<Cubelet> temp =
            swapInTempAndMerge(tupleStorage, stats, cubeletsArray);

        HashMap<String, ConcurrentLinkedQueue<Cubelet>> tempExprCacheMap = null;
        if (expressionStorage != null)
        {
            // A temp queue is made for every expression key here so survivor blocklets can be
            // redistributed by key below.
            tempExprCacheMap = new HashMap<String, ConcurrentLinkedQueue<Cubelet>>();
            Iterator<String> it = expressionStorage.keySet().iterator();
            while (it.hasNext())
            {
                String expr = it.next();
                ConcurrentLinkedQueue<Cubelet> tempExprCache =
                    swapInTempAndMerge(expressionStorage.get(expr), stats,
                        cubeletsArray);
                tempExprCacheMap.put(expr, tempExprCache);
            }
        }

        // Returning here skips swapOutTemp, so old and tmpCache keep whatever the last rotation
        // left there.
        if (cubeletsArray.isEmpty())
        {
            // Nothing to do.
            return;
        }

        // Sort through the available cubelets and select survivable ones.
        List<Cubelet> survivingCubelets = reorgCubelets(cubeletsArray, pctOfCubeletsToForceEvict);

        // Redistribute the surviving cubelets either to the temp queue or to the
        // matching blocklet cache.
        for (Cubelet c : survivingCubelets)
        {
            // Blocklets go back to the temp queue of their own expression key; the map holds every
            // key present in expressionStorage when maintenance started.
            if (c instanceof Blocklet)
            {
                ConcurrentLinkedQueue<Cubelet> tempExprCache =
                    tempExprCacheMap.get(((Blocklet)c).getKey());
                tempExprCache.add(c);
            }
            else
            {
                temp.add(c);
            }

            stats.currentMemoryUsage += c.getMemoryUsage();
            stats.currentCubelets++;
            stats.logActiveCubelet(c);
        }

        // When done, what's left in the cubelet array will be removed.  Unused
        // cubelets are those not selected as survivingCubelets
        cubeletsArray.removeAll(survivingCubelets);
        
        for(Cubelet c : cubeletsArray)
        {
            if (c == null)
            {
                continue;
            }

            stats.estimatedMemoryFreed += c.getMemoryUsage();
            stats.cubeletsRemoved++;
            stats.logRemovedCubelet(c, "Storage memory exceeded limitThreashold value");
        }

        // The last step is to swap in the tmpCache in the CubeletStorage.  We've already
        // copied out the cubelets in it, so now it'll be pointed to the survivors queue
        // and the tmpCache emptied/cleared.
        swapOutTemp(temp, tupleStorage);

        // Do the same for the expressionStorage
        if (expressionStorage != null)
        {
            Iterator<String> it = tempExprCacheMap.keySet().iterator();
            while (it.hasNext())
            {
                String expr = it.next();
                swapOutTemp(tempExprCacheMap.get(expr), expressionStorage.get(expr));
            }
        }

        stats.maintenanceTime =System.currentTimeMillis() - maintenanceStartTime;
        stats.log();
    }
    
    /*
     * Hook for subclasses that remove expired cubelets.
     * By default, nothing will happen.
     */
    protected void removeExpiredCubelets(ConcurrentLinkedQueue<Cubelet> cubelets)
    {
    }
    
    
    public List<Cubelet>reorgCubelets(List<Cubelet> availableCubelets,
        double pctToForceEvict)
    {
        List<Cubelet> survivingCubelets = new ArrayList<Cubelet>();
        
        // Select new cubelets based on how young they are.  See configuration subsystem for
        // info on the limitThreashold param.
        long usedMemory = selectCubeletsViaAge(availableCubelets, survivingCubelets);
        // A copy is used so the caller's list keeps every cubelet and can still be used to work
        // out which ones were not selected.
        List<Cubelet> newAvailableCubelets = new ArrayList<Cubelet>(availableCubelets);
        newAvailableCubelets.removeAll(survivingCubelets);

        long expirationInterval = getHitExpirationInterval();
        double hitSurvivalRate = getHitSurvivalRate();
        Comparator<Cubelet> hitRateComparator =
            new ExpiringCubeletHitCountComparator(expirationInterval, hitSurvivalRate,
                TUPLE_COUNT_COMPARATOR);
        
        // Then select more recently used cubelets w/ high hitCounts that still fit
        // below the limit threshold
        selectCubeletsViaHits(
            newAvailableCubelets, survivingCubelets, usedMemory, hitRateComparator);

        // Survivors are reordered by hit rate so forced eviction, which removes from the tail,
        // drops the lowest-ranked ones first.
        Collections.sort(survivingCubelets, hitRateComparator);
        
        // Zero or a negative value skips forced eviction; putTupleValues always passes 0.0, so
        // only other callers of maintain force it.
        if (pctToForceEvict > 0.0)
        {
            evictByPercentage(survivingCubelets, pctToForceEvict);   
        }

        return survivingCubelets;
    }
    
    // Force evict a percentage of the given cubelets, starting from the end of the list
    private void evictByPercentage(List<Cubelet> cubelets, double pctToForceEvict)
    {
        // First, count how many actual cubelets are in the collection
        int numActualCubelets = 0;
        for (Cubelet c: cubelets)
        {
            if (c != null)
            {
                numActualCubelets++;
            }
        }
        
        // Now remove N number of cubelets, where N = numActualCubelets * pctToForceEvict
        // Track number of bytes freed
        long bytesFreed = 0;
        // The count is truncated: with 0.25 and 7 cubelets, 1.75 becomes 1, and a value of 1.0 or
        // more evicts every cubelet.
        int numCubeletsToEvict = (int) (pctToForceEvict * numActualCubelets);
        int evicted = 0;
        // Select last N number of cubelets
        for (int i = cubelets.size() - 1; i >= 0 && evicted < numCubeletsToEvict; i--)
        {
             Cubelet c = cubelets.get(i);
             if (c == null)
             {
                 continue;
             }
             cubelets.remove(i);
             bytesFreed += c.getMemoryUsage();
             evicted++;
        }
        
        NumberFormat nf = NumberFormat.getInstance();
        // cube is dereferenced here with no null check, unlike the logging in scanStorage.
        String msg = "Cube '" + cube.getName() + "' forcefully evicted " + nf.format(evicted) + 
                        " cubelets freeing " + nf.format(bytesFreed) + " bytes in cubeletStorage.";
        statsLogger.log(LogLevel.WARN, msg);
    }
    
    private long selectCubeletsViaHits(List<Cubelet> availableCubelets, 
                                    List<Cubelet> survivingCubelets,
                                    long usedMemory,
                                    Comparator<Cubelet> hitRateComparator)
    {
        Collections.sort(availableCubelets, hitRateComparator);
        
        for(Cubelet c : availableCubelets)
        {
            if (c == null)
            {
                continue;
            }
            
            long cubeletSize = c.getMemoryUsage();
            // The check is strict: a cubelet that would bring usage exactly to limitThreshold is
            // skipped, yet smaller cubelets later in the list can still fit.
            if (usedMemory + cubeletSize < limitThreshold)
            {
                survivingCubelets.add(c);
                usedMemory += cubeletSize;
            }
        }
        return usedMemory;
    }

    
    private long selectCubeletsViaAge(List<Cubelet> availableCubelets,
        List<Cubelet> selectedcubelets)
    {
        // First things first, how big is the incubator
        long incubatorSize = getIncubatorSize();
        
        // Incubator size is 0, ignore
        if (incubatorSize == 0)
        {
            return 0;
        }
        
        // Second, sort the cubelets by age, then pick cubelets from the first half
        // while they fit into the incubator
        Collections.sort(availableCubelets, new CubeletAgeComparator());

        long usedMemory = 0;
        int numCubelets = availableCubelets.size();
        // Only the first half of the age-sorted list is considered; for 5 cubelets indexes 0 and
        // 1, and with a single cubelet none.
        for(int i = 0; i<(numCubelets / 2); i++)
        {
            Cubelet c = availableCubelets.get(i);
            if (c == null)
            {
                continue;
            }
            
            long cubeletSize = c.getMemoryUsage();

            boolean addCubelet = false; // Was the cubelet added?
            // The first accepted cubelet is checked against limitThreshold, not the incubator, so
            // one large young cubelet can be kept even when it is bigger than the incubator.
            if (usedMemory == 0)
            {
                // The first cubelet only has to fit below the limit threshold
                if (cubeletSize < limitThreshold)
                {
                    addCubelet = true;
                }
            }
            else if (usedMemory + cubeletSize < incubatorSize)
            {
                addCubelet = true;
            }
 
            if (addCubelet)
            {
                selectedcubelets.add(c);
                usedMemory += cubeletSize;
            }
        }

        return usedMemory;
    }

    
    private double getHitSurvivalRate()
    {
        // Check for hit/survival rate
        XQEConfiguration configuration =
                XQEConfigurationManager.getInstance().getConfiguration(
                        ServiceEnumeration.XQE);
        int hitSurvialPct = configuration.getIntegerProperty(HIT_SURVIVAL_RATE_PARAM,
                DEFAULT_HIT_SURVIVAL_RATE_PERCENTAGE);
        // use 0.85 to get 85%
        return hitSurvialPct/100.0;
    }
    
    
    private long getHitExpirationInterval()
    {
        XQEConfiguration configuration =
                XQEConfigurationManager.getInstance().getConfiguration(
                        ServiceEnumeration.XQE);

        int hitExpirationIntervalInSec = configuration.getIntegerProperty(
                HIT_EXPIRATION_INTERVAL_PARAM, DEFAULT_HIT_EXPIRATION_INTERVAL_IN_SEC);

        // The configured value is in seconds, the interval is returned in milliseconds
        return TimeUnit.SECONDS.toMillis(hitExpirationIntervalInSec);
    }

    
    private long getIncubatorSize()
    {
        // check for incubator settings
        XQEConfiguration configuration =
                XQEConfigurationManager.getInstance().getConfiguration(
                        ServiceEnumeration.XQE);

        int incubatorSizePct = configuration.getIntegerProperty(INCUBATOR_SIZE_PARAM,
                DEFAULT_INCUBATOR_SIZE_PERCENTAGE);

        // maxSize is in megabytes
        long size = calcPercentage(maxSize * KILO * KILO, incubatorSizePct);

        return size;
    }


    private static long calcPercentage(long size, int pct)
    {
        // The product is computed in long, then divided as float, so very large sizes lose
        // precision before the cast back to long truncates.
        return (long)((size * pct)/ONE_HUNDRED);
    }

    /**
     * Called once when maintenance starts on the given CubeletCache.
     *
     * Puts the temp cache into the current cache so that new cubelets can be added without
     * blocking on maintenance. Eliminates any redundant cubelets, merges any blocklets
     * that can be and returns the final set of cubelets that maintenance should
     * consider for maintenance.
     */
    private ConcurrentLinkedQueue<Cubelet> swapInTempAndMerge(CubeletCache caches,
        CubeletStats stats, ArrayList<Cubelet> cubeletsArray)
    {
        // Grab the new cubelets added while we were purging; swap the temp cache into
        // the official cache

        ConcurrentLinkedQueue<Cubelet> temp = caches.curCache.get();
        // If the current queue is empty, nothing is rotated and no cubelets are added to
        // cubeletsArray, so an idle cache is left untouched.
        if (!temp.isEmpty())
        {
            caches.oldCache.set(temp);
            caches.curCache.set(caches.tmpCache);
    
            // Remove cubelets that should expire
            removeExpiredCubelets(temp);
            
            Cubelet[] cubelets = temp.toArray(new Cubelet[temp.size()]);
            
            // Sort them by tuple count, largest first
            Arrays.sort(cubelets, TUPLE_COUNT_COMPARATOR);
    
            // Toss any smaller cubelets that are completely contained by any larger ones
            for (int i = 0; i < cubelets.length; i++)
            {
                if (cubelets[i] == null)
                {
                    continue;
                }
    
                if (cubelets[i] instanceof Blocklet)
                {
                    for (int j = i + 1; j < cubelets.length; j++)
                    {
                        if (cubelets[j] == null || !(cubelets[j] instanceof Blocklet))
                        {
                            continue;
                        }
                    	Blocklet mergedBlocklet = ((Blocklet)cubelets[i]).merge(((Blocklet)cubelets[j]));
                    	if (mergedBlocklet != null)
                    	{
                    		// A non-null merge result replaces slot i, so later j iterations merge
                    		// into the combined blocklet, and slot j is nulled so it is skipped as
                    		// an outer element.
                    		cubelets[i] = mergedBlocklet;
                    		// cubelets[i] already holds the merged blocklet at this point, so this
                    		// line and the subtraction below cancel, leaving the freed estimate
                    		// equal to the size of cubelets[j].
                    		stats.estimatedMemoryFreed += cubelets[i].getMemoryUsage();
                            stats.estimatedMemoryFreed += cubelets[j].getMemoryUsage();
                            stats.estimatedMemoryFreed -= mergedBlocklet.getMemoryUsage();
                            stats.cubeletsRemoved++;
                            stats.logRemovedCubelet(cubelets[j], "Contained within another blocklet");
                            cubelets[j] = null;
                    	}
                    }
                }
                else
                {
                    for (int j = i + 1; j < cubelets.length; j++)
                    {
                        if (cubelets[j] == null
                            || cubelets[j] instanceof Blocklet
                            || !cubelets[i].contains(cubelets[j]))
                        {
                            continue;
                        }
    
                        stats.estimatedMemoryFreed += cubelets[j].getMemoryUsage();
                        stats.cubeletsRemoved++;
                        stats.logRemovedCubelet(cubelets[j], "Contained within another cubelet");
                        cubelets[j] = null;
                    }
                }
                
                // Slot i is never null here; nulled slots were skipped above, so only cubelets
                // that survive this pass reach reorganisation.
                cubeletsArray.add(cubelets[i]);
            }
        }

        // The returned empty queue collects the survivors; it becomes the current queue only in
        // swapOutTemp, after reorganisation is done.
        return new ConcurrentLinkedQueue<Cubelet>();
    }


    /**
     * Called once when maintenance is done on the given CubeletCache.
     *
     * Takes the final cubelet queue and puts these cubelets into the official cubelet
     * cache. It also copies any cubelets that may have been added while maintenance
     * was going on and sets the official temp queue to be the tempCache so that maintenance
     * is not blocked if another request comes in quickly after this.
     */
    private void swapOutTemp(ConcurrentLinkedQueue<Cubelet> temp, CubeletCache caches)
    {
        // The survivors queue becomes current first; anything added to tmpCache during maintenance
        // (it was current until now) is then copied over so no new cubelet is lost.
        caches.curCache.set(temp);

        Iterator<Cubelet> tempQueueIterator = caches.tmpCache.iterator();
        while(tempQueueIterator.hasNext())
        {
            temp.add(tempQueueIterator.next());
        }
        // tmpCache is the one fixed queue object reused as the add target on the next rotation, so
        // it must be empty before it is reused.
        caches.tmpCache.clear();

        // The old queue now points at the emptied tmpCache, so scans of old find nothing until the
        // next maintenance rotates a filled queue into it.
        caches.oldCache.set(caches.tmpCache);
    }

    /*
     * Simple class to capture/hold properties of a maintenance run.
     *
     */
    private final class CubeletStats
    {
        private static final String SPACE_BYTES = " bytes";

        int cubeletsRemoved = 0;
        /**
         * Memory freed is counted in an int, so totals over about 2 GB wrap around.
         */
        int estimatedMemoryFreed = 0;
        int currentCubelets = 0;
        long currentMemoryUsage = 0;
        long maintenanceTime = 0;

        private final CubeletStorage parent;

        StringBuilder activeCubeletsStringBuilder;
        StringBuilder removedCubeletsStringBuilder;


        private CubeletStats(CubeletStorage owner)
        {
            parent = owner;

            if (statsLogger.isOn(LogLevel.TRACE))
            {
                activeCubeletsStringBuilder = new StringBuilder();
                removedCubeletsStringBuilder = new StringBuilder();
            }
        }


        private void log()
        {
            if (statsLogger.isOn(LogLevel.INFO))
            {
                StringBuilder strBldr = new StringBuilder(Cubelet.NEWLINE);
                if (cube != null)
                {
                    strBldr.append("Cubelet maintenance statistics for cube: ").
                        append(cube.getName());
                    strBldr.append(LEFT_BRACE).append(cube.hashCode()).append(RIGHT_BRACE).
                        append(Cubelet.NEWLINE);
                }
                strBldr.append("Storage ").append(parent.toString()).append(Cubelet.NEWLINE);
                strBldr.append("Max. size: \t\t\t\t\t").append(maxSize).append(" mb").
                    append(Cubelet.NEWLINE);
                strBldr.append("Cubelets removed: \t\t\t").append(cubeletsRemoved).
                    append(Cubelet.NEWLINE);
                strBldr.append("Est. memory freed: \t\t\t").append(estimatedMemoryFreed).
                    append(SPACE_BYTES).append(Cubelet.NEWLINE);
                strBldr.append("Cubelets in storage: \t\t\t").append(currentCubelets).
                    append(Cubelet.NEWLINE);
                strBldr.append("Est. memory used: \t\t\t").append(currentMemoryUsage).
                    append(SPACE_BYTES).append(Cubelet.NEWLINE);
                strBldr.append("Maintenance time: \t\t\t").append(maintenanceTime).
                    append(" ms").append(Cubelet.NEWLINE);

                if (statsLogger.isOn(LogLevel.TRACE))
                {
                    strBldr.append(Cubelet.NEWLINE).append("Currently active cubelets:");
                    strBldr.append(Cubelet.NEWLINE).append(activeCubeletsStringBuilder);

                    strBldr.append(Cubelet.NEWLINE).append("Removed cubelets:");
                    strBldr.append(Cubelet.NEWLINE).append(removedCubeletsStringBuilder);
                }

                statsLogger.log(LogLevel.INFO, strBldr.toString());
            }
        }


        private void logActiveCubelet(Cubelet c)
        {
            if (statsLogger.isOn(LogLevel.TRACE))
            {
                activeCubeletsStringBuilder.append(Cubelet.NEWLINE);
                activeCubeletsStringBuilder.append(c.toString());
            }
        }


        private void logRemovedCubelet(Cubelet c, String removalReason)
        {
            if (statsLogger.isOn(LogLevel.TRACE))
            {
                removedCubeletsStringBuilder.append(Cubelet.NEWLINE);
                removedCubeletsStringBuilder.append(c.toString());
                removedCubeletsStringBuilder.append("Reason for removal: ").
                    append(removalReason);
            }
        }
    }


    protected Cubelet createNewCubelet(ISet querySet, Iterator<TupleValue> tupleValues,
        String hint)
    {
        return new Cubelet(querySet, tupleValues, cubeletMonitor, hint);
    }

    @Override
    public void putTupleValues(ISet querySet, Iterator<TupleValue> tupleValues)
        throws InterpreterException
    {
        putTupleValues(querySet, tupleValues, null);
    }
    
    @Override
    public void putTupleValues(ISet querySet, Iterator<TupleValue> tupleValues, String hint)
            throws InterpreterException
    {
        Cubelet cubelet = createNewCubelet(querySet, tupleValues, hint);
        addCubelet(cubelet);

        // Each put may start maintenance; whether it runs now or later is up to
        // CubeletMaintenanceService.
        if (maintenanceOnAdd)
        {
            CubeletMaintenanceService.getInstance().maintain(this, 0.0d);
        }
    }

    public void putTupleValues(IBlockTupleStorageRequest request)
        throws InterpreterException
    {
        putTupleValues(request.getRequestSet(), request.getTupleValues().iterator(),
            request.getHint());
    }

    @Override
    public void putOrdinalValues(ISet querySet,
                                 List<OrdinalValue> ordinalValues)  throws InterpreterException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putCubelet(ICubelet cubelet) throws InterpreterException
    {
        // The cast requires the cubelet to be a Cubelet; any other ICubelet fails here.
        addCubelet((Cubelet)cubelet);
    }


    public int getMaxSize()
    {
        return maxSize;
    }


    public void setMaxSize(int storageSize)
    {
        maxSize = storageSize;
        // limitThreshold depends on maxSize, so it has to be recomputed whenever the size changes.
        // For example, 50 MB at the 90% default is 52,428,800 * 90 / 100 = 47,185,920 bytes.
        limitThreshold = calcPercentage(maxSize * KILO * KILO, limitThresholdPercent);
    }


    public long getCubeletSize(String cubeletHint)
    {
        List<Cubelet> cubelets = findCubelets(cubeletHint);
        if (cubelets.isEmpty())
        {
            // -1 means no cubelet has this hint, which tells it apart from matches that report
            // zero memory.
            return -1;
        }

        long size = 0;
        for (Cubelet cubelet : cubelets)
        {
            size += cubelet.getMemoryUsage();
        }
        return size;
    }


    public long getSize()
    {
        long size = 0;

        // Loop through cubelets
        Iterator<Cubelet> cubeletIterator = tupleStorage.getCache().iterator();
        while (cubeletIterator.hasNext())
        {
            Cubelet cubelet = cubeletIterator.next();
            size += cubelet.getMemoryUsage();
        }
        cubeletIterator = tupleStorage.getOldCache().iterator();
        while (cubeletIterator.hasNext())
        {
            Cubelet cubelet = cubeletIterator.next();
            size += cubelet.getMemoryUsage();
        }
        // Loop through blocklets
        if (expressionStorage != null)
        {
            for (CubeletCache cache : expressionStorage.values())
            {
                // Only the current queue of each expression cache is counted here, not its old
                // queue.
                Iterator<Cubelet> blockletIterator = cache.curCache.get().iterator();
                while (blockletIterator.hasNext())
                {
                    Cubelet cubelet = blockletIterator.next();
                    size += cubelet.getMemoryUsage();
                }
            }
        }
        return size;
    }

    
    private List<Cubelet> findCubelets(String cubeletHint)
    {
        // A set is used because the same cubelet can be found in both the current
        // and the old cache.
        HashSet<Cubelet> uniqueCubelets = new HashSet<Cubelet>();

        Iterator<Cubelet> cubeletIterator = tupleStorage.getCache().iterator();
        uniqueCubelets.addAll(findCubelets(cubeletIterator, cubeletHint));

        cubeletIterator = tupleStorage.getOldCache().iterator();
        uniqueCubelets.addAll(findCubelets(cubeletIterator, cubeletHint));

        return new ArrayList<Cubelet>(uniqueCubelets);
    }

    private List<Cubelet> findCubelets(Iterator<Cubelet> cubeletIterator, String cubeletHint)
    {
        List<Cubelet> cubelets = new ArrayList<Cubelet>();
        while (cubeletIterator.hasNext())
        {
            Cubelet cubelet = cubeletIterator.next();
            // cubeletHint is the receiver, so a null hint fails here; cubelets with a null hint
            // never match.
            if (cubeletHint.equals(cubelet.getHint()))
            {
                cubelets.add(cubelet);
            }
        }
        return cubelets;
    }


    protected void addCubelet(Cubelet cubelet)
    {
        tupleStorage.getCache().add(cubelet);
    }


    protected List<IHierarchy> getHierarchies()
    {
        return cube.getHierarchies();
    }


    protected boolean multipleHierarchySupport()
    {
        return cube.multipleHierarchySupport();
    }


    protected IMember[][] getSetSelectionsInCubeDimensionOrder(ISet set)
    {
        List<IHierarchy> cubeHierList = getHierarchies();

        if (!multipleHierarchySupport())
        {
            // single hierarchy is easy
            List<IHierarchy> setHierarchies = Arrays.asList(set.getHierarchies());
            IHierarchy[] cubeHierachies = cubeHierList.toArray(new IHierarchy[0]);
            // getHierarchies() is passed to clear() and refilled here, so this only works if
            // cube.getHierarchies() hands back a list that can be changed.
            cubeHierList.clear();

            int hierIdx = 0;
            for (IHierarchy cubeHierarchy : cubeHierachies)
            {
                for (IHierarchy queryHierarchy : setHierarchies)
                {
                    if (cubeHierarchy.getDimension() == queryHierarchy.getDimension())
                    {
                        // the runtree may have special single hierarchies.
                        // runtrees renamed hierarchies
                        // must use those for request.
                        cubeHierachies[hierIdx] = queryHierarchy;
                        break;
                    }
                }
                // Every cube hierarchy stays in cube order, whether or not the set has a match for
                // its dimension.
                cubeHierList.add(cubeHierachies[hierIdx]);
                hierIdx++;
            }
        }
        else
        {
            // multiple hierarchies are trickier
            List<IHierarchy> setHierarchies = Arrays.asList(set.getHierarchies());
            List<IHierarchy> cubeHierachies = getHierarchies();
            cubeHierList.clear();

            for (IHierarchy cubeHierarchy : cubeHierachies)
            {
                // In multiple-hierarchy mode only hierarchies present in the set are kept, still
                // in cube order.
                if (setHierarchies.contains(cubeHierarchy))
                {
                    cubeHierList.add(cubeHierarchy);
                }
            }
        }
        IHierarchy[] cubeHierarchies =
            cubeHierList.toArray(new IHierarchy[cubeHierList.size()]);
        // The cast requires the set to be an interpreter Set.
        return ((Set)set).getMembers(cubeHierarchies);
    }


    protected final class CubeletCache
    {
        private AtomicReference<ConcurrentLinkedQueue<Cubelet>> curCache;
        private final ConcurrentLinkedQueue<Cubelet> tmpCache;
        private AtomicReference<ConcurrentLinkedQueue<Cubelet>> oldCache;


        private CubeletCache(AtomicReference<ConcurrentLinkedQueue<Cubelet>> cache,
            ConcurrentLinkedQueue<Cubelet> temp, AtomicReference<ConcurrentLinkedQueue<Cubelet>> old)
        {
            curCache = cache;
            tmpCache = temp;
            oldCache = old;
        }


        public ConcurrentLinkedQueue<Cubelet> getCache()
        {
            return curCache.get();
        }


        public ConcurrentLinkedQueue<Cubelet> getOldCache()
        {
            return oldCache.get();
        }

        // Providing a private method to find non-degen sets instead of public method in 
        // CrossJoinedSet class because this is not really a property of set itself but of
        // the relationship between caches and set. So storage class should be the one
        // keeping track of the contents of caches and determining the degree on sets
        private void findNonDegenSets(CrossJoinedSet requiredSet, ArrayListInt intNonDegenSets)
        {
            // Need to somehow map NDH to a set of hierarchies thats being dropped from the set
            // The hierarchyMap thing is a hack -- as XQE doesnt haven that kind of info
            // Find the index that each hierarchy represents in the set
            List<IHierarchy> setHierarchies = Arrays.asList(requiredSet.getHierarchies());
            List<IHierarchy> cubeHierarchies = cube.getHierarchies();
            // Entry k maps set hierarchy k to its rank among the set's hierarchies in cube order;
            // any set hierarchy not in the cube leaves its entry at 0.
            int[] hierarchyMap = new int[setHierarchies.size()];
            int idx = 0;
            for (int i=0; i<cubeHierarchies.size(); i++)
            {
                int setHierIdx = setHierarchies.indexOf(cubeHierarchies.get(i));
                if (setHierIdx != -1)
                {
                    hierarchyMap[setHierIdx] = idx++;
                }
            }

            boolean[] isNonDegenHier = new boolean[cubeHierarchies.size()];
            for (int i = 0; i<cubeHierarchies.size(); i++)
            {
                isNonDegenHier[i] = true;
            }
            Iterator<Cubelet> cubeletIterator = curCache.get().iterator();
            while (cubeletIterator.hasNext())
            {
                // Every entry in an expression cache is expected to be a Blocklet; any other
                // Cubelet would fail this cast.
                Blocklet blocklet = (Blocklet)cubeletIterator.next();
                for (int i=0; i<cubeHierarchies.size(); i++)
                {
                    // A hierarchy stays non-degenerate only if every blocklet in the current queue
                    // reports it so; an empty queue leaves all of them true.
                    isNonDegenHier[i] &=blocklet.isNonDegenerated(i);
                }
            }

            Set[] sets = requiredSet.getSets();
            int iHier = 0;
            for (int i = 0; i<sets.length; i++)
            {
                // Hierarchy width is taken from the first tuple, so each set must have at least
                // one tuple.
                for (int j = 0; j<sets[i].getTuple(0).size(); j++)
                {
                    if (isNonDegenHier[hierarchyMap[iHier]])
                    {
                        intNonDegenSets.add(i);
                        // On a hit the index jumps past the remaining hierarchies of this set, so
                        // iHier stays aligned with the start of the next set; each set is added at
                        // most once.
                        iHier += sets[i].getTuple(0).size() - j;
                        break;
                    }
                    iHier++;
                }
            }
        }
    }


    protected CubeletCache tupleStorage;
    // Instead of having map of <String, ConcurrentLinkedQueue<Cubelet>>
    // defining another class CubeletCache so we can reuse maintenance logic
    boolean expressionStorageEnabled = true;
    private ConcurrentMap<String, CubeletCache> expressionStorage;

    // The maximum size of the cubelet storage
    private int maxSize;

    // Used to disable automatically running maintenance when a cubelet is added.
    protected boolean maintenanceOnAdd = true;

    /**
     * Turns the maintenance run after each added cubelet on or off.
     */
    public void setMaintainceOnAdd(boolean maintain)
    {
        maintenanceOnAdd = maintain;
    }


    // The maximum size of the cubelet storage that we should attempt to reduce down to,
    // this will get calculated based on the defined limitThresholdPercent
    private long limitThreshold;


    private final Cube cube;
    private static int limitThresholdPercent;
    static
    {
        XQEConfiguration configuration =
                XQEConfigurationManager.getInstance().getConfiguration(
                        ServiceEnumeration.XQE);
       
        // This percentage is read once per class load, while hit-rate, expiration and incubator
        // settings are read again on every maintenance run.
        limitThresholdPercent = configuration.getIntegerProperty(LIMIT_THRESHOLD_PARAM,
                DEFAULT_CUBELET_LIMIT_THRESHOLD_PERCENTAGE);
    }
    
    
    protected static final int [][] EMPTY_INTEGER_SET = new int [0][0];

    protected CubeletMonitor cubeletMonitor = null;

    private static final Comparator<Cubelet> TUPLE_COUNT_COMPARATOR =
        new TupleCountComparator();

    private static final class TupleCountComparator implements Comparator<Cubelet>
    {
        @Override
        public int compare(Cubelet o1, Cubelet o2)
        {
            // Sorts by descending query-set tuple count; equal counts compare as 0, so a stable
            // sort keeps their prior order.
            if (o1.getNumQuerySetTuples() > o2.getNumQuerySetTuples())
            {
                return -1;
            }
            else if (o1.getNumQuerySetTuples() < o2.getNumQuerySetTuples())
            {
                return 1;
            }

            return 0;
        }
    };


    @Override
    public ISet getTupleValues(String expr, ISet requiredSet, 
        List<TupleValue> tupleValues, Value defaultValue, ArrayListInt intNonDegenSets)
        throws InterpreterException
    {
      if (!expressionStorageEnabled)
      {
        return requiredSet;
      }

      String key = makeBlockletKey(expr);

      CubeletCache caches = expressionStorage.get(key);
      if (caches == null)
      {
          return requiredSet;
      }

      // The cast requires the caller to pass a CrossJoinedSet; the indexes added to
      // intNonDegenSets also go back to the caller.
      caches.findNonDegenSets((CrossJoinedSet)requiredSet, intNonDegenSets);

      // Create new required set using only intNonDegenSets to reduce combinations considerably
      Set[] sets = ((CrossJoinedSet)requiredSet).getSets();
      List<ISet> nonDegenSets = new ArrayList<ISet>();
      for (int i=0; i<intNonDegenSets.size(); i++)
      {
          nonDegenSets.add(sets[intNonDegenSets.get(i)]);
      }
      // Only sets with a non-degenerate hierarchy stay in the request. For example, keeping 2 of 3
      // sets of 10 members cuts 1000 combinations to 100.
      CrossJoinedSet nonDegenRequiredSet = new CrossJoinedSet(nonDegenSets.toArray(new ISet[0]));

      BlockletFetchResult result = new BlockletFetchResult(nonDegenRequiredSet, tupleValues);
      scanStorage(caches, nonDegenRequiredSet, result);
      // defaultValue is cleared first, so it stays null unless some scanned blocklet supplied a
      // default.
      defaultValue.setNull();
      
      if(result.getDefaultValue() != null)
        defaultValue.set(((Value)result.getDefaultValue()).getObject());

      ISet setToFetch = result.createSetFromOrdinalList(result.getSelectionsToFetch());
      
      return setToFetch;
    }

    @Override
    public void putTupleValues(String expr,
        ISet querySet, Iterator<TupleValue> tupleValues)
        throws InterpreterException
    {
        if (!expressionStorageEnabled)
        {
            return;
        }

        String key = makeBlockletKey(expr);

        Blocklet blocklet = new Blocklet(key, querySet, tupleValues);
        addCubelet(blocklet);

        if (maintenanceOnAdd)
        {
            CubeletMaintenanceService.getInstance().maintain(this, 0.0d);
        }
    }
    
    
    @Override
    public void putDefaultValue(String expr, IValue defaultValue)
    {
        if (!expressionStorageEnabled)
        {
            return;
        }
        
        String key = makeBlockletKey(expr);

        Blocklet blocklet = new Blocklet(key, cube, defaultValue);
        addCubelet(blocklet);

        if (maintenanceOnAdd)
        {
            CubeletMaintenanceService.getInstance().maintain(this, 0.0d);
        }
    }

    public int getLastNumThreadsUsed()
    {
        return lastNumThreadsUsed;
    }

    private void addCubelet(Blocklet blocklet)
    {
        String key = blocklet.getKey();
        CubeletCache cubeletCache = expressionStorage.get(key);
        if (cubeletCache == null)
        {
            AtomicReference<ConcurrentLinkedQueue<Cubelet>> cache =
                new AtomicReference<ConcurrentLinkedQueue<Cubelet>>(
                    new ConcurrentLinkedQueue<Cubelet>());
            AtomicReference<ConcurrentLinkedQueue<Cubelet>> old =
                new AtomicReference<ConcurrentLinkedQueue<Cubelet>>(
                    new ConcurrentLinkedQueue<Cubelet>());
            ConcurrentLinkedQueue<Cubelet> temp = new ConcurrentLinkedQueue<Cubelet>();
            cubeletCache = new CubeletCache(cache, temp, old);
            // putIfAbsent settles races between concurrent adds for the same key: the loser drops
            // its new cache and uses the one already in the map.
            final CubeletCache cubeletCacheFromMap =
                expressionStorage.putIfAbsent(key, cubeletCache);
            if (cubeletCacheFromMap != null)
            {
                cubeletCache = cubeletCacheFromMap;
            }
        }
        // Add blocklet to current cache
        AtomicReference<ConcurrentLinkedQueue<Cubelet>> cache = cubeletCache.curCache;
        // The add reads the current queue at call time, so a blocklet added during maintenance
        // lands in tmpCache and swapOutTemp carries it over.
        cache.get().add(blocklet);
    }

    private void scanStorage(CubeletCache blockletCache, ISet requiredSet, BlockletFetchResult result)
      throws InterpreterException
    {
      if (blockletCache == null)
      {
        return;
      }

      long scanCount = 0;

      long startTime = System.currentTimeMillis();

      Iterator<Cubelet> cubeletIterator = blockletCache.getCache().iterator();
      while (cubeletIterator.hasNext())
      {
        Cubelet cubelet = cubeletIterator.next();
        // Stopping once nothing is left to fetch skips the rest of the current queue, and the old
        // queue scan also stops as soon as it is empty.
        result = ((Blocklet)cubelet).fetch(result);

        scanCount++;

        if(BlockletFetchResult.isEmpty(result.getSelectionsToFetch()))
        {
          break;
        }
      }

      cubeletIterator = blockletCache.getOldCache().iterator();
      while (cubeletIterator.hasNext())
      {
        Cubelet cubelet = cubeletIterator.next();
        result = ((Blocklet)cubelet).fetch(result);

        scanCount++;

        if(BlockletFetchResult.isEmpty(result.getSelectionsToFetch()))
        {
          break;
        }
      }

      long cubeletScanTime = System.currentTimeMillis() - startTime;
      if (statsLogger.isOn(LogLevel.TRACE))
      {
        long reqSetSize = requiredSet.size();
        long setToFetchSize = result.createSetFromOrdinalList(result.getSelectionsToFetch())
            .size();

        StringBuilder strBldr = new StringBuilder(Cubelet.NEWLINE);
        if (cube != null)
        {
            strBldr.append("Blocklet storage get tuple values request: ").append(
                cube.getName());
        }
        strBldr.append(Cubelet.NEWLINE).append("Number of tuples in request set: ").append(
            reqSetSize);
        strBldr.append(Cubelet.NEWLINE).append("Number of blocklets scanned: ").append(
            scanCount);
        strBldr.append(Cubelet.NEWLINE).append("Number of tuples found in storage: ").append(
            reqSetSize - setToFetchSize);
        strBldr.append(Cubelet.NEWLINE).append("Blocklets Scan time: ").append(cubeletScanTime).
             append(Cubelet.NEWLINE);

        statsLogger.log(LogLevel.INFO, strBldr.toString());
      }
    }

    /**
     * The key joins the expression, the current user's authorization key when one exists, and the
     * current increment id, so cached results are kept apart per user and per increment.
     */
    private String makeBlockletKey(String expr)
    {
      StringBuilder key = new StringBuilder(expr);

      SecurityManagerInterface secMan = cube.getSecurityManager();
      if (secMan != null)
      {
          String securityKey = secMan.getAuthorizationKeyForCurrentUser();
          if (securityKey != null)
          {
              key.append(securityKey);
          }
      }

      key.append("_incrementId:");
      key.append(MultiRequestContext.getCurrentIncrementId(cube));

      return key.toString();
    }

    private static final class ScanMetrics
    {
        private long scanCount = 0;


        public void incrementScanCount()
        {
            scanCount++;
        }


        public long getScanCount()
        {
            return scanCount;
        }
    }
}
