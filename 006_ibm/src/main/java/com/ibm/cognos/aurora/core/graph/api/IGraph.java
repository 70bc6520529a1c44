package com.ibm.cognos.aurora.core.graph.api;

/**
 * A directed graph of vertices and labelled arcs with properties. Ids are handed out by the graph
 * unless given (as when a stored graph is read back).
 */
public interface IGraph
{
    int numVertices();

    Iterable<IVertex> vertices();

    IVertex getVertex(int id) throws NoSuchVertexException;

    /**
     * The id is handed out by the graph.
     */
    IVertex newVertex();

    /**
     * @throws IllegalArgumentException when the id is taken
     */
    IVertex newVertex(int id);

    /**
     * Removes the vertex and its arcs.
     */
    void removeVertex(IVertex vertex);

    int numArcs();

    Iterable<IArc> arcs();

    IArc getArc(int id) throws NoSuchArcException;

    IArc newArc(IVertex start, IVertex end);

    /**
     * @throws IllegalArgumentException when the id is taken
     */
    IArc newArc(int id, IVertex start, IVertex end);

    /**
     * Removes only the arc; its vertices stay.
     */
    void removeArc(IArc arc);

    /**
     * @return an index of the vertices by the value of the property, kept up to date.
     */
    IVertexIndex createVertexIndex(String name, String propertyName);

    /**
     * Removes all vertices and arcs (indexes stay, empty).
     */
    void clear();
}
