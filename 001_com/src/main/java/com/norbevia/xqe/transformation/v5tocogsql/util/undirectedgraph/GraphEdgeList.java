package com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph;

import java.util.ArrayList;

/*
 * A doubly linked list of graph edges. The list is implemeted using an array.
 */
public class GraphEdgeList {
    private ArrayList<GraphEdgeListNode> mQNodes = null;     //the array
    private int mHead = -1; //index of mQNodes. The first node of the list
    private int mTail = -1; //index of mQNodes. The last node of the list
    
    /*
     * Constructor.
     * @param size    Sise of the array
     */
    GraphEdgeList(int size) {
        // One slot per node index, preallocated so pushBack and remove can address a slot directly
        // by node number.
        mQNodes = new ArrayList<GraphEdgeListNode>( size );
        for ( int idx = 0; idx < size; ++idx ) {
            GraphEdgeListNode elem = new GraphEdgeListNode();
            mQNodes.add( elem );
        }
    }
    
    /*
     * Add an edge to the back of the list
     * @param edge    The edge to be added
     */
    public void pushBack(GraphEdge edge) {
        // The list slot is the edge's target node index, so each node holds at most one edge at a
        // time; pushing a second edge to the same node overwrites its slot.
        int newNode = edge.getToNode();
        if ( mHead == -1 ) {  //empty list
            mHead = newNode;
        } else {
            mQNodes.get( mTail ).setNext( newNode );
        }
        mQNodes.get( newNode ).setData( edge );
        mQNodes.get( newNode ).setNext( -1 );
        mQNodes.get( newNode ).setPrevious( mTail );
        mTail = newNode;
    }

    /*
     * Remove an edge from the list
     * @param edge    The edge to be removed
     */
    public void remove(GraphEdge edge) {
        int deleteNode = edge.getToNode();
        // Unlink from both neighbours; -1 marks no neighbour, so head and tail are only patched on
        // the side that exists.
        if ( mQNodes.get(deleteNode).getPrevious() != -1 ) {
            int deleteNodePrev = mQNodes.get(deleteNode).getPrevious();
            int deleteNodeNext = mQNodes.get(deleteNode).getNext();
            mQNodes.get(deleteNodePrev).setNext( deleteNodeNext );
        }
        if ( mQNodes.get(deleteNode).getNext() != -1 ) {
            int deleteNodeNext = mQNodes.get(deleteNode).getNext();
            int deleteNodePrev = mQNodes.get(deleteNode).getPrevious();
            mQNodes.get(deleteNodeNext).setPrevious( deleteNodePrev );
        }
        // Head and tail are updated after unlinking, using the removed slot's own next and
        // previous, which remove never clears.
        if ( deleteNode == mHead ) {
            mHead = mQNodes.get(mHead).getNext();
        }
        if ( deleteNode == mTail ) {
            mTail = mQNodes.get(mTail).getPrevious();
        }
    }

    public ArrayList<GraphEdgeListNode> getQNodes() { return mQNodes; }
    public int getHead() { return mHead; }
}
