/*
 * Holds one edge of an undirected graph: its index, endpoint node numbers, id, weight and
 * mandatory flag, plus traversal state (a visit count and a selected flag) that resetEdge clears.
 * An edge can be linked to another GraphEdge through setCounterpart.
 */
package com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph;

/*
 * An edge in an undirected graph.
 */
public class GraphEdge {
	private int mEdge;          // Edge index
    private int mFromNode;      // Edge start node
    private int mToNode;        // Edge end node
    private String mEdgeId;     // Edge id
    private int mWeight;        // Weight
    /**
     * A count, not a flag: visit adds one and unvisit subtracts one. It is zero after the main
     * constructor or resetEdge.
     */
    private int mVisited;       // Visited
    private boolean mSelected;  // Selected
    private boolean mMandatory; // whether the edge is mandatory
    private GraphEdge  mCounterpart = null;  //another half of the edge

    /**
     * Leaves the id and counterpart null, the numbers zero and both flags false.
     */
    public GraphEdge() {}
    
    public GraphEdge(String edgeId, int edge, int fromNode, int toNode, int weight, 
              boolean mandatory) {
        mEdgeId = edgeId;
        mEdge = edge;
        mFromNode = fromNode;
        mToNode = toNode;
        mWeight = weight;
        mMandatory = mandatory;
        mVisited = 0;
        mSelected = false;
    }
    
    /**
     * Shallow copy: the new edge refers to the same counterpart object as rhs.
     */
    public GraphEdge(GraphEdge rhs) {
        mEdgeId = rhs.mEdgeId;
        mEdge = rhs.mEdge;
        mFromNode = rhs.mFromNode;
        mToNode = rhs.mToNode;
        mWeight = rhs.mWeight;
        mMandatory = rhs.mMandatory;
        mVisited = rhs.mVisited;
        mSelected = rhs.mSelected;
        mCounterpart = rhs.mCounterpart;
    }
    
    public String getEdgeId() { return mEdgeId; }
    
    public int getWeight() { return mWeight; }
    
    public int getFromNode() { return mFromNode; }
    
    public int getToNode() { return mToNode; }
    
    public int getEdge() { return mEdge; }
    
    public int getVisited() { return mVisited; }
    
    public boolean getSelected() { return mSelected; }
    
    public GraphEdge getCounterpart() { return mCounterpart; }
    
    public boolean getMandatory() { return mMandatory; }
    
    public void setWeight(int weight) { mWeight = weight; }
    
    /**
     * Only traversal state is cleared. Weight, endpoints and counterpart stay unchanged.
     */
    public void resetEdge() { mVisited = 0;	mSelected = false; }
    
    public void visit() { ++mVisited; }
    
    public void unvisit() { --mVisited; }
    
    public void setSelected() { mSelected = true; }
    
    public void setCounterpart(GraphEdge counterpart) { mCounterpart = counterpart; }
}
