package com.ibm.cognos.aurora.core.graph.api;

import com.ibm.cognos.aurora.core.util.collection.IFilter;

/**
 * A vertex of a graph and the arcs at it.
 */
public interface IVertex extends IGraphElement
{
    /**
     * @return the arcs into or out of this vertex that pass the filter.
     */
    Iterable<IArc> arcs(IFilter<IArc> filter);

    /**
     * The arcs that end at this vertex.
     */
    Iterable<IArc> inArcs(IFilter<IArc> filter);

    /**
     * The arcs that start at this vertex.
     */
    Iterable<IArc> outArcs(IFilter<IArc> filter);
}
