package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeIndex;
import com.norbevia.xqe.ast.XQEQueryNodeCheckSum;
import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.trace.TraceLogManager;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.FileHandler;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.pool.XQEIntegerPoolForNodeType;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

/**
 * This class provides the central execution control for the transformation-based
 * query planning engine. 
 */
public final class QTETransformationEngine {

	//Trace flags
	public static final int TRACE_QUERY_NODE_CHANGES              = 0x0100; // trace the query after each node change
	public static final int TRACE_QUERY_EXECUTION                 = 0x0200; // trace query execution
	public static final int TRACE_ITERATOR_PROFILING              = 0x0400; // trace iterator profiling
	public static final int TRACE_COMPLEX_NODE_PROPERTIES         = 0x0040; // trace complex node properties (i.e. axis step disjoint node tests)
	public static final int TRACE_RUNTREE                         = 0x0080; // trace run-tree (primarily for iterator implementor)
	public static final int TRACE_RUNTREE_EXECUTION               = 0x0800; // trace run-tree execution
	public static final int TRACE_QUERY_PLANNING           		  = 0x0001; // trace query planning
	public static final int TRACE_WHY_TRANSFORMATION_APPLIED      = 0x0002; // trace why a transformation applied
	public static final int TRACE_WHY_TRANSFORMATION_NOT_APPLIED  = 0x0004; // trace why a transformation did not apply
	public static final int TRACE_TREE_AFTER_TRANSFORMATION       = 0x0008; // trace the tree after a transformation applies

	public static final Integer DUMMY_NODEID						= -1;	//Dummy node id used for nodes that have not been added to the query (i.e. predicates)
	
	private static final String STRING_QUERY = "query";
	private static final String STRING_PASS = "pass";
	private static final String STRING_PASS_NAME = "passName";
	private static final String STRING_PASS_NUMBER = "passNumber";
	private static final String STRING_N_TRANSFORMS_APPLIED = "nTransformsApplied";
	public static final String STRING_NAME = "name";
	public static final String STRING_NODE_TYPE = "nodeType";
	private static final String STRING_CHECKSUM_FILE_NAME = "CheckSum-";
	private static final String STRING_XQE_RANDOMIZE_TRANSFORMATIONS = "_XQE_RANDOMIZE_TRANSFORMATIONS";
	private static QTETransformationEngine instance = new QTETransformationEngine();

	//Default values for the query planning limits
	private static final int DEFAULT_QUERY_NODE_MULTIPLIER_LIMIT                  = 0;
	private static final int DEFAULT_QUERY_PLANNING_TIME_LIMIT                    = 0;

	//Map of nodes that have been transformed during the current planning pass
	//Map is from Integer node id to List of QTETransformations applied to the node
	private Map<Integer, List<QTETransformation>> mNodesTransformedInCurrentPass = null;

	private AbstractTransformationLibraryManager libraryManager;
	
	public static QTETransformationEngine getInstance() {
		return instance;
	}
	
	private QTETransformationEngine() {
		// introduced to enforce singleton behaviour
	}
	
	/**
	 * @param theLibraryManager the libraryManager to set
	 */
	public void setTransformationLibrary(AbstractTransformationLibraryManager theLibraryManager) {
		this.libraryManager = theLibraryManager;
	}

	/**
	 * This is the central driver of query transformations. All passes are run in number order; the
	 * subset of transformations to apply is dictated by the pass number, and the transformations of a
	 * pass are applied in iterations until an iteration applies none.
	 * 
	 * @param root The root node of the query tree to be transformed
	 * @param environment The query planning environment object which is used to share information across transformations
	 * 
	 * @return Always true.
	 * 
	 * @throws QTEEngineException
	 * @throws XQETransformationRuntimeException
	 */
	public boolean applyTransformations(
			IXQEQueryNode root, 
			PlanningEnvironment environment) 
				throws QTEEngineException, XQETransformationRuntimeException {
		initializeTransformationEnvironment(root, environment);
		
		environment.resetTreeHasBeenModified();
		boolean status = true;

		//Enable tracing and trace out each query after the completion of a pass iteration that 
		//resulted in transformations being applied
		XQETrace trace = environment.getTrace();
		boolean queryTracing = isAnyTrackingEnabled(trace);
		
		if(queryTracing) {
			beginTracingQueryTransformations(environment, trace);
			traceInitialQuery(root, trace);
		}
		//Track the current trace writer so it can be reset once transformations are done, if required
		Writer planningTraceWriter = environment.getCurrentTraceWriter();

		try {
			if ( libraryManager == null ) libraryManager = TransformationLibraryManager.getInstance(); 
			//Exhaust all transformation passes in number order
			int maxPassNumber = libraryManager.getMaximumPassNumber();
			
			boolean calculatedMaximumNumberOfNodes = false;
			QTEPassTransformations passTransformations = null;
			long startTime = System.currentTimeMillis();
			XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			boolean logCheckSumBeforeEachPass = configuration.getBooleanProperty("queryPlanning.logCheckSumBeforeEachPass[@enabled]", false);
			for(int passNumber = 0; passNumber <= maxPassNumber; passNumber++) {
				if( queryTracing ) {
					tracePassNumber (trace, passNumber, environment);
				}
				
				if (logCheckSumBeforeEachPass) {
					XQEQueryNodeCheckSum checkSum = (XQEQueryNodeCheckSum)root.getCheckSum();
					String xqeLogsFolder = configuration.getXqeLogsDirectory();
					//Create file name
					StringBuffer checkSumFileName = new StringBuffer(xqeLogsFolder);
					checkSumFileName.append(File.separator).append(STRING_CHECKSUM_FILE_NAME);
					// Adding 1000 then dropping the first digit pads the pass number to three
					// digits, e.g. pass 7 gives "1007" and then "007", so the files sort in pass
					// order. From pass 1000 on, the name has four digits.
					int magicNumber = 1000;  //magic number to pad pass with 0's
					String sPassNumber = new Integer(magicNumber+passNumber).toString();
					// substring(1) drops the leading digit that the 1000 offset added.
					checkSumFileName.append(sPassNumber.substring(1));
					checkSumFileName.append(".xml");
					//Delete file first
					FileHandler.deleteFile(checkSumFileName.toString());
					XMLWriter xmlWriter = FileHandler.createXMLWriterToFile(checkSumFileName.toString());  
					checkSum.toXMLString(xmlWriter);
					xmlWriter.flush();
				}

				//Track the number of transforms applied in a pass
				int numTransformsAppliedPerPass = 0;

				trace.beginElement(QTETransformationEngine.TRACE_QUERY_PLANNING, STRING_PASS, QTETransformationEngine.DUMMY_NODEID);
	
				trace.attribute(QTETransformationEngine.TRACE_QUERY_PLANNING, QTETransformationEngine.STRING_PASS_NUMBER, passNumber);

				try {	
					passTransformations = libraryManager.getTransformations(passNumber);
					if ( (passTransformations != null) && passTransformations.targetNodeExists(environment.getNodeIndex()) ) {
						//Trace which transformation libraries implement this pass
						traceLibrariesAssociatedWithPass (trace, passNumber);
						
						//Initialize list of nodes transformed in current pass. This list is used,
						//when the check is enabled, so that a transformation can be applied at most
						//once to a node in the same pass.
						initializeListOfTransformedNodesInCurrentPass(environment);
						
						// Exhaust the pass specific transformations in the specified order.
						int numTransformsAppliedPerIteration = -1;
						int iteration = 0;
						// The first value is -1 so the loop always runs at least once. The pass
						// ends only after an iteration that applies no transformation.
						while ( 0 != numTransformsAppliedPerIteration ) {
		
							// The node limit is computed once per call to applyTransformations,
							// from the size of the first non-empty tree. Every later iteration in
							// every pass is checked against that same limit.
							if (calculatedMaximumNumberOfNodes) {
								checkThatMaximumNumberOfNodesNotExceeded(environment);
							} else if ( treeActuallyContainsNodes (environment) ) {
								calculatedMaximumNumberOfNodes = true;
								// This is the node count times the multiplier. For example, 200
								// nodes with a multiplier of 5 gives a limit of 1000, and a
								// multiplier of 0 gives 0, which turns the check off.
								environment.setMaximumNumberOfNodesInQueryTree(calculateMaximumNumberOfNodesInQueryTree (environment));
							}
							
							// This runs before every iteration, so a time limit can stop planning
							// between iterations, but never in the middle of one.
							checkIfQueryPlanningLimitExceeded (environment, startTime);
							trace.beginElement(QTETransformationEngine.TRACE_QUERY_PLANNING, "passIteration", QTETransformationEngine.DUMMY_NODEID);
							trace.attribute(QTETransformationEngine.TRACE_QUERY_PLANNING, "iteration", iteration);
							// The finally block closes the passIteration element even when an
							// iteration throws, so the trace stays well formed.
							try {
								numTransformsAppliedPerIteration = transformationIteration (passNumber, iteration, environment);
								numTransformsAppliedPerPass += numTransformsAppliedPerIteration;
							} finally {
								if ((trace.getTraceLevel() & QTETransformationEngine.TRACE_QUERY_PLANNING) != 0){
									trace.property(QTETransformationEngine.TRACE_QUERY_PLANNING, STRING_N_TRANSFORMS_APPLIED, numTransformsAppliedPerIteration);
									if ( 0 != numTransformsAppliedPerIteration ) {
										trace.beginElement(STRING_QUERY, QTETransformationEngine.DUMMY_NODEID);
										root.dump(trace);
										trace.endElement();
									}
								}
								trace.endElement(QTETransformationEngine.TRACE_QUERY_PLANNING);
							}
							iteration++;
						}
					}
				} finally {
					trace.property(QTETransformationEngine.TRACE_QUERY_PLANNING, STRING_N_TRANSFORMS_APPLIED, numTransformsAppliedPerPass);
					trace.endElement(QTETransformationEngine.TRACE_QUERY_PLANNING);
					trace.flush();
					// passTransformations still holds the previous pass's value when
					// getTransformations returns null on a later pass. This test is therefore only
					// true while no pass so far has had transformations.
					if ( passTransformations == null ) {
						trace.deleteDeferredTraceStatements();
					}
				}
			}
		} finally {
			// The writer that was active before the first pass is put back, replacing the per-pass
			// writer set by tracePassNumber.
			if (planningTraceWriter != null) {
				setCurrentTraceWriter( trace, environment, planningTraceWriter);
			}
			if (queryTracing) {
				traceFinalQuery(root, trace);
				endTracingQueryTransformations(trace);
				// The trace is closed only when no later stage (run-tree, execution or profiling)
				// is going to write to it.
				if (!QueryEngineLoggingUtils.isRuntreeLoggingEnabled(trace)
					&& !QueryEngineLoggingUtils.isExecutionLoggingEnabled(trace)
					&& !QueryEngineLoggingUtils.isProfilingEnabled(trace)) {
					TraceLogManager.getInstance().closeTrace(environment.getRequestEnvironment());
				}
			}
		}
		// This is reached only when every pass finished without an exception, so the lineage built
		// in initializeTransformationEnvironment is not released on failure.
		environment.releaseQueryLineage();
		return status;
	}
	
	/**
	   Reads configuration information and stores it on the planning environment.
    */

	/*In order to keep regression testable, if the planning environment is explicitly set in the tests then we still need to
	  set the parameters in the environment. So, we always load the randomization information but not always the rest.
	*/
	private void loadRandomizeConfigurationSettings(PlanningEnvironment environment, XQEConfiguration configuration) {
		boolean randomizeTransforms = configuration.getBooleanProperty("queryPlanning.randomizeTransformations[@enabled]", false);
		
		Map<String, String> envVars = System.getenv();
		// Either the environment variable set to "Y" (in any case) or the configuration flag turns
		// randomization on.
		if((envVars.containsKey(STRING_XQE_RANDOMIZE_TRANSFORMATIONS)
			&& envVars.get(STRING_XQE_RANDOMIZE_TRANSFORMATIONS).equalsIgnoreCase("Y"))
			|| randomizeTransforms == true) {
			environment.setRandomizeTransformations(true);
			RequestEnvironment reqEnv = environment.getRequestEnvironment();
			// A seed already on the request is reused, so one request gets the same random order
			// every time it is planned.
			if(!reqEnv.isRandomSeedSet()) {
				//First check if a seed is specified in the config file.
				int newRandomSeed = configuration.getIntProperty("queryPlanning.randomizeTransformations[@seed]", 0);
				// A configured seed of 0 means "not set", so a fresh seed is drawn. Because of
				// this, 0 can never be used as a fixed seed from configuration.
				if (newRandomSeed == 0) {
					Random seedGenerator = new Random();
					newRandomSeed = seedGenerator.nextInt();
				}
				reqEnv.setRandomSeed(newRandomSeed);
			}
			// The generator is rebuilt from the stored seed, so the order of the run can be
			// reproduced from the seed written to the trace.
			environment.setRandom(new Random(reqEnv.getRandomSeed()));
		} else {
			environment.setRandomizeTransformations(false);
		}
	}

	private void loadQueryPlanningConfigurationSettings(PlanningEnvironment environment, XQEConfiguration configuration) {
		// the caller is telling us not to load the configuration information
		if(!environment.getLoadingOfConfigurationInformation()) {
			return;
		}
		int queryPlanningTimeLimit = configuration.getIntProperty("queryPlanning.queryPlanningTimeLimit[@value]", DEFAULT_QUERY_PLANNING_TIME_LIMIT);
		environment.setQueryPlanningTimeLimit(queryPlanningTimeLimit);
		
		int queryNodeMultiplierLimit =  configuration.getIntProperty("queryPlanning.queryNodeMultiplierLimit[@value]", DEFAULT_QUERY_NODE_MULTIPLIER_LIMIT);
		environment.setQueryNodeMultiplierLimit(queryNodeMultiplierLimit);

		boolean enabled = configuration.getBooleanProperty("queryPlanning.checkTransformationAppliedTwice[@value]", false);
		// 0 enables the check for a transformation applied twice to a node in the same pass, 1 disables it
		if(enabled) {
			environment.setCheckTransformationAppliedTwiceToNodeInSamePass(0);
		} else {
			environment.setCheckTransformationAppliedTwiceToNodeInSamePass(1);
		}
	}

	private void loadConfigurationInformation(PlanningEnvironment environment) {
		XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		// With no configuration, randomization settings are not loaded either.
		if(configuration == null) {
			return;
		}
		
		loadRandomizeConfigurationSettings(environment, configuration);
		loadQueryPlanningConfigurationSettings(environment, configuration);
	}

	/**
	 * This method represents one iteration in the application of the set of transformations
	 * defined by a pass. 
	 * 
	 * @param passNumber The number of the planning pass
	 * @param iterationNumber The number of the iteration for this pass
	 * @param environment The foundation object of the transformation engine 
	 * @return An integer representing the total number of transformations applied
	 */
	private int transformationIteration(int passNumber, int iterationNumber, PlanningEnvironment environment) {
		int numTransformsApplied = 0;
		CancelManager cancelManager = environment.getExecutionEnvironment().getCancelManager();
		QTEPassTransformations passTransformations = libraryManager.getTransformations(passNumber);

		// In each iteration, top-down runs first, then bottom-up, then indexed. The counts from
		// all three are added together.
		if (passTransformations.getContainsTopDownTransformations()) {
			numTransformsApplied += applyTopDownTransformations (passTransformations, environment, iterationNumber);
		}
		if (passTransformations.getContainsBottomUpTransformations()) {
			numTransformsApplied += applyBottomUpTransformations (passTransformations, environment, iterationNumber);
		}
		if (passTransformations.getContainsIndexedTransformations()) {
			numTransformsApplied += applyIndexedTransformations (passTransformations, environment, iterationNumber);
		}
				
		// Cancellation is also checked here, after all modes have run, so an iteration in which
		// nothing applied still reacts to a cancel.
		if ( cancelManager.isRequestCancelled() )
			throw new OperationCanceledException();
		return numTransformsApplied;
	}

	private int applyIndexedTransformations(
			QTEPassTransformations passTransformations, 
			PlanningEnvironment environment, int iterationNumber) {
		int numTransformsApplied = 0;
		if (passTransformations.getTransformationMap() == null) { return numTransformsApplied; }
		
		CancelManager cancelManager = environment.getExecutionEnvironment().getCancelManager();
		XQENodeIndex nodeIndex = environment.getNodeIndex();
		// Apply indexed transformations
		Iterator<Map.Entry<Integer, List<QTETransformation>>> transformIterator = null;
		if(environment.getRandomizeTransformations()) {
			transformIterator = randomizeTransformations(passTransformations.getTransformationMap(), environment);
		} else {
			transformIterator = passTransformations.getTransformationMap().entrySet().iterator();
		}
		while (transformIterator.hasNext()) {
			Map.Entry<Integer, List<QTETransformation>> transformEntry = transformIterator.next();
			int key = transformEntry.getKey();
			IXQEQueryNode [] nodes = null;
			if(environment.getRandomizeTransformations()) {
				// randomizeNodes returns null for an empty array, so the continue below covers
				// both missing and empty node types.
				nodes = randomizeNodes(nodeIndex.getNodesByType(key), environment);
			} else {
				nodes = nodeIndex.getNodesByType(key);
			}
			if ( nodes == null ) continue;
			for (IXQEQueryNode node : nodes) {
				//Check if the node is still alive and if so apply transformations.
				if(nodeIndex.getNodeByID(node.getId()) != null) {
					if ( applyApplicableTransformation ( passTransformations, node, iterationNumber, QTETransformation.Mode.INDEXED, environment ) ) {
						numTransformsApplied++;
						numTransformsApplied += applyLockedNodeTransformations(passTransformations, iterationNumber, environment);
						if (cancelManager.isRequestCancelled())
							throw new OperationCanceledException();
					}

				}
			}
		}

		return numTransformsApplied;
	}

	private Iterator<Map.Entry<Integer, List<QTETransformation>>> randomizeTransformations(Map<Integer, List<QTETransformation>> transformationMap,
			PlanningEnvironment environment) {
		// Every slot starts as null so that filled slots can be found. Each entry goes into a
		// random free slot, which gives a random permutation.
		List<Map.Entry<Integer, List<QTETransformation>>> transformList = new ArrayList<Map.Entry<Integer,List<QTETransformation>>>(transformationMap.size());
		Iterator<Map.Entry<Integer, List<QTETransformation>>> transformIterator = transformationMap.entrySet().iterator();
		for(int i = 0; i < transformationMap.size(); i++) {
			transformList.add(null);
		}
		while (transformIterator.hasNext()) {
			int index = 0;
			// Indices are drawn until a free slot comes up. The last entry can take many draws,
			// because only one slot is left open.
			do {
				index = environment.getRandom().nextInt();
				//Just in case the random number generator some how returns a negative number.
				if(index < 0) {
					// Integer.MIN_VALUE stays negative after negation. Its remainder is then
					// negative or zero, and a negative value would make get(index) throw.
					index = -index;
				}
				// The remainder maps the draw into 0..size-1. For example, 17 with 5 entries gives
				// slot 2.
				index = index % transformationMap.size();
			} while(transformList.get(index) != null);
			transformList.set(index, transformIterator.next());
		}
		return transformList.iterator();
	}

	private IXQEQueryNode[] randomizeNodes(IXQEQueryNode[] nodes, PlanningEnvironment environment) {
		// An empty array gives null, and the caller skips null.
		if ((nodes == null) || (nodes.length == 0)) return null;
		IXQEQueryNode[] newNodes = new IXQEQueryNode[nodes.length];
		for(int i = 0; i < nodes.length; i++) {
			int index = 0;
			do {
				index = environment.getRandom().nextInt();
				//Just in case the random number generator some how returns a negative number.
				if(index < 0) {
					// The same negation caveat as in randomizeTransformations applies to
					// Integer.MIN_VALUE.
					index = -index;
				}
				index = index % nodes.length;
			} while(newNodes[index] != null);
			newNodes[index] = nodes[i];
		}
		
		return newNodes;
	}

	/**
	 * Apply all transformations for the given pass in the top-down mode.
	 * 
	 * @param passTransformations
	 * @param environment
	 * @param iterationNumber
	 * @return An integer representing the total number of transformations applied.
	 */
	private int applyTopDownTransformations(
			QTEPassTransformations passTransformations, 
			PlanningEnvironment environment,
			int iterationNumber) {
		if (passTransformations.getTransformationMap() == null) { return 0; }
		return applyTopDownTransformations(
				environment.getRoot(), 
				passTransformations, 
				iterationNumber, 
				QTETransformation.Mode.TOP_DOWN, 
				0,
				environment);
	}
	
	/**
	 * Apply all transformations for the given pass in the bottom-up mode.
	 * 
	 * @param passTransformations
	 * @param environment
	 * @param iterationNumber
	 * @return An integer representing the total number of transformations applied.
	 */
	private int applyBottomUpTransformations (
			QTEPassTransformations passTransformations, 
			PlanningEnvironment environment, 
			int iterationNumber) {
		if (passTransformations.getTransformationMap() == null) return 0;
		return applyBottomUpTransformations (
				environment.getRoot(), 
				passTransformations, 
				iterationNumber, 
				QTETransformation.Mode.BOTTOM_UP, 
				0,
				environment);
	}
	
	/**
	 * The approach for applying transformations in bottom up mode is recursive. The transformations
	 * are first applied to the children of the node, and then an attempt is made to apply a
	 * transformation to the node itself.
	 * 
	 * @param ascendant - the root of the tree to which the transformations are to be applied
	 * @param passTransformations - the transformations to be applied
	 * @param iterationNumber - the iteration number within the pass which is being executed
	 * @param mode - the application mode whether this be bottom up, top-down, or indexed
	 * @param numTransformsApplied - the number of transformations applied thus far.
	 * @param environment - the planning environment
	 * 
	 * @return The total number of transformations applied at this point
	 */
	private int applyBottomUpTransformations (
			IXQEQueryNode ascendant,
			QTEPassTransformations passTransformations,
			int iterationNumber,
			QTETransformation.Mode mode,
			int numTransformsApplied,
			PlanningEnvironment environment) {
		
		CancelManager cancelManager = environment.getExecutionEnvironment().getCancelManager();

		// try to apply a defined transformation to the input ascendant's descendants. The input parm numTransformsApplied
		// tracks the number of all transformations regardless of the associated node type. 
		for (IXQEQueryNode descendant : ascendant.getChildren() ) {
			numTransformsApplied = applyBottomUpTransformations(
					descendant,
					passTransformations,
					iterationNumber,
					mode, 
					numTransformsApplied,
					environment);
		}

		// The node is tried only after all its children have been visited. If a child
		// transformation replaced this node, it is still tried here, because the node object was
		// taken before the loop.
		if ( applyApplicableTransformation (passTransformations, ascendant, iterationNumber, mode, environment) ) {
			numTransformsApplied++;
			numTransformsApplied += applyLockedNodeTransformations(passTransformations, iterationNumber, environment);
			if ( cancelManager.isRequestCancelled() )
				throw new OperationCanceledException();
		}

		return numTransformsApplied;
	}
	
	
	/**
	 * Applies transformations in top down mode. The tree is walked depth first without recursion:
	 * a node with more than one child is kept on a stack together with the index of its next child
	 * still to be visited. An ascendant on the stack that has been removed from the node index is
	 * skipped unless it is an axis step.
	 * <p>
	 * After a transformation applies to a node, the walk continues as follows:
	 * 1 - if the node is still in the index and its parent still has the same number of children,
	 * 		the walk goes on with the node's children, or first with the node that has replaced it at the same position.
	 * 2 - otherwise, if the next sibling has moved into the node's position, the sibling is transformed next.
	 * 3 - otherwise the rest of the branch is abandoned and the walk resumes from the stack, unless the node
	 * 		has no parent.
	 * 
	 * @param node - root of the tree to which the transformations are to be applied.
	 * @param passTransformations - list of transformations.
	 * @param iterationNumber - current iteration number for the given pass.
	 * @param mode - mode of transformations applied.
	 * @param numTransformsApplied - number of transformations applied so far.
	 * @param environment - the planning environment.
	 * 
	 * @return The total number of transformations applied at this point
	 */
	private int applyTopDownTransformations(
			IXQEQueryNode node,
			QTEPassTransformations passTransformations,
			int iterationNumber,
			QTETransformation.Mode mode, 
			int numTransformsApplied, 
			PlanningEnvironment environment) {
		
		CancelManager cancelManager = environment.getExecutionEnvironment().getCancelManager();

		// Each Pair holds an ascendant and the index of its next unvisited child. The index starts
		// at 1 because child 0 is followed directly.
		Stack<Pair> plannedAscendants = new Stack<Pair>();
		IXQEQueryNode currentAscendant = null;
		// set the next node to transform as the root.
		IXQEQueryNode root = node;
		boolean nodeChanged = true;
		XQENodeIndex nodeIndex = environment.getNodeIndex();

		int numChildren = 0;
		// The outer loop runs until the root has been handled and no ascendant with pending
		// children remains.
		while((plannedAscendants.isEmpty() == false) || root != null) {
			IXQEQueryNode nodeToPlan = null;
			// avoid starting a loop in the middle
			if(root != null) {
				nodeToPlan = root;
				root = null;
			} else {
				// get the next ascendant with pending children from the stack
				Pair pair = plannedAscendants.lastElement();
				// get the current ascendant
				currentAscendant = (IXQEQueryNode) pair.getFirst();
				// skip ascendants that have been removed from the index, except axis steps (node type 101002)
				if((nodeIndex.getNodeByID(currentAscendant.getId()) == null) && (currentAscendant.getType() != 101002)) {
					plannedAscendants.pop();
					continue;
				}
				// the second element of the pair represents the index of the child we are looking at for the
				// ascendant.
				int pendingChildIndex = ((Integer) pair.getSecond()).intValue();

				// Children are read by position at this moment, so children added or removed since
				// the push move what is visited next.
				if(pendingChildIndex < currentAscendant.getNumberChildren()) {
					nodeToPlan = currentAscendant.getChild(pendingChildIndex);
				} 
				// indicate that we've considered the descendant and go to the next pending descendant if any.
				pendingChildIndex++;
				// The index is advanced before the child is planned, so the next pop of this pair
				// moves on to the following child.
				pair.setSecond(XQEIntegerPool.getInteger(pendingChildIndex));
				// If there are no more pending children then pop this ascendant off the list of 
				// ascendants that have children pending and go onto the next ascendant with
				// pending descendants.
				if(nodeToPlan == null) {
					plannedAscendants.pop();
					continue;
				}
			}
			
			while(nodeToPlan != null) {
				nodeChanged = true;
				// The parent, position and child count are taken before transforming, and the
				// checks below compare against them.
				IXQEQueryNode currentParent = nodeToPlan.getParent();
				int nodeToPlanPosition = 0;
				if(currentParent != null) {
					numChildren = currentParent.getNumberChildren();
					nodeToPlanPosition = currentParent.getPositionOfChild(nodeToPlan);
				}

				// apply a transformation to a node until no more are applicable
				while(nodeChanged) {
					// Save the next sibling first because it might be transformed to something completely different.
					IXQEQueryNode nextSibling = null;
					// The next sibling is saved before the transformation so that the walk can
					// follow it if it moves into this node's position.
					int nextChildPosition = nodeToPlanPosition + 1;
					if((currentParent != null) && (nextChildPosition < currentParent.getNumberChildren())) {
						nextSibling = currentParent.getChild(nextChildPosition);
					}
					if ( applyApplicableTransformation (passTransformations, nodeToPlan, iterationNumber, mode, environment) ) {
						numTransformsApplied++;
						numTransformsApplied += applyLockedNodeTransformations(passTransformations, iterationNumber, environment);
						if ( cancelManager.isRequestCancelled() )
							throw new OperationCanceledException();
						// Is the node still in the tree and does its parent still have the same number of children?
						if((nodeIndex.getNodeByID(nodeToPlan.getId()) != null)
								&& (currentParent != null) && (currentParent.getNumberChildren() == numChildren)) {
							// It is possible that the transformation has replaced the node by another object.
							// If there has been a replacement then make sure we start transforming that one instead.
							if(currentParent.getChild(nodeToPlanPosition) == nodeToPlan) {
								nodeChanged = false;
							} else {
								nodeToPlan = currentParent.getChild(nodeToPlanPosition);
							}
						} else if((nextSibling != null) 
								&& (currentParent != null) 
								&& ((nodeIndex.getNodeByID(currentParent.getId()) != null) || (currentParent.getType() == 101002))
								&& (nodeToPlanPosition < currentParent.getNumberChildren())
								&& nextSibling.equals(currentParent.getChild(nodeToPlanPosition))) {
							// the next sibling has moved into the position of the node, so transform it next.
							nodeToPlan = nextSibling;
						} else {
							nodeChanged = false;
							// We didn't manage to find the next sibling.
							if(currentParent != null) {
								nodeToPlan = null;
							}
						}
						// The node limit is rechecked after every applied transformation, because
						// one top-down visit can apply many.
						checkThatMaximumNumberOfNodesNotExceeded(environment);
					} else {
						nodeChanged = false;
					}
				}
				// this branch was abandoned, so continue with the next ascendant on the pending children stack.
				if(nodeToPlan == null) {
					// nodeToPlan is null here, so this continue leaves the inner while and goes
					// back to the stack.
					continue;
				}
				// Remember nodes with more than one child so that the remaining children are
				// visited after the first child's subtree.
				if(nodeToPlan.getNumberChildren() > 1) {
					// Only nodes with two or more children are pushed. Single-child chains are
					// followed without using the stack.
					plannedAscendants.push(new Pair(nodeToPlan, new Integer(1)));
				}
				if(nodeToPlan.getNumberChildren() == 0) {
					nodeToPlan = null;
					continue;
				}
				else {
					nodeToPlan = nodeToPlan.getChild(0);
				}
			}
		}
		return numTransformsApplied;
	}
	
	/**
	 * Apply to the current query plan all remaining transformations defined for the nodes tagged as locked.
	 * <p>
	 * This method is called right after a transformation has been applied, so the transformations associated
	 * to the locked node type are tried before any further transformations of the pass.
	 * 
	 * @param passTransformations
	 * @param iterationNumber
	 * @param environment
	 * @return 
	 * int The total number of transformations applied.
	 * @throws QTEEngineException
	 */
	private int applyLockedNodeTransformations (
			QTEPassTransformations passTransformations, 
			int iterationNumber,
			PlanningEnvironment environment)
			throws QTEEngineException {
		
		int numTransformsApplied = 0;
		// Locked planning has to be enabled by a transformation beforehand. The finally block
		// below disables it again, so it covers only one call.
		if ( !environment.getLockNodeQueryPlanningEnabled() ) return numTransformsApplied;
		
		int lockNodeType = environment.getLockNodeType();
		
		XQETrace trace = environment.getTrace();
		trace.beginElement(QTETransformationEngine.TRACE_QUERY_PLANNING, "transformationGroup", QTETransformationEngine.DUMMY_NODEID);
		trace.attribute(QTETransformationEngine.TRACE_QUERY_PLANNING, QTETransformationEngine.STRING_NODE_TYPE, lockNodeType);

		try {
			// Apply here those transformations that are defined for the locked node type.
			IXQEQueryNode[] nodes = environment.getRoot().getDescendantsOfType(lockNodeType, true);
			// getDescendantsOfType is assumed to return an empty array rather than null here.
			if ( nodes.length != 0 ) {
				Integer key = Integer.valueOf(lockNodeType);
				List<QTETransformation> transformList = constructTransformationList(passTransformations, key);
				// It is an error for a locked node type to have no transformations in the current
				// pass, unless no node of that type is present.
				if ( ! transformList.isEmpty() ) {
					// Loop for as long as possible until no more transformations can be applied to the nodes
					while(true) {
						int numTransformsAppliedInSubIterations = 0;
						for(QTETransformation transformation : transformList) {
							// Bottom-up and top-down transformations are not applied here.
							if ( transformation.getMode() == QTETransformation.Mode.BOTTOM_UP
								|| transformation.getMode() == QTETransformation.Mode.TOP_DOWN )
								continue;
							
							for ( int i = 0; i < nodes.length; ++i ) {
								// The node array is only refreshed after a full sweep, so later
								// transformations in the same sweep may be given nodes that have
								// already been changed.
								if (applyTransformation(transformation, nodes[i], environment) ) {
									++numTransformsAppliedInSubIterations;
								}
							}
						}
						if ( numTransformsAppliedInSubIterations == 0 ) {
							break;
						} else {
							numTransformsApplied += numTransformsAppliedInSubIterations;
							// Fetch the nodes again in order to provide up to date nodes for the next
							// sub-iteration
							nodes = environment.getRoot().getDescendantsOfType(lockNodeType, true);
						}
					}
				} else {
					throw new QTEEngineException(
						XQEMessageKeys.QTE_NoApplicableTransformationsForLockedNode, 
						environment.getNodeFactory().getNodeTypeName(lockNodeType));
				}
			}
			return numTransformsApplied;
		} finally {
			// Locked planning is disabled even on an exception, so a failed call never leaves the
			// flag set.
			environment.disableLockNodeQueryPlanning();
			trace.endElement(QTETransformationEngine.TRACE_QUERY_PLANNING);
		}
	}
	
	/**
	 * This method gathers all applicable transformations for the defined node and attempts
	 * to apply these transformations until one applies. The node itself is modifiable by the transformation.
	 * 
	 * @param passTransformations The pass for which transformations are sought.
	 * @param node The target node whose node type is to be matched against defined transformations
	 * @param iterationNumber The number of the iteration on the given pass
	 * @param mode The mode of application
	 * @param planningEnvironment The planning environment
	 * 
	 * @return A boolean value indicating if a transformation was applied to the node
	 */
	private boolean applyApplicableTransformation(
			QTEPassTransformations passTransformations,
			IXQEQueryNode node,
			int iterationNumber,
			QTETransformation.Mode mode, PlanningEnvironment planningEnvironment){
		
		Integer key = XQEIntegerPoolForNodeType.getInteger(node.getType());
		List<QTETransformation> transformList = constructTransformationList(passTransformations, key);
		
		boolean status = false;
		if ( !transformList.isEmpty() ) {
			for(QTETransformation transformation : transformList) {
				// if the transformation is not for the requested mode then skip it
				if ( transformation.getMode() == mode) {
					// If the transformation is to be applied in the initial iteration only of
					// this pass and we are on a later iteration, then proceed to try the next
					// transformation.
					if (transformation.getApplicableIterations() == QTETransformation.ApplicableIterations.INITIAL && iterationNumber > 0) {
						continue;
					}
					// The first transformation that applies ends the search. The others are tried
					// again on the next visit or in the next iteration.
					if ( applyTransformation(transformation, node, planningEnvironment) ) {
						status = true;
						break;
					}
				}
			}
		}
		return status;
	}
	
	/**
	 * Retrieves from the list of transformations for the current pass the subset whose target node type matches
	 * the input node type and returns the equivalent list of QTETransformation objects.
	 * @param passTransformations
	 * @param nodeType
	 * @return
	 * List of QTETransformation matching the node type
	 */
	private List<QTETransformation> constructTransformationList(
			QTEPassTransformations passTransformations,
			int nodeType) {
		return passTransformations.getTransformationsForNodeType ( nodeType );
	}
	
	/**
	 * Attempts to apply a transformation to a node.
	 * 
	 * @param transformation The transformation that could possibly be applied.
	 * @param node The node to which the transformation is to be applied.
 	 * @return
	 * boolean A flag indicating whether the transformation was applied to the node.
	 * @throws QTEEngineException
	 * @throws XQETransformationRuntimeException
	 */
	private boolean applyTransformation(
			QTETransformation transformation, 
			IXQEQueryNode node, 
			PlanningEnvironment environment) {
		
		XQETrace trace = environment.getTrace();
		boolean traceEnabled  = (trace.getTraceLevel() & QTETransformationEngine.TRACE_QUERY_PLANNING) != 0;
		boolean traceTreeAfterTrans = (trace.getTraceLevel() & QTETransformationEngine.TRACE_TREE_AFTER_TRANSFORMATION) != 0;

		if (traceEnabled){
			//Defer tracing WHY a transformation was not applied to the end of tracing this transformation,
			//so as to cut down on intertwining of trace statements.
			if((trace.getTraceLevel() & QTETransformationEngine.TRACE_WHY_TRANSFORMATION_NOT_APPLIED) == 0) {
				trace.deferTracing();
			}

			trace.beginElement("transformation", QTETransformationEngine.DUMMY_NODEID);
			trace.attribute(STRING_NAME, transformation.getName());
			trace.attribute(STRING_NODE_TYPE, node.getType());  //For tracking frequently tried non-applicable transformations. 
			trace.attribute("nodeId", node.getId()); 
			trace.attribute("className", transformation.getClass().getName());
			transformation.dumpSpecificationReferences(trace);
		}
		QTETransformationLibrary transformationLibrary = transformation.getTransformationLibrary();
		boolean passes = false;
		// First check the condition of the transformation library, then the query conditions
		if (transformationLibrary.passesCondition(node, environment, transformation)){
			passes = transformation.passesQueryCondition(node, environment);
		}			

			
		if(passes) {
			// Then check the node condition
			long runTime = System.currentTimeMillis();
			// Only the node condition is timed and recorded, together with whether it passed.
			passes = transformation.passesNodeCondition(node, environment);
			transformation.recordPassTime(passes, System.currentTimeMillis() - runTime);

			if (passes) {
				// If applied, trace the last few statements from the deferred statements
				trace.traceDeferredStatements();
				//Trace the tree operations of the transformation
				trace.beginElement(QTETransformationEngine.TRACE_QUERY_NODE_CHANGES, "treeOperations", QTETransformationEngine.DUMMY_NODEID);
				runTime = System.currentTimeMillis();
				transformation.apply(node, environment);
				transformation.recordApplyTime(System.currentTimeMillis() - runTime);
				transformation.incrementUsage();

				trace.endElement(QTETransformationEngine.TRACE_QUERY_NODE_CHANGES);
				if(traceEnabled && traceTreeAfterTrans) {
					IXQEQueryNode root = environment.getRoot();
					root.dump(trace);
				}
				//Clean up temporary lists of extracted nodes.
				cleanUpUnusedNodes(environment);
				// Make sure that we didn't just apply a no operation transformation. 
				// Throws an exception if it finds that a transformation was applied which had no effect.
				// i.e. transformation applied but nothing changes in the process
				checkForNoOpTransformationBeingApplied (transformation, environment);
				// Record the transformations applied to a node in the same pass
				addNodeToListOfTransformedNodesInCurrentPass (environment, node, transformation);
			}
		}
	
		if(passes == false) {
			//Transform was not applied and WHY transformations not applied is not enabled 
			//so delete the deferred statements.
			if((trace.getTraceLevel() & QTETransformationEngine.TRACE_WHY_TRANSFORMATION_NOT_APPLIED) == 0) {
				trace.deleteDeferredTraceStatements();
				// This early return skips closing the transformation element. That is only
				// balanced because the element was written into the deferred buffer, which is
				// deleted just above.
				return false;
			}

			//Transform was not applied but WHY transformations was enabled.  
			//Trace why the transformation was not applied.
			trace.traceDeferredStatements();
		}

		if(traceEnabled){
			trace.endElement();  //Transformation element closed out here
		}

		return passes;
	}

	private void cleanUpUnusedNodes(PlanningEnvironment environment) {
		environment.cleanListOfExtractedNodes();
	}
	
	/**
	 * Query planning will throw an exception if a transformation is applied that has no effect from the 
	 * original query. i.e. transformation applied but nothing changes in the process
	 *   
	 * @throws QTEEngineException
	 */
	private void checkForNoOpTransformationBeingApplied (QTETransformation transformation, PlanningEnvironment environment) throws QTEEngineException {
		// Ensure the transformation changed the node in some way!
		if ( !environment.getTreeHasBeenModified() ) {
			StringBuffer transfName = new StringBuffer();
			transfName.append(transformation.getTransformationLibrary().getLibraryName());
			transfName.append(" - ");
			transfName.append(transformation.getClass().getSimpleName());
			throw new QTEEngineException(
					XQEMessageKeys.QTE_NoOpTransformation, 
					transfName.toString());
		}
		
		// reset since the tree has been modified already
		environment.resetTreeHasBeenModified();
	}

	/**
	 * Verifies that the nodes in the plan are also present in the node index, to avoid introducing dead nodes
	 * @param planningEnvironment
	 * @param transformation 
	 */
	public void validateTreeAfterTransformationApplied (PlanningEnvironment planningEnvironment, QTETransformation transformation)
	throws QTEEngineException {
		XQENodeIndex nodeIndex = planningEnvironment.getNodeIndex();
		IXQEQueryNode node = planningEnvironment.getRoot();
		int nbrNodes = validateChildrenNodes (node, transformation);
		nodeIndex = planningEnvironment.getNodeIndex();
		// The walk counts the root itself, so the tree count is one more than the index count. For
		// example, a 10-node walk matches an index of 9.
		if ( (nbrNodes - 1) != nodeIndex.getNumberOfNodesInIndex() ) {
			throw new QTEEngineException(
					XQEMessageKeys.QTE_NodeNotAddedToTree, 
					transformation.getClass().toString());
		}
	}
	
	/**
	 * Verifies that every child in the subtree refers back to its parent and counts the nodes of the subtree
	 * @param node
	 * @return
	 * The number of nodes in the subtree, including the node itself
	 * @throws QTEEngineException 
	 */
	private int validateChildrenNodes (IXQEQueryNode node, QTETransformation transformation)
		throws QTEEngineException {
		int nbrNodes=1;
		for (IXQEQueryNode childNode : node.getChildren() ) {
			// An identity check: each child has to point back to this exact parent object.
			if (childNode.getParent() != node) {
				throw new QTEEngineException(
						XQEMessageKeys.QTE_NodeNotAddedToTree, 
						transformation.getClass().toString());
			}
			nbrNodes += validateChildrenNodes(childNode, transformation);
		} 
		return nbrNodes;
	}

	/**
	 * Calculates the limit of nodes in the query tree based upon the number of nodes in the current query tree
	 * and the configured query node multiplier limit.
	 *  
	 */
	private int calculateMaximumNumberOfNodesInQueryTree(PlanningEnvironment environment) {
		//Set the limit of node in the query tree based upon the number of nodes in the current query tree
		return environment.getNodeIndex().getNumberOfNodesInIndex() * environment.getQueryNodeMultiplerLimit();
	}

	/**
	 * Verifies if the current query plan does not exceed the limit of allowable nodes.
	 * A limit of zero or less disables the check.
	 *  
	 * @throws QTEEngineException
	 */
	private void checkThatMaximumNumberOfNodesNotExceeded (PlanningEnvironment environment) throws QTEEngineException {
		int maximumNumberOfNodes = environment.getMaximumNumberOfNodesInQueryTree();
		// A limit of zero or less turns the check off.
		if (maximumNumberOfNodes <= 0) {
			return;
		} 
		
		if (environment.getNodeIndex().getNumberOfNodesInIndex() > maximumNumberOfNodes) {
			throw new QTEEngineException(
					XQEMessageKeys.QTE_MaximumNodesExceeded, 
					new Integer(maximumNumberOfNodes).toString());
		}
	}
	
	/**
	 * Verifies that the node index contains at least one node
	 * @param environment
	 * @return boolean 
	 */
	private boolean treeActuallyContainsNodes (PlanningEnvironment environment) {
		return (environment.getNodeIndex().getNumberOfNodesInIndex() > 0);
	}
	
	/**
	 * Verifies if the time spent trying to calculate an optimal query plan has exceeded the configured
	 * query planning time limit. A limit of zero or less disables the check.
	 *  
	 * @param environment The planning environment to be transmitted between transformations and other components
	 * @param startTime The time when transformation analysis started
	 * 
	 * @throws QTEEngineException
	 */
	private void checkIfQueryPlanningLimitExceeded (PlanningEnvironment environment, long startTime) throws QTEEngineException {
		long currentTime = System.currentTimeMillis();
		// Elapsed time is measured from the start of the first pass. The limit is in the same
		// millisecond units as currentTimeMillis.
		if( environment.getQueryPlanningTimeLimit() > 0 && (currentTime - startTime) > environment.getQueryPlanningTimeLimit() ) {
			throw new QTEEngineException(
					XQEMessageKeys.QTE_PlanningTimeout, 
					new Integer((int)environment.getQueryPlanningTimeLimit()).toString());	
		}
	}

	/**
	 * Verifies if any of the query planning and related tracking functionality is enabled
	 * @return A boolean value indicating if tracking is enabled
	 */
	private boolean isAnyTrackingEnabled(XQETrace trace) {
		return (trace.getTraceLevel() & 
			(QTETransformationEngine.TRACE_QUERY_PLANNING | QTETransformationEngine.TRACE_WHY_TRANSFORMATION_APPLIED | QTETransformationEngine.TRACE_WHY_TRANSFORMATION_NOT_APPLIED)) != 0;
	}

	/**
	 * Prepares the planning environment and loads internal settings and parameters contained in the configuration files.
	 * 
	 * @param root
	 * @param environment
	 * @throws QTEEngineException
	 */
	private void initializeTransformationEnvironment(IXQEQueryNode root, PlanningEnvironment environment) 
		throws QTEEngineException {
		if (root == null) {
			throw new QTEEngineException(XQEMessageKeys.QTE_EmptyQueryTree);
		}
		if (environment == null){
			throw new QTEEngineException(XQEMessageKeys.QTE_NoPlanningEnvironment);
		}
		environment.setRoot(root);
		environment.constructQueryLineage();
		if ((environment.getTrace().getTraceLevel() & QTETransformationEngine.TRACE_QUERY_PLANNING) != 0){
			// Query planning tracing also turns on node-change tracing.
			environment.getTrace().addTraceLevel(QTETransformationEngine.TRACE_QUERY_NODE_CHANGES);
		}
		loadConfigurationInformation(environment);
	}

	private void beginTracingQueryTransformations(PlanningEnvironment environment, XQETrace trace) {
		trace.beginElement("queryTransformations", QTETransformationEngine.DUMMY_NODEID);
		if(environment.getRandomizeTransformations()) {
			trace.attribute("randomSeed", environment.getRequestEnvironment().getRandomSeed());
		}
	}

	/**
	 * Marks the end of the query transformation trace segment 
	 */
	private void endTracingQueryTransformations(XQETrace trace) {
		trace.endElement();
	}
	
	/**
	 * Traces out the initial query before planning starts.
	 */
	private void traceInitialQuery(IXQEQueryNode root, XQETrace trace) {
		if( (trace.getTraceLevel() & QTETransformationEngine.TRACE_QUERY_PLANNING) != 0) {
			trace.beginElement("initialQuery", QTETransformationEngine.DUMMY_NODEID);
			root.dump(trace);
			trace.endElement();
		}
	}

	/**
	 * Traces out the final query after planning has finished 
	 */
	private void traceFinalQuery(IXQEQueryNode root, XQETrace trace) {
		if ( (trace.getTraceLevel() & QTETransformationEngine.TRACE_QUERY_PLANNING) != 0 ) {
			trace.beginElement("finalQuery", QTETransformationEngine.DUMMY_NODEID);
			root.dump(trace);
			trace.endElement();
		}
	}

	/**
	 * Switches tracing to the trace writer of the current pass of transformations 
	 */
	private void tracePassNumber (
			XQETrace trace, 
			int passNumber, 
			PlanningEnvironment environment) {
		Writer passLogWriter = TraceLogManager.getInstance().createPlanningPassTraceWriter(environment.getRequestEnvironment(), passNumber);		
		setCurrentTraceWriter(trace, environment, passLogWriter);
	}
	
	/**
	 * Sets the current trace writer in the PlanningEnvironment object.
	 * @param writer
	 */
	private void setCurrentTraceWriter( 
			XQETrace trace,
			PlanningEnvironment reqEnv, 
			Writer writer) {
		// The previous writer is removed before the new one is added, so only one planning writer
		// is attached at a time.
		trace.removeStream(reqEnv.getCurrentTraceWriter());
		trace.addStream(writer);
		reqEnv.setCurrentTraceWriter(writer);
	}
	/**
	 * Lists the transformation libraries associated with given pass 
	 */
	private void traceLibrariesAssociatedWithPass(XQETrace trace, int passNumber) {
		if((trace.getTraceLevel() & QTETransformationEngine.TRACE_QUERY_PLANNING) == 0) {
			return;
		}
		// The library list is read from the singleton manager and not from libraryManager.
		List<QTETransformationLibrary> libraries = TransformationLibraryManager.getInstance().getPassLibraryMap (passNumber);
		if ( ( libraries == null ) || ( libraries.size() == 0 ) ) {
			return;
		}
		trace.beginElement ("libraries", QTETransformationEngine.DUMMY_NODEID);
		for(QTETransformationLibrary library : libraries) {
			trace.beginElement ("library", QTETransformationEngine.DUMMY_NODEID);
			trace.attribute (STRING_NAME, library.getLibraryName());
			trace.attribute (STRING_PASS_NAME, library.getPassName(passNumber));
			trace.endElement();
		}
		trace.endElement();
	}
	
	private void initializeListOfTransformedNodesInCurrentPass (PlanningEnvironment environment) {
		// Do nothing if check not enabled
		if ( environment.getCheckTransformationAppliedTwiceToNodeInSamePass() != 0 ) {
			return;
		}
		// Initialize
		if ( mNodesTransformedInCurrentPass == null ) {
			// The map is held on the singleton and cleared for each pass, so it is shared by every
			// call made on this instance.
			mNodesTransformedInCurrentPass = new HashMap<Integer, List<QTETransformation>>();	
		} else {
			mNodesTransformedInCurrentPass.clear();
		}
	}
	
	private void addNodeToListOfTransformedNodesInCurrentPass (PlanningEnvironment environment, IXQEQueryNode node, QTETransformation transformation) {
		// Do nothing if check not enabled
		if ( environment.getCheckTransformationAppliedTwiceToNodeInSamePass() != 0 ) {
			return;
		}
		
		List<QTETransformation> list = mNodesTransformedInCurrentPass.get(node.getId());
		if (list == null) {
			list = new ArrayList<QTETransformation>();
			list.add(transformation);
			mNodesTransformedInCurrentPass.put(node.getId(), list);
		} else {
			for (QTETransformation aTransformation : list) {
				// Transformations are compared by identity, so the same transformation object
				// applied twice to one node id in a pass is an error.
				if (aTransformation == transformation) {
					throw new QTEEngineException(
						XQEMessageKeys.QTE_TransformationAppliedTwiceToSameNode
						, transformation.getName()
						, node.getId().toString());
				}
			}
			list.add(transformation);
		}
	}
}
