package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.MemberLevelInfo;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.ConfigurationValues;
import com.norbevia.xqe.util.Pipe;
import com.norbevia.xqe.util.concurrent.ThreadPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The processing engine that accepts a set of source values at levels and
 * calculates values at the requested target levels.
 * 
 * The object will consume all source value iterators by adding them to the
 * result set.
 */
public class AggregateCalculationEngine {
	// config params
	private static final int DEFAULT_CALCULATIONS_PER_TASK = 4;
	private static final String CALCULATIONS_PER_TASK = "AggregateCalculationEngineCalculationsPerTask";
	private static final int PROPORTION_OF_AVAILABLE_THREADS = 8;// calculation tasks
															// utilize 1/8th of the
															// available threads
	public static final String MAX_NUM_TASKS = "InMemoryAggregatesMaxTasks";
	private static final int MAX_NUM_TASKS_NOT_SPECIFIED = -1;
	public static final String CELLS_PER_TASK = "InMemoryAggregatesCellsPerTask";
	private static final int DEFAULT_CELLS_PER_TASK = 15000;
	private static final int MIN_NUM_MAX_TASKS = 4;
	private static final int MAX_MEMBERS_TO_PRINT = 15;

	// --objects passed in.
	private final CrossJoinedSet querySet;
	private List<List<ILevel>> allTargetLevels = null;  //generalize to multiple target levels
	private List<CalculationDescription> calcDescriptions = null;
	private Iterator<TupleValue>[] sourceTupleIterators = null;
	private int estimateNumSourceTuplesFromIterators = -1;
	private final IHierarchy[] hiers;
	private final List<Set<IMember>> filterMeasures;

	// --objects created
	private ResultSet calculatedResultSet = null;
	private ResultSet overfetchResultSet = null;
	private HashMap<Tuple, Cell>[] calculatedTupleToCellMaps = null;

	public AggregateCalculationEngine(CrossJoinedSet destinationQuerySet) {
		querySet = destinationQuerySet;
		hiers = destinationQuerySet.getHierarchies();
		filterMeasures = null;
	}

	public AggregateCalculationEngine(List<List<ILevel>> allTgtLevels, List<Set<IMember>> aFilterMeasures) {
		this.allTargetLevels = allTgtLevels;
		querySet = null;
		filterMeasures = aFilterMeasures;
		// Every target level set is assumed to cover the same hierarchies in the same order as the
		// first one, and hiers is taken from that first set. An empty allTgtLevels fails here.
		List<ILevel> sampleTargetLevels = allTargetLevels.get(0);
		hiers = new IHierarchy[sampleTargetLevels.size()];
		for (int i = 0; i < hiers.length; i++) {
			hiers[i] = sampleTargetLevels.get(i).getHierarchy();
		}
	}
	

	/**
	 * Convenience method for calculating target values from source values.  
	 * The returned collection of TupleValues will be at the specified target.
	 * The passed in collection of sourceTupleValues must all be at the same levels - but can
	 * be in any order.  If the target levels are less aggregated than the source values, an
	 * IllegalArgumentException will be thrown 
	 *
	 * 
	 * @param sourceTupleValues - caller is responsible for creating this collection
	 * @param levelSet - caller is responsible for creating this collection
	 * @param filterMeasures - caller is responsible for creating this collection
	 * @throws InterpreterException 
	 */
	public static Collection<TupleValue> calculateValuesAtLevelsetFromSourceValues(
			Collection<TupleValue> sourceTupleValues,
			List<ILevel> levelSet, 
			Set<IMember> filterMeasures) 
	throws InterpreterException {	
		List<List<ILevel>> levelSetList = new ArrayList<List<ILevel>>();
		levelSetList.add(levelSet);
		
		List<Set<IMember>> filterMeasureList = new ArrayList<Set<IMember>>();
		filterMeasureList.add(filterMeasures);
		
		List<List<TupleValue>> targetTupleValues = 
			calculateValuesAtLevelsetFromSourceValues(sourceTupleValues, levelSetList, filterMeasureList);
		
		return targetTupleValues.get(0);		
	}	
	
	/**
	 * Convenience method for calculating target values from source values.  
	 * The returned collections of TupleValues will be at the specified target.
	 * The passed in collection of sourceTupleValues must all be at the same levels - but can
	 * be in any order.  If the target levels are less aggregated than the source values, an
	 * IllegalArgumentException will be thrown 
	 *
	 * 
	 * @param sourceTupleValues - caller is responsible for creating this collection
	 * @param levelSetList - caller is responsible for creating this collection
	 * @param filterMeasureList - caller is responsible for creating this collection
	 * @return List of List of TupleValue
	 * @throws InterpreterException 
	 */
	public static List<List<TupleValue>> calculateValuesAtLevelsetFromSourceValues(
			Collection<TupleValue> sourceTupleValues,
			List<List<ILevel>> levelSetList, 
			List<Set<IMember>> filterMeasureList) 
	throws InterpreterException {
		// Empty input returns early with one empty list per target level set, keeping the outputs
		// aligned with levelSetList. This also avoids the setSourceData(List) overload, which
		// rejects empty lists.
		if (sourceTupleValues.isEmpty()) {
			List<List<TupleValue>> returnList = new ArrayList<List<TupleValue>>();
			for (List<ILevel> list : levelSetList) {
				returnList.add(Collections.<TupleValue>emptyList());
			}
			return returnList;
		}
		// Filter measures are matched to target level sets by index, so the two lists must be the
		// same length; a null filter list is allowed.
		if (filterMeasureList != null && filterMeasureList.size() != levelSetList.size()) {
			throw new IllegalArgumentException("The levelSetList and filterMeasureLists need to be the same size");
		}
		AggregateCalculationMetrics metrics = new AggregateCalculationMetrics();

		AggregateCalculationEngine ace = new AggregateCalculationEngine(levelSetList, filterMeasureList);

		List<TupleValue> sourceValues;
		// A list is passed through without copying, so the engine reads the caller's list directly
		// and the caller must not change it while the calculation runs.
		if (sourceTupleValues instanceof List) {
			sourceValues = (List<TupleValue>) sourceTupleValues;  
		} else {
			sourceValues = new ArrayList<TupleValue>(sourceTupleValues);
		}

		ace.setSourceData(sourceValues);

		List<List<TupleValue>> targetTupleValues = ace.calculate(metrics);
		return targetTupleValues;		
	}
	
	/**
	 * Convenience method for calculating target values from source values.  
	 * The returned collections of TupleValues will be at the specified target.
	 * The source iterators are expected to go over order members of sourceLevels
	 * If the target levels are less aggregated than the source values, an
	 * IllegalArgumentException will be thrown 
	 *
	 * 
	 * @param sourceTupleValues - aaray of iterators over source tuple values
	 * @param sourceTupleCountEstimate
	 * @param sourceLevels - levels of source values - leaf and aggregate
	 * @param tgtLevelSetList - target levels for calculated values
	 * @param filterMeasureList - filter measures relevant for calculations.  if filterMeasure list is present, ensure it is the same
	 *                            size as tgtlevel list.  Corresponding entries should match
	 * @return List of List of TupleValue - each element in the outer list in the same order as the 
	 *         corresponding entry in the targetlevels list.
	 *         
	 *         Note: if the source tuple iterators do not contain any tuples - the return values will not contain any
	 *         entry in the return map  
	 * @throws InterpreterException 
	 */
	public static List<List<TupleValue>> calculateValuesAtLevelsetFromSourceValues(
			Iterator<TupleValue>[] sourceTupleValues,
			int sourceTupleCountEstimate,
			List<ILevel> sourceLevels,
			List<List<ILevel>> tgtLevelSetList,
			List<Set<IMember>> filterMeasureList) 
	throws InterpreterException {
		if (filterMeasureList != null && filterMeasureList.size() != tgtLevelSetList.size()) {
			throw new IllegalArgumentException("The levelSetList and filterMeasureLists need to be the same size.");
		}
		
		AggregateCalculationMetrics metrics = new AggregateCalculationMetrics();

		AggregateCalculationEngine ace = new AggregateCalculationEngine(tgtLevelSetList, filterMeasureList);

		ace.setSourceData(sourceTupleValues, sourceLevels, sourceTupleCountEstimate);

		List<List<TupleValue>> targetTupleValues = ace.calculate(metrics);		
		return targetTupleValues;		
	}
	
	/**
	 * Convenience method for calculating target values from source values.  This object
	 * will determine the number of concurrent source tuple iterators required and create the
	 * calculation engine accordingly.  
	 * 
	 * The returned collections of TupleValues will be at the specified target.
	 * The source iterators are expected to go over order members of sourceLevels
	 * If the target levels are less aggregated than the source values, an
	 * IllegalArgumentException will be thrown 
	 *
	 * 
	 * @param sourceTupleValues 
	 * @param sourceTupleCountEstimate
	 * @param sourceLevels - levels of source values - leaf and aggregate
	 * @param tgtLevelSetList - target levels for calculated values
	 * @param filterMeasureList - filter measures relevant for calculations.  if filterMeasure list is present, ensure it is the same
	 *                            size as tgtlevel list.  Corresponding entries should match
	 * @return List of List of TupleValue - each element in the outer list in the same order as the 
	 *         corresponding entry in the targetlevels list.
	 *         
	 *         Note: if the source tuple iterators do not contain any tuples - the return values will not contain any
	 *         entry in the return map  
	 * @throws InterpreterException 
	 */
	public static List<List<TupleValue>> calculateValuesAtLevelsetFromSourceValues(
			Pipe<TupleValue> sourceTupleValues,
			int sourceTupleCountEstimate,
			List<ILevel> sourceLevels,
			List<List<ILevel>> tgtLevelSetList,
			List<Set<IMember>> filterMeasureList) 
	throws InterpreterException {

		// Each task draws from its own iterator on the same pipe. The number of iterators decides
		// how many tasks the engine runs later, since createTasksFromIterators makes one task per
		// iterator.
		int numTasks = calcNumTasks(tgtLevelSetList.size());
		@SuppressWarnings("unchecked")
		Iterator<TupleValue>[] tvIters = new Iterator[numTasks];
		for (int i = 0; i < numTasks; i++) {
			tvIters[i] = sourceTupleValues.iterator();
		}

		return calculateValuesAtLevelsetFromSourceValues(tvIters, sourceTupleCountEstimate, sourceLevels, tgtLevelSetList, filterMeasureList);
	}
	

	/**
	 * @param aggregateCache the aggregate cache from which to pull the aggregate data
	 * @param aggregateSelection the aggregates to use in servicing the request
	 * @param querySetMembers  the members of the query set that we are trying to calculate
	 * @param metrics - object to collect aggregate aggregate calculation metrics
	 * @throws InterpreterException
	 */
	public void setSourceData(IBlockTupleStorage aggregateCache, 
			AggregateSelector.AggregateSelection aggregateSelection,
			IMember[][] querySetMembers,
			AggregateCalculationMetrics metrics) 
	throws InterpreterException {
		AggregateDefinition aggregate = aggregateSelection.getAggregateDefintion();
		Set <IHierarchy> directMatchHierarchies = aggregateSelection.getDirectMatchHierarchies();
		HashMap<IHierarchy, ILevel> hierToAggrLevelMap = new HashMap<IHierarchy, ILevel>();
		for (ILevel aggregateLevel : aggregate.getLevels()) {
			hierToAggrLevelMap.put(aggregateLevel.getHierarchy(), aggregateLevel);
		}
		MemberLevelInfo targetMemberLevelInfo;
		if (querySet != null) {
			targetMemberLevelInfo = querySet.getMemberLevelInfo();
		} else {
			// An aggregate source supports only one target level set, because the member
			// calculation below takes a single MemberLevelInfo.
			if (allTargetLevels.size() > 1)	throw new UnsupportedOperationException(
									"Currently cannot have an aggregate as a source with >1 target levels");
			targetMemberLevelInfo = new MemberLevelInfo(allTargetLevels.get(0));
		}
		
		calcDescriptions = CalculationDescription.createFor(this.hiers, querySetMembers, aggregate, hierToAggrLevelMap, directMatchHierarchies, targetMemberLevelInfo);
		traceCalcDescriptions();

		AggregateMemberCalculator memberCalculator = new AggregateMemberCalculator(hierToAggrLevelMap);
		IMember[][] aggregateMembers = memberCalculator.getMembers(hiers, querySetMembers, aggregate, directMatchHierarchies, targetMemberLevelInfo);
		
		if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE)) {
			String membersAsString = AggregateUtilities.formatAsString(aggregateMembers, MAX_MEMBERS_TO_PRINT);
			ROLAPLog.logTrace("ROLAPCubes.AggregateCache", 
					"Aggregate members accessed: " + membersAsString);
		}
		// The iterators are wrapped for the aggregate cache, and the cell estimate computed from
		// the aggregate members is used as the source count.
		List<Iterator<TupleValue>> sourceTupleIters = AggregateUtilities.fetchAggregateValueIterators(aggregateCache, aggregate, aggregateMembers, metrics);
		this.sourceTupleIterators = AggregateUtilities.wrapIteratorsForAggregateCache(sourceTupleIters);
		this.estimateNumSourceTuplesFromIterators = AggregateUtilities.estimateNumberOfCellsFetchedFromAggregate(aggregate, aggregateMembers);
	}

	/**
	 * Sets the input to be the TupleValues that exist in the tupleValueList.  This method may only
	 * be called once.
	 * 
	 * The tupleValueList must contain TupleValues at the same level of detail 
	 * 
	 * @throws IllegalArgumentException if tupleValueList is null or of size 0
	 * @param tupleValueList
	 */
	public void setSourceData(List<TupleValue> tupleValueList) {
		if (tupleValueList == null || tupleValueList.size() == 0) {
			throw new IllegalArgumentException("Cannot set a tupleValueList of zero items.");
		}
		
		if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE)) {
			validateSourceTupleValues(tupleValueList);
		}
		// Even though validateSourceTupleValues uses the same loop from getLevelsForTuple,
		// it is only okay to run when trace is on and not overloaded to always run the loop
		List<ILevel> sourceLevels = getLevelsForTuple(tupleValueList.get(0).getTuple(), hiers, null);
		setupCalcDescriptions(sourceLevels);
		
		// The task count must be worked out after setupCalcDescriptions, because it scales with
		// the number of calculation descriptions.
		int numTasks = calcNumberOfTasks(tupleValueList.size(), this.calcDescriptions);
		sourceTupleIterators = AggregateUtilities.createIterators(tupleValueList, numTasks);
		estimateNumSourceTuplesFromIterators = tupleValueList.size();
	}


	/**
	 * Sets the input to be the TupleValues in the tupleValueIterators array.  
	 * This method may only be called once.
	 * 
	 * The passed in iterators must go over all TupleValues at the same level of detail 
	 * as the sourceLevels list.
	 * 
	 * @throws IllegalArgumentException if tupleValueIterators is null or of length == 0
	 * @param tupleValueIterators
	 */
	public void setSourceData(Iterator<TupleValue>[] tupleValueIterators, List<ILevel> sourceLevels, int sourceTupleCountEstimate) {
		if (tupleValueIterators == null || tupleValueIterators.length == 0) {
			throw new IllegalArgumentException("Cannot set a tupleValueIterators of zero items.");
		}
		
		setupCalcDescriptions(sourceLevels);
		
		sourceTupleIterators = tupleValueIterators;
		estimateNumSourceTuplesFromIterators = sourceTupleCountEstimate;
	}
	

	private void setupCalcDescriptions(List<ILevel> sourceLevels) {
		// When built from a query set, the single target level set comes from the query set's
		// first tuple. That only holds if each hierarchy has exactly one level, which the check
		// below enforces.
		if (allTargetLevels == null) {
			MemberLevelInfo querySetLevelInfo = querySet.getMemberLevelInfo();
			for (IHierarchy h : this.hiers) {
				if (querySetLevelInfo.getLevelIndexes(h).size() > 1) {
					throw new UnsupportedOperationException("Cannot have a multi level querySet.  Multiple levels exists on hier " + h);
				}
			}
			List<ILevel> tupleLevels = getLevelsForTuple(querySet.getTuple(0L), this.hiers, null);
			allTargetLevels = new ArrayList<List<ILevel>>();
			allTargetLevels.add(tupleLevels);
		}
		
		calcDescriptions = new ArrayList<CalculationDescription>();
		for(List<ILevel> targetLevels : allTargetLevels) {
			calcDescriptions.add(CalculationDescription.createFor(sourceLevels, targetLevels));
		}
		traceCalcDescriptions();		
	}

	private void validateSourceTupleValues(List<TupleValue> tupleValueList) {
		List<ILevel> firstTupleLevels = getLevelsForTuple(tupleValueList.get(0).getTuple(), this.hiers, null);
		
		//Ensure that all tuples have the same level of detail
		List<ILevel> levels = new ArrayList<ILevel>();
		for (TupleValue tv : tupleValueList) {
			// Reuses one list for every tuple so the loop does not allocate a new list each time.
			levels = getLevelsForTuple(tv.getTuple(), this.hiers, levels);
			for (int i = 0; i < firstTupleLevels.size(); i++) {
				if (firstTupleLevels.size() != levels.size()) {
					throw new IllegalArgumentException("Tuples have different number of members.  First tuple is " + 
							tupleValueList.get(0) + " and other is " + tv);
				} else 	if (firstTupleLevels.get(i) != levels.get(i)) {
					throw new IllegalArgumentException("All source tuples must be at the same levels at the same position.  First tuple is " + 
							tupleValueList.get(0) + " and other is at " + tv);
				}
			}
		}		
	}

	/**
	 * Fills and returns levels, reusing it after clearing when one is given, or creates a new list
	 * when it is null. A hiers value of null skips the check that each member's hierarchy matches
	 * its position. Otherwise hiers must be at least as long as the tuple, or indexing past its
	 * end fails.
	 */
	public static List<ILevel> getLevelsForTuple(ITuple tpl, IHierarchy[] hiers, List<ILevel> levels) {
		if (levels == null) {
			levels = new ArrayList<ILevel>();
		} else {
			levels.clear();
		}
		IMember[] mbrs = tpl.getMembers();
		for (int i = 0; i < mbrs.length; i++) {
			levels.add(mbrs[i].getLevel());
			if (hiers != null && !mbrs[i].getHierarchy().equals(hiers[i])) {
				throw new IllegalArgumentException("Tuple has hierarchy " + mbrs[i].getHierarchy() + " in position " + i + 
						" but querySet has hier " + hiers[i]);
			}
		}
		return levels;
	}

	private void traceCalcDescriptions() {
		if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE)) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < calcDescriptions.size(); i++) {
				sb.append("CalculationDescription " + i + " " + calcDescriptions.get(i));
			}
			ROLAPLog.logTrace("ROLAPCubes.AggregateCache", sb.toString());
		}
	}

	public ISet calculate(IResultSet origResultSet, AggregateCalculationMetrics metrics) throws InterpreterException {
		long querySetCopyStartTime = System.currentTimeMillis();
		// The calculation runs against a copy so the original result set's query set is not
		// changed. size() is called right after, so that work falls inside the copy timing logged
		// on the next line.
		CrossJoinedSet cjs = (CrossJoinedSet)origResultSet.getQuerySet().copy();
		cjs.size();
		long querySetCopyEndTime = System.currentTimeMillis();
		ROLAPLog.log("ROLAPCubes.AggregateCache", querySetCopyEndTime - querySetCopyStartTime + " ms to copy the querySet for the calculation resultSet");

		//calculate the resultset for the querySet we've made
		calculate(cjs, metrics);
		
		// Results are added into the caller's result set, so the method returns null instead of a
		// set.
		origResultSet.add(calculatedResultSet, false);
		return null;
	}


	/**
	 * @param metrics - object to collect aggregate aggregate calculation metrics
	 * @throws InterpreterException
	 */
	public List<List<TupleValue>> calculate(AggregateCalculationMetrics metrics) throws InterpreterException {
		// The null query set selects tuple-value mode, which fills calculatedTupleToCellMaps.
		// There is one map per target level set, in the same order as allTargetLevels.
		this.calculate((CrossJoinedSet) null, metrics);
		List<List<TupleValue>> tvLists = new ArrayList<List<TupleValue>>(calculatedTupleToCellMaps.length);

		for (int i = 0; i < calculatedTupleToCellMaps.length; i++) {
			List<TupleValue> tvList = new ArrayList<TupleValue>(calculatedTupleToCellMaps[i].size());
			tvLists.add(tvList);
			for (Map.Entry<Tuple, Cell> entry : calculatedTupleToCellMaps[i].entrySet()) {
				TupleValue tv = new TupleValue(entry.getKey(), entry.getValue());
				tvList.add(tv);
			}
		}
		return tvLists;
	}

	/**
	 * Performs the calculations on the source values as dictated by the results needed to fill target
	 * @param setForCalculatedResultSet - the querySet which will have fetched results of this calculation added to it, be default is done to the query set associated with this object  
	 * @throws InterpreterException
	 */
	private void calculate(CrossJoinedSet setForCalculatedResultSet, AggregateCalculationMetrics metrics) throws InterpreterException {
		// One of the setSourceData overloads must run first, because it builds both
		// calcDescriptions and the source iterators that the tasks consume.
		if (sourceTupleIterators == null) { throw new IllegalStateException("setSourceData() was not called"); }

		BlockingQueue<AggregateCalculationResult> resultQueue = new LinkedBlockingQueue<AggregateCalculationResult>();

		//create a task for each source iterator
		ROLAPCube cube = (ROLAPCube) hiers[0].getDimension().getCube();
		
		List<AbstractAggregateCalculationTask> tasks = createTasksFromIterators(resultQueue, setForCalculatedResultSet, cube);
		// Submit each task
		if (tasks.size() == 1) {
			try {
				tasks.get(0).callImpl();
			} catch(Exception e) {
				RuntimeException re = XQERuntimeException.wrap(e);
				throw re;
			}
		} else {
			// Submission does not block. Completion and failures are only seen through resultQueue
			// in waitForResults.
			ThreadPool threadPool = ThreadPool.getInstance();		
			for (AbstractAggregateCalculationTask task : tasks) {
				Callable<Void> decoratedTask = AbstractAggregateCalculationTask.decorateCallable(task);
				threadPool.submit(decoratedTask); 
			}
		}

		waitForResults(resultQueue, tasks.size(), metrics);

		metrics.setCellRollupLocations(calcDescriptions.size());
		if (calculatedResultSet != null) {
			metrics.setCellsInRequestedQuery(calculatedResultSet.cellCount());
		} else {
			long size = 0;
			for (int i = 0; i < calculatedTupleToCellMaps.length; i++) {
				size += calculatedTupleToCellMaps[i].size();
			}
			metrics.setCellsInRequestedQuery(size);
		}

		if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.TRACE)) {
			if (tasks.size() > 1) {
				if (calculatedResultSet != null) {				
					AggregateUtilities.logResultSet("Final aggregate calculation result: ", calculatedResultSet);
					AggregateUtilities.logResultSet("Final aggregate overfetch calculation result: ", this.overfetchResultSet);
				} else {
					for (int i = 0; i < calculatedTupleToCellMaps.length; i++) {
						TupleValueAggregateCalculationTask.logTupleValueSet(
								"Thread final values for calculation " + i + " : ", calculatedTupleToCellMaps[i]);
					}
				}
			}
		}
	}

	public final IResultSet getCalculatedResultSet() {
		return calculatedResultSet;
	}
	
	public final IResultSet getOverfetchResultSet() {
		return overfetchResultSet;
	}

	
	private List<AbstractAggregateCalculationTask> createTasksFromIterators(BlockingQueue<AggregateCalculationResult> resultQueue, CrossJoinedSet setForCalculatedResultSet, ROLAPCube cube) {
		List<AbstractAggregateCalculationTask> tasks = new ArrayList<AbstractAggregateCalculationTask>(sourceTupleIterators.length);
		// Integer division; the result is only a sizing hint for each task. With the -1 estimate
		// left unset it becomes 0 or negative, so tasks must not depend on it being positive.
		int estimateNumTuplesPerIterator = estimateNumSourceTuplesFromIterators / sourceTupleIterators.length;
		for (Iterator<TupleValue> sourceTupleIterator : sourceTupleIterators) {
			AbstractAggregateCalculationTask task;
			if (setForCalculatedResultSet != null) {
				task = new ResultSetAggregateCalculationTask(cube, resultQueue, this.hiers, this.querySet, setForCalculatedResultSet, this.calcDescriptions);				
			} else {
				task = new TupleValueAggregateCalculationTask(cube, resultQueue, this.hiers, this.calcDescriptions, 
						estimateNumTuplesPerIterator, filterMeasures);
			}
			task.setAggregateData(sourceTupleIterator);
			tasks.add(task);
		}
		return tasks;
	}

	// based on the number of values we are processing and the number of calculations we need -
	//    determine how many tasks we should use for processing
	private static int calcNumberOfTasks(
			int numSourceTuples, 
			List<CalculationDescription> calculationDescriptions) {
		int cellsPerTask = ConfigurationValues.getInt(CELLS_PER_TASK, DEFAULT_CELLS_PER_TASK);
		// A cells-per-task setting of zero or less turns splitting off and keeps everything in one
		// task; it also prevents dividing by zero below.
		if (cellsPerTask <= 0) return 1;

		int maxTasks = calcMaxTasks();
		if (maxTasks <= 1) return 1;

		// One or two target level sets cost the same as one. Beyond two, the work per tuple is
		// treated as growing by half a unit per description, so 6 descriptions give a modifier of
		// 3.0.
		double calcModifier = 1.0;
		if (calculationDescriptions.size() > 2) {
			calcModifier = calculationDescriptions.size() / 2.0;	
		}

		// Integer division rounds down, so the + 1 keeps at least one task even when there are
		// fewer tuples than cellsPerTask. Example: 40000 tuples with 6 descriptions gives a
		// modifier of 3.0, and 40000 * 3.0 / 15000 = 8, plus 1 is 9 tasks before the cap.
		long numTasks = (long) (numSourceTuples * calcModifier / cellsPerTask) + 1;
		if (numTasks < 1) {
			numTasks = 1;
		} else if (numTasks > maxTasks) {
			numTasks = maxTasks;
		}
		
		// Never creates more tasks than there are source tuples, because each task gets its own
		// iterator over the list and extra tasks would sit empty.
		if (numTasks > numSourceTuples && numSourceTuples > 0) {
			numTasks = numSourceTuples;
		}

		if (ROLAPLog.isOn("ROLAPCubes.AggregateCache", LogLevel.INFO)) {
			ROLAPLog.log("ROLAPCubes.AggregateCache", 
					"Using " + numTasks + " tasks to process aggregate.  Total number of aggregate cells accessed: "+
					numSourceTuples + " with a calculation modifier of " + calcModifier);			
		}
		return (int) numTasks;
	}

	// based on the number of calculations we need to perform - determine how many tasks should be used to perform the calculations
	private static int calcNumTasks(int numCalculations) {
		int maxTasks = calcMaxTasks();
		int calculationsPerTask = ConfigurationValues.getInt(CALCULATIONS_PER_TASK, DEFAULT_CALCULATIONS_PER_TASK, 1 , Integer.MAX_VALUE);
		
		// Example: 9 target level sets at 4 per task gives 9 / 4 + 1 = 3 tasks, as long as that
		// does not exceed calcMaxTasks(). The + 1 means a single calculation still gets one task,
		// and the configured minimum of 1 per task keeps the division away from zero.
		int taskCount = Math.min(numCalculations / calculationsPerTask + 1, maxTasks);
		taskCount = Math.max(taskCount, 1);
		return taskCount;
	}

	private void waitForResults(BlockingQueue<AggregateCalculationResult> resultQueue, int numberOfTasks, AggregateCalculationMetrics metrics) {
		ResultSet combinedResultSet = null;
		ResultSet combinedOverfetchResultSet = null;
		HashMap<Tuple, Cell>[] combinedCellMap = null;
		AggregateCalculationResult calcResult;
		// Counts down by the number of tasks each result reports rather than by one per result,
		// since a single result may stand for several tasks. The loop blocks until every submitted
		// task has been accounted for.
		while (numberOfTasks > 0) {
			try {
				calcResult = resultQueue.take();
			} catch (InterruptedException e) {
				throw new XQERuntimeException(e);
			}
			// The first failure from any task ends the wait and is rethrown here. Results from
			// other tasks that are still running are left in the queue and never read.
			if (calcResult.getException() != null) {
				throw calcResult.getException();
			}
			// A result carries either a result set (query-set mode) or tuple-to-cell maps
			// (tuple-value mode). Every task in one run is built for the same mode, so only one
			// pair of combined fields is ever filled.
			if (calcResult.getResultSet() != null) {
				// The first result is kept as the accumulator and later results are added into it,
				// so whichever result set arrives first is changed in place.
				if (combinedResultSet == null) {
					combinedResultSet = calcResult.getResultSet();
					combinedOverfetchResultSet = calcResult.getOverfetchResultSet();
				} else {
					combinedResultSet.add(calcResult.getResultSet(), true);
					combinedOverfetchResultSet.add(calcResult.getOverfetchResultSet(), true);				
				}
			} else {
				if (combinedCellMap == null) {
					combinedCellMap = calcResult.getTupleToCellMaps();					
				} else {
					combinedCellMap = TupleValueAggregateCalculationTask.combineResults(combinedCellMap, calcResult.getTupleToCellMaps());
				}
			}
			

			metrics.add(calcResult.getMetrics());
			numberOfTasks -=  calcResult.getNumberOfTasks();
		}

		this.overfetchResultSet = combinedOverfetchResultSet;
		this.calculatedResultSet = combinedResultSet;
		this.calculatedTupleToCellMaps = combinedCellMap;
	}

	/**
	 * Caps how many tasks a calculation may split into. A configured value of 0 or more is used as
	 * is; a negative value (the default -1) means unconfigured, and the cap becomes an eighth of
	 * the pool's idle threads, never below 4. Example: a pool of 200 with 40 active gives (200 -
	 * 40) / 8 = 20; a pool of 20 with 10 active gives 1, raised to 4.
	 */
	private static int calcMaxTasks() {
		int maxTasks = ConfigurationValues.getInt(MAX_NUM_TASKS, MAX_NUM_TASKS_NOT_SPECIFIED);
		if (maxTasks < 0) {
			// not configured - derive from the threads currently available in the pool
			ThreadPool tp = ThreadPool.getInstance();
			maxTasks = Math.max(MIN_NUM_MAX_TASKS, (tp.getMaximumPoolSize() - tp.getActiveCount())/PROPORTION_OF_AVAILABLE_THREADS);
		}
		return maxTasks;
	}



	/**
	 * Only plain COUNT, SUM, MAX and MIN measures roll up from partial values. Any measure with
	 * aggregate rules counts as semi-additive and is excluded.
	 */
	public static boolean canRollupMeasure(IMember measure) {
		AggregateTypeEnum measureType = measure.getRegularAggregate();
		boolean isSemiAggregate = (measure.getAggregateRules().length > 0);
		boolean canRollup = !isSemiAggregate && 
			(measureType == AggregateTypeEnum.COUNT || 
					measureType == AggregateTypeEnum.SUM ||
					measureType == AggregateTypeEnum.MAX || 
					measureType == AggregateTypeEnum.MIN);
		return canRollup;
	}
}
