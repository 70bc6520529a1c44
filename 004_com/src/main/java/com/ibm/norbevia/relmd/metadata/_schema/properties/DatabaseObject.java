/*
 * Gives any database object a free-text description string.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

public interface DatabaseObject
{

    // Getters
    public String description();
}
