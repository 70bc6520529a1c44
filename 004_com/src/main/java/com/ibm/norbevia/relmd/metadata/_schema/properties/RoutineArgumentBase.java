/*
 * Shared base of top-level and nested routine arguments: column type data, a name, a data level,
 * and further nested arguments.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

import com.ibm.norbevia.relmd.metadata._schema.elements.NestedArgument;

import java.util.Collection;

public interface RoutineArgumentBase extends SqlColumn, Labeled
{

    // Getters
    public Integer dataLevel();
    public Collection<NestedArgument> nestedArgumentsCollection();
}
