/*
 * Builds a graph of level-set nodes from the level selections of update subscribers, rolls leaf
 * tuple values up through that graph, and hands each node's values to its subscribers as a new
 * increment. The constructor builds the graph once. execute must then run three steps in order:
 * load the leaf values into the graph, roll each node into its dependents, and distribute the
 * results. The shared state is the graph, the cube's hierarchy list and the per-subscriber results
 * multimap. For parent-child cubes, leaf values are first binned into extra nodes by the actual
 * level of their parent-child members.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateUtilities;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.UpdateableCacheEntry;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.AggregateCalculationGraph.AGNode;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.Pipe;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.norbevia.xqe.util.primitive.IteratorInt;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class builds up and executes calculations on an 'Aggregate Calculation Graph' (ACG).  See {@link AggregateCalculationGraph}
 * Update calculations for multiple cache entries can be grouped into a single ACG.  Every {@link AggregateCalculationGraphSubscriber} 
 * corresponds to a {@link UpdateableCacheEntry} and will, upon ACG execution, have an associated values 'increments' set
 */
public class AggregateCalculationStrategy {

	/**
	 * Per subscriber, holds one value collection for each node it subscribes to; distribution
	 * concatenates them lazily into one increment.
	 */
	private final ListMultimap<AggregateCalculationGraphSubscriber, Iterable<TupleValue>> results = ArrayListMultimap.create();
	private final AggregateCalculationGraph acg;
	/**
	 * Cube hierarchies in order; position i of every level-set index array is resolved against
	 * element i of this list.
	 */
	private final List<IHierarchy> hierarchies;
	private static final String SPACE_PAREN = " (";
	
	/**
	 * Passes false for includeMeasures, so subscribers with equal level sets share one node
	 * whatever their measures.
	 */
	public AggregateCalculationStrategy(Collection<UpdateableCacheEntry> subscribers, ROLAPBaseCube cube) {
		acg = new AggregateCalculationGraph(cube, false);
		hierarchies = cube.getHierarchies();
		buildCalculationGraph(subscribers, acg, "ROLAPCubes.IncrementalUpdates", false);
	}

	/**
	 * Each subscriber gives one array of level indexes per hierarchy, and their cross product
	 * yields every level set it needs. For example, {{0,1},{2}} gives [0,2] and [1,2]. Subscribers
	 * are grouped by level set (plus measures if requested), and one insertNode call is made per
	 * distinct key with all of its subscribers.
	 */
	public static void buildCalculationGraph(Collection<? extends AggregateCalculationGraphSubscriber> subscribers, 
			AggregateCalculationGraph graph, String logGroup, boolean includeMeasures) {
		ROLAPLog.logOpStart(LogLevel.INFO, logGroup, "Started building Aggregate Calculation Graph.");
		int totalLevelSetSubscriptionCount = 0;
		ListMultimap<LevelSet, AggregateCalculationGraphSubscriber> subscribersByLevelSet = ArrayListMultimap.create();
		for (AggregateCalculationGraphSubscriber subscriber : subscribers) {
			int[][] levelSelections = subscriber.getLevels();
			List<int[]> levelSets = AggregateUtilities.arrayCrossProduct(levelSelections);
			// Counts every subscription, including ones shared with other subscribers, so it can
			// exceed the number of distinct nodes.
			totalLevelSetSubscriptionCount += levelSets.size();
			
			for (int[] levelSet : levelSets) {
				if (includeMeasures) {
					subscribersByLevelSet.put(new LevelSetWithMeasures(levelSet, subscriber.getMeasures()), subscriber);
				} else {
					subscribersByLevelSet.put(new LevelSet(levelSet), subscriber);
				}
			}
		}
		
		for (Map.Entry<LevelSet, Collection<AggregateCalculationGraphSubscriber>> entry : subscribersByLevelSet.asMap().entrySet()) {
			graph.insertNode(entry.getKey(), entry.getValue());
		}
		
		String logMsg = String.format("Finished building Aggregate Calculation Graph.  Subscribers = %d,  Unique levelSets (nodes) = %d, " +
				"total subscription count = %d", subscribers.size(), graph.size(), totalLevelSetSubscriptionCount);
		ROLAPLog.logOpEnd(LogLevel.INFO, logGroup, logMsg);
	}

	/**
	 * The stream, when non-null, is used in place of leafValues. The estimate is only forwarded to
	 * the engine for stream and iterator sources.
	 */
	public void execute(Collection<TupleValue> leafValues, IStreamedValues<TupleValue> leafValuesAsStream, int incrementId, int estimateNumLeafTuples) 
			throws InterpreterException {
		ROLAPLog.logOpStart(LogLevel.INFO, "ROLAPCubes.IncrementalUpdates", "Started executing Aggregate Calculation Strategy.");
		
		initializeGraphForRollup(leafValues, leafValuesAsStream);
		executeRollups(estimateNumLeafTuples);
		distributeResultsToSubscribers(incrementId);
		
		long numLeafValues = getNumValues(leafValues, leafValuesAsStream);
		ROLAPLog.logOpEnd(LogLevel.INFO, "ROLAPCubes.IncrementalUpdates", "Finished executing Aggregate Calculation Strategy using " 
				+ numLeafValues + " tupleValues.");	
	}

	/**
	 * The stream's total-added count takes precedence over the collection size; the result is -1
	 * when both are null.
	 */
	private static long getNumValues(Collection<TupleValue> leafValues, IStreamedValues<TupleValue> leafValuesAsStream) {
		long numLeafValues = -1;
		if (leafValuesAsStream != null) {
			numLeafValues = leafValuesAsStream.getStream().getNumTotalElementsAdded();
		} else if (leafValues != null) {
			numLeafValues = leafValues.size();
		}
		return numLeafValues;
	}

	/**
	 * For non-parent-child cubes, the root node receives all leaf values directly. Otherwise, leaf
	 * tuples can sit at different levels of parent-child hierarchies, so they are spread over
	 * nodes keyed by their actual levels.
	 */
	private void initializeGraphForRollup(Collection<TupleValue> leafValues, IStreamedValues<TupleValue> leafValuesAsStream) {
		AGNode root = acg.getRootNode();

		if (isPCH()) {
			Iterator<TupleValue> leafIter;
			if (leafValuesAsStream != null) {
				leafIter = leafValuesAsStream.getStream().iterator();
			} else {
				leafIter = leafValues.iterator();
			}
			initializePchNodes(leafIter, root);
		} else {
			if (leafValuesAsStream != null) {
				root.setValueStream(leafValuesAsStream);
			} else {
				root.setValues(leafValues);
			}
		}
		
		// Runs after the parent-child nodes have been inserted, so those nodes are part of the
		// graph it works on.
		acg.optimize();

		if (ROLAPLog.isOn("ROLAPCubes.IncrementalUpdates", LogLevel.TRACE)) {
			ROLAPLog.logTrace("ROLAPCubes.IncrementalUpdates", "Hiers in graph are : " + hierarchies.toString());
			ROLAPLog.logTrace("ROLAPCubes.IncrementalUpdates", "AggregateCalculationGraph is : " + acg.toString());
		}
	}
	
	private void initializePchNodes(Iterator<TupleValue> leafValues, AGNode root) {
		LevelSet rootLevelSet = root.getLevelSet();
		
		ListMultimap<LevelSet, TupleValue> sourceValuesByLeaf = binTupleValuesByLevelSet(leafValues, rootLevelSet);
		
		insertPchLeafValues(sourceValuesByLeaf);
	}

	/**
	 * Returns the tuple positions whose hierarchy is parent-child; for example, hierarchies [A,
	 * B(parent-child), C] give [1].
	 */
	private static ArrayListInt getPchHierIndexes(Tuple sample) {
		ArrayListInt pchHierIdxs = new ArrayListInt();
		IHierarchy[] h = sample.getHierarchies();
		for (int i = 0; i < sample.size(); i++) {
			if (h[i].isParentChild()) {
				pchHierIdxs.add(i);
			}
		}
		return pchHierIdxs;
	}

	/**
	 * Each binned level set becomes a node with no subscribers, and its values are added to that
	 * node.
	 */
	private void insertPchLeafValues(ListMultimap<LevelSet, TupleValue> sourceValuesByLeaf) {
		for (LevelSet lvlSet : sourceValuesByLeaf.keySet()) {
			Collection<TupleValue> values = sourceValuesByLeaf.get(lvlSet);
			AGNode node = acg.insertNode(lvlSet, Collections.<AggregateCalculationGraphSubscriber>emptyList());
			node.addValues(values);
		}
	}

	/**
	 * Starts each tuple's key from the root level set and overwrites the parent-child positions
	 * with the member's own level index. For example, root [3,0,2] with a parent-child hierarchy
	 * at 1 and a member at level 4 gives [3,4,2]. The parent-child positions are taken from the
	 * first tuple only. An empty iterator yields an empty multimap.
	 */
	private ListMultimap<LevelSet, TupleValue> binTupleValuesByLevelSet(Iterator<TupleValue> leafValues, LevelSet rootLevelSet) {
		ArrayListInt pchHierIdxs = null;
		ListMultimap<LevelSet, TupleValue> sourceValuesByLeaf = ArrayListMultimap.create();
		while(leafValues.hasNext()) {
			TupleValue tv = leafValues.next();
			Tuple t = tv.getTuple();
			if (pchHierIdxs == null) {
				pchHierIdxs = getPchHierIndexes(t);
			}
			IteratorInt itr = pchHierIdxs.iterator();
			// Copies the array so that overwriting parent-child positions cannot alter the root's
			// level set.
			int[] lvlSet = Arrays.copyOf(rootLevelSet.getIndexes(), rootLevelSet.size());
			while(itr.hasNext()) {
				int hierIdx = itr.next();
				int lvlIdx = t.getMember(hierIdx).getLevel().getIndex();
				lvlSet[hierIdx] = lvlIdx;
			}
			sourceValuesByLeaf.put(new LevelSet(lvlSet), tv);
		}
		return sourceValuesByLeaf;
	}
	
	/**
	 * Nodes are processed in the graph's iteration order, and only the root counts as the source
	 * of every rollable measure. On parent-child cubes, dependents may already hold binned values,
	 * so merging is allowed there.
	 */
	private void executeRollups(int estimateNumLeafTuples) throws InterpreterException {
		ROLAPLog.logOpStart(LogLevel.INFO, "ROLAPCubes.IncrementalUpdates", 
				"Started executing rollup calculations with num estimated tuples = " + estimateNumLeafTuples);

		boolean pchCube = isPCH();
		AGNode rootNode = acg.getRootNode();
		for (AGNode node : acg) {
			executeRollupForNode(node, estimateNumLeafTuples, node == rootNode, 
					node.getDependents(), hierarchies, pchCube, "ROLAPCubes.IncrementalUpdates");
		}
		ROLAPLog.logOpEnd(LogLevel.INFO, "ROLAPCubes.IncrementalUpdates", "Finished executing rollup calculations.");
	}

	/**
	 * Iterating to the end consumes the whole stream, as IStreamedValues asks, so its stored
	 * values list is complete afterwards.
	 */
	private static void drainPipe(Pipe<TupleValue> valueStream) {
		Iterator<TupleValue> tvIter = valueStream.iterator();
		while(tvIter.hasNext())
		{
			tvIter.next();
		}
	}

	/**
	 * True if any cube hierarchy is parent-child.
	 */
	private boolean isPCH() {
		for (IHierarchy h : hierarchies) {
			if (h.isParentChild()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Every subscriber of a node receives a reference to that node's values. Each subscriber then
	 * gets one increment built from the concatenation of all its nodes' values.
	 */
	private void distributeResultsToSubscribers(int incrementId) {
		for (AGNode node : acg) {
			Collection<AggregateCalculationGraphSubscriber> subs = node.getSubscribers();
			Collection<TupleValue> nodeValues = node.getValues();
			for (AggregateCalculationGraphSubscriber sub : subs) {
				addNodeValuesToSubscriberResults(nodeValues, sub);
			}
		}
		
		// If any increment creation throws a RuntimeException, the increment id is removed from
		// every subscriber in results, including those not yet reached, before rethrowing.
		try {
			for (Map.Entry<AggregateCalculationGraphSubscriber, Collection<Iterable<TupleValue>>> subscriberResult : results.asMap().entrySet()) {
				AggregateCalculationGraphSubscriber subscriber = subscriberResult.getKey();
				Collection<Iterable<TupleValue>> allCollectionsForThisSubscriber = subscriberResult.getValue();

				Iterable<TupleValue> allResults = Iterables.concat(allCollectionsForThisSubscriber);
				// this is where the actual 'increment caches' are created and assigned to entries
				((UpdateableCacheEntry)subscriber).createNewIncrement(incrementId, allResults);
			}
		} catch (RuntimeException re) {
			// roll back the increment on every subscriber before rethrowing
			for (AggregateCalculationGraphSubscriber subscriber : results.keySet()) {
				((UpdateableCacheEntry)subscriber).removeIncrement(incrementId);
			}
			throw re;
		}
	}

	private void addNodeValuesToSubscriberResults( Collection<TupleValue> nodeValues, AggregateCalculationGraphSubscriber sub) {		
		results.put(sub, nodeValues);
	}
	
	/**
	 * Maps index i to a level of hierarchy i; for example, [0,2] gives level 0 of the first
	 * hierarchy and level 2 of the second. The indices must not outnumber the hierarchies.
	 */
	private static List<ILevel> getLevelsFromIndices(int[] indices, List<IHierarchy> hiers) {
		List<ILevel> levels = new ArrayList<ILevel>(indices.length);
		for (int i = 0; i < indices.length; i++) {
			ILevel level = hiers.get(i).getLevel(indices[i]);
			levels.add(level);
		}
		return levels;
	}
	
	/**
	 * Computes all destinations' values from this node in one engine call. Each destination gets a
	 * set of measures to filter out: the additive measures this node carries for itself and its
	 * dependents (plus every rollable cube measure when the node is the root), minus those the
	 * destination needs. Results are assigned to destinations by position.
	 */
	public static void executeRollupForNode(AGNode node, int estimatedNumTuples, boolean nodeIsSourceForAllAdditiveMeasures, List<AGNode> destinations, 
			List<IHierarchy> hiers, boolean dependentNodesMayAlreadyHaveValues, String logEventGroup) throws InterpreterException {
		
		// A node with no dependents does no rollup; a streamed node is only materialized into its
		// values.
		if (destinations == null || destinations.size() == 0) {
			if (node.getValueStream() != null) {
				// no dependents to roll up into: drain the stream so this node holds all of its values
				drainPipe(node.getValueStream().getStream());
				node.setValues(node.getValueStream().getValues());
			}
			return;
		}
		
		List<List<ILevel>> allDestinationLevels = new ArrayList<List<ILevel>>();
		List<Set<IMember>> allFilteredMeasures = new ArrayList<Set<IMember>>();
		
		for (AGNode destination : destinations) {
			List<ILevel> destinationLevelSet = getLevelsFromIndices(destination.getLevelSet().getIndexes(), hiers);
			
			Set<IMember> unusedMeasures = new HashSet<IMember>(node.getSelfAndDepsAdditiveMeasures());
			
			// the root node is the source for every measure that can be rolled up
			if (nodeIsSourceForAllAdditiveMeasures) {
				// Reaches the measure dimension through the first hierarchy, so hiers must not be
				// empty.
				for (IMember measure : hiers.get(0).getDimension().getCube().getMeasureDimension().getMembers()) {
				    if (AggregateCalculationEngine.canRollupMeasure(measure)) {
				        unusedMeasures.add(measure);
				    }
				}
			}

			// measures the destination doesn't need are filtered out of the rollup
			unusedMeasures.removeAll(destination.getSelfAndDepsAdditiveMeasures());
		    
		    // When nothing is filtered, null is passed to the engine instead of an empty set.
		    if (unusedMeasures.size() == 0){
		    	unusedMeasures = null;
		    }
		    allDestinationLevels.add(destinationLevelSet);
		    allFilteredMeasures.add(unusedMeasures);
		}

		long startTime = System.currentTimeMillis();

		List<List<TupleValue>> allTargetTupleValues;
		if (node.getValueStream() != null) {
			List<ILevel> sourceLevels = getLevelsFromIndices(node.getLevelSet().getIndexes(), hiers);
			// The engine consumes the stream, after which the stream's stored list becomes this
			// node's values.
			allTargetTupleValues = AggregateCalculationEngine.calculateValuesAtLevelsetFromSourceValues(
					node.getValueStream().getStream(), estimatedNumTuples, sourceLevels, allDestinationLevels, allFilteredMeasures);
			node.setValues(node.getValueStream().getValues());
		} else if (node.getValueIterators() != null) {
			List<ILevel> sourceLevels = getLevelsFromIndices(node.getLevelSet().getIndexes(), hiers);
			allTargetTupleValues = AggregateCalculationEngine.calculateValuesAtLevelsetFromSourceValues(node.getValueIterators(), estimatedNumTuples, sourceLevels, allDestinationLevels, allFilteredMeasures);
		} else {
			allTargetTupleValues = AggregateCalculationEngine.calculateValuesAtLevelsetFromSourceValues(node.getValues(), allDestinationLevels, allFilteredMeasures);
		}		
		// For streamed nodes this reports the stream's added-element count rather than the size of
		// the values list.
		long numSourceTuples = getNumValues(node.getValues(), node.getValueStream());
		
		for (int i = 0; i < destinations.size(); i++) {
			AGNode destination = destinations.get(i);
			Collection<TupleValue> targetTupleValues = allTargetTupleValues.get(i);			
					
			// A destination can already hold values when parent-child binning filled it, or when
			// an earlier source rolled into it.
			if ((destination.getValues() != null) && (destination.getValues().size() > 0)) {
				if (dependentNodesMayAlreadyHaveValues == false) {
					ROLAPLog.logError(logEventGroup, "Node " + destination + " already has values set, replacing " 
							+ destination.getValues().size() + " values with " + allTargetTupleValues.get(i).size() + " values");
					throw new IllegalStateException("Target node already has values.");
				}
				// A copy is taken so that appending does not touch the destination's current
				// collection. If nothing new arrived, the existing values are kept as they are.
				// Otherwise, for example, 3 existing plus 2 new values are recalculated together
				// at the destination's levels with the same measure filter.
				List<TupleValue> targetExistingValues = Lists.newArrayList(destination.getValues());	
					
				// merge the existing values with the newly rolled-up ones
				if (targetTupleValues.isEmpty()) {
					targetTupleValues = targetExistingValues;
				} else {
					targetExistingValues.addAll(targetTupleValues);
					targetTupleValues = AggregateCalculationEngine.calculateValuesAtLevelsetFromSourceValues(targetExistingValues, allDestinationLevels.get(i), allFilteredMeasures.get(i));
				}
			}
			destination.setValues(targetTupleValues);
		}
		
		long endRollupTime = System.currentTimeMillis();
		// The timing summary is built only when trace logging is on for the group, so the
		// formatting cost is skipped otherwise.
		if (ROLAPLog.isOn(logEventGroup, LogLevel.TRACE)) {
			NumberFormat nf = NumberFormat.getInstance();
			StringBuilder logMsg = new StringBuilder("\nRollup from " + node + " (");
			logMsg.append(nf.format(numSourceTuples) + " tupleValues) to\n");

			for (int i = 0; i < destinations.size(); i++) {
				AGNode destination = destinations.get(i);
				logMsg.append("  " + destination + " (");
				logMsg.append(nf.format(allTargetTupleValues.get(i).size()) + " tupleValues) \n");
			}
			logMsg.append(" took " + nf.format(endRollupTime - startTime) + "ms.");
			ROLAPLog.logTrace(logEventGroup, logMsg.toString());
		}
	}
}
