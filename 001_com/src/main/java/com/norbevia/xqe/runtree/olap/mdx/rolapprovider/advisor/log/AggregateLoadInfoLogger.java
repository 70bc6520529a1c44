/*
 * Records what each load of in-memory aggregates produced for one cube. It keeps one
 * AggregateLoadManagerTaskInfo in memory, writes it to disk through
 * AggregateLoadInfoLogFileUtility after every load, and traces it as a table. Calls must begin
 * with startLogging; until then, and after stopLogging, the load methods return without doing
 * anything. An initial load replaces the kept info, while a subsequent load merges its timings,
 * XML and aggregate entries into the kept info before the same write. Every public method except
 * the constructor is synchronized on the instance, so the kept info and the stopped flag change
 * under one lock.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeConfiguration;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AggregateLoadInfoLogger 
{
    private static XQELogger logger = ROLAPLog.getLogger("ROLAPCubes.AggregateCache", LogLevel.TRACE);

    private ROLAPBaseCube cube;

    /**
     * The info kept between loads; null before startLogging, after stopLogging, and after an
     * initial load when auto aggregate optimization is not On.
     */
    private AggregateLoadManagerTaskInfo aggregateLoadManagerTaskInfo;
    
    /**
     * Starts true so that loads reported before startLogging are ignored.
     */
    private boolean stopped = true;
    
    public AggregateLoadInfoLogger(ROLAPBaseCube theCube)
    {
        cube = theCube;
    }
    
    public synchronized void startLogging()
    {
        logger.log("Starting the logging of the information about the loading of the in-memory aggregates");
        // Begins with an empty info whose start time is 0, which the subsequent-load merge treats
        // as not yet set.
        aggregateLoadManagerTaskInfo = new AggregateLoadManagerTaskInfo();
        stopped = false;
    }
    
    public synchronized void stopLogging()
    {
        logger.log("Stopping the logging of the information about the loading of the in-memory aggregates");
        stopped = true;
        aggregateLoadManagerTaskInfo = null;
    }
    
    public synchronized void logInitialLoad(AggregateLoadManagerTaskInfo theAggregateLoadManagerTaskInfo) throws Exception
    {
        if (stopped)
        {
            return;
        }

        logger.log("Logging the information about an initial loading of the in-memory aggregates");
        logToMemory(theAggregateLoadManagerTaskInfo);
        logToDisk();
        
        // The info is kept for later merges only when auto aggregate optimization is On; otherwise
        // it is dropped once written.
        if (cube.getConfigAutoAggrOptimizationEnum() != ROLAPCubeConfiguration.AutoAggrOptimization.On)
        {
            aggregateLoadManagerTaskInfo = null;
        }
    }
    
    /**
     * Merges into the kept info rather than replacing it, so the file written afterwards shows the
     * combined state after each load.
     */
    public synchronized void logSubsequentLoad(AggregateLoadManagerTaskInfo aggregateLoadManagerTaskInfoToAdd, List<AggregateDefinition> aggregateDefinitionsToRemove) throws Exception
    {
        if (stopped)
        {
            return;
        }

        logger.log("Logging the information about a subsequent loading of the in-memory aggregates");
        logToMemory(aggregateLoadManagerTaskInfoToAdd, aggregateDefinitionsToRemove);
        logToDisk();
    }
    
    private void logToMemory(AggregateLoadManagerTaskInfo theAggregateLoadManagerTaskInfo)
    {
        logger.log("Logging the information about an initial loading of the in-memory aggregates to memory");
        aggregateLoadManagerTaskInfo = theAggregateLoadManagerTaskInfo;
        
        traceAggregateLoadManagerTaskInfo();
    }
    
    private void logToMemory(AggregateLoadManagerTaskInfo aggregateLoadManagerTaskInfoToAdd, List<AggregateDefinition> aggregateDefinitionsToRemove)
    {
        logger.log("Logging the information about a subsequent loading of the in-memory aggregates to memory");
        
        String aggregateXML = aggregateLoadManagerTaskInfoToAdd.getAggregateXML();
        // The new XML replaces the old one outright, unlike the task list, which is edited entry
        // by entry.
        aggregateLoadManagerTaskInfo.setAggregateXML(aggregateXML);
        
        long loadStartTime = aggregateLoadManagerTaskInfo.getLoadStartTime();
        // Keeps the earliest start. For example, a kept start of 0 (fresh from startLogging) and a
        // new start of 5000 give 5000, while a kept start of 1000 stays 1000 whatever the new load
        // reports.
        if (loadStartTime == 0)
        {
            loadStartTime = aggregateLoadManagerTaskInfoToAdd.getLoadStartTime();
            aggregateLoadManagerTaskInfo.setLoadStartTime(loadStartTime);
        }
        
        // The end time always takes the latest load's value.
        long loadEndTime = aggregateLoadManagerTaskInfoToAdd.getLoadEndTime();
        aggregateLoadManagerTaskInfo.setLoadEndTime(loadEndTime);
        
        // Removals run before additions, so an aggregate that is removed and re-added keeps just
        // its new entry when the lookup finds the old one. If nothing matches, the lookup gives
        // null and the removal leaves the list unchanged unless it holds a null.
        for (AggregateDefinition aggregateDefinitionToRemove: aggregateDefinitionsToRemove)
        {
            logger.log(String.format("Removing the information about the loading of the in-memory aggregate: %s", aggregateDefinitionToRemove.getName()));
            
            AggregateLoadTaskInfo aggregateLoadTaskInfoToRemove = aggregateLoadManagerTaskInfo.getAggregateLoadTaskInfo(aggregateDefinitionToRemove);
            
            aggregateLoadManagerTaskInfo.removeAggregateLoadTaskInfo(aggregateLoadTaskInfoToRemove);
        }
        
        List<AggregateLoadTaskInfo> aggregateLoadTaskInfosToAdd = aggregateLoadManagerTaskInfoToAdd.getAggregateLoadTaskInfos();
        
        for (AggregateLoadTaskInfo aggregateLoadTaskInfoToAdd: aggregateLoadTaskInfosToAdd)
        {
            logger.log(String.format("Adding the information about the loading of the in-memory aggregate: %s", aggregateLoadTaskInfoToAdd.getAggregateName()));
            
            aggregateLoadManagerTaskInfo.addAggregateLoadTaskInfo(aggregateLoadTaskInfoToAdd);
        }
        
        traceAggregateLoadManagerTaskInfo();
    }
    
    /**
     * Writes the whole kept info, not just the part from the latest load.
     */
    private void logToDisk() throws Exception
    {
        logger.log("Logging the information about the loading of the in-memory aggregates to disk");
        
        String cubeName = cube.getName(cube.getDefaultLocale());
        AggregateLoadInfoLogFileUtility.writeAggregateLoadManagerTaskInfo(cubeName, aggregateLoadManagerTaskInfo);
    }
    
    private void traceAggregateLoadManagerTaskInfo()
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("\nInformation about the loading of the in-memory aggregates in memory:\n\n");
        
        // A new formatter is made on each call because SimpleDateFormat holds mutable state. Times
        // are epoch milliseconds shown in the local time zone, so a start time still at 0 prints
        // as the epoch.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String loadStartTime = dateFormat.format(new Date(aggregateLoadManagerTaskInfo.getLoadStartTime()));
        String loadEndTime   = dateFormat.format(new Date(aggregateLoadManagerTaskInfo.getLoadEndTime()));

        sb.append(String.format("Load start time = %s%n", loadStartTime));
        sb.append(String.format("Load end time = %s%n", loadEndTime));
        
        sb.append(String.format("%n%20s  %20s  %20s  %s%n", "Load time", "Size in bytes", "Size in cells", "Aggregate name"));
        
        List<AggregateLoadTaskInfo> aggregateLoadTaskInfos = aggregateLoadManagerTaskInfo.getAggregateLoadTaskInfos();
        for (AggregateLoadTaskInfo aggregateLoadTaskInfo: aggregateLoadTaskInfos)
        {
            long   aggregateLoadTime     = aggregateLoadTaskInfo.getAggregateLoadTime();
            long   aggregateSizeInBytes  = aggregateLoadTaskInfo.getAggregateSizeInBytes();
            long   aggregateSizeInCells  = aggregateLoadTaskInfo.getAggregateSizeInCells();
            String aggregateName         = aggregateLoadTaskInfo.getAggregateName();
            
            // Each number is right-aligned in 20 characters with the default locale's grouping;
            // for example, 1234567 prints as 1,234,567 under an English locale. The name comes
            // last, unpadded.
            sb.append(String.format("%,20d  %,20d  %,20d  %s%n", aggregateLoadTime, aggregateSizeInBytes, aggregateSizeInCells, aggregateName));
        }
        
        logger.log(sb.toString());
    }
}
