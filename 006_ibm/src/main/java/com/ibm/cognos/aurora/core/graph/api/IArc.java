package com.ibm.cognos.aurora.core.graph.api;

/**
 * A labelled arc from a start vertex to an end vertex.
 */
public interface IArc extends IGraphElement
{
    /**
     * Start and end are fixed when the arc is made; only the label can change.
     */
    IVertex getStart();

    IVertex getEnd();

    String getLabel();

    void setLabel(String label);
}
