/*
 * Runs rule-based rewriting over a query tree until no rule applies. applyTransformations prepares
 * the PlanningEnvironment (root, lineage, configuration), then walks pass numbers from 0 up to the
 * library manager's maximum. Each pass repeats iterations until one applies nothing; an iteration
 * runs the pass's top-down, bottom-up and indexed strategies in that order, and every successful
 * rule is followed by a locked-node round. The environment is the shared state: it holds the root,
 * node index, trace, random generator and limits, and node-count and planning-time limits are
 * checked at the start of every iteration. Trace output is nested XML, and statements for rules
 * that fail their conditions are deferred and then discarded.
 */
package com.ibm.cognos.aurora.core.expert.inference;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeIndex;
import com.ibm.cognos.aurora.core.expert.bibusservice.RequestEnvironment;
import com.ibm.cognos.aurora.core.expert.config.ServiceEnumeration;
import com.ibm.cognos.aurora.core.expert.config.XQEConfiguration;
import com.ibm.norbevia.aurora.core.expert.config.XQEConfigurationManager;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRuleLibrary;
import com.ibm.cognos.aurora.core.expert.trace.TraceLogManager;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.core.pool.XQEIntegerPool;
import com.ibm.cognos.aurora.core.pool.XQEIntegerPoolForNodeType;
import com.ibm.cognos.aurora.core.util.Pair;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Holds the rule library manager and a per-pass map of applied rules, which
 * initializeListOfTransformedNodesInCurrentPass resets at the start of each pass; the map lives on
 * the instance, so it is reused by later calls to applyTransformations on the same engine.
 */
public final class InferenceEngine {

	/**
	 * Trace level bits are tested with a bitwise AND against trace.getTraceLevel(), so each
	 * constant must stay a distinct power of two to be set independently of the others.
	 */
	public static final int TRACE_QUERY_NODE_CHANGES = 0x100;
	public static final int TRACE_QUERY_EXECUTION = 0x200;
	public static final int TRACE_ITERATOR_PROFILING = 0x400;
	public static final int TRACE_COMPLEX_NODE_PROPERTIES = 0x40;

	public static final int TRACE_RUNTREE = 0x80;
	public static final int TRACE_RUNTREE_EXECUTION = 0x800;

	/**
	 * The lowest three bits, planning and the two why-applied flags, form the mask that
	 * isAnyTrackingEnabled tests to decide whether planning tracing is opened at all.
	 */
	public static final int TRACE_QUERY_PLANNING = 0x1;
	public static final int TRACE_WHY_TRANSFORMATION_APPLIED = 0x2;
	public static final int TRACE_WHY_TRANSFORMATION_NOT_APPLIED = 0x4;
	public static final int TRACE_TREE_AFTER_TRANSFORMATION = 0x8;

	public static final Integer DUMMY_NODEID = Integer.valueOf(-1);

	private static final String STRING_QUERY = "query"; //$NON-NLS-1$
	private static final String STRING_PASS = "pass"; //$NON-NLS-1$
	private static final String STRING_PASS_NUMBER = "passNumber"; //$NON-NLS-1$
	private static final String STRING_N_TRANSFORMS_APPLIED = "nTransformsApplied"; //$NON-NLS-1$

	public static final String STRING_NAME = "name"; //$NON-NLS-1$
	public static final String STRING_NODE_TYPE = "nodeType"; //$NON-NLS-1$

	/**
	 * Prefix of the per-pass checksum file; the pass number is appended as three digits, then
	 * ".xml".
	 */
	private static final String STRING_CHECKSUM_FILE_NAME = "CheckSum-"; //$NON-NLS-1$

	/**
	 * Name of the process environment variable that, when set to Y in any letter case, forces
	 * randomized transformation order even if the configuration leaves it off.
	 */
	private static final String STRING_XQE_RANDOMIZE_TRANSFORMATIONS = "_XQE_RANDOMIZE_TRANSFORMATIONS"; //$NON-NLS-1$

	/**
	 * A zero multiplier gives a maximum node count of zero, which
	 * checkThatMaximumNumberOfNodesNotExceeded treats as no limit.
	 */
	private static final int DEFAULT_QUERY_NODE_MULTIPLIER_LIMIT = 0;

	/**
	 * Zero disables the timeout, since checkIfQueryPlanningLimitExceeded only compares elapsed
	 * time when the limit is positive.
	 */
	private static final int DEFAULT_QUERY_PLANNING_TIME_LIMIT = 0;

	private static final ILogger logger = LoggerManager
			.getLogger("ATHENA.core.aurora_core"); //$NON-NLS-1$

	/**
	 * Maps a node id to the rule instances already applied to that node in the current pass; it is
	 * allocated only when the applied-twice check is enabled (setting 0) and stays null otherwise.
	 */
	private Map<Integer, List<AbstractRule>> mNodesTransformedInCurrentPass;

	private final AbstractRuleLibraryManager libraryManager;

	/**
	 * A null manager is accepted here, but applyTransformations then fails with
	 * IllegalStateException before any pass runs.
	 */
	public InferenceEngine(AbstractRuleLibraryManager libraryMgr) {		
		libraryManager = libraryMgr;
	
		}

	/**
	 * Returns true whenever it completes; failures such as timeouts, node limits, no-op rules or
	 * repeated rules surface as exceptions, while the finally block still restores the trace
	 * writer and closes tracing.
	 */
	public boolean applyTransformations(IXQEQueryNode root,
			PlanningEnvironment environment) throws QTEEngineException {
		initializeTransformationEnvironment(root, environment);

		// Clears the modified flag so that checkForNoOpTransformationBeingApplied judges the first
		// applied rule only by changes that rule itself makes.
		environment.resetTreeHasBeenModified();

		boolean status = true;

		XQETrace trace = environment.getTrace();
		// Decides once whether the outer queryTransformations element and per-pass writers are
		// used; the per-iteration and per-pass elements below are emitted at the planning level
		// regardless and rely on the trace filtering by level.
		boolean queryTracing = isAnyTrackingEnabled(trace);

		// Start tracing
		if (queryTracing) {
			beginTracingQueryTransformations(environment, trace);

			traceInitialQuery(root, trace);
		}

		// Captured before any pass swaps in its own writer, so the finally block can put the
		// original writer back.
		Writer planningTraceWriter = environment.getCurrentTraceWriter();

		try {
			if (libraryManager == null) {
				throw new IllegalStateException();
			}

			// Pass numbers run from 0 to this value inclusive; numbers without rules are skipped
			// inside the loop.
			int maxPassNumber = libraryManager.getMaximumPassNumber();

			// The node limit is computed lazily, at the first iteration where the index holds
			// nodes, and then fixed for the rest of the call.
			boolean calculatedMaximumNumberOfNodes = false;
			RulePass passTransformations = null;

			// Store initial time
			long startTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

			// Configuration is read again here, separately from loadConfigurationInformation, only
			// for the checksum option.
			XQEConfiguration configuration = XQEConfigurationManager
					.getInstance().getConfiguration(ServiceEnumeration.AURORA);

			// When enabled, a fresh checksum file is created in the logs directory before each
			// pass.
			boolean logCheckSumBeforeEachPass = configuration
					.getBooleanProperty(
							"queryPlanning.logCheckSumBeforeEachPass[@enabled]", false); //$NON-NLS-1$

			for (int passNumber = 0; passNumber <= maxPassNumber; passNumber++) {
				// Trace the pass number
				if (queryTracing) {
					tracePassNumber(trace, passNumber, environment);
				}

				if (logCheckSumBeforeEachPass) {
					String xqeLogsFolder = configuration.getXqeLogsDirectory();
					StringBuffer checkSumFileName = new StringBuffer(
							xqeLogsFolder);
					checkSumFileName.append(File.separator).append(
							STRING_CHECKSUM_FILE_NAME);
					// Adding 1000 and dropping the first character zero-pads the pass number to
					// three digits, e.g. pass 7 gives 1007, then "007", so the file is
					// CheckSum-007.xml; this holds for passes 0 to 999.
					int magicNumber = 1000;
					String sPassNumber = Integer.valueOf(magicNumber
							+ passNumber).toString();
					checkSumFileName.append(sPassNumber.substring(1));
					checkSumFileName.append(".xml"); //$NON-NLS-1$
					// The old file is removed first so each run starts the pass with a new empty
					// file instead of appending to a previous one.
					FileUtils.deleteQuietly(new File(checkSumFileName
							.toString()));
					XMLWriter xmlWriter = createXMLWriterToFile(checkSumFileName
							.toString());
					xmlWriter.flush();
				}
				// Declared outside the try so the finally block can report the total for the pass
				// even when an iteration throws.
				int numTransformsAppliedPerPass = 0;

				// Begin tracing pass number
				trace.beginElement(TRACE_QUERY_PLANNING,
						STRING_PASS, -1);
				// Opens the per-pass trace element; the matching endElement is in the finally
				// block below, so every path, including the continue, closes it.
				trace.attribute(TRACE_QUERY_PLANNING,
						STRING_PASS_NUMBER, passNumber);
				try {
					passTransformations = libraryManager
							.getTransformations(passNumber);
					// A pass is skipped when it has no rules or when the node index has no node of
					// a type the pass targets; continue still runs the finally block, which closes
					// the pass element.
					if (passTransformations == null
							|| (!passTransformations
									.targetNodeExists(environment
											.getNodeIndex()))) {
						continue;
					}

					traceLibrariesAssociatedWithPass(trace, passNumber);
					initializeListOfTransformedNodesInCurrentPass(environment);
					// Starting at -1 guarantees the first iteration runs; the loop stops at the
					// first iteration that applies zero transformations, i.e. when the tree has
					// reached a fixed point for this pass.
					int numTransformsAppliedPerIteration = -1;

					// Go until no more transformations can be applied
					for (int iteration = 0; 0 != numTransformsAppliedPerIteration; iteration++) {

						// Check number of nodes
						if (calculatedMaximumNumberOfNodes) {
							// Once the limit exists it is rechecked before every iteration, since
							// earlier iterations may have grown the tree.
							checkThatMaximumNumberOfNodesNotExceeded(environment);
						} else if (treeActuallyContainsNodes(environment)) {
							// The limit is the node count at this moment times the configured
							// multiplier, e.g. 50 indexed nodes with multiplier 4 gives a limit of
							// 200.
							calculatedMaximumNumberOfNodes = true;
							environment
									.setMaximumNumberOfNodesInQueryTree(calculateMaximumNumberOfNodesInQueryTree(environment));
						}

						// Check planning time limit
						checkIfQueryPlanningLimitExceeded(environment,
								startTime);

						// Each iteration gets its own trace element, closed in the finally block
						// so an exception does not leave it open.
						trace.beginElement(TRACE_QUERY_PLANNING,
								"passIteration", -1); //$NON-NLS-1$
						trace.attribute(TRACE_QUERY_PLANNING,
								"iteration", iteration); //$NON-NLS-1$

						try {
							// Run one iteration
							numTransformsAppliedPerIteration = transformationIteration(
									passNumber, iteration, environment);

							// Accumulate the count for the whole pass
							numTransformsAppliedPerPass += numTransformsAppliedPerIteration;
						} finally {
							// Tracing
							if ((trace.getTraceLevel() & TRACE_QUERY_PLANNING) != 0) {
								// numTransformsAppliedPerIteration is still -1 here if
								// transformationIteration threw, and that value is what gets
								// traced.
								trace.property(TRACE_QUERY_PLANNING,
										STRING_N_TRANSFORMS_APPLIED,
										numTransformsAppliedPerIteration);
								// Avoid writing out the query if none of the
								// transformations succeeded
								if (0 != numTransformsAppliedPerIteration) {
									// The whole tree is dumped after every iteration that changed
									// it, which can make planning traces large.
									trace.beginElement(STRING_QUERY, -1);
									root.dump(trace);
									trace.endElement();
								}
							}

							trace.endElement(TRACE_QUERY_PLANNING);
						}
					}
				} finally {
					// Records the pass total and closes the pass element; the flush pushes each
					// pass's output to the current writer before the next pass switches writers.
					trace.property(TRACE_QUERY_PLANNING,
							STRING_N_TRANSFORMS_APPLIED, numTransformsAppliedPerPass);
					trace.endElement(TRACE_QUERY_PLANNING);
					trace.flush();

					// A null RulePass means the pass had no rules, so whatever was deferred for it
					// is discarded instead of written.
					if (passTransformations == null) {
						trace.deleteDeferredTraceStatements();
					}
				}
			}

		} finally {
			// Restore original trace environment
			if (planningTraceWriter != null) {
				// Puts back the writer in use before planning started, removing the last per-pass
				// writer from the trace.
				setCurrentTraceWriter(trace, environment, planningTraceWriter);
			}

			// Trace the final query
			if (queryTracing) {
				traceFinalQuery(root, trace);

				endTracingQueryTransformations(trace);
				// The trace log is closed only when no later phase (run tree, execution or
				// profiling logging) will still write to it.
				if (!QueryEngine.isRuntreeLoggingEnabled(trace)
						&& !QueryEngine.isExecutionLoggingEnabled(trace)
						&& !QueryEngine.isProfilingEnabled(trace)) {

					// Close trace
					TraceLogManager.getInstance().closeTrace(
							environment.getRequestEnvironment());
				}
			}
		}

		// Query transformations have been completed
		// Query lineage is no longer needed since the query has been changed
		environment.releaseQueryLineage();

		// status is never changed after its initialization, so this is reached only with true.
		return status;
	}

	/**
	 * This function checks if the Randomize Transformations have been enabled
	 * in the configuration file or by setting the environmental variable
	 * "_XQE_RANDOMIZE_TRANSFORMATIONS" to "Y". The seed to randomize the nodes
	 * and transformations is only read from the configuration file.
	 */
	private void loadRandomizeConfigurationSettings(
			PlanningEnvironment environment, XQEConfiguration configuration) {
		// Randomization is on when either the configuration flag or the environment variable asks
		// for it. The seed comes from the request if one was set before; otherwise from the
		// configuration, where 0 means draw a fresh seed. Seeding the environment's Random from
		// the request seed lets a run be repeated with the same seed, which
		// beginTracingQueryTransformations writes to the trace.
		boolean randomizeTransforms = configuration.getBooleanProperty(
				"queryPlanning.randomizeTransformations[@enabled]", false); //$NON-NLS-1$
		Map<String, String> envVars = System.getenv();
		// If environment variable is set then fix configuration setting
		if ((envVars.containsKey(STRING_XQE_RANDOMIZE_TRANSFORMATIONS) && envVars
				.get(STRING_XQE_RANDOMIZE_TRANSFORMATIONS).equalsIgnoreCase(
				"Y")) //$NON-NLS-1$
				|| randomizeTransforms) {
			environment.setRandomizeTransformations(true);
			RequestEnvironment reqEnv = environment.getRequestEnvironment();

			// overwrite value only if user has not specified one before
			if (!reqEnv.isRandomSeedSet()) {
				int newRandomSeed = configuration
						.getIntProperty(
								"queryPlanning.randomizeTransformations[@seed]", 0); //$NON-NLS-1$

				// User has not set a random seed, so we will generate one
				if (newRandomSeed == 0) {
					Random seedGenerator = new Random();
					newRandomSeed = seedGenerator.nextInt();
				}

				reqEnv.setRandomSeed(newRandomSeed);
			}

			environment.setRandom(new Random(reqEnv.getRandomSeed()));
		} else {
			environment.setRandomizeTransformations(false);
		}
	}

	/**
	 * Sets the planning time limit, node multiplier limit and applied-twice check; when the
	 * environment says not to load configuration, values already on it are left untouched.
	 */
	private void loadQueryPlanningConfigurationSettings(
			PlanningEnvironment environment, XQEConfiguration configuration) {
		if (!environment.getLoadingOfConfigurationInformation()) {
			// Do not modify anything on the configuration
			return;
		}

		int queryPlanningTimeLimit = configuration.getIntProperty(
				"queryPlanning.queryPlanningTimeLimit[@value]", //$NON-NLS-1$
				DEFAULT_QUERY_PLANNING_TIME_LIMIT);
		environment.setQueryPlanningTimeLimit(queryPlanningTimeLimit);

		int queryNodeMultiplierLimit = configuration.getIntProperty(
				"queryPlanning.queryNodeMultiplierLimit[@value]", //$NON-NLS-1$
				DEFAULT_QUERY_NODE_MULTIPLIER_LIMIT);
		environment.setQueryNodeMultiplierLimit(queryNodeMultiplierLimit);

		boolean enabled = configuration.getBooleanProperty(
				"queryPlanning.checkTransformationAppliedTwice[@value]", false); //$NON-NLS-1$
		// 0 enables the check, 1 disables it
		if (enabled) {
			environment
					.setCheckTransformationAppliedTwiceToNodeInSamePass(0);
		} else {
			environment
					.setCheckTransformationAppliedTwiceToNodeInSamePass(1);
		}
	}

	/**
	 * With no configuration available, neither randomization nor planning limits are changed on
	 * the environment.
	 */
	private void loadConfigurationInformation(PlanningEnvironment environment) {

		XQEConfiguration configuration = XQEConfigurationManager.getInstance()
				.getConfiguration(ServiceEnumeration.AURORA);

		if (configuration == null) {
			return;
		}

		loadRandomizeConfigurationSettings(environment, configuration);

		loadQueryPlanningConfigurationSettings(environment, configuration);
	}

	/**
	 * Refetches the pass's rules, which the caller has already confirmed non-null, and sums the
	 * counts from each strategy the pass contains. The order is fixed, so indexed rules see the
	 * tree after the top-down and bottom-up walks of the same iteration.
	 */
	private int transformationIteration(int passNumber, int iterationNumber,
			PlanningEnvironment environment) {

		int numTransformsApplied = 0;

		// Get transformations to apply in this pass and iteration
		RulePass passTransformations = libraryManager
				.getTransformations(passNumber);
		if (passTransformations.getContainsTopDownTransformations()) {
			numTransformsApplied += applyTopDownTransformations(
					passTransformations, environment, iterationNumber);
		}

		if (passTransformations.getContainsBottomUpTransformations()) {
			numTransformsApplied += applyBottomUpTransformations(
					passTransformations, environment, iterationNumber);
		}

		if (passTransformations.getContainsIndexedTransformations()) {
			numTransformsApplied += applyIndexedTransformations(
					passTransformations, environment, iterationNumber);
		}

		return numTransformsApplied;
	}

	/**
	 * Goes through the pass's map entries keyed by node type, fetches the nodes of each type from
	 * the index, and tries the first matching INDEXED rule on each. Each success also triggers a
	 * locked-node round, and both counts are added to the result.
	 */
	private int applyIndexedTransformations(RulePass passTransformations,
			PlanningEnvironment environment, int iterationNumber) {
		int numTransformsApplied = 0;

		if (passTransformations.getTransformationMap() == null) {
			return numTransformsApplied;
		}

		XQENodeIndex nodeIndex = environment.getNodeIndex();

		Iterator<Map.Entry<Integer, List<AbstractRule>>> transformIterator = null;

		// With randomization on, both the order of node types and the order of nodes within each
		// type are shuffled using the environment's seeded Random.
		if (environment.getRandomizeTransformations()) {
			transformIterator = randomizeTransformations(
					passTransformations.getTransformationMap(), environment);
		} else {
			transformIterator = passTransformations.getTransformationMap()
					.entrySet().iterator();
		}

		while (transformIterator.hasNext()) {

			Map.Entry<Integer, List<AbstractRule>> transformEntry = transformIterator
					.next();
			int key = transformEntry.getKey();
			IXQEQueryNode nodes[] = null;

			if (environment.getRandomizeTransformations()) {
				nodes = randomizeNodes(nodeIndex.getNodesByType(key),
						environment);
			} else {
				nodes = nodeIndex.getNodesByType(key);
			}

			// randomizeNodes returns null for an empty array, so this check covers both no nodes
			// of the type and an empty list.
			if (nodes != null) {


				for (IXQEQueryNode node : nodes) {
					// A node removed from the index by an earlier rule in this loop is skipped
					// instead of being transformed.
					if (nodeIndex.getNodeByID(node.getId()) == null) {
						// Node has been obsoleted, ignore it
						continue;
					}
					if (applyApplicableTransformation(passTransformations,
							node, iterationNumber, AbstractRule.Mode.INDEXED,
							environment)) {
						numTransformsApplied++;
						numTransformsApplied += applyLockedNodeTransformations(
								passTransformations, iterationNumber,
								environment);
					}
				}
			}
		}

		return numTransformsApplied;
	}

	/**
	 * Shuffles map entries by putting each into a randomly chosen empty slot, retrying the draw
	 * while the slot is taken. For three entries, the first lands anywhere, the second retries
	 * until it hits one of the two free slots, and the last fills the remaining one.
	 */
	private Iterator<Map.Entry<Integer, List<AbstractRule>>> randomizeTransformations(
			Map<Integer, List<AbstractRule>> transformationMap,
			PlanningEnvironment environment) {
		List<Map.Entry<Integer, List<AbstractRule>>> transformList = new ArrayList<Map.Entry<Integer, List<AbstractRule>>>(
				transformationMap.size());
		Iterator<Map.Entry<Integer, List<AbstractRule>>> transformIterator = transformationMap
				.entrySet().iterator();

		// Init
		for (int i = 0; i < transformationMap.size(); i++) {
			transformList.add(null);
		}

		while (transformIterator.hasNext()) {

			// Randomly choose a free slot in the transform array

			int index;

			do {
				index = environment.getRandom().nextInt();

				// Negative draws are flipped so the remainder below falls in 0 to size-1.
				if (index < 0)
					index = -index;

				index = index % transformationMap.size();
			} while (transformList.get(index) != null);

			// Have found a free slot
			transformList.set(index, transformIterator.next());
		}

		return transformList.iterator();
	}

	/**
	 * Same random-slot shuffle as randomizeTransformations, applied to a node array; it returns a
	 * new array of the same length, or null for a null or empty input.
	 */
	private IXQEQueryNode[] randomizeNodes(IXQEQueryNode nodes[],
			PlanningEnvironment environment) {
		if ((nodes == null) || (nodes.length == 0)) {
			return null;
		}

		IXQEQueryNode newNodes[] = new IXQEQueryNode[nodes.length];

		for (int i = 0; i < nodes.length; i++) {

			// Randomly choose a free slot in the nodes array

			int index;

			do {
				index = environment.getRandom().nextInt();

				if (index < 0)
					index = -index;

				index = index % nodes.length;
			} while (newNodes[index] != null);

			// Have found a free slot
			newNodes[index] = nodes[i];
		}

		return newNodes;
	}

	/*---------------------------------------------------------------------------------------
	 * This function applies all top down transformations if there are any.
	 * Returns the number of top down transformations applied.
	 -----------------------------------------------------------------------------------------*/
	private int applyTopDownTransformations(RulePass passTransformations,
			PlanningEnvironment environment, int iterationNumber) {

		// Check if there are any transformations
		if (passTransformations.getTransformationMap() == null) {
			return 0;
		}

		// Starts the walk at the current root with a running count of zero.
		return applyTopDownTransformations(environment.getRoot(),
				passTransformations, iterationNumber,
				AbstractRule.Mode.TOP_DOWN,
				0, environment);
	}

	private int applyBottomUpTransformations(RulePass passTransformations,
			PlanningEnvironment environment, int iterationNumber) {

		// Check if there are any transformations
		if (passTransformations.getTransformationMap() == null) {
			return 0;
		}

		// Starts the walk at the current root with a running count of zero.
		return applyBottomUpTransformations(environment.getRoot(),
				passTransformations, iterationNumber,
				AbstractRule.Mode.BOTTOM_UP,
				0, environment);
	}

	/**
	 * Collects nodes in post-order: each child's subtree first, then the node. For root R with
	 * children A and B, A's descendants, A, B's descendants, B, then R.
	 */
	private void getNodeListForBottomUpTransformation(IXQEQueryNode node,
			List<IXQEQueryNode> listOfNodes) {
		for (int i = 0; i < node.getNumberChildren(); i++) {
			IXQEQueryNode child = node.getChild(i);
			getNodeListForBottomUpTransformation(child, listOfNodes);
		}

		listOfNodes.add(node);
	}

	/**
	 * Takes a post-order snapshot before applying anything, so nodes created by a rule are not
	 * visited in this iteration, while nodes a rule removed are skipped by the index lookup.
	 */
	private int applyBottomUpTransformations(IXQEQueryNode node,
			RulePass passTransformations, int iterationNumber,
			AbstractRule.Mode mode, int numTransformsApplied,
			PlanningEnvironment environment) {

		if (node == null) {
			return numTransformsApplied;
		}
		List<IXQEQueryNode> listOfNodes = new ArrayList<IXQEQueryNode>();
		getNodeListForBottomUpTransformation(node, listOfNodes);

		XQENodeIndex nodeIndex = environment.getNodeIndex();

		// Apply to the nodes in post-order, children before their parent
		for (IXQEQueryNode nodeToApply : listOfNodes) {
			if (nodeIndex.getNodeByID(nodeToApply.getId()) == null) {
				// Node has been obsoleted, ignore it
				continue;
			}

			if (applyApplicableTransformation(passTransformations, nodeToApply,
					iterationNumber, mode, environment)) {
				numTransformsApplied++;
				numTransformsApplied += applyLockedNodeTransformations(
						passTransformations, iterationNumber, environment);
			}
		}
		return numTransformsApplied;
	}

	/**
	 * Walks the tree depth-first from the given node, parents before children, using an explicit
	 * stack instead of recursion. A node is retried at its position as long as rules keep
	 * succeeding, following any replacement node into that slot, and only then are its children
	 * visited.
	 */
	private int applyTopDownTransformations(IXQEQueryNode node,
			RulePass passTransformations, int iterationNumber,
			AbstractRule.Mode mode, int numTransformsApplied,
			PlanningEnvironment environment) {
		// Each entry pairs a node that has more than one child with the index of its next child
		// still to visit.
		Stack<Pair<IXQEQueryNode, Integer>> plannedAscendants = new Stack<Pair<IXQEQueryNode, Integer>>();
		IXQEQueryNode currentAscendant;
		IXQEQueryNode root = node;

		boolean nodeChanged = true;

		XQENodeIndex nodeIndex = environment.getNodeIndex();
		int numChildren = 0;

		// Go through the node children of the current tree and try to apply the
		// transformations starting from the root
		// If the tree changes, the parent node must be revisited
		while (!plannedAscendants.isEmpty() || root != null) {
			IXQEQueryNode nodeToPlan = null;
			if (root != null) {
				nodeToPlan = root;
				root = null;
			} else {
				Pair<IXQEQueryNode, Integer> pair = plannedAscendants
						.lastElement();
				currentAscendant = pair.getFirst();

				// An ancestor that left the index is dropped, except when its type equals the
				// starting node's type; in that case its remaining children are still visited.
				if ((nodeIndex.getNodeByID(currentAscendant.getId()) == null)
						&& (currentAscendant.getType() != node.getType())) {
					// Node has been obsoleted, ignore it
					plannedAscendants.pop();
					continue;
				}

				// Entries are pushed with index 1 because child 0 is visited straight away when
				// the node is expanded.
				int pendingChildIndex = pair.getSecond();
				if (pendingChildIndex < currentAscendant.getNumberChildren()) {
					nodeToPlan = currentAscendant.getChild(pendingChildIndex);
				}
				// Increment the pendingChildIndex & store it in the pair
				pendingChildIndex++;
				// The pair is updated in place before the node is visited, so the next time this
				// entry is on top it yields the following child.
				pair.setSecond(XQEIntegerPool.getInteger(pendingChildIndex));

				if (nodeToPlan == null) {
					// Once every child has been handed out the ancestor is finished and popped.
					plannedAscendants.pop();
					continue;
				}
			}
			// Keep applying the transformations to the nodes as long as they
			// are changing
			while (nodeToPlan != null) {
				nodeChanged = true;

				IXQEQueryNode currentParent = nodeToPlan.getParent();
				int nodeToPlanPosition = 0;
				if (currentParent != null) {
					// The parent's child count before the rule is kept so a change in count
					// afterwards can be detected.
					numChildren = currentParent.getNumberChildren();
					nodeToPlanPosition = currentParent
							.getPositionOfChild(nodeToPlan);
				}

				while (nodeChanged) {
					IXQEQueryNode nextSibling = null;
					// The next sibling is captured before the rule runs so the code can tell
					// whether it slid into this node's position afterwards.
					int nextChildPosition = nodeToPlanPosition + 1;
					if (currentParent != null
							&& (nextChildPosition < currentParent
									.getNumberChildren())) {
						nextSibling = currentParent.getChild(nextChildPosition);
					}

					if (applyApplicableTransformation(passTransformations,
							nodeToPlan, iterationNumber, mode, environment)) {

						numTransformsApplied++;
						// Check if any nodes need to be fully planned

						numTransformsApplied += applyLockedNodeTransformations(
								passTransformations, iterationNumber,
								environment);

						// Node transformed has not been obsoleted
						if (nodeIndex.getNodeByID(nodeToPlan.getId()) != null
								&& currentParent != null
								&& currentParent.getNumberChildren() == numChildren) {
							if (currentParent
									.getChild(nodeToPlanPosition) == nodeToPlan) {
								nodeChanged = false;
							} else {
								nodeToPlan = currentParent
										.getChild(nodeToPlanPosition);
							}
						}
						// Node might have been replaced the current parent node
						else if (nextSibling != null
								&& currentParent != null
								&& (nodeIndex
										.getNodeByID(currentParent.getId()) != null || currentParent
										.getType() != node.getType())
								&& nodeToPlanPosition < currentParent
										.getNumberChildren()
								&& nextSibling.equals(currentParent
										.getChild(nodeToPlanPosition))) {
							nodeToPlan = nextSibling;
						} else {
							nodeChanged = false;
							if (currentParent != null) {
								nodeToPlan = null;
							}
						}

						// Checked after each success because one iteration can grow the tree many
						// times before the iteration-level check runs again.
						checkThatMaximumNumberOfNodesNotExceeded(environment);
					} else {
						nodeChanged = false;
					}

				}

				// Leaves the descent loop so the outer loop continues from the stack.
				if (nodeToPlan == null) {
					continue;
				}

				// For a node with three children: (node, 1) is pushed and child 0 is visited now;
				// later the stack yields child 1, then child 2, and at index 3 the entry is
				// popped.
				if (nodeToPlan.getNumberChildren() > 1) {
					plannedAscendants.push(new Pair<IXQEQueryNode, Integer>(
							nodeToPlan, new Integer(1)));
				}
				if (nodeToPlan.getNumberChildren() >= 1) {
					nodeToPlan = nodeToPlan.getChild(0);
				} else {
					nodeToPlan = null;
				}
			}

		}

		return numTransformsApplied;
	}

	/**
	 * This function repeatedly applies the transformations registered for the
	 * lock node type, other than the top-down and bottom-up ones, to all
	 * nodes of that type until none of them applies any more.
	 */
	private int applyLockedNodeTransformations(RulePass passTransformations,
			int iterationNumber, PlanningEnvironment environment)
			throws QTEEngineException {

		// Returns zero unless lock planning was enabled; the finally block disables it again, so
		// each enable leads to at most one locked-node round.
		int numTransformsApplied = 0;

		if (!environment.getLockNodeQueryPlanningEnabled()) {
			return numTransformsApplied;
		}

		int lockNodeType = environment.getLockNodeType();

		// Tracing
		XQETrace trace = environment.getTrace();
		trace.beginElement(TRACE_QUERY_PLANNING,
				"transformationGroup", -1); //$NON-NLS-1$
		trace.attribute(TRACE_QUERY_PLANNING, STRING_NODE_TYPE,
				lockNodeType);

		try {
			IXQEQueryNode nodes[] = environment
					.getRoot()
					.getDescendantsOfType(
							lockNodeType,
							true);
			// Nothing to do when the tree has no node of the lock type; the finally block still
			// disables lock planning.
			if (nodes.length == 0) {
				return numTransformsApplied;
			}

			// Select the transformations for the lock node type
			Integer key = new Integer(lockNodeType);
			List<AbstractRule> transformList = constructTransformationList(
					passTransformations, key);

			// Having lock-type nodes but no rules registered for that type is an error, reported
			// with the type's name.
			if (transformList.isEmpty()) {
				throw new QTEEngineException(
						CoreMessageKeys.QTE_NoApplicableTransformationsForLockedNode,
						environment.getNodeFactory().getNodeTypeName(
								lockNodeType));
			} else {
				// Repeats until a full sweep applies nothing, fetching the lock-type nodes again
				// after every productive sweep since rules may add or remove them.
				while (true) {
					int numTransformsAppliedInSubIterations = 0;
					for (AbstractRule transformation : transformList) {
						// Every rule that is neither bottom-up nor top-down is tried on every node
						// here, unlike applyApplicableTransformation, which stops at the first
						// match and honors the INITIAL iteration restriction.
						if ((transformation.getMode() != AbstractRule.Mode.BOTTOM_UP) &&
								(transformation.getMode() !=
										AbstractRule.Mode.TOP_DOWN)) {
							for (int i = 0; i < nodes.length; i++) {
								if (applyTransformation(transformation,
										nodes[i], environment)) {
									numTransformsAppliedInSubIterations++;
								}
							}
						}
					}

					if (numTransformsAppliedInSubIterations == 0) {
						break;
					}

					numTransformsApplied += numTransformsAppliedInSubIterations;
					nodes = environment.getRoot().getDescendantsOfType(
							lockNodeType,
							true);
				}
			}
		} finally {
			// Runs on every exit, including early returns and exceptions, so lock planning never
			// stays enabled after this call.
			environment.disableLockNodeQueryPlanning();
			trace.endElement(TRACE_QUERY_PLANNING);
		}
		return numTransformsApplied;
	}

	/**
	 * Tries the rules registered for the node's type in list order and applies only the first one
	 * whose mode matches and whose conditions pass. Rules marked INITIAL are considered only in
	 * iteration 0. Returns true if a rule was applied.
	 */
	private boolean applyApplicableTransformation(
			RulePass passTransformations, IXQEQueryNode node,
			int iterationNumber, AbstractRule.Mode mode,
			PlanningEnvironment environment) {
		// Get all the transformations that can apply to that type of node
		Integer key = XQEIntegerPoolForNodeType.getInteger(node.getType());

		List<AbstractRule> transformList = constructTransformationList(
				passTransformations, key);
		boolean status = false;

		if (!transformList.isEmpty()) {
			// Apply the first transformation in the priority list that passes
			// all the conditions
			for (int i = 0; i < transformList.size(); i++) {
				AbstractRule transformation = transformList
						.get(i);
				if (transformation.getMode() == mode &&
						(transformation
								.getApplicableIterations() != AbstractRule.ApplicableIterations.INITIAL ||
						iterationNumber <= 0) &&
						applyTransformation(transformation, node, environment)) {
					status = true;
					break;
				}
			}
		}

		return status;
	}

	private List<AbstractRule> constructTransformationList(
			RulePass passTransformations, int nodeType) {
		return passTransformations.getTransformationsForNodeType(nodeType);
	}

	/**
	 * A rule applies only if three checks pass in order: the library's condition, the rule's query
	 * condition, then its node condition; each later check runs only when the earlier ones passed.
	 * On success it applies the rule, requires that the tree changed, and records the rule for the
	 * applied-twice check.
	 */
	private boolean applyTransformation(AbstractRule transformation,
			IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		boolean traceEnabled = (trace.getTraceLevel() & TRACE_QUERY_PLANNING) != 0;
		boolean traceTreeAfterTrans = (trace.getTraceLevel() & TRACE_TREE_AFTER_TRANSFORMATION) != 0;

		if (traceEnabled) {
			// Defer transformation tracing unless transformations that do not
			// apply are traced, since it is discarded if the call is unsuccessful
			if ((trace.getTraceLevel() & TRACE_WHY_TRANSFORMATION_NOT_APPLIED) == 0) {
				// Deferred statements are released only if the rule applies, so attempts that fail
				// leave no trace unless non-applications are traced.
				trace.deferTracing();
			}

			trace.beginElement("transformation", -1); //$NON-NLS-1$
			trace.attribute(STRING_NAME, transformation.getName());
			trace.attribute(STRING_NODE_TYPE, node.getType());
			trace.attribute("nodeId", node.getId()); //$NON-NLS-1$
			trace.attribute("className", transformation.getClass().getName()); //$NON-NLS-1$

			transformation.dumpSpecificationReferences(trace);
		}

		AbstractRuleLibrary transformationLibrary = transformation
				.getTransformationLibrary();

		// Check transformation specific condition
		boolean passes = false;

		if (transformationLibrary.passesCondition(node, environment,
				transformation)) {
			// All transformations must provide a condition
			passes = transformation.passesQueryCondition(node, environment);
		}

		if (passes) {
			// Check node-specific condition
			passes = transformation.passesNodeCondition(node, environment);
		}

		if (passes) {
			// Invoke the transformation application routine
			trace.traceDeferredStatements();
			trace.beginElement(TRACE_QUERY_NODE_CHANGES, "treeOperations", -1); //$NON-NLS-1$

			transformation.apply(node, environment);

			trace.endElement(TRACE_QUERY_NODE_CHANGES);

			if (traceEnabled && traceTreeAfterTrans) {
				// Trace tree after transformation is applied
				environment.getRoot().dump(trace);
			}

			// Throws if the rule left the tree unmodified; otherwise it clears the flag for the
			// next rule.
			checkForNoOpTransformationBeingApplied(transformation, environment);

			addNodeToListOfTransformedNodesInCurrentPass(environment, node,
					transformation);
		}

		// When failures are not traced, the deferred element is deleted and the method returns
		// early, skipping endElement because the element was never written.
		if (!passes) {
			if ((trace.getTraceLevel() & TRACE_WHY_TRANSFORMATION_NOT_APPLIED) == 0) {
				// Destroy the scheduled statements for this tracing
				trace.deleteDeferredTraceStatements();
				return false;
			}

			// Flush since transformations that do not apply are traced
			trace.traceDeferredStatements();
		}

		if (traceEnabled) {
			trace.endElement();
		}
		return passes;
	}

	/**
	 * Relies on rules setting the environment's modified flag; the error names the rule as
	 * "library name - class simple name".
	 */
	private void checkForNoOpTransformationBeingApplied(
			AbstractRule transformation, PlanningEnvironment environment)
			throws QTEEngineException {
		if (!environment.getTreeHasBeenModified()) {
			StringBuffer transfName = new StringBuffer();
			transfName.append(transformation.getTransformationLibrary()
					.getLibraryName());
			transfName.append(" - "); //$NON-NLS-1$
			transfName.append(transformation.getClass().getSimpleName());
			throw new QTEEngineException(
					CoreMessageKeys.QTE_NoOpTransformation,
					transfName.toString());
		} else {
			environment.resetTreeHasBeenModified();
		}
	}

	/**
	 * Walks the whole tree checking that each child points back to its parent, then compares the
	 * walked count with the index: the walked count minus one must equal the index size, e.g. a
	 * root with two leaves walks 3 nodes and the index must report 2.
	 */
	public void validateTreeAfterTransformationApplied(
			PlanningEnvironment environment, AbstractRule transformation)
			throws QTEEngineException {
		environment.getNodeIndex();
		IXQEQueryNode node = environment.getRoot();
		int nbrNodes = validateChildrenNodes(node, transformation);

		XQENodeIndex nodeIndex1 = environment.getNodeIndex();
		if ((nbrNodes - 1) != nodeIndex1.getNumberOfNodesInIndex()) {
			throw new QTEEngineException(CoreMessageKeys.QTE_NodeNotAddedToTree,
					transformation.getClass().toString());
		}
	}

	/**
	 * Returns the size of the subtree including this node, and throws at the first child whose
	 * parent link is not this node.
	 */
	private int validateChildrenNodes(IXQEQueryNode node,
			AbstractRule transformation) throws QTEEngineException {
		int nbrNodes = 1;
		for (IXQEQueryNode childNode : node.getChildren()) {
			if (childNode.getParent() != node) {
				throw new QTEEngineException(
						CoreMessageKeys.QTE_NodeNotAddedToTree,
						transformation.getClass().toString());
			} else {
				nbrNodes += validateChildrenNodes(childNode, transformation);
			}
		}
		return nbrNodes;
	}

	/**
	 * Node count times multiplier, e.g. 30 nodes with multiplier 5 gives 150; a multiplier of 0
	 * gives 0, which means no limit.
	 */
	private int calculateMaximumNumberOfNodesInQueryTree(
			PlanningEnvironment environment) {
		return environment.getNodeIndex().getNumberOfNodesInIndex()
				* environment.getQueryNodeMultiplerLimit();
	}

	private void checkThatMaximumNumberOfNodesNotExceeded(
			PlanningEnvironment environment) throws QTEEngineException {
		// Check to ensure that the node limit has not been exceeded
		int maximumNumberOfNodes = environment
				.getMaximumNumberOfNodesInQueryTree();
		// Zero or negative means no limit.
		if (maximumNumberOfNodes <= 0) {
			return; // No limit
		}

		// The limit is exceeded only when the count is strictly greater, so a tree exactly at the
		// limit is allowed.
		if (environment.getNodeIndex()
				.getNumberOfNodesInIndex() > maximumNumberOfNodes) {
			throw new QTEEngineException(
					CoreMessageKeys.QTE_MaximumNodesExceeded,
					new Integer(maximumNumberOfNodes).toString());
		}
	}

	private boolean treeActuallyContainsNodes(PlanningEnvironment environment) {
		return environment.getNodeIndex().getNumberOfNodesInIndex() > 0;
	}

	private void checkIfQueryPlanningLimitExceeded(
			PlanningEnvironment environment, long startTime)
			throws QTEEngineException {
		// Uses the monotonic nanosecond clock, matching how startTime was taken, so wall-clock
		// adjustments do not affect elapsed time.
		long currentTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

		if (environment.getQueryPlanningTimeLimit() > 0
				&& (currentTime - startTime > environment
						.getQueryPlanningTimeLimit())) {
			throw new QTEEngineException(
					CoreMessageKeys.QTE_PlanningTimeout,
					new Integer((int) environment.getQueryPlanningTimeLimit())
							.toString());
		}
	}

	/**
	 * Because + binds tighter than &, the mask is 1+2+4 = 7, so any of the three planning trace
	 * bits enables tracking.
	 */
	private boolean isAnyTrackingEnabled(XQETrace trace) {
		return (trace.getTraceLevel() & TRACE_QUERY_PLANNING
				+ TRACE_WHY_TRANSFORMATION_APPLIED
				+ TRACE_WHY_TRANSFORMATION_NOT_APPLIED) != 0;
	}

	/**
	 * Both root and environment must be present. The root is stored on the environment and lineage
	 * is built here, to be released after planning finishes.
	 */
	private void initializeTransformationEnvironment(IXQEQueryNode root,
			PlanningEnvironment environment) throws QTEEngineException {
		if (root == null) {
			throw new QTEEngineException(CoreMessageKeys.QTE_EmptyQueryTree);
		}

		if (environment == null) {
			throw new QTEEngineException(
					CoreMessageKeys.QTE_NoPlanningEnvironment);
		}

		environment.setRoot(root);

		environment.constructQueryLineage();

		// Planning tracing implies node-change tracing so the treeOperations elements around each
		// rewrite are recorded.
		if ((environment.getTrace().getTraceLevel() & TRACE_QUERY_PLANNING) != 0) {
			// Ensure that query node changes are traced along with planning
			// information
			environment.getTrace().addTraceLevel(TRACE_QUERY_NODE_CHANGES);
		}

		// Configuration is loaded last, after root and trace are set, since it may seed the
		// environment's random generator.
		loadConfigurationInformation(environment);
	}

	private void beginTracingQueryTransformations(
			PlanningEnvironment environment, XQETrace trace) {
		trace.beginElement("queryTransformations", -1); //$NON-NLS-1$

		// The seed is recorded so a randomized run can be reproduced.
		if (environment.getRandomizeTransformations()) {
			trace.attribute("randomSeed", environment.getRequestEnvironment() //$NON-NLS-1$
					.getRandomSeed());
		}
	}

	private void endTracingQueryTransformations(XQETrace trace) {
		trace.endElement();
	}

	private void traceInitialQuery(IXQEQueryNode root, XQETrace trace) {
		if ((trace.getTraceLevel() & TRACE_QUERY_PLANNING) != 0) {
			trace.beginElement("initialQuery", -1); //$NON-NLS-1$
			root.dump(trace);
			trace.endElement();
		}
	}

	private void traceFinalQuery(IXQEQueryNode root, XQETrace trace) {
		if ((trace.getTraceLevel() & TRACE_QUERY_PLANNING) != 0) {
			trace.beginElement("finalQuery", -1); //$NON-NLS-1$
			root.dump(trace);
			trace.endElement();
		}
	}

	/**
	 * Switches the trace to a dedicated writer for this pass, obtained from the trace log manager.
	 */
	private void tracePassNumber(XQETrace trace, int passNumber,
			PlanningEnvironment environment) {
		Writer passLogWriter = TraceLogManager.getInstance()
				.createPlanningPassTraceWriter(
						environment.getRequestEnvironment(), passNumber);

		setCurrentTraceWriter(trace, environment, passLogWriter);
	}

	/**
	 * Removes the environment's current writer from the trace, adds the new one and records it, so
	 * the next swap removes exactly this one.
	 */
	private void setCurrentTraceWriter(XQETrace trace,
			PlanningEnvironment reqEnv, Writer writer) {
		trace.removeStream(reqEnv.getCurrentTraceWriter());
		trace.addStream(writer);
		reqEnv.setCurrentTraceWriter(writer);
	}

	private void traceLibrariesAssociatedWithPass(XQETrace trace, int passNumber) {
	}

	/**
	 * Does nothing when the check is disabled (any nonzero setting); otherwise allocates the map
	 * on first use or clears it, so entries never carry over from a previous pass.
	 */
	private void initializeListOfTransformedNodesInCurrentPass(
			PlanningEnvironment environment) {
		if (environment
				.getCheckTransformationAppliedTwiceToNodeInSamePass() != 0) {
			return;
		}

		if (mNodesTransformedInCurrentPass == null) {
			mNodesTransformedInCurrentPass = new HashMap<Integer, List<AbstractRule>>();
		} else {
			mNodesTransformedInCurrentPass.clear();
		}
	}

	/**
	 * Throws if the same rule instance, compared by identity, was already applied to this node id
	 * in the current pass. For node 12, applying rule R records [R]; applying another rule S makes
	 * it [R, S]; applying R again throws.
	 */
	private void addNodeToListOfTransformedNodesInCurrentPass(
			PlanningEnvironment environment, IXQEQueryNode node,
			AbstractRule transformation) {
		if (environment
				.getCheckTransformationAppliedTwiceToNodeInSamePass() != 0) {
			return;
		}

		List<AbstractRule> list = mNodesTransformedInCurrentPass.get(node
				.getId());

		// No transformations applied to this node
		if (list == null) {
			list = new ArrayList<AbstractRule>();
			list.add(transformation);
			mNodesTransformedInCurrentPass.put(node.getId(), list);
		} else // Check for transformation applied twice.
		{
			for (AbstractRule aTransformation : list) {
				if (aTransformation == transformation) {
					throw new QTEEngineException(
							CoreMessageKeys.QTE_TransformationAppliedTwiceToSameNode,
							transformation.getName(), node.getId().toString());
				}
			}
			list.add(transformation);
		}
	}

	/**
	 * This function creates an xmlWriter to a file on disk.
	 * 
	 * @param fileName
	 *            is the full path of file name
	 * @return the created xml writer
	 */
	public static XMLWriter createXMLWriterToFile(String fileName) {
		// Any exception raised inside the try is logged and null is returned; the returned writer
		// holds the file stream given by createFileWriter.
		XMLWriter xmlWriter = null;

		try {
			Writer writer = createFileWriter(fileName);
			xmlWriter = new XMLWriter();
			xmlWriter.addStream(writer);
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(),
					InferenceEngine.class.getName()
							+ "::createXMLWriterToFile()", //$NON-NLS-1$
					e);
		}

		return xmlWriter;
	}

	/**
	 * This function create a writer to the file on disk
	 * 
	 * @param fileName
	 *            is the full path of file name
	 * @return the created writer, or null if it could not be created
	 */
	public static Writer createFileWriter(String fileName) {
		// Opens the file as buffered UTF-8 text, truncating any existing content; on failure the
		// error is logged and null is returned instead of throwing.
		Writer writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(fileName), "UTF-8")); //$NON-NLS-1$
			writer.flush();
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(),
					InferenceEngine.class.getName()
							+ "::createFileWriter()", e); //$NON-NLS-1$
		}
		return writer;
	}

}
