package com.ibm.cognos.aurora.api.model;

/**
 * A labelled, directed link between two nodes of an associative model.
 */
public interface IEdge
{
    IAssociativeModel getModel();

    String getId();

    String getLabel();

    ECardinality getCardinality();

    /**
     * @return true when the end node is a part of the start node.
     */
    boolean isWholePart();

    /**
     * The edge points from this node to getEnd.
     */
    INode getStart();

    INode getEnd();
}
