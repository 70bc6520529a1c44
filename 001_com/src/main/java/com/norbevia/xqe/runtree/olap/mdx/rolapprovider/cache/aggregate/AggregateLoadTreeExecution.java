/*
 * Builds a graph of the aggregates already held in the cubelet storage together with the requested
 * new ones, then splits it into load trees, one for each direct dependent of the graph root that
 * has an unpopulated aggregate somewhere beneath it. Executing a tree walks it depth first, each
 * parent before its dependents. A node's unloaded aggregates are either loaded from the database,
 * or, when the parent's rollup has left tuple values on the node, stored directly from those
 * values. The node's values are then rolled up into dependents that still need populating, and its
 * values and iterators are cleared. An optional listener is told of each load success or failure.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryExecuteMetrics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCalculationMetrics;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCubeletSizeException;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCubeletStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinitionGraphSubscriber;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateUtilities;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.AggregateCalculationGraph;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.AggregateCalculationGraph.AGNode;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.AggregateCalculationGraphSubscriber;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.AggregateCalculationStrategy;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class that executes the tree of aggregates that need to be either loaded 
 * from the DB or created internally from the aggregates that were loaded
 * from the DB. 
 *
 */
public class AggregateLoadTreeExecution {
    /**
     * Caps how many aggregate names toString lists before it collapses the rest into a count.
     */
    private static final int MAX_NUM_AGGREGATES_IN_TOSTRING = 4;
    
    /**
     * Taken from the cube at construction and handed to every rollup, so a tree always rolls up
     * over the hierarchies of its own cube.
     */
    private final List<IHierarchy> hierarchies;
    private final AggregateCubeletStorage aggregateCache;
    private final ROLAPBaseCube cube;
    /**
     * Root of this tree; it is one direct dependent of the calculation graph's root node.
     */
    private final AGNode startNode;
    /**
     * Replaced on each call to execute; while it is null, loads and failures are only logged.
     */
    private IAggregateLoadListener loadListener = null;
    
    /**
     * Returns an empty collection when every aggregate reachable from the root is already loaded,
     * because only trees holding unpopulated aggregates are kept.
     */
    public static Collection<AggregateLoadTreeExecution> createExecutionTrees(
                                                       Collection<AggregateDefinition> newAggregrates,
                                                       ROLAPBaseCube theCube,
                                                       AggregateCubeletStorage cubeletStorage)
    {
        // The graph is built fresh on every call, so node values left over from earlier executions
        // can only come from state shared through the cube.
        AggregateCalculationGraph acg = new AggregateCalculationGraph(theCube, true);
        List<AggregateDefinitionGraphSubscriber> aggregrateSubscribers = new ArrayList<AggregateDefinitionGraphSubscriber>();
        
        //Create subscribers with existing aggregates first
        createSubscribers(theCube, 
                          cubeletStorage.getAvailableAggregateDefinitions(false), 
                          true,
                          aggregrateSubscribers);
        
        //Create subscribers with the new aggregrates
        createSubscribers(theCube, newAggregrates, false, aggregrateSubscribers);
        
        //Now generate the calculation graph
        AggregateCalculationStrategy.buildCalculationGraph(aggregrateSubscribers,
                                                           acg,
                                                           "ROLAPCubes.AggregateCache", 
                                                           true);
        
        //Optimize the graph
        acg.optimize();
        
        // The string form of the whole graph is built only when trace logging is enabled for this
        // category, because it can be large.
        if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE))
        {
            ROLAPLog.logTrace("ROLAPCubes.AggregateCache", 
                              "Aggregate load graph is " + acg);
        }
        
        //Now pull out the the trees that we need to execute
        
        //First clear out the values for each node
        for (AGNode node : acg)
        {
            // processNode treats non-null values as rollup output from the parent and would store
            // them instead of loading from the database, so stale values must not survive into
            // execution.
            node.setValues(null); //make sure there aren't any old values lying around
        }
        
        List<AggregateLoadTreeExecution> loadTrees = new ArrayList<AggregateLoadTreeExecution>();
        // A dependent whose subtree holds only loaded aggregates is skipped, because executing it
        // would load nothing.
        for (AGNode node: acg.getRootNode().getDependents()) {
            //Only need to execute trees that have unpopulated aggregates
            if (hasUnpopulatedAggregates(node)) {
                loadTrees.add(new AggregateLoadTreeExecution(theCube, cubeletStorage, node));
            }
        }
        
        return loadTrees;
        
    }
    
    /**
     * Depth-first check that returns as soon as one unloaded subscriber is found in the node or
     * any node below it; a leaf whose subscribers are all loaded returns false.
     */
    private static boolean hasUnpopulatedAggregates(AGNode node)
    {
        for (AggregateCalculationGraphSubscriber subscriber : node.getSubscribers())
        {
            AggregateDefinitionGraphSubscriber adgs = (AggregateDefinitionGraphSubscriber) subscriber;
            if (!adgs.isLoaded())
            {
                return true;
            }
        }
        
        for (AGNode dependent : node.getDependents())
        {
            if (hasUnpopulatedAggregates(dependent))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * The loaded flag sets the initial state of every subscriber created here, and that flag
     * decides later whether an aggregate is loaded or skipped.
     */
    private static void createSubscribers(ROLAPCube cube,
                                          Collection<AggregateDefinition> aggregateDefinitions,
                                          boolean loaded,
                                          List<AggregateDefinitionGraphSubscriber> aggregrateSubscribers)
    {
        for (AggregateDefinition aggDef : aggregateDefinitions)
        {
            AggregateDefinitionGraphSubscriber subscriber = new AggregateDefinitionGraphSubscriber(cube, loaded, aggDef);
            aggregrateSubscribers.add(subscriber);
        }
    }

    /**
     * Storage and node are kept as given, while the hierarchy list is read from the cube once,
     * here.
     */
    public AggregateLoadTreeExecution(ROLAPBaseCube theCube,
                                      AggregateCubeletStorage cubeletStorage, 
                                      AGNode startingNode) 
    {
        cube = theCube;
        hierarchies = cube.getHierarchies();
        aggregateCache = cubeletStorage;
        startNode = startingNode;
    }

    /**
     * Stores the listener for the whole traversal before the walk starts, since every failure and
     * success notification reads the field.
     */
    public void execute(IAggregateLoadListener listener) throws InterpreterException {
        loadListener = listener;
        traverseNode(startNode);
    }

    /**
     * Lists unpopulated aggregates in depth-first order; for six of them it prints the first four
     * joined by "->", then "...2 more.", because at i = 4 the remaining count is 6 - 4.
     */
    @Override
    public String toString() {
        List<AggregateDefinitionGraphSubscriber> unpouplatedSubscribers = new ArrayList<AggregateDefinitionGraphSubscriber>();
        getAllUnpopulatedSubscribers(startNode, unpouplatedSubscribers);
        
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < unpouplatedSubscribers.size(); i++) {
            if (i >= MAX_NUM_AGGREGATES_IN_TOSTRING) 
            {
                sb.append("...");
                sb.append(unpouplatedSubscribers.size() - i);
                sb.append(" more.");
                break;
            }
            
            if (i > 0) {
                sb.append("->");
            }
            
            sb.append(UniqueNameGenerator.createUniqueName(unpouplatedSubscribers.get(i).getAggregateDefinition().getName()));
        }
        
        // An empty builder means no unpopulated subscriber was found, since each one appends at
        // least its name.
        if (sb.length() == 0) 
        {
            sb.append("No unpopulated aggregates");
        }
        
        return sb.toString();
    }

    /**
     * Processing comes before recursion so that the rollup from this node has already put values
     * on its dependents by the time each of them is processed.
     */
    private void traverseNode(AGNode node) {
        
        //perform the calc on this node
        processNode(node);
        
        for (AGNode targetNode : node.getDependents()) {
            traverseNode(targetNode);
        }

    }
    
    /**
     * Loads every unloaded aggregate on the node and then rolls the node's values up into
     * dependents that still need populating; if any load fails, this node supplies nothing, and
     * its dependents fall back to loading on their own.
     */
    private void processNode(AGNode node) {
        
        
        // A node with no subscribers has no aggregate to read values from, so it never feeds its
        // dependents.
        boolean nodeCanSupplyValues = (node.getSubscribers().size() > 0);  
        // Filled only when an aggregate is built from rolled-up values; those member selections
        // are reused below to fetch iterators without looking them up again.
        IMember[][] aggregateMembers = (IMember[][])null;
    
        //Load aggregates that are not already loaded
        for (AggregateCalculationGraphSubscriber subscriber : node.getSubscribers())
        {
            AggregateDefinitionGraphSubscriber aggDefSubscriber = (AggregateDefinitionGraphSubscriber)subscriber;
            // Subscribers already marked loaded are skipped; their data is read from the cache
            // only if a dependent needs it.
            if (!aggDefSubscriber.isLoaded()) {
                AggregateDefinition aggregateDefinition = aggDefSubscriber.getAggregateDefinition();
                
                if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE)) {
                    ROLAPLog.logTrace("ROLAPCubes.AggregateCache", 
                            "Populating aggregate " + aggregateDefinition.getName()); 
                }
                
                ROLAPQueryExecuteMetrics queryMetrics = null;
                // Reported to the listener on failure so it can tell a database load from an
                // internal build; it is switched to false before any internal work can throw.
                boolean loadFromDB = true;
 
                try
                {
                    long startLoadTime = System.currentTimeMillis();
                    // Null values mean no parent rollup produced data for this node, so the
                    // aggregate is loaded from the database and query metrics are available;
                    // otherwise metrics stay null.
                    if (node.getValues() == null) {
                        queryMetrics = AggregateCacheLoader.loadSingleCacheSlice(cube, 
                                                                 aggregateCache,
                                                                 aggregateDefinition);
                    } else {
                        loadFromDB = false;
                        aggregateMembers = AggregateCacheLoader.getMembersForSlice(cube, aggregateDefinition);
                        // The cross-joined set built from the aggregate's member selections gives
                        // the cell layout under which the rolled-up values are stored.
                        CrossJoinedSet cjs = BlockTupleStorageUtil.createCjsFromMemberSelections(aggregateMembers, null, true);
                        aggregateCache.putTupleValues(cjs, node.getValues().iterator(), aggregateDefinition.getName());
                        // Records the increment the current request works on, together with the
                        // number of rolled-up values as the cell count; for 1,200 values the cell
                        // count is 1200.
                        int requestIncrementId = MultiRequestContext.getCurrentIncrementId(cube);
                        ((ROLAPAggregateDefinition)aggregateDefinition).setBaseIncrementId(requestIncrementId);
                        ((ROLAPAggregateDefinition)aggregateDefinition).setCellCount(node.getValues().size());

                        long cubeletSize = aggregateCache.getCubeletSize(aggregateDefinition.getName());

                        ROLAPLog.log("ROLAPCubes.AggregateCache", 
                                     "Cube "
                                     + UniqueNameGenerator.createUniqueName(cube.getName())
                                     + " successfully loaded internally created aggregate " 
                                     + UniqueNameGenerator.createUniqueName(aggregateDefinition.getName())
                                     + " with "
                                     + NumberFormat.getInstance().format(node.getValues().size())
                                     + " cells using "
                                     + NumberFormat.getInstance().format(cubeletSize)
                                     + " bytes for increment "
                                     + requestIncrementId 
                                     + ".");
                    }
                    // Load time covers only this aggregate, measured from before the load or build
                    // until it finishes.
                    if (loadListener != null) {
                        loadListener.aggregateLoadSuccessful(aggregateDefinition, 
                                                             queryMetrics, 
                                                             System.currentTimeMillis() - startLoadTime);
                    }
                }                
                catch (AggregateCubeletSizeException e)
                {
                    notifyAggregateLoadError(aggregateDefinition, loadFromDB, e);
                    // Even after one failed subscriber, the node stops feeding its dependents,
                    // though other subscribers on it may have loaded.
                    nodeCanSupplyValues = false;
                }
                catch (InterpreterException e)
                {
                    notifyAggregateLoadError(aggregateDefinition, loadFromDB, e);
                    nodeCanSupplyValues = false;
                }
                catch (XQERuntimeException e)
                {
                    //Only database errors are treated as a failed load
                    if (XQERuntimeException.isACause(e, SQLException.class))
                    {
                        notifyAggregateLoadError(aggregateDefinition, loadFromDB, e);
                        nodeCanSupplyValues = false;
                    }
                    else
                    {
                        throw e;
                    }
                }
             }                
        }
        
        //Now use the current node's aggregate tuple values (if available) to 
        //calculate all nodes with a load dependency on the current node
        if (nodeCanSupplyValues) 
        {
            // Only dependents with at least one unloaded subscriber receive a rollup; when none
            // are left, no values are read from the cache.
            List<AGNode> targetNodesNeedingValues = getTargetNodesWithUnpopulatedSubscribers(node);

            if (targetNodesNeedingValues.size() > 0) 
            {
                try {
                    // Values already on the node came from the parent's rollup and can feed the
                    // rollup as they are; only when neither values nor iterators exist are
                    // iterators opened over the cached aggregate.
                    if (node.getValues() == null &&
                        node.getValueIterators() == null) {
                        //No values were calculated for this node, so read them from the aggregate cache
                        node.setValueIterators(fetchValueIteratorsFromNode(node,
                                                                   targetNodesNeedingValues,
                                                                   aggregateMembers));
                    }
                    
                    AggregateCalculationStrategy.executeRollupForNode(node,
                                                                      0,  
                                                                      false,
                                                                      targetNodesNeedingValues,
                                                                      hierarchies,
                                                                      false,
                                                                      "ROLAPCubes.AggregateCache");
                }
                catch (InterpreterException e)
                {
                    // A failed rollup is logged but not rethrown, so the traversal continues.
                    ROLAPLog.logError("ROLAPCubes.AggregateCache", 
                            "Error creating higher level aggregate values.  Aggregate will be loaded from DB.", 
                            e);
                }
            }
        } 
        
        //We've finished processing the curent node so reset the values
        node.setValues(null);
        // Clearing both values and iterators once the node is done leaves no data behind that a
        // later pass over this node could mistake for fresh rollup output.
        node.setValueIterators(null);
    }

    /**
     * Shared by all three failure paths, so every failure is logged before the listener, if any,
     * is called.
     */
    private void notifyAggregateLoadError(AggregateDefinition aggregateDefinition,
                                          boolean loadFromDB,
                                          Exception e) {
        ROLAPLog.logError("ROLAPCubes.AggregateCache", 
                          "Error loading aggregate " + aggregateDefinition.getName(), 
                          e);
        if (loadListener != null) 
        {
            loadListener.aggregateLoadFailed(aggregateDefinition, loadFromDB, e);
        }
    }

    /**
     * Reads the node's aggregate from the cache, restricted to the additive measures the target
     * nodes and their dependents need, and wraps the resulting iterators for the rollup.
     */
    private Iterator<TupleValue>[] fetchValueIteratorsFromNode(AGNode node,
                                                               List<AGNode> targetNodesNeedingValues,
                                                               IMember[][] aggregateMembers) throws InterpreterException
    {
        // Callers reach this only when the node has subscribers; the first subscriber's definition
        // stands for the node's aggregate.
        AggregateDefinition aggDef = ((AggregateDefinitionGraphSubscriber)node.getSubscribers().iterator().next()).getAggregateDefinition();
        
        if (aggregateMembers == null)
        {
            aggregateMembers = AggregateCacheLoader.getMembersForSlice(cube, aggDef);
        }
        else
        {
            //Copy it cause we're going to replace the measures
            IMember[][] newMembers = new IMember[aggregateMembers.length][];
            // Only the outer array is copied, which is enough because the measures row is replaced
            // as a whole, not edited, so the caller's selections stay unchanged.
            System.arraycopy(aggregateMembers, 0, newMembers, 0, aggregateMembers.length);
            aggregateMembers = newMembers;
        }
 
        // A set removes measures shared by several targets; if one target needs Sales and Qty and
        // another needs Qty, the row becomes the two members Sales and Qty, in no fixed order.
        Set<IMember> neededMeasures = new HashSet<IMember>();
        for (AGNode targetNode : targetNodesNeedingValues) 
        {
            neededMeasures.addAll(targetNode.getSelfAndDepsAdditiveMeasures());
        }
        IMember[] neededMeasuresArray = neededMeasures.toArray(new IMember[neededMeasures.size()]);

        //Add the needed measures so the aggregate cache creates tuple iterators 
        //that return only values we need.
        for (int i = 0; i < aggregateMembers.length; i++)
        {
            // Only the first row that starts with a measure is replaced; rows of level members are
            // kept unchanged.
            if (aggregateMembers[i][0].isMeasure()) 
            {
                aggregateMembers[i] = neededMeasuresArray;
                break;
            }
        }
        
        AggregateCalculationMetrics metrics = new AggregateCalculationMetrics();
        List<Iterator<TupleValue>> sourceTupleIters = AggregateUtilities.fetchAggregateValueIterators(aggregateCache,
                                                                                                      aggDef, 
                                                                                                      aggregateMembers, 
                                                                                                      metrics);

        return AggregateUtilities.wrapIteratorsForAggregateCache(sourceTupleIters);
    }
    /**
     * Checks direct dependents only, not deeper nodes; each dependent is added at most once, at
     * its first unloaded subscriber.
     */
    private List<AGNode> getTargetNodesWithUnpopulatedSubscribers(AGNode node)
    {
        List<AGNode> nodes = new ArrayList<AGNode>();
        
        for (AGNode targetNode : node.getDependents()) 
        {
            for (AggregateCalculationGraphSubscriber subscriber : targetNode.getSubscribers())
            {
                AggregateDefinitionGraphSubscriber adgs = (AggregateDefinitionGraphSubscriber)subscriber;
                if (!adgs.isLoaded())
                {
                    nodes.add(targetNode);
                    break;
                }
            }
        }
        
        return nodes;
    }

    /**
     * Collects unloaded subscribers in depth-first order, parent before dependents, into the
     * caller's list for toString.
     */
    private void getAllUnpopulatedSubscribers(AGNode node, List<AggregateDefinitionGraphSubscriber> unpouplatedSubscribers) {
        
        for (AggregateCalculationGraphSubscriber subscriber : node.getSubscribers()) {
            if (!((AggregateDefinitionGraphSubscriber)subscriber).isLoaded())
            {
                unpouplatedSubscribers.add((AggregateDefinitionGraphSubscriber)subscriber);
            }
        }
        
        for (AGNode dependent : node.getDependents()) {
            getAllUnpopulatedSubscribers(dependent, unpouplatedSubscribers);
        }
    }

}
