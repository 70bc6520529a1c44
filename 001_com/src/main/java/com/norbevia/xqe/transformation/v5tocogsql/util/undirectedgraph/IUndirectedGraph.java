/*
 * Declares an undirected weighted graph keyed by string ids, built by addNode and addEdge and then
 * queried for shortest paths, shortest-path trees, connected components, connectivity and total
 * join weight. Most queries return void and fill caller-supplied lists instead, and the record
 * methods capture build time, query time and node and edge counts.
 */
package com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph;

import java.util.ArrayList;

public interface IUndirectedGraph
{

	void addNode(String idString); 
	void addEdge(String idString1, String idString2,
			String idString3, int wei, boolean unique); 
	boolean getAllShortestPathTrees(ArrayList<String> treeNodeId, ArrayList<ArrayList<String>> trees, int[] weight, boolean unique); 
	void getShortestPathTree(ArrayList<String> ids, ArrayList<String> fringes,ArrayList<String> treeNodeId, int[] weight);
	void getAllShortestPaths(String idString1, String idString2,ArrayList<ArrayList<String>> paths, ArrayList<ArrayList<String>> joins, int[] weight);
	void getShortestPath(String idString1, String idString2,ArrayList<String> joins, int[] weight);
	void getConnectedComponents(ArrayList<ArrayList<String>> startingNodes,ArrayList<ArrayList<String>> joins);
	void setEdgeWeight(String edgeId, int weight);
	ArrayList<GraphEdge> getEdges(); 
	boolean isConnected(); 
	int getWeight(ArrayList<String> joins); 
	void recordBuildTime(long time);
	void recordNodesEdgesCount();
	void recordGetShortestPathTime(long time);

}
