package com.ibm.cognos.fpm.common.graph;

import java.util.List;

/**
 * Chooses nodes of a property graph: by their type (when the list isn't empty), by property values
 * (when given), and by evaluate (when callEvaluate says so).
 */
public interface PropertyGraphNodeFilter<K>
{
    /**
     * Called only when callEvaluate is true, after the type and property tests pass.
     */
    boolean evaluate(K nodeKey);

    /**
     * @return the property values a node must have, or null for none.
     */
    NodePropertyFilters getNodePropertyFilters();

    boolean callEvaluate();

    /**
     * @return the node types (classes' instances) a node must be one of, or an empty list for any.
     */
    List<K> getNodeTypeFilters();
}
