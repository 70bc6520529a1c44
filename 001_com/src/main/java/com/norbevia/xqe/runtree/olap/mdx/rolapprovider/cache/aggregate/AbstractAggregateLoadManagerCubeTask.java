package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCallable;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeReservation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.AggregateLoadManagerTaskInfo;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.model.ROLAPMetaInMemoryAggregate;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition;
import com.norbevia.xqe.util.ConfigurationValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class AbstractAggregateLoadManagerCubeTask {
    protected final ROLAPBaseCube cube;
    // Following attribute is used by this class and its subclasses to collect information related to aggregate load
    // manager task, which is logged for the advisor.
    protected final AggregateLoadManagerTaskInfo aggregateLoadManagerTaskInfo = new AggregateLoadManagerTaskInfo();
    
    /**
     * Construct an Abstract Aggregate Load Manager Task for a specific cube
     *
     * @param theCube the cube for which the aggregates will be loaded.
     */
    public AbstractAggregateLoadManagerCubeTask(ROLAPBaseCube theCube) {
        cube = theCube;
    }
    
    /**
     * Load the aggregates for the cube.
     */
    public void loadAggregates() {
            
        QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
        envHelper.setCMRequestExecutor(cube.getAccountManager());
        // The environment is built for internal use with the cube's account manager as the request
        // executor, not for a user request.
        envHelper.setInternalUse(true);
        envHelper.setUpEnvironment(true);
        ExecutionEnvironment execEnv = envHelper.getExecutionEnvironment();
        
        try {
            // The reservation is released in the inner finally and the environment torn down in
            // the outer one, so neither leaks if loading throws, and the reservation is dropped
            // before its environment.
            ROLAPCubeReservation reservation = cube.reserve(execEnv, null);
            try {
                loadAggregates(reservation);
            }
            finally {
                cube.unreserve(reservation);
            }
        }
        finally {
            envHelper.tearDownEnvironment();
        }
        
    }

    
    /**
     * Load the aggregates for the cube.
     * 
     * @param reservation the cube reservation.
     */
    protected abstract void loadAggregates(ROLAPCubeReservation reservation);
            
    /**
     * Create a List of the tasks to be executed in order to load Aggregates.
     * 
     * @param aggregateCache the AggregateStorage associated with this LoadTask
     * @param aggregateDefinitions a List of aggregateDefinitions to load in memory
     * @param reservation The reservation information for the cube the aggregate is for.     
     * @return a List of tasks to be executed to load the Aggregates.
     */
    protected List<AggregateLoadTask> createLoadTasks(AggregateCubeletStorage aggregateCache, List<AggregateDefinition> aggregateDefinitions, ROLAPCubeReservation reservation) {         
        List<AggregateLoadTask> loadTasks = new ArrayList<AggregateLoadTask>();
        // Stacked aggregates are used unless "UseStackedAggregates" is set to false in the configuration.
        if (ConfigurationValues.getBoolean("UseStackedAggregates", true)) {
            // We have to create execution trees             
            Collection<AggregateLoadTreeExecution> loadTrees = AggregateLoadTreeExecution.createExecutionTrees(aggregateDefinitions, cube, aggregateCache);
            for ( AggregateLoadTreeExecution loadTree : loadTrees) {
                // this is a loadTask in which we load new AggregateLoadTreeExecution
                AggregateLoadTask loadTask = new AggregateLoadTask(cube, aggregateCache, loadTree, reservation);
                loadTasks.add(loadTask);
            }
        } else {
            for ( AggregateDefinition aggregateDefinition : aggregateDefinitions) {
                // this is a loadTask in which we load new AggregateDefinition
                AggregateLoadTask loadTask = new AggregateLoadTask(cube, aggregateCache, aggregateDefinition, reservation);
                loadTasks.add(loadTask);
            }
        }        
                
        return loadTasks;
    }
    
    
    /**
     * Decorate load tasks as numbered server tasks of the cube.     
     * 
     * @param aggregateLoadTasks the list of aggregate load tasks to decorate.
     * @return the list of decorated aggregate load tasks.
     */
    protected List<Callable<AggregateLoadTaskResult>> decorateLoadTasks(List<AggregateLoadTask> aggregateLoadTasks) {       
        List<Callable<AggregateLoadTaskResult>> decoratedLoadTasks = new ArrayList<Callable<AggregateLoadTaskResult>>();

        // Tasks are numbered from 1 in list order; for example, three tasks get indexes 1, 2 and
        // 3.
        int aggrTaskIndex = 1;

        for (Callable<AggregateLoadTaskResult> aggregateLoadTask : aggregateLoadTasks) {
            
            Callable<AggregateLoadTaskResult> decoratedLoadTask =
                ROLAPCallable.decorateServerTask(aggregateLoadTask,
                                                 cube,
                                                 ((ROLAPCallable)aggregateLoadTask).getZipiAction(),
                                                 cube.getUniqueName(),
                                                 aggrTaskIndex++);

            decoratedLoadTasks.add(decoratedLoadTask);
        }
        
        return decoratedLoadTasks;
    }
    
    /**
     * Log relevant information related to this Aggregate Load Manager Cube Task for the advisor.
     *  
     * @param loadStartTime start time of aggregate load task.
     * @param loadEndTime end time of aggregate load task.    
     */
    protected void logAggregateLoadManagerTaskInfo(long loadStartTime, long loadEndTime) {
        
        try{
        
            ROLAPLog.log("ROLAPCubes.AggregateCache",
                "Logging the information about the loading of the aggregates for the advisor began.");
            
            // Collect aggregate load manager task information to be logged for the advisor and then log it.            
            aggregateLoadManagerTaskInfo.setLoadStartTime(loadStartTime);
            aggregateLoadManagerTaskInfo.setLoadEndTime(loadEndTime);
            // A null in-memory aggregate model makes the next line throw, and the catch below
            // rethrows that as a wrapped exception.
            ROLAPMetaInMemoryAggregate metaInMemoryAggregate = cube.getInMemoryAggregateModel();
            aggregateLoadManagerTaskInfo.setAggregateXML(metaInMemoryAggregate.getXMLString());
            logAggregateLoadManagerTaskInfo();
        
            ROLAPLog.log("ROLAPCubes.AggregateCache",
                "Logging the information about the loading of the aggregates for the advisor succeeded.");            
        
        } catch (Exception e) {
            // The error is logged and then rethrown wrapped, so a failure to log advisor
            // information also fails the caller.
            ROLAPLog.logError("ROLAPCubes.AggregateCache", 
                    "Logging the information about the loading of the aggregates for the advisor failed.", e);
            throw XQERuntimeException.wrap(e);
        }
    }
    
    /**
     * The subclass implementation that actually logs the aggregate load manager task information.
     * 
     * @throws Exception if the information could not be logged.
     */
    protected abstract void logAggregateLoadManagerTaskInfo() throws Exception;
        
}
