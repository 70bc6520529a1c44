/*
 * Builds an aggregate calculation graph for a cube from the aggregates already loaded plus the new
 * ones, optimizes it, and then prunes it down to the nodes that still matter for loading. Each
 * definition is inserted as its own node, keyed by its levels and measures, with a subscriber
 * whose loaded flag marks whether it is already populated. Pruning repeatedly removes nodes that
 * have no dependents and no unloaded subscriber, until a full pass removes nothing. The graph is
 * logged at trace level before pruning and at info level after.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinitionGraphSubscriber;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.AggregateCalculationGraph;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.AggregateCalculationGraph.AGNode;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.AggregateCalculationGraphSubscriber;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.LevelSetWithMeasures;
import com.norbevia.xqe.trace.LogLevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *  Builds a graph that describes only the load relationships of aggregates.
 *  Nodes of already loaded aggregates that no other node depends on are
 *  removed from the graph.
 *
 */
public class AggregateRelationshipGraph
{

    /**
     * A null loaded list is treated as none loaded and logged as zero, but the new list is
     * iterated and sized, so it must not be null.
     */
    public static AggregateCalculationGraph buildGraph(ROLAPBaseCube cube, List<AggregateDefinition> loadedAggregates,
            List<AggregateDefinition> newAggregates)
    {
        AggregateCalculationGraph fullGraph = new AggregateCalculationGraph(cube, true);
        int numLoadedAggregates = 0;
        
        if (loadedAggregates != null)
        {
        	numLoadedAggregates = loadedAggregates.size();
            loadGraph(cube, fullGraph, loadedAggregates, true);
        }
        
        loadGraph(cube, fullGraph, newAggregates, false);
        
        // Optimization runs before pruning, so pruning sees the dependents the optimized graph
        // ends up with.
        fullGraph.optimize();
        if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE))
        {
            ROLAPLog.logTrace("ROLAPCubes.AggregateCache", "Initial aggregate graph is "
                    + fullGraph.toString());
        }

        removeLoadedNodesWithoutTargets(fullGraph);

        if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.INFO))
        {
            ROLAPLog.log("ROLAPCubes.AggregateCache", "Loading of " + newAggregates.size() 
                                                            + " with "
                                                            + numLoadedAggregates 
                                                            + " aggregates already loaded resulted in this graph: "
                                                            + fullGraph);
        }

        return fullGraph;
    }

    /**
     * A node with no subscribers counts as loaded, since no subscriber can make the check fail.
     */
    private static boolean aggregateAlreadyLoaded(AGNode node)
    {
        for (AggregateCalculationGraphSubscriber subscriber : node.getSubscribers())
        {
            AggregateDefinitionGraphSubscriber adgs = (AggregateDefinitionGraphSubscriber)subscriber;
            if (!adgs.isLoaded())
            {
                return false;
            }
        }
        
        return true;
    }

    private static void loadGraph(
                                  ROLAPBaseCube cube,  
                                  AggregateCalculationGraph fullGraph,
                                  List<AggregateDefinition> aggregateDefinitions,
                                  boolean existingAggregates)
    {
        // Each definition is given its own one-element subscriber list, so nodes start out one
        // aggregate each.
        for (AggregateDefinition aggDef : aggregateDefinitions)
        {
            AggregateDefinitionGraphSubscriber adgs = new AggregateDefinitionGraphSubscriber(cube, existingAggregates, aggDef);
            List<AggregateDefinitionGraphSubscriber> definitions = new ArrayList<AggregateDefinitionGraphSubscriber>();
            definitions.add(adgs);

            
            LevelSetWithMeasures levelSet = new LevelSetWithMeasures(adgs.getLevelsAsSingleArray(),
                    aggDef.getMeasures());
            fullGraph.insertNode(levelSet, definitions);
        }
    }
    
    
    /**
     * Aggregates that aren't needed anymore, can be removed from the list
     */
    private static List<AggregateDefinition> removeLoadedNodesWithoutTargets(AggregateCalculationGraph fullGraph)
    {
        List<AggregateDefinition> removedDefinitions = new ArrayList<AggregateDefinition>();
        
        boolean somethingRemoved = true;
        //Remove any nodes that we don't have to load
        while (somethingRemoved)
        {
            somethingRemoved = false;
            // A fresh iterator for each pass sees the graph as the previous pass left it.
            Iterator<AGNode> nodeIter = fullGraph.iterator();
            while (nodeIter.hasNext())
            {
                AGNode node = nodeIter.next();
                if (aggregateAlreadyLoaded(node) && node.getDependents().size() == 0)
                {
                    fullGraph.removeNode(node);
                    somethingRemoved = true;
                    
                    //create a list of the definitions we have removed entirely
                    for (AggregateCalculationGraphSubscriber subscriber : node.getSubscribers())
                    {
                        removedDefinitions.add( ((AggregateDefinitionGraphSubscriber) subscriber).getAggregateDefinition() );
                    }
                }
            }
            
        }
        
        return removedDefinitions;
    }

}
