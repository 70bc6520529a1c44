package com.ibm.cognos.fpm.common.graph;

import java.util.Collection;

/**
 * A directed graph of nodes (the keys themselves) with named properties on the nodes. A node has
 * at most one incoming edge (its parent) in the trees this graph holds.
 */
public interface IPropertyGraph<K>
{
    void addNode(K node);

    boolean containsNode(K node);

    void addNodeProperty(K node, String name, Object value);

    Object getNodeProperty(K node, String name);

    /**
     * Adds an edge from one node to another (both added if missing), with an optional value.
     */
    void addEdge(K from, K to, Object edgeValue);

    /**
     * @return the node the (first) incoming edge comes from, or null.
     */
    K getIncomingNode(K node);

    /**
     * @return the nodes reached from the node by 1 to depth edges.
     */
    Collection<K> getOutgoingNodes(K node, int depth);

    /**
     * Returns the nodes that pass the filter's type, property and evaluate tests.
     */
    Collection<K> findNodes(PropertyGraphNodeFilter<K> filter);

    /**
     * Trims the storage after a bulk load.
     */
    void optimize();
}
