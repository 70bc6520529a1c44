package com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph;

/*
 * The node of a doubly linked list of GraphEdge's. 
 */
public class GraphEdgeListNode {
    /**
     * Each node holds one edge; its position in the array is the edge's target node index.
     */
    private GraphEdge    data = null;      //graph edge
    /**
     * Index into the owning list's slot array, -1 for none.
     */
    private int          next = -1;        //pointer to the next node
    private int          previous = -1;    //pointer to the previous node

    public GraphEdge getData()   { return data; }

    public void setData(GraphEdge aData)   {
        data = aData;
    }

    public int getNext()   { return next; }

    public void setNext(int aNext) {
        next = aNext;
    }

    public int getPrevious()    { return previous; }

    public void setPrevious(int aPrevious)  {
        previous = aPrevious;
    }
    
}
