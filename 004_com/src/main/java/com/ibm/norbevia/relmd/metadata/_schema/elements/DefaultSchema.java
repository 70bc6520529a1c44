/*
 * Reports an optional default catalog and schema, each with a presence check.
 */
package com.ibm.norbevia.relmd.metadata._schema.elements;

@Deprecated
public interface DefaultSchema
{

    // Getters
    public boolean hasCatalog();
    public String getCatalog();
    public boolean hasSchema();
    public String getSchema();
}
