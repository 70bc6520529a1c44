/*
 * Names a column by string and is the base of key and index column references.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

public interface ColumnRef
{

    // Getters
    public String columnName();
}
