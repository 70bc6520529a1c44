package com.ibm.cognos.aurora.core.graph.api;

/**
 * The graph has no vertex with the id.
 */
public class NoSuchVertexException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked; InMemoryGraph throws it from getVertex and from newArc for an endpoint it doesn't
     * hold.
     */
    public NoSuchVertexException(int id)
    {
        super("No such vertex: " + id);
    }
}
