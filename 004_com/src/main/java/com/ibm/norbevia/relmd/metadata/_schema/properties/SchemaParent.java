/*
 * Gives a container its schemas as a set searchable by identifier.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

import com.ibm.norbevia.relmd.metadata._schema.Schema;

public interface SchemaParent
{

    // Getters
    public ReferenceableSet<Schema> schemasSet();
}
