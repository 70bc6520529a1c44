package com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.pool.XQELongPool;
import com.norbevia.xqe.util.primitive.LongArrayList;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class UndirectedGraph implements IUndirectedGraph
{

// The maximum number of shortest paths to find
private final int mAllPathsLimit = 100;

// Weight of the dummy start edge used by getShortestPath()
private final int mGraphEdgeWeight = 5;

///////////////////////JOIN ALGORITHM/////////////////////////////////////////////////////

///// Used by dijkstra's algorithm
private final int mShortestDistance = 99999999;

//Fringe keys are encoded as weight * mMinWeight + node position (+ mMaxVertice for non-preferred nodes)
private static final int mMaxVertice = 50000000;
/**
 * Fringe keys pack weight and node position into one long as weight * mMinWeight + position, plus
 * mMaxVertice for non-preferred nodes. Weight 3 at position 7, not preferred, gives 300000000 + 7
 * + 50000000 = 350000007. Decoding takes key % mMinWeight = 50000007, and since that is at least
 * mMaxVertice it subtracts it to get 7. Node positions must stay below mMaxVertice, or the
 * position and the marker overlap and decoding breaks.
 */
private static final int mMinWeight = 100000000;

//The first four bits of the 8-bit byte on the mStatus array have the following meaning:
private final byte mAllBitsOff = 0;    //all bits are off
private final byte mVertexGoingFringe = 1; 	// 0001: Vertex is going to be added to the fringe
private final byte mVertexInFringe    = 2;	// 0010    vertex is in the Fringe
private final byte mVertexInTree      = 4;	// 0100    vertex is in Tree
private final byte mVertexPrefer      = 8;	// 1000: we prefer to reach this vertex


//Variables common to some if not all jn algorithms

private Map<String, Integer>                               mEdgeNumbers = null;  //maps the edge id to the edge number
private Map<String, Integer>                               mNodeNumbers = null;  //maps the node id to the node number
private ArrayList<GraphEdge>                               mEdges  = null;       //vectors to keep edges
private ArrayList<String>                                  mNodes  = null;       //keeps node ids in the graph; position in vector is node number
private boolean                                            mChanged;             //set to true after graph is changed

private ArrayList<ArrayList<GraphEdge>>                    mAdjacency = null;    //Keeps adjacency list of graph i.e. for each node # it keeps all other edges connecting to the node.
private ArrayList<ArrayList<Integer>>                      mForest = null;       //Keeps trees of graph. Each item in vector keeps a vector of node numbers connected. Gets created as needed.
private ArrayList<ArrayList<Integer>>                      mForestEdges = null;  //Keeps trees of graph. Each item in vector keeps a vector of edge numbers in the tree; rebuilt together with mForest.

private TreeSet<Integer>                                   mEdges4BFS = null;    //Used in breathFirstSearch() to keep separate list of edges from mForestEdges

// The following arrays are used by the Dijkstra style searches
// (getShortestPathTree, growIslandWithClosestVertice)
private byte[]   mNodeStatus      = null;  //see constants above mVertexGoingFringe, mVertexInFringe, mVertexInTree
private int[]    mLabel           = null;  //Shortest distance discovered till now from source to this node
private int[]    mFromNode        = null;  //name of the previous vertex with shortest distance
private String[] mPath            = null;  //stores the edgeIds
private String[] mEmptyPath       = null;  //used to clear mPath array
private int[]    mPreferNodePos   = null;  //preferred node positions
private Fringe   mFringe          = null;  //Fringe (unattached nodes), sorted by shortest distance
private LongArrayList   mNewFringe       = null;  //temp fringe, ready to be merged into the fringe


//Used by the "get all shortest paths" algorithm 3

private boolean						mGetAllShortestPathTrees3LikeClassic = false;
private byte[]                      mDefaultByteArray = null;   //helps in resetting array to 0's
private int[]                       mDefaultIntArray = null;    //helps in resetting array to 0's


// maximum number of alternative join paths to generate
private static final int MAXIMUM_100 = 100;

// Whether to only use the best starting points to find join paths.
// This flag is only set via the config file.
// If false, then use all the points.
// If true then use only those with the lowest weight.
private boolean mJustTheBestStarts = false;

// Use this to limit the number of beststarts to consider.
private static final int DEFAULT_BEST_START_LIMIT = 10000;

// This is the decremented value
private int mBestStartLimit = DEFAULT_BEST_START_LIMIT;

private static final XQELogger INFO_LOGGER =
    XQELog.getLogger(ServiceEnumeration.XQE,
                     "XQE",
                     "JoinPath",
                     LogLevel.INFO);

private static final String MS_UOM = "(ms)";

///////////////////////////////////////////////////////////////////////////
/// Usage tracking indicators

// [usage.indicators]XQE_GRAPH_BUILDCOUNT
private IUsageIndicator graphBuildCountIndicator = null;

// [usage.indicators]XQE_GRAPH_BUILDTIME
private IUsageIndicator graphBuildTimeIndicator = null;

// [usage.indicators]XQE_GRAPH_NODESCOUNT
private IUsageIndicator graphNodesCountIndicator = null;

// [usage.indicators]XQE_GRAPH_EDGESCOUNT
private IUsageIndicator graphEdgesCountIndicator = null;

// [usage.indicators]XQE_GRAPH_GETSHORTESTPATHCOUNT
private IUsageIndicator graphGetShortestPathCountIndicator = null;

// [usage.indicators]XQE_GRAPH_GETSHORTESTPATHTIME
private IUsageIndicator graphGetShortestPathTimeIndicator = null;

///////////////////////////////////////////////////////////////////////////


/**
 * Graph Constructor.  The first node is assigned internal node pos # 0,
 * the second is assigned 1, and so on.
 *
 * @param modelPath optional value used by usage tracking API to construct and
 *                  decorate usage indicator category.
 */
public UndirectedGraph(String modelPath) {
	mEdgeNumbers = new HashMap<String, Integer>();
	mNodeNumbers = new HashMap<String, Integer>();
	mEdges       = new ArrayList<GraphEdge>();
	mNodes       = new ArrayList<String>();
	mChanged     = true;

	XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
	// A negative setting turns on mJustTheBestStarts and uses the magnitude as the limit. For
	// example -5 gives a limit of 4, and 10000 gives 9999, because the limit is compared against
	// 0-based start indexes.
	int bestStartLimit = config.getIntProperty("general.joinpath[@bestStartLimit]", DEFAULT_BEST_START_LIMIT);
	if (bestStartLimit < 0) {
		mJustTheBestStarts = true;
		mBestStartLimit = -bestStartLimit - 1;
	}
	else {
		mBestStartLimit = bestStartLimit - 1; // 0-based
	}

	initUsageIndicators(modelPath);
}

/**
 * Initializes usage tracking indicators. Should be called once per UndirectedGraph instance.
 * @param modelPath
 */
private void initUsageIndicators(final String modelPath) {

	if (modelPath != null && UsageTrackingService.isEnabled()) {
		// [usage.indicators]XQE_GRAPH_BUILDCOUNT
		this.graphBuildCountIndicator = UsageTrackingService.getIndicator(
										     UsageIndicatorType.SIMPLE_INDICATOR,
										     UsageIndicatorCategory.UDGRAPHBUILDCOUNT,
										     modelPath);

		// [usage.indicators]XQE_GRAPH_BUILDTIME
		this.graphBuildTimeIndicator = UsageTrackingService.getIndicator(
										     UsageIndicatorType.SIMPLE_INDICATOR,
										     UsageIndicatorCategory.UDGRAPHBUILDTIME,
										     modelPath);

		// [usage.indicators]XQE_GRAPH_NODESCOUNT
		this.graphNodesCountIndicator = UsageTrackingService.getIndicator(
										     UsageIndicatorType.SIMPLE_INDICATOR,
										     UsageIndicatorCategory.UDGRAPHNODESCOUNT,
										     modelPath);

		// [usage.indicators]XQE_GRAPH_EDGESCOUNT
		this.graphEdgesCountIndicator = UsageTrackingService.getIndicator(
										     UsageIndicatorType.SIMPLE_INDICATOR,
										     UsageIndicatorCategory.UDGRAPHEDGESCOUNT,
										     modelPath);

		// [usage.indicators]XQE_GRAPH_GETSHORTESTPATHCOUNT
		this.graphGetShortestPathCountIndicator = UsageTrackingService.getIndicator(
										     UsageIndicatorType.SIMPLE_INDICATOR,
										     UsageIndicatorCategory.UDGRAPHGETSHORTESTPATHCOUNT,
										     modelPath);

		// [usage.indicators]XQE_GRAPH_GETSHORTESTPATHTIME
		this.graphGetShortestPathTimeIndicator = UsageTrackingService.getIndicator(
										     UsageIndicatorType.SIMPLE_INDICATOR,
										     UsageIndicatorCategory.UDGRAPHGETSHORTESTPATHTIME,
										     modelPath);
	}
}

/**
 * Record metrics about the time for building the UndirectedGraph.
 */
@Override
public void recordBuildTime(final long time) {
	if (this.graphBuildCountIndicator != null) {
		this.graphBuildCountIndicator.increment();
	}
	if (this.graphBuildTimeIndicator != null) {
		this.graphBuildTimeIndicator.add(time);
	}
}

/**
 * Record some maximum counts regarding nodes and edges.
 */
@Override
public void recordNodesEdgesCount() {
	if (this.graphNodesCountIndicator != null &&
	    this.graphNodesCountIndicator.getValue() < mNodes.size()) {
		this.graphNodesCountIndicator.setValue(mNodes.size());
	}

	if (this.graphEdgesCountIndicator != null &&
	    this.graphEdgesCountIndicator.getValue() < mEdges.size()) {
		this.graphEdgesCountIndicator.setValue(mEdges.size());
	}
}

/**
 * Record metrics about the time for executing getShortestPath.
 */
@Override
public void recordGetShortestPathTime(final long time) {
	if (this.graphGetShortestPathCountIndicator != null) {
		this.graphGetShortestPathCountIndicator.increment();
	}
	if (this.graphGetShortestPathTimeIndicator != null) {
		this.graphGetShortestPathTimeIndicator.add(time);
	}
}

/**
 * Adds a node to graph
 * @param node	id of node
 */
@Override
public void addNode(String node)
{
	// Adding a node id that already exists does nothing, so node numbers stay dense and in
	// insertion order.
	if (getNodeNumber(node) < 0) {
		Integer nodeIdx = XQEIntegerPool.getInteger(mNodes.size());
		mNodeNumbers.put(node, nodeIdx);
		mNodes.add(node);

		markAsChanged();
	}
}
/**
 * Adds an edge to the graph.
 * Once an edge is added, it cannot be deleted.
 * Other required data gets initialized when a start node is specified
 * while calculating GetShortestPathTree()
 */
@Override
public void addEdge(String e, String v1, String v2, int weight, boolean mandatory)
{
	int v1Idx = getNodeNumber(v1);
	int v2Idx = getNodeNumber(v2);

	// This at least confirm that the nodes are in mNodes.
	if (v1Idx >= 0 && v1Idx < mNodes.size() && v2Idx >= 0 && v2Idx < mNodes.size()) {
		// An edge id that already exists is ignored, so the first weight and endpoints given for
		// it are kept.
		if (getEdgeNumber(e) < 0) {
			int edgeNumber = mEdges.size();
			mEdgeNumbers.put(e, XQEIntegerPool.getInteger(edgeNumber));

			// The adjacency lists are created on the first edge and extended later for nodes added
			// afterwards, so every node number has a list before an edge is stored under it.
			if (mAdjacency == null) {
				mAdjacency = new ArrayList<ArrayList<GraphEdge>>(mNodes.size());

				for (int idx = 0; idx < mNodes.size(); idx++) {
					mAdjacency.add(new ArrayList<GraphEdge>());
				}
			}
			else {
				if (mNodes.size() > mAdjacency.size()) {
					mAdjacency.ensureCapacity(mNodes.size());

					for (int idx = mAdjacency.size(); idx < mNodes.size(); idx++) {
						mAdjacency.add(idx, new ArrayList<GraphEdge>());
					}
				}
			}

			GraphEdge toV2 = new GraphEdge(e, edgeNumber, v1Idx, v2Idx, weight, mandatory);
			GraphEdge toV1 = new GraphEdge(e, edgeNumber, v2Idx, v1Idx, weight, mandatory);
			// The two direction halves are linked so that setEdgeWeight and the tree-selection
			// flags keep both directions the same.
			toV1.setCounterpart(toV2); // Need to do this to handle ambiguous edge weights
			toV2.setCounterpart(toV1); // Need to do this to handle ambiguous edge weights

			ArrayList<GraphEdge> v1List = mAdjacency.get(v1Idx);

			v1List.add(toV2);

			ArrayList<GraphEdge> v2List = mAdjacency.get(v2Idx);

			v2List.add(toV1);

			// mEdges holds the v2-to-v1 half at the index of its edge number, and getGraphEdge,
			// getEdgeId and getWeight all read from this list.
			mEdges.add(toV1);

			markAsChanged();
		}
	}
	else {
		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "addEdge():  Unable to process the join. One of the nodes is missing from the graph.");
	}
}

/**
 * Find a set of join trees that connect all the nodes.
 * @param nodes
 * @param allShortestPaths
 * @param totalWeight
 * @param isRecursive
 * @return true if all nodes in predicate are connected.
 *         false if only some of the nodes in predicate are connected.
 * @throws XQERuntimeException
 */
@Override
public boolean getAllShortestPathTrees(ArrayList<String>allNodes,ArrayList<ArrayList<String> > allShortestPaths,int[] totalWeight,boolean isRecursive)
{
	allShortestPaths.clear();

	totalWeight[0] = -1;

	// Fewer than two nodes need no join, so this counts as connected with weight -1 and no paths.
	if(allNodes.size() < 2) return true;

	if(mAdjacency == null) return false;

	// Exactly two nodes go straight to the pairwise search. A weight other than -1 means a path
	// was found.
	if(2 == allNodes.size()) {
		ArrayList<ArrayList<String> > dummy = new ArrayList<ArrayList<String> >();

		getAllShortestPaths(allNodes.get(0),allNodes.get(1),dummy,allShortestPaths,totalWeight);

		return(-1 != totalWeight[0]);
	}


	long startTime = System.currentTimeMillis();

	if(INFO_LOGGER.isOn()) {
		INFO_LOGGER.log("gaspt-01: graph: n= " + mNodes.size() + " e= " + mEdges.size());
	}

	boolean isConnected = getAllShortestPathTrees3(allNodes, allShortestPaths, totalWeight);

	if(INFO_LOGGER.isOn()) {
		INFO_LOGGER.log("gaspt-02: elapsed=" + (System.currentTimeMillis() - startTime)+MS_UOM+" nodes.size= " + allNodes.size() + " allShortestPaths.size= " + allShortestPaths.size() + " w=" + totalWeight[0]);

		for (int i=0; i<allShortestPaths.size(); i++) {
			INFO_LOGGER.log("gaspt-03:     path " + Integer.toString(i+1) + " : " + allShortestPaths.get(i));
		}
	}

	// A recursive call is made only on nodes of one component, so a disconnected result there is
	// an internal error.
	if(isConnected) return true;
	else if(isRecursive) {
		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unexpected flag = true.");
	}

	// To reach this point, we found disjoint components in a forest.

	calculateConnectedComponents();

	TreeMap<Integer,ShortestDistance4Forest> forest2ShortestDistance = new TreeMap<Integer,ShortestDistance4Forest>();

	//Add nodes to be joined for each island in the forest

	for(int i = 0;i < allNodes.size(); i++) {
		String nId = allNodes.get(i);

		int nodeIdx = getNodeNumber(nId);

		Integer intNodeIdx = XQEIntegerPool.getInteger(nodeIdx);
		int forestPos = -1;

		// A node that is in no component makes the whole request fail.
		forestPos = ShortestDistance4Forest.getForestPos(mForest, intNodeIdx);

		if (-1 == forestPos) return(false);

		Integer intForestPos = XQEIntegerPool.getInteger(forestPos);

		if (forest2ShortestDistance.containsKey(intForestPos)) {
			ShortestDistance4Forest forest = forest2ShortestDistance.get(intForestPos);

			// Nodes of the same component are grouped so that each component's join tree is
			// searched on its own.
			forest.addToNodeIdx2BaseId(intNodeIdx, nId);
		}
		else {
			ShortestDistance4Forest forest = new ShortestDistance4Forest();

			forest.setForestId(forestPos);

			ArrayList<Integer> nodesForest = mForest.get(forestPos);

			for(int j = 0;j < nodesForest.size(); j++) {
				Integer nodeInForest = nodesForest.get(j);

				String nodeId = getNodeId(nodeInForest);


				forest.addToNodeBaseId2Idx(nodeId, nodeInForest);
			}

			forest.addToNodeIdx2BaseId(intNodeIdx, nId);

			forest2ShortestDistance.put(intForestPos, forest);
		}
	}

	Collection<ShortestDistance4Forest> allForests = forest2ShortestDistance.values();

	Iterator<ShortestDistance4Forest> itForest = allForests.iterator();

	//Get all shortest paths possible in each forest from the set of roots

	while(itForest.hasNext()) {
		ShortestDistance4Forest forest = itForest.next();
		ArrayList<String>forest2joinNodes = new ArrayList<String>();

		forest.getToJoinNodes(forest2joinNodes);

		ArrayList<ArrayList<String> > allJoinPathsForest = new ArrayList<ArrayList<String> >();
		int[]weightForest = new int[1];

		// The recursive call gets only nodes from a single component, so it must come back
		// connected.
		boolean bConnected = getAllShortestPathTrees(forest2joinNodes,allJoinPathsForest,weightForest,true);

		if(!bConnected) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Nodes in the forest are not connected.");
		}

		forest.addToAllShortestPaths(allJoinPathsForest);

		forest.setWeight(weightForest[0]);
	}

	///1.1.1 calculate the toTalWeight for all forest's
	allForests = forest2ShortestDistance.values();

	itForest = allForests.iterator();
	ArrayList<ArrayList<ArrayList<String> > > allps = new ArrayList<ArrayList<ArrayList<String> > >();

	while(itForest.hasNext()) {
		ShortestDistance4Forest forest = itForest.next();

		// A component whose weight is -1, for example one holding a single requested node, adds no
		// weight and no path list.
		if (-1==forest.getWeight()) continue;

		// totalWeight starts at -1, so the first component's weight replaces it instead of being
		// added to it.
		if(-1 == totalWeight[0]) totalWeight[0] = forest.getWeight();
		else totalWeight[0] = totalWeight[0] + forest.getWeight();

		allps.add(forest.getAllShortestPaths());
	}

	// Each result picks one join path per component. The number of combinations is capped at
	// MAXIMUM_100.
	ShortestDistance4Forest.crossProduct(allShortestPaths,allps,MAXIMUM_100);

	// The result is true only when every requested node sat in one component. Otherwise the paths
	// join each component separately.
	return(1 == forest2ShortestDistance.size());
}


/**
 * Returns a Shortest Path Tree
 * @param nodes  	nodes for which we are finding shortest path tree
 * @param treeNodes	names of nodes in the tree
 * @param treeEdges nmaes of selected edges
 * @param totalWeight total weight of the Tree
 */

@Override
public void getShortestPathTree(ArrayList<String>allNodes,ArrayList<String> treeNodes,ArrayList<String> treeEdges,int[] totalWeight)
{
	treeNodes.clear();
	treeEdges.clear();

	totalWeight[0] = -1;

	if(mAdjacency == null) return;

	int nodeCount = allNodes.size();

	if(nodeCount < 2) return;


	resetOrAllocateTempArrays(nodeCount);

	boolean[] visitedEdges = new boolean[mEdges.size()];

	//Initialize visit array for nodes

	int nPos;
	int startPos = 0;

	for(int i=0;i<nodeCount;i++) {

		String nodeId = allNodes.get(i);

		nPos = getNodeNumber(nodeId);

		if(-1 == nPos) return;

		mPreferNodePos[i] = nPos;
		mNodeStatus[nPos] = mVertexPrefer;

		if (0 == i) {
			startPos = nPos;
		}
	}

	//start the Dijkstra algorithm at the given start Node


	totalWeight[0] = 0;  // initial weight, or shortest distance is 0 for starting node

	int nodePos;
	GraphEdge edgePtr;

	int nNodeInTree = 0;

	mNodeStatus[startPos] = (byte)(mNodeStatus[startPos] | mVertexInFringe);

	mFringe.add(startPos);


	while(mFringe.size() != 0) {
		long firstValue = mFringe.getTop();
		// Take the position back out of the packed key by dropping the weight part and the
		// non-preferred marker.
		int topPos = (int) (firstValue % mMinWeight);
		if (topPos >= mMaxVertice) topPos -= mMaxVertice;

		mFringe.popTop();

		// The start node carries the preferred bit too, so it is counted here. The loop ends once
		// every requested node has been taken off the fringe.
		if ((mNodeStatus[topPos] & mVertexPrefer) != (byte)0) {  // preferred vertex has all bits on
			nNodeInTree++;
		}

		if (nNodeInTree == nodeCount) break;

		//add topPos to Tree and remove it from Fringe
		mNodeStatus[topPos] = mVertexInTree;

		resetNewFringe();

		ArrayList<GraphEdge> edgeList = mAdjacency.get(topPos);

		Iterator<GraphEdge> iter = edgeList.iterator();

		while(iter.hasNext()) {
			edgePtr = iter.next();

			//below should work to cause edges not to be visited more than once
			//even though they appear twice in the vector

			int edgePos = getEdgeNumber(edgePtr.getEdgeId());

			// Each undirected edge has two entries in the adjacency lists, one per direction, so
			// one flag per edge number means only one of them is used.
			if (visitedEdges[edgePos]) continue;

			visitedEdges[edgePos] = true;

			int toNodePos = edgePtr.getToNode();

			if (mVertexInTree == mNodeStatus[toNodePos]) continue;

			int weight = mLabel[topPos] + edgePtr.getWeight();
			if((mVertexInFringe & mNodeStatus[toNodePos]) != (byte)0) {
				if (weight >= mLabel [toNodePos]) continue;

				// The old key must be rebuilt exactly as it was added, with the same label,
				// position and marker, or remove() will not find it and a stale entry stays in the
				// fringe.
				long k = mLabel[toNodePos];
				int endValue = 0;
				if ((mNodeStatus[toNodePos] & mVertexPrefer) == (byte)0) // if destination node is not a preferred node
					//append a number to the end, so that it will come last in TreeMap key order
					//id minWeight is 0, and minvertice (Integer) is 0, then the key will equal 0, which is wrong
					endValue = mMaxVertice;
				k = k * mMinWeight + toNodePos + endValue;
				mFringe.remove(k);

				// Keep only the preferred bit, then add the going-to-fringe state, so the node's
				// preference survives its state changes.
				mNodeStatus[toNodePos] = (byte)(mNodeStatus[toNodePos] & mVertexPrefer);
				mNodeStatus[toNodePos] = (byte)(mNodeStatus[toNodePos] | mVertexGoingFringe);
				mLabel[toNodePos] = weight; //label on to node
				mFromNode[toNodePos] = topPos;
				mPath[toNodePos] = edgePtr.getEdgeId();
				mNewFringe.add(toNodePos);
			}
			else if((mVertexGoingFringe & mNodeStatus[toNodePos]) != (byte)0) {
				if (weight >= mLabel [toNodePos]) continue;
				mLabel[toNodePos] = weight; //label on to node
				mFromNode[toNodePos] = topPos;
				mPath[toNodePos] = edgePtr.getEdgeId();
			}
			else {
				mNodeStatus[toNodePos] = (byte)(mNodeStatus[toNodePos] & mVertexPrefer);
				mNodeStatus[toNodePos] = (byte)(mNodeStatus[toNodePos] | mVertexGoingFringe);
				mLabel[toNodePos] = weight; //label on to node
				mFromNode[toNodePos] = topPos;
				mPath[toNodePos] = edgePtr.getEdgeId();
				mNewFringe.add(toNodePos);
			}
		}

		//Now place all newFringe nodes in fringe
		for(int i=0; i < mNewFringe.size(); i++) {

			int newNodePos = (int)mNewFringe.getFast(i);

			mNodeStatus[newNodePos] = (byte)(mNodeStatus[newNodePos] & mVertexPrefer);
			mNodeStatus[newNodePos] = (byte)(mNodeStatus[newNodePos] | mVertexInFringe);

			long k = mLabel[newNodePos];
			int endValue = 0;
			if ((mNodeStatus[newNodePos] & mVertexPrefer) == (byte)0) // if destination node is not a preferred node
				//append a number to the end, so that it will come last in TreeMap key order
				//id minWeight is 0, and minVertice is 0, then the key will equal 0, which is wrong
				endValue = mMaxVertice;
			k = k * mMinWeight + newNodePos + endValue;
			mFringe.add(k);
		}
	}

	// Some requested node was never reached, so the requested nodes lie in different components
	// and no tree is reported.
	if(nNodeInTree != nodeCount) {
		totalWeight[0] = -1;
		return;
	}

	TreeSet<String> ps = new TreeSet<String>();

	int pos;

	// Walk back from every requested node except index 0, which is the start, collecting edges
	// until the start is reached. The TreeSet removes edges shared by several walks.
	for(int i=nodeCount - 1;i > 0;i--) {
		pos = mPreferNodePos[i];  //this is for index but stored as pos

		do {
			ps.add(mPath[pos]);

			pos = mFromNode[pos];
		}while(pos != startPos);
	}

	TreeSet<String> ns = new TreeSet<String>();

	Iterator<String> pathIter = ps.iterator();

	while(pathIter.hasNext()) {
		String edgeId = pathIter.next();

		treeEdges.add(edgeId);

		GraphEdge ped =getGraphEdge(getEdgeNumber(edgeId));

		ns.add(getNodeId(ped.getFromNode()));
		ns.add(getNodeId(ped.getToNode()));

		// The total counts each distinct edge once, even when several requested nodes reach the
		// start through it.
		totalWeight[0]= totalWeight[0] + ped.getWeight();

	}

	treeNodes.ensureCapacity(ns.size());

	treeNodes.addAll(ns);
}


private void resetNewFringe()
{
	mNewFringe.clear();
}

/**
 * Finds All "Shortest Paths" between two Nodes in the Graph.
 * @param fromNodeId	id of a node in graph
 * @param toNodeId		id of another node in graph
 * @param allNodes		all nodes in each path, their order in the path is not guaranteed
 * @param allShortestPaths	all the "Shortest Paths" found in the Graph
 * @param totalWeight   total weightof the "ShortestPaths" added
 */

@Override
public void getAllShortestPaths(String fromNodeId,String toNodeId,ArrayList<ArrayList<String> >allNodes,ArrayList<ArrayList<String> >allShortestPaths,int[] totalWeight)
{
	allNodes.clear();
	allShortestPaths.clear();

	totalWeight[0] = -1;

	int frmIdx = getNodeNumber(fromNodeId);
	int toIdx = getNodeNumber(toNodeId);

	// Both node ids must already be in the graph. An unknown id throws instead of returning -1.
	if(frmIdx < 0 ||  frmIdx >= mNodes.size() || toIdx < 0 ||  toIdx >= mNodes.size()) {
		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "The graph is missing nodes.");
	}

	// A node joined to itself has weight 0 and no edges.
	if(frmIdx == toIdx) {
		totalWeight[0] = 0;
		return;
	}

	// Nodes in different components return weight -1 with empty results, without searching.
	if(mAdjacency == null || !isSameTree(frmIdx,toIdx)) return;

	int nPaths2find = this.mAllPathsLimit;

	byte[] nodeStatus = new byte[mNodes.size()];
	int [] label = new int[mNodes.size()];

	for(int l=0; l<mNodes.size(); l++) label[l] = -1;

	ArrayList<ArrayList<Integer> > fromNode = new ArrayList<ArrayList<Integer> >(mNodes.size());

	ArrayList<ArrayList<String> > path = new ArrayList<ArrayList<String> >(mNodes.size());

	for(int iNode=0; iNode < mNodes.size(); iNode++) {
		fromNode.add(new ArrayList<Integer>());

		path.add(new ArrayList<String>());
	}

	boolean[] visitedEdges = new boolean[mEdges.size()];

	TreeSet<Long> fringe = new TreeSet<Long>();

	//Initialize visit array for nodes

	nodeStatus[frmIdx] = mVertexInFringe;
	label[frmIdx] = 0;

	// The start key is just the position, with weight 0 and no marker. It decodes back to frmIdx
	// because positions are below mMaxVertice.
	fringe.add(XQELongPool.getLong(frmIdx));

	while(fringe.size() != 0) {

		//choose entry with shortest weight
		Iterator<Long> iterTop = fringe.iterator();
		Long topValue = iterTop.next();

		int topPos = (int)(topValue % mMinWeight);

		if (topPos >= mMaxVertice) {
			topPos -= mMaxVertice;
		}

		iterTop.remove();
		nodeStatus[topPos] = mVertexInTree;

		// When the target is popped, count the equal-length routes recorded so far. The search
		// stops once mAllPathsLimit is reached, and otherwise keeps going to find more routes of
		// the same length.
		if(topPos == toIdx) {
			if(nPaths2find <= 0) continue;

			int nP = getPathNumber(fromNode,toIdx,frmIdx,nPaths2find);

			if(nP >= nPaths2find) break;

			continue;
		}

		ArrayList<Integer> newFringe = new ArrayList<Integer> ();

		ArrayList<GraphEdge> edgeList = mAdjacency.get(topPos);

		Iterator<GraphEdge> iter = edgeList.iterator();

		while(iter.hasNext()) {
			GraphEdge edgePtr = iter.next();

			//below should work to cause edges not to be visited more than once
			//even though they appear twice in the vector
			// id edge was visited from this node, don't visit again from other syside

			int edgePos = getEdgeNumber(edgePtr.getEdgeId());

			if (visitedEdges[edgePos]) continue;

			visitedEdges[edgePos] = true;

			int toNodePos = edgePtr.getToNode();

			int weight = label[topPos] + edgePtr.getWeight();

			// Once the target has a label, any longer route is dropped. A route to the target
			// itself of equal weight is kept, so equal-cost alternatives can be recorded.
			if(-1 != label[toIdx]) {
				if((toIdx != toNodePos && weight >= label[toIdx]) ||(toIdx == toNodePos &&  weight > label[toIdx])) continue;
			}

			//destination in tree so just check for other paths
			if(mVertexInTree == nodeStatus[toNodePos]) {
				// A node already in the tree gets an extra back-pointer for an equal-cost route.
				// This is how more than one shortest path is kept.
				if(weight == label[toNodePos]) {
					ArrayList<Integer> innerFromNode = fromNode.get(toNodePos);
					innerFromNode.add(XQEIntegerPool.getInteger(topPos));

					ArrayList<String> innerPath = path.get(toNodePos);
					innerPath.add(edgePtr.getEdgeId());
				}
			}
			else if((mVertexInFringe & nodeStatus[toNodePos]) != (byte)0) {

				//if new distance not better than previous, ignore route
				if (weight >= label [toNodePos]) {
					// An equal-cost route to a node still in the fringe is added as another parent
					// instead of replacing the existing one.
					if(weight == label [toNodePos]) {
						ArrayList<Integer> innerFromNode = fromNode.get(toNodePos);
						innerFromNode.add(XQEIntegerPool.getInteger(topPos));

						ArrayList<String> innerPath = path.get(toNodePos);
						innerPath.add(edgePtr.getEdgeId());
					}

					continue;
				}

				long k = label[toNodePos];
				int endValue = 0;
				// Here only the target node is left without the marker, so at equal weight it
				// sorts ahead of other nodes and is reached sooner.
				if (toNodePos != toIdx) // if not the desired destination
					//then append a number to the end, which will make it come last in key order
					//id minWeight is 0, and minvertice (UInt) is 0, then the key will equal 0, which is wrong
					endValue = mMaxVertice;
				k = k * mMinWeight + toNodePos + endValue;

				fringe.remove(XQELongPool.getLong(k));

				nodeStatus[toNodePos] = mVertexGoingFringe;

				label[toNodePos] = weight; //label on to node

				ArrayList<Integer> frNode = fromNode.get(toNodePos);
				// A strictly shorter route replaces every parent recorded before it.
				frNode.clear();
				frNode.add(XQEIntegerPool.getInteger(topPos));

				ArrayList<String> aPath = path.get(toNodePos);
				aPath.clear();
				aPath.add(edgePtr.getEdgeId());

				newFringe.add(XQEIntegerPool.getInteger(toNodePos));
			}
			else if((mVertexGoingFringe & nodeStatus[toNodePos]) != (byte)0) {
				//it was visited before in this iteration, for another parent
				//if new distance not better than previous, ignore route

				if (weight >= label [toNodePos]) {
					if(weight == label [toNodePos]) {
						ArrayList<Integer> frNode = fromNode.get(toNodePos);
						frNode.add(XQEIntegerPool.getInteger(topPos));

						ArrayList<String> aPath = path.get(toNodePos);
						aPath.add(edgePtr.getEdgeId());
					}

					continue;
				}

				label[toNodePos] = weight; //label on to node

				ArrayList<Integer> frNode = fromNode.get(toNodePos);
				frNode.clear();
				frNode.add(XQEIntegerPool.getInteger(topPos));

				ArrayList<String> aPath = path.get(toNodePos);
				aPath.clear();
				aPath.add(edgePtr.getEdgeId());
			}
			else {
				//it has not been visited at all
				nodeStatus[toNodePos] = mVertexGoingFringe;

				label[toNodePos] = weight; //label on to node

				ArrayList<Integer> frNode = fromNode.get(toNodePos);
				frNode.clear();
				frNode.add(XQEIntegerPool.getInteger(topPos));

				ArrayList<String> aPath = path.get(toNodePos);
				aPath.clear();
				aPath.add(edgePtr.getEdgeId());

				newFringe.add(XQEIntegerPool.getInteger(toNodePos));
			}
		}


		//Now place all newFringe nodes in fringe
		for(int i=0; i < newFringe.size(); i++) {
			Integer intObj = newFringe.get(i);

			int newNodePos = intObj;

			nodeStatus[newNodePos] = mVertexInFringe;

			long k = label[newNodePos];
			int endValue = 0;
			if (newNodePos != toIdx) // if not the desired destination
				//then append a number to the end, which will make it come last in key order
				//if minWeight is 0, and minvertice (UInt) is 0, then the key will equal 0, which is wrong
				endValue = mMaxVertice;
			k = k * mMinWeight + newNodePos + endValue;

			fringe.add(XQELongPool.getLong(k));
		}
	}

	// A label of -1 means the target was never reached.
	if(-1 == label[toIdx]) return;  // not found

	totalWeight[0] = label[toIdx];


	// The stack holds the edges of the partial route while the back-pointers are walked
	// recursively.
	LinkedList<String> stack = new LinkedList<String>();

	retrieveAllShortestPaths(fromNode,path,toIdx,frmIdx,nPaths2find,allShortestPaths,stack);

	int k;

	for(int l=0; l < allShortestPaths.size(); l++) {
		TreeSet<String> nodeIdSet = new TreeSet<String>();

		ArrayList<String> aShortestPath = allShortestPaths.get(l);

		for(k=0;k < aShortestPath.size();k++) {
			String edgeId = aShortestPath.get(k);

			GraphEdge ped = getGraphEdge(getEdgeNumber(edgeId));
			nodeIdSet.add(getNodeId(ped.getFromNode()));
			nodeIdSet.add(getNodeId(ped.getToNode()));
		}

		ArrayList<String> nodeIdVec = new ArrayList<String>();

		nodeIdVec.addAll(nodeIdSet);

		allNodes.add(nodeIdVec);
	}
}

/**
 * Find the "ShortestPath" in the Graph between two Nodes.
 * @param node1        id of the first node.
 * @param node2        id of the second node.
 * @param edges        vector of Edges in the "ShortestPath"
 * @param totalWeight  total weight of the "ShortestPath" added
 */
@Override
public void getShortestPath(String node1, String node2, ArrayList<String> edges,int[] totalWeight)
{
	edges.clear();

	totalWeight[0] = -1;

	int n1Idx = getNodeNumber(node1);
	int n2Idx = getNodeNumber(node2);

	if(n1Idx < 0 ||  n1Idx >= mNodes.size() || n2Idx < 0 ||  n2Idx >= mNodes.size()) {
		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "One of the nodes is missing from the graph.");
	}

	ArrayList<Integer> internalEdges = new ArrayList<Integer>();

	getShortestPath(n1Idx, n2Idx, internalEdges, totalWeight);

	Iterator<Integer> iter = internalEdges.iterator();

	while(iter.hasNext()) {
		Integer edgeIdx = iter.next();

		edges.add(getEdgeId(edgeIdx));
	}
}

/**
 * Returns all connected components in the graph
 * Warning: this component assumes this object does not get corrupted by concurrent threads.
 * @param nodes nodes in the graph. Each ArrayList<String> item keeps a vector of node Ids that are connected
 * @param edges edges in the graph. Each ArrayList<Integer> item keeps a vector of edge Ids that are connected
 */

@Override
public void getConnectedComponents(ArrayList<ArrayList<String> >nodeVectors,ArrayList<ArrayList<String> >edgeVectors)
{
	nodeVectors.clear();edgeVectors.clear();

	calculateConnectedComponents();

	if(mForest == null) return;

	for(int i=0;i<mForest.size();i++) {
		ArrayList<String> baseIdVector = new ArrayList<String>();

		ArrayList<Integer> tree = mForest.get(i);

		for(int j=0;j<tree.size();j++) {
			Integer nodeNum = tree.get(j);

			baseIdVector.add(getNodeId(nodeNum));
		}

		nodeVectors.add(baseIdVector);

		ArrayList<String> edgeIdVector = new ArrayList<String>();

		ArrayList<Integer> edges = mForestEdges.get(i);

		for(Integer eId : edges) {
			edgeIdVector.add(getEdgeId(eId));
		}

		edgeVectors.add(edgeIdVector);
	}
}

/**
 * Resets the weight of an edge.
 * @param e		edgeId
 * @param weight	new weight
 */

@Override
public void setEdgeWeight(String e, int weight)
{
	int edgeIdx = getEdgeNumber(e);

	GraphEdge edge = getGraphEdge(edgeIdx);

	edge.setWeight(weight);

	// Both direction halves are updated, because searches read whichever half lies in the
	// adjacency list they walk.
	edge.getCounterpart().setWeight(weight);
}

/**
 * Returns internal graph edge as a vector
 * @return vector<GraphEdge>
 */

@Override
public ArrayList< GraphEdge> getEdges()
{
	return(mEdges);
}

/**
 * Are all nodes connected?
 * @returns Returns true if all nodes in the Graph are connected.
 */
@Override
public boolean isConnected()
{
	if(mChanged)
		calculateConnectedComponents(); // will reset mChanged

	// An empty graph produces no component, so it is reported as not connected.
	return(mForest != null && 1 == mForest.size());
}

/**
 * Returns weight of all edges in a vector.
 * @param edges	ids of edges. to be looked for in the graph
 * @return	weight of all the edges.
 */

@Override
public int getWeight(ArrayList<String> edges)
{
	int totalWeight = 0;

	for(int i = 0;i < edges.size(); i++) {
		String edge = edges.get(i);
		int edgeIdx = getEdgeNumber(edge);

		// Unknown edge ids add nothing to the total instead of throwing.
		if (0 <= edgeIdx) {
			GraphEdge graphEdge = getGraphEdge(edgeIdx);

			totalWeight = totalWeight + graphEdge.getWeight();
		}
	}
	return(totalWeight);
}




//For graphs of at most MAXIMUM_100 nodes, makes getAllShortestPathTrees3 run without
//its optimizations (no multi-edge increments, no best starts) to match the classic results.
public void getAllShortestPathTrees3LikeClassic()
{
	// Classic mode is switched on only for graphs of at most MAXIMUM_100 nodes. Once on, this call
	// never turns it off.
	if (mNodeNumbers.size() <= MAXIMUM_100) {
		mGetAllShortestPathTrees3LikeClassic = true;
	}
}

//Returns all possible shortest paths found for the each kind of forest.
//The shortest paths are connected trees (is a tree - all nodes are connected, no loops; Vs ShortestPath which is only a path between any 2 nodes.)
//The tree contains all the StartNodes contained in this forest and is the total list of nodes/edges
//that must be used for the join regardless for the starting point. All trees can be replaced
//totally by other trees that start at different points. Whether we need all the different trees found is a separate question.
public void getShortestPathTrees(ArrayList<String> allNodes,ArrayList< ArrayList <String> > shortestPaths,Set<String> facts)
{
	shortestPaths.clear();

	if(allNodes.size() < 2) return;

	if(mAdjacency == null) return;

	int[] totalWeight = {-1};

	ArrayList<ArrayList<String> > dummy = new ArrayList<ArrayList<String> >();

	if(2 == allNodes.size()) {
		getAllShortestPaths(allNodes.get(0),allNodes.get(1),dummy,shortestPaths,totalWeight);

		return;
	}

	if(isConnected()) {
		HashSet<String> uJoins = new HashSet<String>();

		getShortestPathForStarts(allNodes, facts, false, uJoins);

		// For a connected graph the merged edges of all fact-started trees come back as one path.
		shortestPaths.add(new ArrayList<String>(uJoins));
		return;
	}

	TreeMap<Integer,ArrayList<String> > forest2NodesToJoin = new TreeMap<Integer,ArrayList<String> >();
	HashMap<Integer,Integer> nodeToForest = new HashMap<Integer,Integer>();

	for(int idx = 0; idx < mForest.size(); idx++) {
		ArrayList<Integer> innerVec = mForest.get(idx);

		for(Integer nId : innerVec) {
			nodeToForest.put(nId, XQEIntegerPool.getInteger(idx));
		}
	}

	// Add nodes to be joined for each island in the forest

	for(String nId : allNodes) {
		int nodeIdx = getNodeNumber(nId);
		Integer intNodeIdx = XQEIntegerPool.getInteger(nodeIdx);
		Integer intForestPos = nodeToForest.get(intNodeIdx);

		// Requested nodes that are not in the graph are skipped instead of failing the call.
		if (null == intForestPos) continue;

		ArrayList<String> forest = forest2NodesToJoin.get(intForestPos);

		if(forest == null) {
			forest = new ArrayList<String>();
			forest2NodesToJoin.put(intForestPos, forest);
		}

		forest.add(nId);
	}

	HashSet<String> uJoins = new HashSet<String>();

	//Get all shortest paths possible in each forest from the set of roots

	for(ArrayList<String> forest2joinNodes : forest2NodesToJoin.values()) {
		// A component holding only one requested node needs no join edges.
		if (forest2joinNodes.size() < 2) continue;
		getShortestPathForStarts(forest2joinNodes, facts, true, uJoins);
	}

	ArrayList<String> joinLst = new ArrayList<String>(uJoins);

	shortestPaths.add(joinLst);
}

// Collects the edges of the shortest path trees started from each fact node
// (only facts among the nodes when check is set); falls back to the first node.
protected void getShortestPathForStarts(ArrayList<String> allNodes, Set<String> facts, boolean check, HashSet<String> uJoins)
{
	boolean bdone = false;
	HashSet<String> allTNodes = new HashSet<String>(allNodes);
	ArrayList<String> treeNodes;
	ArrayList<String> treeEdges;
	int[] totalWeight = {-1};

	// One tree is built from each fact node, with that node first so it is the start, and all
	// their edges are merged. When check is set, facts outside these nodes are ignored.
	for(String st : facts) {
		if (check) {
			if (!allTNodes.contains(st)) continue;
		}

		bdone = true;

		HashSet<String> nodeset = new HashSet<String>(allTNodes);

		nodeset.remove(st);

		//Complete with other idx

		ArrayList<String> tmpNodes = new ArrayList<String>();
		tmpNodes.add(st);
		tmpNodes.addAll(nodeset);

		treeNodes = new ArrayList<String>();
		treeEdges = new ArrayList<String>();
		totalWeight[0] = -1;

		getShortestPathTree(tmpNodes, treeNodes, treeEdges, totalWeight);

		uJoins.addAll(treeEdges);
	}

	// When no fact node qualified, a single tree from the first node is used instead.
	if (!bdone) {
		//Complete with other idx
		treeNodes = new ArrayList<String>();
		treeEdges = new ArrayList<String>();
		totalWeight[0] = -1;

		getShortestPathTree(allNodes, treeNodes, treeEdges, totalWeight);

		uJoins.addAll(treeEdges);
	}
}

private void logPath(String msg, ShortestPath p)
{
	if (INFO_LOGGER.isOn() && p != null) {
		INFO_LOGGER.log(msg + p.toString());
	}
}


// Gets back the shortest paths according to the total weight but
// which has lower "variable weight" (i.e. number of edges that are injected because join is not perfect between tables).

//Facts: If 3 nodes (n1,n2,n3) are connected potentially like such:

// n1<-->n2, n2<-->n3, n3<-->n1

//Then 6 different fastest paths can be generated between those 3 nodes depending on the starting point.
//For example, if (n)ode2 is the starting node, then best join tree is  making the following edges in order:
// e(1,3),e(3,2);
// STATS: Variable weight=1; Static weight=1. Total weight=2
// But if you start with (n)ode3, best join becomes:
// e(3,2), e(1,2)
// STATS: Variable weight=0; Static Weight=2. Total weight=2

// Starting with n1, below becomes the best join tree:
// e(2,3), e(1,2)
// VarWeight=0;StaticWeight=2;Total Weight=2

// So we can use the logic of the rest of the code to pick and dedup
//shortest distances of variable weights by pruning higher variable weights
//and pick the unique set of shortest distances.
// in the end pick the set that has the shortest distances to work on even though
//other shortest paths with a different variable value may have the same
//total weight.

//In this case, n2 has the shortest distance because it's distance has
//the lowest variable weight.

//hence, e(1,3), e(3,2) get picked
//additionally, to ensure we don't miss out on other shortest paths, with
//varying distance, beyond what we have already found (i.e. paths over more than 1 edge possibly)
//we repeat the core step again to do it again

//e(3,2), e(1,2) - both get picked because the static weight of both
//is higher than the minimum totalDistance and both discovered routes have better variable weight than the min total.
//but if the static weight of any of the insiders is above the min total
//then the insider path is ignored.

//The result is n2 is the only node left in the tree and the minimum join required is n1<-->n3, n2<-->n3

private boolean getAllShortestPathTrees3(ArrayList<String> allNodes,ArrayList<ArrayList<String> > pAllShortestPaths,int[] pathWeight)
{
	// For each start node a base join tree is found. Then edges in it are made dearer by 1, one or
	// several at a time, to push the search onto other trees of equal true cost.
	int numAttempts = 0;
	TreeSet<ShortestPath> allShortestPaths = new TreeSet<ShortestPath>();

	// What nodes to start from

	int startNode = 0;
	int lastNodeOpen = allNodes.size();

	// How far we will search in the startNode space; 0 means no limit

	int optPasses = 0;
	if(optPasses > 0 && optPasses < lastNodeOpen) lastNodeOpen = optPasses;

	// (true means shortest first), if true then will only accept paths with minimum edge weight
	// But using on for performance reasons (instead of breadth first too many paths)

	boolean optLowestCost = true;

	// option for choosing only edges while growing join trees

	boolean optIncMulti = true;
	// Classic mode turns off both multi-edge increments and best starts, so every start node is
	// searched fully.
	if(mGetAllShortestPathTrees3LikeClassic) optIncMulti = false;

	// algoritm optimization regarding extending search space for all best join trees
	// (true) always extend the search space to capture alt join paths
	// (false) extend the search space only if shortest path is prefered (find at least 1 shortest path).
	// Fact: for getShortestPathTrees3, if value is true, then optLowestCost must be true, otherwise the increments on edges will generate non-optimal paths
	boolean optIncAltEdgesAlways = true;

	// Algorithm optimization to only run from startNode = 0 and in addition only from those nodes that score the betst.

	//algorithm optimization regarding START NODES - CHANGE HERE TO TOGGLE IT
	boolean useBestStarts = true;
	if(mGetAllShortestPathTrees3LikeClassic) useBestStarts = false;

	int[] pWeights = {0};
	pWeights = new int[allNodes.size()];

	ShortestPath tPath;
	int[] tWeight;
	ShortestPath[] pPaths = {null};
	pPaths = new ShortestPath[allNodes.size()];

	long startTime = System.currentTimeMillis();
	long gspStart;

	if (useBestStarts) {
		int bestNode = 0;
		// In the first pass one tree is built per start node up to mBestStartLimit, and the lowest
		// weight is recorded. Starts past the limit keep weight 0 and a null path.
		for (startNode = 0; startNode < allNodes.size(); startNode++) {
			tPath = new ShortestPath();
			tWeight = new int[1];
			numAttempts ++;
			gspStart = System.currentTimeMillis();
			getShortestPath(allNodes, startNode, tPath, tWeight);
			if (INFO_LOGGER.isOn(LogLevel.TRACE)) {
				INFO_LOGGER.log(LogLevel.TRACE, "gaspt3-01: elapsed=" + (System.currentTimeMillis() - gspStart)+MS_UOM+" w=" + tWeight[0]);
			}

			if(0 == startNode) pathWeight[0] = tWeight[0];
			// A negative weight means some requested node cannot be reached, so the whole search
			// fails.
			if(tWeight[0] < 0) {
				return(false);
			}

			if(tWeight[0] < pathWeight[0]) {
				pathWeight[0] = tWeight[0];
				bestNode = startNode;
			}

			pWeights[startNode] = tWeight[0];
			pPaths[startNode] = tPath;
			logPath("gaspt3-02: bestStart for node="+startNode, tPath);

			if (startNode>=mBestStartLimit) {
				break;
			}
		}
		startNode = bestNode;
		lastNodeOpen = bestNode + 1;
	}

	if(INFO_LOGGER.isOn()) {
		INFO_LOGGER.log("gaspt3-03: useBestStarts="+Boolean.toString(useBestStarts)+" elapsed=" + (System.currentTimeMillis() - startTime)+MS_UOM+" bestNode="+startNode+" numAttempts="+numAttempts+" optIncAltEdgesAlways="+optIncAltEdgesAlways);
	}


	int bestWeight = pathWeight[0];

	boolean justTheBestStarts = mJustTheBestStarts;


	String firstUnique = "";
	int numGoodStarts = 0;
	for(int i=0; i<allNodes.size(); i++) {
 		// Starts whose tree weight equals the best weight supply the first set of paths. The
 		// TreeSet drops trees with identical edge lists.
 		if (pWeights[i]==bestWeight) {
 			numGoodStarts++;
			boolean wasAdded = allShortestPaths.add(pPaths[i]);
			if (wasAdded) {
				firstUnique+=String.valueOf(i)+" ";
			}
		}
	}

	if(INFO_LOGGER.isOn()) {
		INFO_LOGGER.log("gaspt3-04: numGoodStarts="+numGoodStarts+" number of paths="+allShortestPaths.size()+" firstUnique: "+firstUnique);
	}


	// With only the best starts in use, the first-pass trees are the whole answer and the
	// increment search is skipped.
	if (justTheBestStarts) {
		pAllShortestPaths.addAll(allShortestPaths);
		return(true);
	}

	allShortestPaths.clear();
	boolean allPathSame = true;
	if (useBestStarts) {
		startNode = 0;
		lastNodeOpen = allNodes.size();
		// allPathSame is true only when every start produced the same tree. This lets the loop
		// below try later starts when an alternative tree is already known.
		for(int i=1; i<pPaths.length; i++) {
			if (! pPaths[0].equals(pPaths[i])){
				allPathSame = false;
				break;
			}
		}
	}
	// you only need to know the MAXIMUM joins for a particular startNode and you take the MIN across all possible startNodes.
	for(; startNode<lastNodeOpen; startNode++) {

		//one set for all starts
		TreeSet<ShortestPath> shortestPathsThisStart = new TreeSet<ShortestPath>();
		INFO_LOGGER.log("gaspt3-05: startNode ="+startNode+" "+allNodes.get(startNode));
		// this will allow you try all possible start points as the starting island.
		// IF YOU ONLY ALLOW THE BEST Or MAXIMUM JOINSIZE START POINT AS YOUR STARTING ISLAND

		if (useBestStarts && bestWeight!=pWeights[startNode]) {
			if(INFO_LOGGER.isOn()) {
				INFO_LOGGER.log("gaspt3-06: skipped starting point:"+startNode);
			}
			continue;
		}

		tPath = new ShortestPath();
		tWeight = new int[1];

		if (useBestStarts) {
			tPath = pPaths[startNode];
			tWeight[0] = pWeights[startNode];
		}
		else {
			numAttempts++;
			getShortestPath(allNodes, startNode, tPath, tWeight);
		}

		if (0 == startNode) pathWeight[0] = tWeight[0];  // initialize to first nodes weight

		if (tWeight[0] < 0) {
			return(false);
		}

		// keep only the starting points that give the lowest weight found so far
		if (optLowestCost) {
			// A start with a lower weight throws away all paths found so far. A start with a
			// higher weight is skipped.
			if (tWeight[0] < pathWeight[0]) {
				pathWeight[0] = tWeight[0];
				allShortestPaths.clear();
			}
			else if (tWeight[0] > pathWeight[0]) {
				continue;
			}
		}


		//Optimization:
		//if the joinPath of current startNode has the same weight as shortest (pathWeight[0])
		//then we only need 1 point to feed in the edges to process. it does not matter which.
		//all combinations of variable weights across the nodes gets considered anyway that way

		boolean shortCircuit = true;

		// A start whose tree has already been found would only repeat the same increment search.
		if (shortCircuit && useBestStarts && allShortestPaths.contains(tPath)) {
			INFO_LOGGER.log("gaspt3-07: shortCircuit kicked in, nothing new will be found from this starting point");
			continue;
		}

		allShortestPaths.add(tPath);

		shortestPathsThisStart.add(tPath);

		TreeSet<String>	edgesToProcess = new TreeSet<String>();

		Iterator<String> tPathIt = tPath.iterator();
		while(tPathIt.hasNext()) {
			String edgeId = tPathIt.next();
			edgesToProcess.add(edgeId);
		}

		String cEdge;
		GraphEdge ped;

		//Keep track of which edges in the toProcess list we have already
		//tried to adjust, since they keep on getting in from subsequent
		//varied get shortest path calls.

		TreeSet<String>	adjustedEdges = new TreeSet<String>();

		TreeSet<String>	processedEdges = new TreeSet<String>();

		//We do this just once at the beginning

		removeUnadjustableEdges(edgesToProcess, processedEdges);

		int adjustmentAmount = 1;

		while(edgesToProcess.size() != 0) {
			int numIncEdges = 0;

			if (optIncMulti) {
				Iterator<String> etpIter = edgesToProcess.iterator();

				while(etpIter.hasNext()) {
					cEdge = etpIter.next();

					ped = getGraphEdge(getEdgeNumber(cEdge));

					if (null==ped) {
						throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unexpected ped == NULL.");
					}

					String fromNode = getNodeId(ped.getFromNode());
					String toNode = getNodeId(ped.getToNode());  // id of node covered by previously varied edge

					int needCount = 0;
					if (allNodes.contains(fromNode)) {
						needCount++;
					}
					if (allNodes.contains(toNode)) {
						needCount++;
					}

					// An edge with exactly one endpoint among the requested nodes is raised in the
					// same round as the others like it.
					if (1 == needCount) {
						etpIter.remove();

						processedEdges.add(cEdge);

						ArrayList<String> vEdge = new ArrayList<String>();
						vEdge.add(cEdge);
						int cWeight = getWeight(vEdge);
						setEdgeWeight(cEdge, cWeight + adjustmentAmount);
						adjustedEdges.add(cEdge);
						numIncEdges++;
					}
				}
			}

			cEdge = null;
			if (edgesToProcess.size()>0) cEdge = edgesToProcess.first();

			// When no edge qualified for a group raise, the first remaining edge in sorted order
			// is raised alone, so every loop removes at least one edge and the loop ends.
			if (0 == numIncEdges) {
				Iterator<String> etpIter = edgesToProcess.iterator();

				cEdge = etpIter.next();
				etpIter.remove();

				processedEdges.add(cEdge);

				ArrayList<String> vEdge = new ArrayList<String>();
				vEdge.add(cEdge);
				int cWeight = getWeight(vEdge);
				setEdgeWeight(cEdge, cWeight + adjustmentAmount);
				adjustedEdges.add(cEdge);
				numIncEdges++;
			}

			ShortestPath altPath = new ShortestPath();
			int []altWeight = {0};
			numAttempts++;
			getShortestPath(allNodes, startNode, altPath, altWeight);

			//IF YOU ALREADY KNOW THAT THE ALTPATHS ARE ALL THE SAME
			//THEN YOU DO NOT NEED TO LOOP ALL THE WAY TO THE END OF THE ALLNODES LIST.

			int stNode = startNode;
			while (useBestStarts && stNode++ < lastNodeOpen - 1 && allPathSame && allShortestPaths.contains(altPath)) {
				altPath.clear();
				numAttempts++;
				getShortestPath(allNodes, stNode, altPath, altWeight);
			}

			//now we recalculate how much additional weight is allowed based on how many injections of edges got performed so far
			TreeSet<String> usedAdjustedEdges = new TreeSet<String>(altPath);
			usedAdjustedEdges.retainAll(adjustedEdges);

			//if the newPath uses the incremented weight edges, then allow some extra cost.
			int allowedExtraWeight = usedAdjustedEdges.size() * adjustmentAmount;

			if(INFO_LOGGER.isOn(LogLevel.TRACE)) {
				INFO_LOGGER.log(LogLevel.TRACE, "gaspt3-08: numIncEdges="+numIncEdges+" altWeight[0]="+altWeight[0]+" allowedExtraWeight="+allowedExtraWeight+" tWeight[0]="+tWeight[0]+" toProcess="+edgesToProcess.size()+" numFound="+allShortestPaths.size());
			}

			boolean includeAltEdges = optIncAltEdgesAlways;
			// With optIncAltEdgesAlways true, the edges of every alternative tree are added to the
			// work list, not just those of equal-cost trees.
			if(altWeight[0] - allowedExtraWeight <= tWeight[0]) includeAltEdges = true;

			if(includeAltEdges) {
				TreeSet<String> diffSet = new TreeSet<String>(altPath);
				diffSet.removeAll(processedEdges);
				edgesToProcess.addAll(diffSet);

				removeUnadjustableEdges(edgesToProcess, processedEdges);

				//if you now have a better total weight, even though some temporary weirdness on the edges,
				//it so long as the totalWeight is better
				//then there is no point in including any of the attempts from here on or even the current attempt if the weight does not match
				if(optLowestCost && altWeight[0] - allowedExtraWeight < pathWeight[0]) {
					// A cheaper true cost resets the best weight and throws away the paths
					// collected at the old weight.
					pathWeight[0] = altWeight[0] - allowedExtraWeight;
					tWeight[0] = pathWeight[0];
					allShortestPaths.clear();
					shortestPathsThisStart.clear();
				}
			}

			if(altWeight[0] - allowedExtraWeight <= tWeight[0]) {
				allShortestPaths.add(altPath);

				shortestPathsThisStart.add(altPath);
			}

		} // edgesToProcess

		//Undo the adjustments
		Iterator<String> aeIter = adjustedEdges.iterator();

		while(aeIter.hasNext()) {
			cEdge = aeIter.next();

			ArrayList<String> vEdge = new ArrayList<String>();
			vEdge.add(cEdge);
			int cWeight = getWeight(vEdge);
			setEdgeWeight(cEdge, cWeight - adjustmentAmount);

		}

		if(INFO_LOGGER.isOn()) {
			String noteTheDiff = "";
			if (allShortestPaths.size() != shortestPathsThisStart.size())
				noteTheDiff = " <==diff> ";

			INFO_LOGGER.log("gaspt3-09: startNode="+startNode+" numAttempts = "+numAttempts+" numPaths="+allShortestPaths.size()+" numPathsThisStart="+shortestPathsThisStart.size()+noteTheDiff+" optIncMulti="+optIncMulti+" allPathSame="+allPathSame);
		}

	} // startNode

	pAllShortestPaths.addAll(allShortestPaths);

	if(INFO_LOGGER.isOn()) {
		INFO_LOGGER.log("gaspt3-10: numAttempts = "+numAttempts+" number of paths="+allShortestPaths.size()+" optIncMulti="+optIncMulti+" allPathSame="+allPathSame);
	}

	return(true);
}

/**
 * Returns the Shortest Paths Tree for graph edges
 * @param allNodes 	list of all the nodes in Graph to be traversed
 * @param startNode	position of start node in the allNodes vector
 * @param treeEdges	Edges in the Shortest Paths Tree for traversing Graph edges
 * @param totalWeight	total weight of the edges in the tree
 */
private void getShortestPath(ArrayList<String> allNodes,int startNode,ArrayList<String> treeEdges,int[] totalWeight)
{
	totalWeight[0] = -1;
	if(allNodes.size() < 2) return;
	if(mAdjacency == null) return;
	boolean[] island = new boolean[mNodes.size()];
	boolean[] path = new boolean[mEdges.size()];
	int[] weight = new int[1];

	// startNode is an index into allNodes, not a graph node number.
	if (startNode >= allNodes.size()) {
		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unexpected startNode < nodes.size().");
	}

	String startNodeId = allNodes.get(startNode);

	int nodeNumber = getNodeNumber(startNodeId);
	if(nodeNumber >= 0) island[nodeNumber] = true;
	else {
	   throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Node not found in graph: " + startNodeId);
	}

	for(int i=0; i<allNodes.size(); i++) {
		if(i == startNode) continue;

		// Each remaining requested node is joined by growing the island along its cheapest link.
		// Once any one of them is unreachable, the result is -1.
		growIslandWithClosestVertice(allNodes, i, island, path, weight);

		if(weight[0] < 0) return;
	}

	TreeSet<String> ns = new TreeSet<String>();

	totalWeight[0] = 0;
	// The tree is read from the edge bitmap in edge-number order, so the list is the same whatever
	// order the edges were added in.
	for (int k=0; k<mEdges.size(); k++) {
		if (path[k]) {
			GraphEdge edge = getGraphEdge(k);
			treeEdges.add(edge.getEdgeId());

			ns.add(getNodeId(edge.getFromNode()));
			ns.add(getNodeId(edge.getToNode()));

			totalWeight[0] += edge.getWeight();
		}
	}
}

/**
 * Utility Function.
 * Returns the internal number of an edge
 * @param edgeId   edge id for which we want the internal number
 * @return 	  edge's internal number, or -1 if not found
 */
private int getEdgeNumber(String edgeId)
{
	Integer value = mEdgeNumbers.get(edgeId);

	if (null == value) {
		return(-1);
	}
	return(value);
}


/**
 * Utility Function.
 * Retrieves GraphEdge using position
 * @param i	position index of vector
 * @return  GraphEdge indicated by this index
 */
private GraphEdge getGraphEdge(int i)
{
	if (i < 0 || i >=  mEdges.size()) {
		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "1st: Unable to retrieve and process a join which is not part of the graph.");
	}

	return(mEdges.get(i));
}

/**
 * Utility Function.
 * Returns a node ID at given position in the mNodes.
 * @param i	position of node in the vector of nodes
 * @return	node identified by given position
 */

private String getNodeId(int i)
{
	if (i < 0 || i >=  mNodes.size()) {
	   throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unable to process the join. One of the nodes is missing from the graph.");
	}
	return(mNodes.get(i));
}

/**
 * Utility Function.
 * Returns an edge ID at a position in vector of mEdges
 * @param i	position of edge in the vector of edges
 * @return	Edge identified by the given position
 */
private String getEdgeId(int i)
{
	if (i < 0 || i >=  mEdges.size()) {
	   throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Missing edge encountered.");
	}

	GraphEdge gEdge = mEdges.get(i);
	return(gEdge.getEdgeId());
}

/**
 * Utility Function.
 * Returns an node's internal position retrieved using its id.
 * @param v  node id to look for in the graph nodes
 * @return returns node's position in the mNodes
 */
private int getNodeNumber(String v)
{
	Integer nodeIdx = mNodeNumbers.get(v);

	if (null == nodeIdx) {
		return(-1);
	}
	return(nodeIdx);
}

private void markAsChanged()
{
	mChanged = true;
}

//Remove edges that have a fixed join weight and move them into the processedEdges list/
private void removeUnadjustableEdges(TreeSet<String> toProcess, TreeSet<String> processedEdges)
{
	//Edges with weight 2 are treated as fixed
	Iterator<String> iter = toProcess.iterator();

	while(iter.hasNext()) {
		String cEdge = iter.next();

		ArrayList<String> vEdge = new ArrayList<String>();

		vEdge.add(cEdge);

		int cWeight = getWeight(vEdge);

		if (2 == cWeight) {
			iter.remove();

			processedEdges.add(cEdge);
		}
	}
}

/**
 * Utility Function.
 * Called internally from getShortestPath().
 * Calculates the shortest path which can grow the "island"
 * @param nodes	list of all nodes to be joined
 * @param ipos	position of the island in the "nodes"
 * @param island	a bitmap which represents nodes already connected
 * @param path   a bitmap which represents edges already connected
 * @param addedWeight	additional weight added to the island. -1 indicates that island is not accessible.
 */
private void growIslandWithClosestVertice(ArrayList<String> allNodes,int ipos,boolean[] island,boolean[] path,int[] addedWeight)
{
	addedWeight[0] = -1;

	if(mAdjacency == null) return;

	int nodeCount = allNodes.size();
	if(nodeCount < 2) return;
	resetOrAllocateTempArrays(nodeCount);

	int i;

	for(i=0;i<nodeCount;i++) {
		String nodeId = allNodes.get(i);

		int nPos = getNodeNumber(nodeId);

		if(-1 == nPos) return;

		mPreferNodePos[i] = nPos;
		mNodeStatus[nPos] = mVertexPrefer;
	}




	int islandSize = Array.getLength(island);
	for(i=0;i<islandSize;i++) {
	  if(island[i]) {
		  mFringe.add(i);
		  mNodeStatus[i] = (byte)(mNodeStatus[i] | mVertexInFringe);
	  }
	}


	if (INFO_LOGGER.isOn(LogLevel.TRACE)) {
		INFO_LOGGER.log(LogLevel.TRACE, "giwce-01: fringe="+mFringe.toString(mNodes));
	}

	int topPos;
	GraphEdge edgePtr;

	int nNodeInTree = 0;

	while(0 != mFringe.size()) {
		long firstValue = mFringe.getTop();

		topPos = (int) (firstValue % mMinWeight);

		if (topPos >= mMaxVertice) topPos -= mMaxVertice;

		mFringe.popTop();

		if ((mNodeStatus[topPos] & mVertexPrefer) != (byte)0) {  // preferred vertex has all bits on
			if(++nNodeInTree == nodeCount) break;
		}


		//add topPos to Tree and remove it from Fringe
		mNodeStatus[topPos] = mVertexInTree;

		resetNewFringe();

		ArrayList<GraphEdge> edgeList = mAdjacency.get(topPos);

		for(int eI=0;eI < edgeList.size(); eI++) {
			edgePtr = edgeList.get(eI);

			int toNodePos = edgePtr.getToNode();

			if (mVertexInTree == mNodeStatus[toNodePos]) continue;


			int weight = mLabel[topPos] + edgePtr.getWeight();
			// Nodes already in the island cost nothing to reach, so every island node acts as a
			// source at distance 0.
			if (island[toNodePos]) weight = 0;


			if((mVertexInFringe & mNodeStatus[toNodePos]) != (byte)0) {
				if (weight < mLabel [toNodePos]) {
					long k = mLabel[toNodePos];
					int endValue = 0;
					if ((mNodeStatus[toNodePos] & mVertexPrefer) == (byte)0) { // if destination node is not a preferred node
						//append a number to the end, so that it will come last in TreeMap key order
						//id minWeight is 0, and minvertice (Integer) is 0, then the key will equal 0, which is wrong
						endValue = mMaxVertice;
					}
					k = k * mMinWeight + toNodePos + endValue;
					mFringe.remove(k);

					mNodeStatus[toNodePos] = (byte)(mNodeStatus[toNodePos] & mVertexPrefer);
					mNodeStatus[toNodePos] = (byte)(mNodeStatus[toNodePos] | mVertexGoingFringe);
					mLabel[toNodePos] = weight; //label on to node
					mFromNode[toNodePos] = topPos;
					mPath[toNodePos] = edgePtr.getEdgeId();
					mNewFringe.add(toNodePos);
				}
			}
			else if((mVertexGoingFringe & mNodeStatus[toNodePos]) != (byte)0) {
				if (weight < mLabel [toNodePos]) {
					mLabel[toNodePos] = weight; //label on to node
					mFromNode[toNodePos] = topPos;
					mPath[toNodePos] = edgePtr.getEdgeId();
				}
			}
			else {
				mNodeStatus[toNodePos] = (byte)(mNodeStatus[toNodePos] & mVertexPrefer);
				mNodeStatus[toNodePos] = (byte)(mNodeStatus[toNodePos] | mVertexGoingFringe);
				mLabel[toNodePos] = weight; //label on to node
				mFromNode[toNodePos] = topPos;
				mPath[toNodePos] = edgePtr.getEdgeId();
				mNewFringe.add(toNodePos);
			}
		}

		//Now place all newFringe nodes in fringe
		for(i=0; i < mNewFringe.size(); i++) {
			int newNodePos = (int)mNewFringe.getFast(i);

			mNodeStatus[newNodePos] = (byte)(mNodeStatus[newNodePos] & mVertexPrefer);
			mNodeStatus[newNodePos] = (byte)(mNodeStatus[newNodePos] | mVertexInFringe);

			long k = mLabel[newNodePos];
			int endValue = 0;
			if ((mNodeStatus[newNodePos] & mVertexPrefer) == (byte)0) { // if destination node is not a preferred node
				//append a number to the end, so that it will come last in TreeMap key order
				//id minWeight is 0, and minVertice is 0, then the key will equal 0, which is wrong
				endValue = mMaxVertice;
			}
			k = k * mMinWeight + newNodePos + endValue;
			mFringe.add(k);
		}
	}

	if(nNodeInTree != nodeCount) {
		addedWeight[0] = -1;
		return;
	}

	int minEndPoint = -1;
	int smallestWeight = -1;

	// Pick the requested node outside the island with the smallest label. The loop runs from the
	// last index down and replaces only on a strictly smaller label, so ties go to the higher
	// index.
	for (i=nodeCount-1; i>=0; i--) {
		int pos = mPreferNodePos[i];
		if (!island[pos] && (smallestWeight==-1 || mLabel[pos] < smallestWeight)) {
			smallestWeight = mLabel[pos];
			minEndPoint = pos;
		}
	}
	// When every requested node is already in the island, nothing is added and the added weight
	// stays -1.
	if (minEndPoint == -1) return;

	addedWeight[0] = 0;

	int edgeNumber;

	//the minEndpoint is not part of the island. So startpoint considered for tracing back is part of the island
	//the traceback will START at the non island EndPoint
	do {
		String edgeId = mPath[minEndPoint]; //trace back
		edgeNumber = getEdgeNumber(edgeId);

		// An edge walked here must not already belong to the tree. Meeting one again is an
		// internal error.
		if (path[edgeNumber]) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unexpected path[edgeNumber] = FALSE. location(2)");
		}

		path[edgeNumber] = true; //add to path

		GraphEdge ped = getGraphEdge(edgeNumber);

		island[minEndPoint] = true;
		addedWeight[0] = addedWeight[0] + ped.getWeight(); //may be 0 if one endpoint was in the island

		//move to the new node at the start of the edge which becomes the next EndPoint to trace back.
		minEndPoint = mFromNode[minEndPoint];
	} while(!island[minEndPoint]); // making sure that the new endPoint is NOT part of the island

	return;
}

private void resetOrAllocateTempArrays(int nodeCount)
{
	int mNodesSize = mNodes.size();

	// The work arrays are sized to the node count. They are created again only when that count
	// changes, and otherwise they are cleared by copying from zeroed templates.
	if (mNodeStatus == null || mNodeStatus.length != mNodesSize) {
		mNodeStatus = new byte[mNodesSize];
		mDefaultByteArray = new byte[mNodesSize];

		mLabel = new int[mNodesSize];
		mDefaultIntArray = new int[mNodesSize];

		mFromNode = new int[mNodesSize];
		mFringe = new Fringe();
		mPath = new String[mNodesSize];
		mEmptyPath = new String[mNodesSize];

		int idx = 0;
		while(idx < mNodesSize) {
			mEmptyPath[idx] = new String();
			idx++;
		}
	}

	if (mNewFringe == null) {
		mNewFringe = new LongArrayList();
	}

	if (mPreferNodePos == null || mPreferNodePos.length != nodeCount) {
		mPreferNodePos = new int[nodeCount];
	}

	System.arraycopy(mDefaultByteArray, 0, mNodeStatus, 0, mNodesSize);
	System.arraycopy(mDefaultIntArray, 0, mLabel, 0, mNodesSize);
	System.arraycopy(mDefaultIntArray, 0, mFromNode, 0, mNodesSize);
	System.arraycopy(mEmptyPath, 0, mPath, 0, mNodesSize);

	mFringe.reset();

	int i = 0;

	while(i < nodeCount) {
		mPreferNodePos[i] = 0;
		i++;
	}
}

/**
 * Rebuilds mForest and mForestEdges when the graph has changed.
 * mForest (forest) is a vector of all trees in the graph. Each item in a vector is a tree.
 * It is possible to have more than one tree in a graph.
 * Every tree contains all the nodes that are connected and essential for a graph to be connected.
 */

private void calculateConnectedComponents()
{
	// Components are rebuilt only after a node or edge was added since the last rebuild.
	if(!mChanged) return;
	if(mForest == null) mForest = new ArrayList<ArrayList<Integer> >();
	else mForest.clear();

	if(mForestEdges == null) mForestEdges = new ArrayList<ArrayList<Integer> >();
	else mForestEdges.clear();

	if(mEdges4BFS == null) mEdges4BFS = new TreeSet<Integer>();
	else mEdges4BFS.clear();

	boolean[] visitedNodes = new boolean[mNodes.size()];
	// The selection flags are cleared before the search, because the breadth-first search marks
	// the edges that first reach each node.
	resetEdges();

	ArrayList<Integer> nodes = new ArrayList<Integer>();

	for(int i=0;i < mNodes.size(); i++) {
		if(visitedNodes[i]) continue;

		// Each component gets its own edge set, so the shared set is emptied before every search.
		mEdges4BFS.clear();
		breathFirstSearch(i, nodes, visitedNodes);
		mForest.add(new ArrayList<Integer>(nodes));

		ArrayList<Integer> forestEdges = new ArrayList<Integer>(mEdges4BFS);
		mForestEdges.add(forestEdges);

		nodes.clear();
	}

	mChanged = false;
}

private void resetEdges()
{
	if(mAdjacency == null) return;
	GraphEdge graphEdge;

	for(int i=0;i<mAdjacency.size();i++) {
		ArrayList<GraphEdge> edgeList = mAdjacency.get(i);

		Iterator<GraphEdge> elIter = edgeList.iterator();

		while(elIter.hasNext()) {
			graphEdge = elIter.next();
			graphEdge.resetEdge();
		}
	}
}

private void breathFirstSearch(int v, ArrayList<Integer> nodes,boolean[] visitedNodes)
{
	LinkedList<Integer> theQueue = new LinkedList<Integer>();

	Integer vertexIntObj = XQEIntegerPool.getInteger(v);

	theQueue.add(vertexIntObj);
	visitedNodes[v] = true;

	nodes.add(vertexIntObj);
	int currentNode;


	while(theQueue.size() != 0) {
		currentNode = (theQueue.poll()).intValue();

		if(mAdjacency != null) {
			ArrayList<GraphEdge> nodeList = mAdjacency.get(currentNode);

			Iterator<GraphEdge> nodeIter = nodeList.iterator();

			while(nodeIter.hasNext()) {
				GraphEdge gEdge = nodeIter.next();

				Integer edgeNum = XQEIntegerPool.getInteger(gEdge.getEdge());

				// Every edge touching a reached node is recorded, including edges that close a
				// cycle. The component's edge list therefore holds all of its edges, not only a
				// spanning tree.
				mEdges4BFS.add(edgeNum);

				if(!visitedNodes[gEdge.getToNode()])  {
					Integer toNodeNum = XQEIntegerPool.getInteger(gEdge.getToNode());

					theQueue.add(toNodeNum);
					visitedNodes[gEdge.getToNode()] = true;
					nodes.add(toNodeNum);

					gEdge.setSelected();
					gEdge.getCounterpart().setSelected();

				}
			}
		}
	}
}

/**
 * Find the "ShortestPath" (or path) in the Graph between two Nodes.
 * @param node1Idx        position of first node in a graph's nodes vector
 * @param node2Idx        position of second node in a graph's nodes vector
 * @param edges    		vector of edge numbers in path
 * @param totalWeight  	total weight of the "ShortestPath" added
 */

private void getShortestPath(int node1Idx,int node2Idx,ArrayList<Integer> edges,int[] totalWeight)
{
	edges.clear();

	totalWeight[0] = -1;


	if(node1Idx == node2Idx)  {
		totalWeight[0] = 0;
		return;
	}
	if(mAdjacency == null || !isSameTree(node1Idx,node2Idx)) return;

	boolean[] visitedNodes = new boolean[mNodes.size()];
	int[] val = new int[mNodes.size()];
	GraphEdgeList priorityQueue = new GraphEdgeList(mNodes.size());
	GraphEdge[] dad = new GraphEdge[mNodes.size()];

	//Define a dummy edge so we can start the algorithm from node1

	String dummyId = new String();
	// The dummy start edge has edge number -1 and from-node -1. The traceback below stops when it
	// reaches edge number -1.
	GraphEdge startEdge = new GraphEdge(dummyId, -1, -1, node1Idx, mGraphEdgeWeight, false);

	//Insert dummyEdge into priority queue

	priorityQueue.pushBack(startEdge);

	//Mark node1 as visited

	visitedNodes[node1Idx] = true;

	GraphEdge currentEdge = startEdge;


	for(; currentEdge != null; currentEdge = getNextEdge(priorityQueue, val)) {
		priorityQueue.remove(currentEdge);

		int index = currentEdge.getToNode();
		// The chosen edge becomes the back-pointer of the node it reaches. A node with a
		// back-pointer is final.
		dad[index] = currentEdge;

		//add all valid (not visited) adjacent edges to priority queue

		int cEdgeToNode = currentEdge.getToNode();

		ArrayList<GraphEdge> edgeList = mAdjacency.get(cEdgeToNode);

		Iterator<GraphEdge> iter = edgeList.iterator();

		while (iter.hasNext()) {
			GraphEdge edgePtr = iter.next();
			int edgeToNode = edgePtr.getToNode();

			if (!visitedNodes[edgeToNode]) {
				visitedNodes[edgeToNode] = true;
				priorityQueue.pushBack(edgePtr);

				calculateShortestDistanceToNode(val, edgePtr);
			}
			else {
			   // nodes already taken off the queue keep their distance
			   if (dad[edgePtr.getToNode()] != null) continue;

			   boolean updatedDistance = calculateShortestDistanceToNode(val, edgePtr);

			   if(updatedDistance) {
				   // When a shorter distance is found, the queued edge into that node is replaced
				   // by the new edge, so the back-pointer follows the better route.
				   GraphEdge edge = getEdge(priorityQueue,edgeToNode);
				   if (edge == null) {
				       throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Unexpected null edge.");
				   }
				   priorityQueue.remove(edge);
				   priorityQueue.pushBack(edgePtr);
				}
			}
		}
	}

	int scan = node2Idx;

	// Follow back-pointers from node2 until the dummy edge is reached. Edge numbers are collected
	// from the node2 end.
	while (dad[scan].getEdge() != -1) {
		edges.add(XQEIntegerPool.getInteger(dad[scan].getEdge()));
		scan = dad[scan].getFromNode();
	}

	totalWeight[0] = val[node2Idx];
}

/**
 * checks if both nodes are connected within graph or not.
 */

private boolean isSameTree(int node1,int node2)
{
	// In a connected graph any two nodes qualify without a search through the components.
	if(isConnected()) return(true);

	for(int i=0; i < mForest.size(); i++) {
		ArrayList<Integer> tree = mForest.get(i);

		// The answer comes from the first component containing node1. Components never share
		// nodes.
		if(isInTree(node1,tree)) return(isInTree(node2,tree));
	}

	return(false);
}

/**
 * check if a node is in given tree
 */

private boolean isInTree(int node, ArrayList<Integer> tree)
{
	return(tree.contains(XQEIntegerPool.getInteger(node)));
}

private GraphEdge getEdge(GraphEdgeList priorityQueue, int node)
{
	GraphEdge graphEdge = null;
	GraphEdge scan = null;

	ArrayList<GraphEdgeListNode> qNodes = priorityQueue.getQNodes();

	GraphEdgeListNode gelNode;

	int i = priorityQueue.getHead();

	while ( i != -1) {
		gelNode = qNodes.get(i);
		scan = gelNode.getData();

		if (scan.getToNode() == node) {
			graphEdge = scan;
			break;
		}
		i = gelNode.getNext();
	}

	return(graphEdge);
}

private GraphEdge getNextEdge(GraphEdgeList priorityQueue,int[] val)
{
	GraphEdge graphEdge = null;
	GraphEdge scan = null;

	int shortestDistance = mShortestDistance;

	// get node with shortest distance to node1

	ArrayList<GraphEdgeListNode> qNodes = priorityQueue.getQNodes();
	int i = priorityQueue.getHead();

	while (i != -1) {
		GraphEdgeListNode curr = qNodes.get(i);

		i = curr.getNext();

		scan = curr.getData();

		int toNode = scan.getToNode();

		// This is a linear scan for the queued node with the smallest distance. Distances at or
		// above mShortestDistance are never chosen.
		if (val[toNode] < shortestDistance) {
			shortestDistance = val[toNode];
			graphEdge = scan;
		}
	}

	return(graphEdge);

}

private boolean calculateShortestDistanceToNode(int[] val, GraphEdge edge)
{
	int fromNode = edge.getFromNode();
	int toNode = edge.getToNode();

	// A value of 0 is treated as "no distance yet", so the first edge into a node always sets it.
	// The start node's own value is also 0.
	if(val[toNode] > val[fromNode] + edge.getWeight() || val[toNode] == 0) {
		val[toNode] = val[fromNode] + edge.getWeight();

		return(true);
	}
	else return(false);
}

/**
 * This counts the back-pointer routes from idx back to startId, stopping early once the limit is
 * reached so that large numbers of equal-cost routes are not all listed.
 */
private int getPathNumber(ArrayList<ArrayList<Integer> > fromNode,int idx,int startId,int limit)
{
	ArrayList<Integer> from = fromNode.get(idx);

	int nP = 0;

	for(int i=0; i < from.size(); i++) {
		Integer fromInt = from.get(i);

		if(fromInt == startId) nP++;
		else nP += getPathNumber(fromNode, fromInt, startId, limit);

		if(nP >= limit) return(nP);
	}

	return(nP);
}


private void retrieveAllShortestPaths(ArrayList<ArrayList<Integer> > fromNode,ArrayList<ArrayList<String> > path,int idx,int startId,int limit,ArrayList<ArrayList<String> > allShortestPaths,LinkedList<String> stack)
{
	ArrayList<Integer> from = fromNode.get(idx);
	ArrayList<String> ps = path.get(idx);

	for(int i=0; i < from.size(); i++) {
		Integer intObj = from.get(i);

		// On reaching the start, the current stack plus this edge is one full path, listed from
		// the target end toward the start.
		if(intObj == startId) {
			ArrayList<String> tmp = new ArrayList<String>(stack);

			tmp.add(ps.get(i));
			allShortestPaths.add(tmp);

			// A limit of 0 or less means the path list is not capped.
			if(limit > 0 && allShortestPaths.size() >= limit) return;
		}
		else {
			stack.add(ps.get(i));
			retrieveAllShortestPaths(fromNode, path, from.get(i), startId, limit, allShortestPaths,stack);
			stack.removeLast();

			if(limit > 0 && allShortestPaths.size() >= limit) return;
		}
	}
}

/**
 * Paths are ordered by comparing edge ids in turn, with the shorter list first when one is a
 * prefix of the other. Two paths holding the same ids in the same order are equal, and TreeSet
 * relies on this to drop duplicates.
 */
static class ShortestPath extends ArrayList<String> implements Comparable<Object>
{

	private static final long serialVersionUID = 1L;

	@Override
	public int compareTo(Object that)
	{
		ShortestPath lhs = this;
		ShortestPath rhs = (ShortestPath) that;
		Iterator<String> lhsIter = this.iterator();
		Iterator<String> rhsIter = rhs.iterator();

		if(!lhsIter.hasNext() && !rhsIter.hasNext()) {
			return 0;
		}

		if(!lhsIter.hasNext()) return(-1);
		if(!rhsIter.hasNext()) return(1);

		while (lhsIter.hasNext() && rhsIter.hasNext()) {
			String lhsStr = lhsIter.next();
			String rhsStr = rhsIter.next();

			int comparisonResult = lhsStr.compareTo(rhsStr);

			if (comparisonResult != 0) {
				return comparisonResult;
			}

		}

		if(lhs.size() == rhs.size()) {
			return(0);
		}

		if(lhs.size() < rhs.size()) {
			return(-1);
		}

		return(1);
	}
}


/**
 * popTop only moves base forward, so entries before base stay in the list until reset(). size()
 * counts only the entries from base onward.
 */
static class Fringe
{
	LongArrayList mLongArray = null;
	int           base = 0;

	Fringe() {
		mLongArray = new LongArrayList();
	}

	long getTop() {
		return(mLongArray.getFast(base));
	}

	long get(int i) {
	    	return(mLongArray.getFast(i));
	}

	void reset() {
		base = 0;
		mLongArray.clear();
		return;
	}

	int size() {
		return(mLongArray.size() - base);
	}

	public void popTop() {
		base++;
	}

	public void remove(long toDelete) {
		mLongArray.remove(toDelete);
	}

	public void add(long toAdd) {
		mLongArray.add(toAdd);
	}

	public String toString(ArrayList<String> nodes)
	{
		StringBuffer b = new StringBuffer();
		b.append("[");
		for(int i=base; i<mLongArray.size(); i++) {
			if (i>base) b.append(",");
			long val = mLongArray.getFast(i);
			int topPos = (int) (val % mMinWeight);
			int weight = (int) (val / mMinWeight);
			if (topPos >= mMaxVertice) {
				topPos -= mMaxVertice;
				b.append("P:");
			}
			b.append(topPos);
			b.append(":");
			b.append(weight);
			b.append(":");
			b.append(nodes.get(topPos));
		}
		b.append("]");
		return b.toString();
	}
}
}
