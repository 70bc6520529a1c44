package com.ibm.cognos.aurora.core.graph.api;

/**
 * Finds the vertex with a value of one property.
 */
public interface IVertexIndex
{
    String getName();

    String getPropertyName();

    /**
     * @return a vertex whose property has the value, or null.
     */
    IVertex lookup(Object value);
}
