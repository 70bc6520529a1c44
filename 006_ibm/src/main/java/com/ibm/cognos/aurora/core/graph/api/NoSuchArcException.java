package com.ibm.cognos.aurora.core.graph.api;

/**
 * The graph has no arc with the id.
 */
public class NoSuchArcException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers of getArc need no throws clause; thrown for an unknown id.
     */
    public NoSuchArcException(int id)
    {
        super("No such arc: " + id);
    }
}
