package com.norbevia.xqe.runtree.olap.mdx.storage;

import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.bibushandler.CubeRequestMetrics;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.TestEnvironmentOptions;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.XMdxNode;
import com.norbevia.xqe.runtree.olap.mdx.functions.Utilities;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.BlockIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CrossJoinedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.primitive.ArrayListInt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Static entry points for the two-level expression cache: a per-query block cache first, then a
 * per-cube tuple store shared across queries.
 */
public class ExpressionCacheManager {

	public static final String CONFIG_EXPRESSIONCACHE_ENABLED = "qsExpressionCacheEnabled";
	public static final boolean DEFAULT_EXPRESSIONCACHE_ENABLED = true;	

	/**
	 * Resolved once when the class loads, so the configuration lookups below always go to the
	 * environment that was current at that moment.
	 */
	private static MultiRequestContext multiRequestContext = ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext();

	private static XQELogger expCacheLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",  "MDXEngine.ExpressionCache", LogLevel.TRACE);

	/**
	 * Insert block and node expression string into the query level expression
	 * cache. If the query does not represent a calculated member or named set,
	 * insert the result into the cube cache as well (through a private call to
	 * store in the cube cache)
	 * 
	 * @param node
	 * @param resultBlock
	 * @param ic
	 */
	public static void put(XQEBaseQueryNode node, Block resultBlock, InterpreterContext ic, long calcTime) throws InterpreterException {
		
		// Nothing is stored while priming, and nothing when the cache is switched off by
		// configuration.
		if (!getExpressionCacheEnabled()
				|| ic.inPrimingPhase()) {
			return;
		}		
		if (node == null) {
			return;
		}
		
		// The dumped expression text is the cache key for both levels; an empty dump means there
		// is no usable key.
		String expStr = node.dumpToString(false);
		if (expStr.length() == 0) {
			return;
		}
		
		if (expCacheLogger.isOn(LogLevel.TRACE)) {
			expCacheLogger.log(LogLevel.TRACE, "Attempting to store node with key: " + expStr);
		}	
		
		// Store the result block in the query level expression cache
		storeInQueryCache(expStr, resultBlock, ic, calcTime);
		
		// Store the result block in the cube level expression cache if the query is not calc mbr or named set related
		if (((XMdxNode) node).isCacheableNode(ic.getXDataContext())){
			
			//Only store the expression in the cube cache if it is one that will be used across queries
			//i.e. exclude those that represent sets without points and the joined comma separated btopsets
			if(expStr.indexOf("\"XQE_")==-1){
				// Keys that contain "XQE_ names are kept out of the cube cache and stay only in
				// the query cache.
				storeInCubeCache(expStr, resultBlock);
			}
			
		} else {
			if (expCacheLogger.isOn(LogLevel.TRACE)) {
				expCacheLogger.log(LogLevel.TRACE, "Node can not be saved in the expression cache. A caclulated member or named set was evaluated during the node evaluation");
			}	
		}
				
	}

	/**
	 * Insert an entry into the cube cache. 
	 *  
	 * @param exprStr node expression string
	 * @param block
	 */
	private static void storeInCubeCache(String exprStr, Block block) throws InterpreterException {
		
		// If no cube cache, don't put anything in it
		ICube cube = block.getContextSet()[0].getHierarchies()[0].getDimension().getCube();
		// The cube is taken from the first hierarchy of the first context set, so the block must
		// have at least one context set with a hierarchy.
		IBlockTupleStorage blockStorage = ((Cube) cube).getBlockTupleStorage(); 
		if (blockStorage == null) {
			return;
		}
		
		// If the block has a default value, don't put anything in the cube cache
		if (block.getDefaultValue() != null) {
			return;
		}

		// If the set is empty, there's no point in storing a degenerate set so store it as a default value.  
		CrossJoinedSet nonDegenSet = new CrossJoinedSet(block.getSets());
		// An empty cross join is stored once as a default value for the whole key instead of as
		// per-tuple entries.
		if (nonDegenSet.isEmpty()) {
			// If the context hierarchies cannot be mapped to the cube hierarchies, don't cache.
			if (mapSetToCubeHierarchies(cube, new CrossJoinedSet(block.getContextSet())) == null) {
				return;
			}
			// Store as a default value
			Value defaultValue = DataValueFactory.createObjectValue();
			defaultValue.set(block.first());
			blockStorage.putDefaultValue(exprStr, defaultValue);
			return;
		}
		
		// If the cube cache can not hold the entire tuple set, then it should not be cached
		if (nonDegenSet.isLargeSet()) {
			// A set that is too large to count is skipped, because the storage must be able to
			// address every tuple.
			if (expCacheLogger.isOn(LogLevel.TRACE)) {
				expCacheLogger.log(LogLevel.TRACE, "Expression not cached because set size > Long.MAX_Value.  Expression key is " + exprStr);
			}
			return;
		}
		
		// If there is no default value, but some or all stored tuples contain calculated members,
		// only store the non-calculated values in the cube cache.
		int[] hierarchyMap = mapSetToCubeHierarchies(cube, nonDegenSet);	// Find out how to order sets to match cube hierarchy order
		// A null map means some hierarchy of the set is not a cube hierarchy, so those tuples
		// could not be keyed in cube order.
		if (hierarchyMap == null) {
			return;
		}
		List<TupleValue> resultsToCache = new ArrayList<TupleValue> ();
		boolean setContainsCalculation = false;
		boolean tupleContainsCalculation = false;
		BlockIterator blockIter = block.iterator();
		while (blockIter.hasNext()) {
			Object[] blockObjs = (Object[]) blockIter.next();
			Tuple contextTuple = (Tuple) blockIter.getCurrentTuple();
			if (contextTuple.size() == 0) {
				// A zero-size context tuple makes the loop ask for a set iterator to be created.
				block.iterator(true);	// force a set iterator to be created
			}
			tupleContainsCalculation = false;
			// Output members in the order of the hierarchies 
			IMember[] members = new IMember[hierarchyMap.length];
			// Members are placed in cube hierarchy order, so equal tuples give the same key
			// whatever order the query used. For example, a set over (Time, Product) in a cube
			// ordered (Product, Time) gets the map [1,0].
			for (int i=0; i < contextTuple.size(); i++) {
				members[i] = contextTuple.getMember(hierarchyMap[i]);
				if (members[i].isCalculatedMember()) {
					tupleContainsCalculation = true;
					setContainsCalculation = true;
					// A tuple with any calculated member is left out entirely, because its value
					// depends on the query that defined the member. Members after it are not
					// examined.
					break;
				}
			}
			if (!tupleContainsCalculation) {
				contextTuple = new Tuple(members);
				Value value = DataValueFactory.createObjectValue();
				value.set(blockObjs[0]);
				// An ordinal of -1 is recorded because the cube store keys cells by tuple rather
				// than by position in this block.
				resultsToCache.add(new TupleValue(contextTuple, new Cell(value, -1, false)));
			}
		}
		if (expCacheLogger.isOn(LogLevel.TRACE)) {
			if (setContainsCalculation) {
				expCacheLogger.log(LogLevel.TRACE, "Found calculation in context. " + resultsToCache.size() + " tuples cached.");
			} else {
				expCacheLogger.log(LogLevel.TRACE, "Cached all " + resultsToCache.size() + " tuples.");
			}
		}
		// Nothing is written when every tuple held a calculation, so no empty entry is left under
		// the key.
		if (resultsToCache.size() == 0) {
			return;
		}
		blockStorage.putTupleValues(exprStr, nonDegenSet, resultsToCache.iterator());			
	}
	
	private static void storeInQueryCache(String expStr, Block resultBlock, 
			InterpreterContext ic, long calcTime) {
		// The query cache stores the whole block along with its calculation time.
		Block.cacheBlock(expStr, resultBlock, ic, calcTime);
	}
	
	
	/**
	 * Retrieve an expression from the cache and returns the cached result along with any unresolved context
	 * that was not found in the cache. 
	 * 
	 * @param node
	 * @param nodeName the type of node, used for logging.
	 * @param interpreterContext
	 * @return an instance of ExpressionCacheResult that contains the last cached block and an optional unresolved context.
	 * 			null if cache miss.
	 */
	public static ExpressionCacheResult get(XQEBaseQueryNode node, String nodeName, InterpreterContext interpreterContext) throws InterpreterException{
		
		if (!getExpressionCacheEnabled()) {
			return null;
		}			
		if (node == null) {
			return null;
		}

		RequestEnvironment reqEnv = (RequestEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment();
		CubeRequestMetrics reqMetrics = reqEnv.getRequestMetrics().getCubeMetrics(interpreterContext.getCube());
		HighPrecisionStopWatch timer = new HighPrecisionStopWatch(true);
		
		String expStr = node.dumpToString(false);
		if (expStr.length() == 0) {
			reqMetrics.addExpressionCacheRequest(timer.getElapsedTimeInMilliseconds(), false);
			return null;
		}	 
		
		if (expCacheLogger.isOn(LogLevel.TRACE)) {
			expCacheLogger.log(LogLevel.TRACE, "Attempting to get node with key: " + expStr);
		}	
		
		/* 1) First search the query level expression cache, 
		 * and return if the requested value was found.
		 */
		ExpressionCacheResult queryCache = searchQueryCache(expStr, nodeName, interpreterContext);
		// A query-cache hit returns at once, and the lookup is recorded in the metrics as a hit.
		if(queryCache != null){
			reqMetrics.addExpressionCacheRequest(timer.getElapsedTimeInMilliseconds(), true);
			return queryCache;
		}
		
		/* 2) Next search the cube level expression cache 
		 * and return the cube level expression cache results 
		 */
		ExpressionCacheResult cubeCache = searchCubeCache(expStr, interpreterContext);
		// Every path through this method records exactly one request in the metrics, with its
		// elapsed time and whether it hit.
		reqMetrics.addExpressionCacheRequest(timer.getElapsedTimeInMilliseconds(), (cubeCache != null));
		return cubeCache;
		
	}
	
	private static ExpressionCacheResult searchQueryCache(String expStr, String nodeName, InterpreterContext interpreterContext) throws InterpreterException{
		
		Block retBlock = null;
		
		Block.cacheLog(nodeName + ": Looking in expression cache."); 
		// Search the query level expression cache for the string representation of the node
		retBlock = Block.getCachedBlock(expStr, interpreterContext);
		if (retBlock == null) { 
			return null;
		}
			
		// A negative requested set size is treated as a cache miss
		if (interpreterContext.getContextSet().size() < 0) {
			return null;
		}
	
		// A null unresolved context means the caller has nothing left to compute.
		ExpressionCacheResult cacheResult = new ExpressionCacheResult(retBlock, null);	// All context set was found in cache, return empty set
	
		return cacheResult;
	}

	private static ExpressionCacheResult searchCubeCache(String expStr, InterpreterContext interpreterContext) throws InterpreterException{
		
		Cube cube = (Cube) interpreterContext.getCube();
		IBlockTupleStorage blockStorage = cube.getBlockTupleStorage();
		if (blockStorage == null) {
			return null;
		}
		ISet fetchSet = interpreterContext.getContextSet();
		List<TupleValue> cachedResults = new ArrayList<TupleValue>();
		ArrayListInt intNonDegenSets = new ArrayListInt();
		Value defaultValue = DataValueFactory.createObjectValue();
		defaultValue.setNull();
		
		// Look up the default value and tuple values in the cube cache level
		ISet contextTuplesNotCached = blockStorage.getTupleValues(expStr, fetchSet, cachedResults, defaultValue, intNonDegenSets);	
		// When nothing in the fetch set was found, this is a cube-cache miss.
		if (contextTuplesNotCached.size() == fetchSet.size()) {
			return null;		// Cube cache miss, nothing to do
		}
		
		if ((expCacheLogger != null) && (expCacheLogger.isOn(LogLevel.INFO))) {
			if (expCacheLogger.isOn(LogLevel.TRACE)) {
				expCacheLogger.log(LogLevel.TRACE, "Expression cache hit for " + expStr + " for report " + Utilities.getReportName());
			} else {
				expCacheLogger.log(LogLevel.INFO, "Expression cache hit for report " + Utilities.getReportName());
			}
		}
		
		// Check whether the expression storage found a non-null default value
		if (!defaultValue.isNull()) {
			
			// If a default value is found, return it, don't use the intNonDegenSets
			ISet cachedSet = (ISet) defaultValue.getObject();
			// Cached sets are copied before use, so changes the caller makes never reach the
			// shared cube cache.
			ISet newSet = (ISet) cachedSet.copy();

			Block retBlock = new Block(interpreterContext, newSet);
			
			// A default value covers every tuple, so the per-tuple ordinals and non-degenerate set
			// indexes are not used.
			ExpressionCacheResult cacheResult = new ExpressionCacheResult(retBlock, contextTuplesNotCached);
			return cacheResult;
		}

		// Create a new block from the retrieved cubecache settuples
		TreeSet<Cell> blockCells = new TreeSet<Cell>();
		for (TupleValue tv : cachedResults) {
			long cellOrd = tv.getCell().getOrdinal();
			Value cellValue = (Value) tv.getCell().getObjectValue();
			ISet cachedSet = (ISet) cellValue.getObject();
			ISet newSet = (ISet) cachedSet.copy();

			Cell blockCell = new Cell(newSet, cellOrd, false);
			blockCells.add(blockCell);
		}
		
		// Track number of hits.
		trackCacheHitMetrics(cachedResults.size());
		
		// The non-degenerate set indexes filled in by the storage let the block map the cells back
		// to its context.
		Block retBlock = new Block(interpreterContext, blockCells, intNonDegenSets);
		ExpressionCacheResult cacheResult = new ExpressionCacheResult(retBlock, contextTuplesNotCached);
		
		return cacheResult;
	}
	
	private static void trackCacheHitMetrics (int numCachedResults) {
		
		// Hit counts are recorded only when a test tracker is present for the current thread.
		TestEnvironmentOptions.TestHitCountTracker thct = TestEnvironmentOptions.TestHitCountTracker.current();
		if (thct != null) {
			thct.getExpressionCacheListener().incrementHits(numCachedResults);
		}
	}
	
	
	/**
	 * Retrieves the initial default and tuplevalue settings from the cube level expression cache then returns the
	 * tuples that were not found in the cube level cache. This method does not retrieve new tuples.
	 * 
	 * @param node
	 * @param cube
	 * @param fetchSet
	 * @throws InterpreterException 
	 */
	public static ISet getTuplesNotCached(XQEBaseQueryNode node, Cube cube, ISet fetchSet) throws InterpreterException {
		
		IBlockTupleStorage blockStorage = cube.getBlockTupleStorage();
		if (blockStorage == null) {
			return fetchSet;
		}
		
		if (node == null) {
			return fetchSet;
		}

		RequestEnvironment reqEnv = (RequestEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment();
		CubeRequestMetrics reqMetrics = reqEnv.getRequestMetrics().getCubeMetrics(cube);
		HighPrecisionStopWatch timer = new HighPrecisionStopWatch(true);
		
		String expStr = node.dumpToString(false);
		if (expStr.length() == 0) {
			reqMetrics.addExpressionCacheRequest(timer.getElapsedTimeInMilliseconds(), false);
			return fetchSet;
		}

		List<TupleValue> cachedResults = new ArrayList<TupleValue>();
		ArrayListInt intNonDegenSets = new ArrayListInt();
		Value defaultValue = DataValueFactory.createObjectValue();
		defaultValue.setNull();
		// look up the default value and tuple values in the cube cache level
		ISet contextTuplesNotCached = blockStorage.getTupleValues(expStr, fetchSet, cachedResults, defaultValue, intNonDegenSets);	
		
		if (!defaultValue.isNull()) {
			// If a default value is found, return it, don't use the intNonDegenSets
			reqMetrics.addExpressionCacheRequest(timer.getElapsedTimeInMilliseconds(), true);
			// A default value answers every tuple, so an empty set means nothing remains to fetch.
			return new Set(new Tuple[0]);	// Empty set
		}

		// update metrics
		reqMetrics.addExpressionCacheRequest(timer.getElapsedTimeInMilliseconds(), (contextTuplesNotCached.size() > 0));
		
		// Return the tuples not cached, else an empty set if all of the tuples were cache hits
		if (contextTuplesNotCached.size() > 0) {
			return contextTuplesNotCached;
		}
		
		return new Set(new Tuple[0]);
	}

	
	/**
	 * Returns array of integers where element i represents the position of the corresponding hierarchy
	 * in 'set'.  This is used for mapping the set to the cube cache.  
	 * 
	 * @param cube
	 * @param set
	 * @return the hierarchy map, or null if not every set hierarchy is a cube hierarchy
	 */
	private static int[] mapSetToCubeHierarchies(ICube cube, ISet set) {
		
		List<IHierarchy> setHierarchies = Arrays.asList(set.getHierarchies());
		List<IHierarchy> cubeHierarchies = ((Cube) cube).getHierarchies();
		int[] hierarchyMap = new int[setHierarchies.size()];
		int mapIdx = 0;
		for (int i = 0; i < cubeHierarchies.size(); i++) {
			// The map is filled in cube order: entry k is the set position of the k-th cube
			// hierarchy that the set uses.
			int setHierIdx = setHierarchies.indexOf(cubeHierarchies.get(i));
			if (setHierIdx != -1) {
				hierarchyMap[mapIdx++] = setHierIdx;
			}
		}
		// Fewer matches than set hierarchies means at least one set hierarchy is not in the cube.
		// A hierarchy listed twice in the set also gives fewer matches, since indexOf finds only
		// its first position.
		if (mapIdx < hierarchyMap.length) {
			return null;	// Set contains at least one hierarchy that the cube does not know about.
		}
		return hierarchyMap;
	}
	
	public static boolean getExpressionCacheEnabled()
	{
		return multiRequestContext.fetchBooleanConfiguration(CONFIG_EXPRESSIONCACHE_ENABLED, DEFAULT_EXPRESSIONCACHE_ENABLED);
	}
	
	public static void setExpressionCacheEnabled(boolean enabled)
	{
		multiRequestContext.getXQEConfiguration().setProperty(CONFIG_EXPRESSIONCACHE_ENABLED, String.valueOf(enabled));
	}

}
